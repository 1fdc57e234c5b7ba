/*
 * Builds a signup request from a key-value source through the shared services and reports errors
 * to an optional callback. On failure the callback runs on the executor, while the base failure
 * handling runs right after it is queued.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.SignupCallback;

class SignupTask extends BaseTask {
	static final Object TYPE = SignupTask.class;


	private KeyValue source;
	SignupCallback callback;
	final CallbackExecutor executor;


	SignupTask(ConnectionFlow sessionContext, SignupCallback cb, KeyValue source, CallbackExecutor executor) {
		super(sessionContext);
		this.callback = cb;
		this.source = source;
		this.executor = executor;
		onTimeout = new TimeoutTask(this);
	}

	@Override final Object buildResult() {
		return fetchSignup();
	}

	@Override final Object buildRequest() {
		return TYPE;
	}

	/**
	 * The error is captured as final so the queued runnable can still read it after fail returns.
	 */
	@Override final void fail(final com.fensatia.sdk.Error error) {
		executor.execute(new Runnable() {
			public final void run() {
				if (callback != null) {
					callback.onError(new ServiceImpl(context), error);
				}
				SdkLogger.log(3, SdkLogger.joinMessage(new String[]{"signup", "onError"}) + " - " + error.toString());
			}
		});
		super.fail(error);
	}

	private Object fetchSignup() {
		try {
			return services.buildSignup(source);
		} catch (UnsupportedVersionException e) {
			return null;
		}
	}
}
