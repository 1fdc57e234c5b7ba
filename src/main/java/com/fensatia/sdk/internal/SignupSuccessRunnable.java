/*
 * Reports a completed signup to the task's callback, if one is set, with a service wrapping the
 * task's context, then logs it.
 */
package com.fensatia.sdk.internal;

final class SignupSuccessRunnable implements Runnable {

	final SignupTask task;

	SignupSuccessRunnable(SignupTask signupTask) {
		task = signupTask;
	}

	@Override public final void run() {
		if (task.callback != null) {
			task.callback.onSuccess(new ServiceImpl(task.context));
		}
		SdkLogger.logDebug(new String[]{"signup", "onSuccess"});
	}
}
