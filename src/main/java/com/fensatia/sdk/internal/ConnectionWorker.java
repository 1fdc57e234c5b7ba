/*
 * Runs one background thread that drives a connection through a state machine: it takes addresses
 * from messages in turn, connects with a bounded number of attempts, reads while connected, and
 * otherwise rests idle or disconnected. Subclasses supply connect, readMessage, keepAlive and
 * closeConnection, and the on-hooks are called with any Throwable ignored. Other threads steer the
 * loop only through flags and locks: start launches or wakes the thread, and disconnect sets
 * stopRequested, after which the check at the end of each pass moves the machine to state 10.
 */
package com.fensatia.sdk.internal;

import java.io.EOFException;
import java.util.Vector;

public abstract class ConnectionWorker implements Runnable
{
	public static final Object PING = new Object();

	/**
	 * Attempt budgets copied into retryCount: connectRetries for an address from messages,
	 * errorRetries after a failed read, reconnectRetries when leaving state 10, and messageRetries
	 * for a String address read while connected.
	 */
	private int connectRetries = 3;
	private int errorRetries = 5;
	private int reconnectRetries = 1;
	int messageRetries = 3;
	private int initialDelayMs = 2000;
	private long retryDelayMs = 100;
	private long reconnectDelayMs = 2000;
	private long errorDelayMs = 100;
	protected long keepaliveIntervalMs = 30000; // 30 seconds
	protected long watchdogTimeoutMs = 60000; // 60 seconds
	private long connectTimeoutMs = 60000; // 60 seconds

	public ThreadSafeFlag keepaliveEnabled = new ThreadSafeFlag();
	/**
	 * Addresses tried in order, wrapping round; state 3 casts each element to String and expects
	 * at least one.
	 */
	public Vector messages = new Vector();

	/**
	 * Index of the next address; it is reset to 0 on every successful connect, so failover after a
	 * lost session starts again at the first address.
	 */
	private int messageIndex;
	private int retryCount;
	private String currentAddress;

	// States: 1 idle, 3 pick next address, 4 connect attempt, 6 connected and reading, 10 disconnected
	private ThreadSafeInt state = new ThreadSafeInt();
	private ThreadSafeFlag running = new ThreadSafeFlag();
	private ThreadSafeFlag busy = new ThreadSafeFlag();
	private ThreadSafeFlag sessionOpen = new ThreadSafeFlag();
	private ThreadSafeFlag stopRequested = new ThreadSafeFlag();

	private final Object workLock = new Object();
	private final Object retryLock = new Object();
	private final Object errorLock = new Object();

	protected Keepalive keepaliveTimer = null;
	public Watchdog watchdogTimer = null;
	private Watchdog connectWatchdog = null;

	private Thread thread = null;

	private Exception lastError = null;

	/**
	 * keepaliveEnabled is cleared before createTimers, so both timers start null and exist only if
	 * the flag is set and createTimers is called again. Starting in state 3 makes the first pass
	 * pick messages[0].
	 */
	public ConnectionWorker()
	{
		super();
		keepaliveEnabled.clearFlag();
		messageIndex = 0;
		state.setValue(3);
		connectWatchdog = new Watchdog(connectTimeoutMs);
		
		createTimers();

		busy.setFlag();
		sessionOpen.clearFlag();
		stopRequested.clearFlag();
		running.setFlag();
	}

	private void signalWaiters()
	{
		synchronized (errorLock)
		{
			errorLock.notify();
		}
	}

	private void setLastError(Exception ex)
	{
		synchronized (errorLock)
		{
			lastError = ex;
		}
	}

	public abstract void connect(String address) throws Exception;

	public abstract void keepAlive() throws Exception;

	public abstract Object readMessage() throws Exception;

	protected abstract void closeConnection();

	public void onConnected()
	{
	}

	public void onDisconnected()
	{
	}

	public void onIdle()
	{
	}

