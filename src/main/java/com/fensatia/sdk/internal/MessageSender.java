/*
 * Worker thread that drains a shared queue into a BatchWriter; enqueue appends and notifies, while
 * run holds the queue lock during writing, so producers block until the current drain finishes.
 * Clearing running and notifying the queue ends the loop, leaving unsent items behind. A write
 * failure ends the thread and closes the writer.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

public final class MessageSender extends Thread
{
	BatchWriter writer;
	ThreadSafeFlag running = new ThreadSafeFlag();
	Vector queue = new Vector();
	protected final boolean batchMode;

	public MessageSender(BatchWriter w, boolean batchMode)
	{
		super("TransaktSender-" + System.currentTimeMillis());
		this.batchMode = batchMode;
		writer = w;
		running.setFlag();
	}

	/**
	 * pos is the queue length after adding, which is the object's 1-based position.
	 */
	public final int enqueue(Object obj)
	{
		int pos;
		synchronized (queue)
		{
			queue.addElement(obj);
			queue.notify();
			pos = queue.size();
		}
		return pos;
	}

	@Override
	public final void run()
	{
		try
		{
			while (running.isSet())
			{
				synchronized (queue)
				{
					int size = queue.size();
					if (size > 0)
					{
						if (batchMode) writer.beginBatch();
						// Drains only the count seen on entry, oldest first; each element is
						// removed even if its write throws.
						while (size > 0)
						{
							if (!batchMode) writer.beginBatch();
							try
							{
								writer.write(queue.elementAt(0));
							}
							finally
							{
								queue.removeElementAt(0);
							}
							if (!batchMode) writer.endBatch();
							size--;
						}
						if (batchMode) writer.endBatch();
					}
					try
					{
						queue.wait();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		catch (Exception ex)
		{
			writer.closeWriter();
		}
	}
}
