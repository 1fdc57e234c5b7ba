/*
 * Requests a trust token from the shared services with no input, using the class constant as its
 * request. Errors go to the callback on the executor, queued before the base failure handling
 * runs.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.TrustTokenCallback;

class TrustTokenTask extends BaseTask {

	final CallbackExecutor executor;
	TrustTokenCallback callback;
	static final Object TYPE = TrustTokenTask.class;

	TrustTokenTask(ConnectionFlow connectionFlow, TrustTokenCallback trustTokenCallback, CallbackExecutor executor) {
		super(connectionFlow);
		callback = trustTokenCallback;
		this.executor = executor;
		onTimeout = new TimeoutTask(this);
	}

	@Override final Object buildResult() {
		return services.buildTrustToken();
	}

	@Override final Object buildRequest() {
		return TYPE;
	}

	@Override final void fail(final com.fensatia.sdk.Error trustTokenError) {
		executor.execute(new Runnable() {
			public final void run() {
				// The callback is called unconditionally, so it must be set whenever the task
				// fails.
				callback.onError(new ServiceImpl(context), trustTokenError);
				SdkLogger.log(3, SdkLogger.joinMessage(new String[]{"getTrustToken", "onError"}) + " - " + trustTokenError.toString());
			}
		});
		super.fail(trustTokenError);
	}
}