	@Override
	public void run()
	{
		while (running.isSet())
		{
			switch (state.getValue())
			{
			case 4:
				busy.setFlag();
				if (currentAddress != null && currentAddress.length() > 0 && retryCount > 0)
				{
					try
					{
						// Decremented before the attempt, so a budget of 3 allows exactly 3
						// connects to this address.
						retryCount--;
						try
						{
							connectWatchdog.start();
						}
						catch (Exception ex)
						{
							try
							{
								connectWatchdog.stop();
							}
							catch (Exception e)
							{
							}
						}
						connect(currentAddress);
						try
						{
							connectWatchdog.stop();
						}
						catch (Exception ex)
						{
						}

						busy.clearFlag();
						sessionOpen.setFlag();
						// A new session resets the address index, arms the keepalive timers if
						// enabled, and clears lastError before waking errorLock waiters.
						messageIndex = 0;
						startTimers();
						setLastError(null);
						signalWaiters();
						state.setValue(6);
					}
					catch (Exception ex)
					{
						// Failure closes whatever was opened and waits reconnectDelayMs unless
						// stopping; break skips onConnected and leaves state 4, so the same
						// address is retried while attempts remain.
						setLastError(ex);

						try
						{
							connectWatchdog.stop();
						}
						catch (Exception ex2)
						{
						}

						try
						{
							closeConnection();
						}
						catch (Throwable th)
						{
						}

						if (!stopRequested.isSet())
						{
							synchronized (retryLock)
							{
								try
								{
									retryLock.wait(reconnectDelayMs);
								}

								catch (Exception e)
								{
								}
							}
						}

						break;
					}

					try
					{
						onConnected();
					}
					catch (Throwable th)
					{
					}
				}
				else
				{
					// Attempts used up: try the next address if this pass has any left, otherwise
					// go idle. E.g. with two addresses and every connect failing, each gets three
					// attempts, six in all, before state 1 with the index back at 0.
					if (messageIndex < messages.size())
					{
						state.setValue(3);

						if (!stopRequested.isSet())
						{
							synchronized (retryLock)
							{
								try
								{
									retryLock.wait(retryDelayMs);
								}

								catch (Exception e)
								{
								}
							}
						}
					}
					else
					{
						messageIndex = 0;
						state.setValue(1);
					}
				}
				break;
			case 1:
				busy.clearFlag();
				try
				{
					signalWaiters();

					try
					{
						onIdle();
					}
					catch (Throwable th)
					{
					}
					synchronized (workLock)
					{
						// Checking for a stop first keeps one that already arrived from blocking
						// here; after a stop the state stays 1 for the end-of-pass check.
						if (!stopRequested.isSet()) workLock.wait();
					}
					if (!stopRequested.isSet()) state.setValue(3);
				}
				catch (Exception iex)
				{
				}
				break;
			case 3:
				busy.setFlag();
				if (messageIndex >= messages.size())
				{
					messageIndex = 0;
				}
				currentAddress = (String) messages.elementAt(messageIndex);
				messageIndex++;
				retryCount = connectRetries;
				state.setValue(4);
				break;
			case 6:
				Object obj = null;
				try
				{
					// A String read is an address to switch to; PING wakes the watchdog when
					// keepalive is on; anything else is ignored.
					obj = readMessage();
					if (obj != null)
					{
						if (obj instanceof String)
						{
							if (keepaliveEnabled.isSet())
							{
								try
								{
									watchdogTimer.stop();
								}
								catch (Exception ex)
								{
								}
								try
								{
									keepaliveTimer.stop();
								}
								catch (Exception ex)
								{
								}
							}
							try
							{
								closeConnection();
							}
							catch (Throwable th)
							{
							}
							sessionOpen.clearFlag();
							currentAddress = (String) obj;
							retryCount = messageRetries;
							state.setValue(4);
						}
						else if (obj != null && obj.equals(PING) && keepaliveEnabled.isSet())
						{
							watchdogTimer.wakeUp();
						}
					}
				}
				catch (Exception ex)
				{
					// A read failure not caused by disconnect closes the session and retries the
					// same address with errorRetries attempts after errorDelayMs.
					if (!stopRequested.isSet())
					{
						if (keepaliveEnabled.isSet())
						{
							try
							{
								watchdogTimer.stop();
							}
							catch (Exception ex0)
							{
							}
							try
							{
								keepaliveTimer.stop();
							}
							catch (Exception ex0)
							{
							}
						}

						try
						{
							closeConnection();
						}
						catch (Throwable th2)
						{
						}

						sessionOpen.clearFlag();
						retryCount = errorRetries;
						state.setValue(4);
						synchronized (retryLock)
						{
							try
							{
								retryLock.wait(errorDelayMs);
							}

							catch (Exception e)
							{
							}
						}
					}
				}
				break;
			case 10:
				try
				{
					// Reports an EOFException to errorLock waiters, then waits for start to allow
					// one reconnect to the last address.
					setLastError(new EOFException());
					signalWaiters();
					synchronized (workLock)
					{
						workLock.wait();
					}
					if (!stopRequested.isSet())
					{
						retryCount = reconnectRetries;
						state.setValue(4);
					}
				}
				catch (Exception iex)
				{
				}
				break;
			default:
				break;
			}

			// Turns a requested stop into state 10 once: idle has no session to tear down, and
			// state 10 is skipped so onDisconnected is not called twice.
			if (stopRequested.isSet())
			{
				stopRequested.clearFlag();
				if (state.getValue() != 10)
				{
					if (state.getValue() != 1)
					{
						if (keepaliveEnabled.isSet())
						{
							try
							{
								watchdogTimer.stop();
							}
							catch (Exception ex)
							{
							}
							try
							{
								keepaliveTimer.stop();
							}
							catch (Exception ex)
							{
							}
						}
						try
						{
							closeConnection();
						}
						catch (Throwable th)
						{
						}
						busy.clearFlag();
						sessionOpen.clearFlag();
					}
					state.setValue(10);
					try
					{
						onDisconnected();
					}
					catch (Throwable th)
					{
					}
				}
			}
		}
	}

