/*
 * Delivers a built trust token to the task's callback along with a service over the task's
 * context, then logs a debug success line.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.TrustToken;

final class TrustTokenSuccessRunnable implements Runnable {

	final TrustTokenTask task;
	final TrustToken token;

	TrustTokenSuccessRunnable(TrustTokenTask trustTokenTask, TrustToken trustToken) {
		task = trustTokenTask;
		token = trustToken;
	}

	@Override public final void run() {
		task.callback.onSuccess(new ServiceImpl(task.context), token);
		SdkLogger.logDebug(new String[]{"getTrustToken", "onSuccess"});
	}
}
