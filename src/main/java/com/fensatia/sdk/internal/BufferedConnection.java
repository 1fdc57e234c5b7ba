/*
 * Adds a queued background writer to a stream connection: each connect stops any earlier
 * MessageSender by clearing its running flag and notifying its queue, then starts a new one that
 * writes through this object's BatchWriter methods. Closing stops the current sender before the
 * streams and connection close. batchMode is never changed from false, so each queued object gets
 * its own beginBatch/endBatch pair.
 */
package com.fensatia.sdk.internal;

public abstract class BufferedConnection extends StreamConnection implements BatchWriter
{
	private boolean batchMode = false;
	private MessageSender sender = null;

	@Override
	public void connect(String address) throws Exception
	{
		super.connect(address);

		MessageSender oldSender = sender;
		if (oldSender != null)
		{
			oldSender.running.clearFlag();
			synchronized (oldSender.queue)
			{
				oldSender.queue.notify();
			}
		}

		sender = new MessageSender((BatchWriter) this, batchMode);
		sender.start();
	}

	@Override
	protected final void closeConnection()
	{
		MessageSender oldSender = sender;
		if (oldSender != null)
		{
			oldSender.running.clearFlag();
			synchronized (oldSender.queue)
			{
				oldSender.queue.notify();
			}
		}

		super.closeConnection();
	}

	/**
	 * Returns the queue length after adding, or -1 before the first connect.
	 */
	public int enqueue(Object obj)
	{
		MessageSender sender = this.sender;
		if (sender != null)
		{
			return sender.enqueue(obj);
		}
		return -1;
	}
}