	/**
	 * Timer whose doWork closes the connection; one instance bounds connect, and with keepalive on
	 * another is fed by PING messages.
	 */
	public final class Watchdog extends IntervalWorker
	{
		public Watchdog(long interval)
		{
			super(interval, "TransaktWatchdog-" + System.currentTimeMillis());
		}

		@Override
		public final void doWork()
		{
			try
			{
				closeConnection();
			}
			catch (Throwable th)
			{
			}
		}
	}

	public final class Keepalive extends IntervalWorker
	{
		public Keepalive(long interval)
		{
			super(interval, "TransaktKeepalive-" + System.currentTimeMillis());
		}

		@Override
		public final void doWork()
		{
			try
			{
				keepAlive();
			}
			catch (Exception ex)
			{
				try
				{
					closeConnection();
				}
				catch (Throwable th)
				{
				}
			}
		}
	}

	protected final void createTimers()
	{
		if (keepaliveEnabled.isSet())
		{
			keepaliveTimer = new Keepalive(keepaliveIntervalMs);
			watchdogTimer = new Watchdog(watchdogTimeoutMs);
		}
		else
		{
			keepaliveTimer = null;
			watchdogTimer = null;
		}
	}

	/**
	 * Starts both timers only for an open session with keepalive on; if either fails to start,
	 * both are stopped.
	 */
	protected final void startTimers()
	{
		if (sessionOpen.isSet() && keepaliveEnabled.isSet())
		{
			try
			{
				keepaliveTimer.start();
				watchdogTimer.start();
			}
			catch (Exception ex)
			{
				try
				{
					watchdogTimer.stop();
				}
				catch (Exception ex2)
				{
				}
				try
				{
					keepaliveTimer.stop();
				}
				catch (Exception ex2)
				{
				}
			}
		}
	}

	protected final void stopTimers()
	{
		if (keepaliveEnabled.isSet())
		{
			try
			{
				watchdogTimer.stop();
			}
			catch (Exception ex)
			{
			}
			try
			{
				keepaliveTimer.stop();
			}
			catch (Exception ex)
			{
			}
		}
	}

	private synchronized void wakeWorker() throws Exception
	{
		busy.setFlag();
		synchronized (workLock)
		{
			workLock.notify();
		}
	}

	/**
	 * Ignored in state 10. The connection is closed at once, workLock is notified only when idle,
	 * and retryLock always, so a pending delay ends early.
	 */
	public final synchronized void disconnect()
	{
		if (state.getValue() != 10)
		{
			stopRequested.setFlag();
			try
			{
				closeConnection();
			}
			catch (Throwable th)
			{
			}
			if (state.getValue() == 1)
			{
				synchronized (workLock)
				{
					workLock.notify();
				}
			}
			synchronized (retryLock)
			{
				retryLock.notify();
			}
		}
	}

	/**
	 * The first call starts the thread; later calls only wake it, moving state 1 to 3 or letting
	 * state 10 make its single reconnect.
	 */
	public final synchronized void start() throws Exception
	{
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
		else
		{
			wakeWorker();
		}
	}
}
