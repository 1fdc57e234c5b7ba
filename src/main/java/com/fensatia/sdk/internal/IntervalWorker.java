package com.fensatia.sdk.internal;

/**
 * The class <code>IntervalWorker</code> is thread safe worker timer class to
 * perform some work every time a timer interval expires.
 */
public abstract class IntervalWorker implements Runnable {

	/**
	 * The flag indicating whether the
	 * thread is active. This is set to true by the
	 * <code>start()</code> method. This is thread safe class.
	 */
	private ThreadSafeFlag running = new ThreadSafeFlag();

	/**
	 * The flag indicating whether the
	 * work is in progress. This is set to true by the
	 * <code>start()</code> method and after each pass of the
	 * worker loop. This is thread safe class.
	 */
	private ThreadSafeFlag workPending = new ThreadSafeFlag();

	/**
	 * The synchronization lock used for calling
	 * <code>lock.wait()</code> and
	 * <code>lock.notify()</code> methods.
	 */
	private Object lock = new Object();

	/**
	 * The internal thread used for performing work and timing out.
	 */
	private Thread thread = null;

	/**
	 * The name assigned to the internal thread.
	 */
	private String threadName = null;

	/**
	 * The timer interval in milliseconds for performing next work.
	 */
	private long periodMillis;

	/**
	 * Constructs worker to perform periodic work when timer expires.
	 *
	 * @param millis The interval after which work is performed.
	 */
	private IntervalWorker(long millis) {

		// workPending starts set, so the first wait runs for the full period.
		periodMillis = millis;
		running.clearFlag();
		workPending.setFlag();

	}

	public IntervalWorker(long millis, String string) {

		this(millis);

		threadName = string;
	}

	synchronized public final void start() throws InterruptedException {

		// Any running thread is stopped and joined first, so each instance has at most one worker
		// thread.
		haltInternal();

		if (!running.isSet()) {

			// Declare and initialize thread flags.
			running.setFlag();
			workPending.setFlag();

			// Create a new thread.
			if (threadName != null) {

				thread = new Thread(this, threadName);

			} else {

				thread = new Thread(this);

			}

			if (thread == null) {

				throw new IllegalThreadStateException(
						"Could not create internal thread.");

			}

			// Start the thread.
			thread.start();

		}

	}

	synchronized public final void stop() throws InterruptedException {

		// Attempt to halt leader thread.
		haltInternal();

	}

	synchronized private void haltInternal() throws InterruptedException {

		stopAndJoin();

	}

	synchronized private void stopAndJoin() throws InterruptedException {

		// First we must stop our supervisor thread.
		if (thread != null && running.isSet()) {

			// This makes the worker loop exit.
			running.clearFlag();

			// Since the 'workPending' flag is being cleared first i.e. before
			// notifying the 'lock.notify()' object, it guarantees that
			// the internal thread will definitely not perform any more work.
			// If the 'workPending' is not cleared then the work will be
			// still performed after notification signal received.
			workPending.clearFlag();

			// If the thread is waiting for an event to occurr
			// be sure to give that thread an event so that it can
			// continue and then stop().
			synchronized (lock) {

				// With workPending cleared, the woken worker leaves its wait loop and skips
				// doWork.
				lock.notify();

			}

			// Wait until the thread completes.
			// This can only take a fraction of a
			// second because the thread has
			// either been notified or has
			// timed out already.
			if (!Thread.currentThread().equals(thread)) {

				// The join is skipped when stop or start is called from the worker itself, such as
				// from doWork, because a thread joining itself never returns.
				thread.join();

			}

		}

	}

	public void run() {

		// Thread continues running while this variable is true.
		while (running.isSet()) {

			synchronized (lock) {

				try {

					// wait can return early, so the loop waits again for the time left. With a
					// period of 5000 started at 1000 and a wake at 3000, it waits 3000 more.
					long waitTime = System.currentTimeMillis();
					long currentTime = 0;
					long endTime = waitTime + periodMillis;

					do {

						// Wait for abort or timer expiry.
						if (workPending.isSet()
								&& (endTime - waitTime) > 0) {

							// wait releases the lock, so wakeUp and stop can take it meanwhile.
							lock.wait(endTime - waitTime);

						}

						// Compute elapsed time.
						currentTime = System.currentTimeMillis();

						waitTime = currentTime;

					} while ((workPending.isSet())
							&& (endTime - currentTime) > 0);

				} catch (Exception e) {
				}

			}

			// Do work only if timed out.
			if (workPending.isSet()) {

				// doWork runs outside the lock, so wakeUp does not block on it; stop's join waits
				// for it to finish.
				doWork();

			}

			// Reset the 'workPending' flag
			// after work is completed.
			workPending.setFlag();

		}

	}

	/**
	 * Function to reset the timer and wake the thread object.
	 *
	 */
	synchronized public final void wakeUp() {

		// Clearing the work pending flag.
		workPending.clearFlag();

		// Synchronize on the lock object to avoid
		// waiting threads holding the same lock.
		synchronized (lock) {

			// The worker returns to a fresh full period without working this round. A call during
			// doWork has no effect, because the flag is set again afterwards.
			lock.notify();

		}

	}

	/**
	 * Called by thread when timer interval expires.
	 */
	public abstract void doWork();
}
