/*
 * Tells the TData task's callback, when set, of success with a service over the task's context,
 * then logs a debug line.
 */
package com.fensatia.sdk.internal;

final class TDataSuccessRunnable implements Runnable {

	final TDataTask task;

	TDataSuccessRunnable(TDataTask tDataTask) {
		task = tDataTask;
	}

	@Override public final void run() {
		if (task.callback != null) {
			task.callback.onSuccess(new ServiceImpl(task.context));
		}
		SdkLogger.logDebug(new String[]{"tData", "onSuccess"});
	}
}
