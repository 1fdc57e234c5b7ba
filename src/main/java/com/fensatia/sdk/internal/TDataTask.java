/*
 * Builds a TData event from its input through the shared services, keyed by the class constant,
 * and reports failures to an optional callback. The callback and error log run on the executor,
 * queued before the base failure handling.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.callback.TDataCallback;

class TDataTask extends BaseTask {

	TDataCallback callback;


	private TDataEventInput source;
	final CallbackExecutor executor;
	static final Object TYPE = TDataTask.class;


	TDataTask(ConnectionFlow context, TDataCallback callback, TDataEventInput source, CallbackExecutor executor) {
		super(context);
		this.callback = callback;
		this.source = source;
		this.executor = executor;
		onTimeout = new TimeoutTask(this);
	}

	@Override final Object buildResult() {
		return fetchTData();
	}

	@Override final Object buildRequest() {
		return TYPE;
	}

	@Override final void fail(final com.fensatia.sdk.Error error) {
		executor.execute(new Runnable() {
			public final void run() {
				if (callback != null) {
					callback.onError(new ServiceImpl(context), error);
				}
				SdkLogger.log(3, SdkLogger.joinMessage(new String[]{"tData", "onError"}) + " - " + error.toString());
			}
		});
		super.fail(error);
	}

	/**
	 * Builds the event to test it; null, from an unsupported version, means the task cannot run,
	 * and buildResult builds it again.
	 */
	@Override final boolean canRun() {
		if (fetchTData() != null) {
			return true;
		}
		return false;
	}

	private Object fetchTData() {
		try {
			return services.buildTDataEvent(source);
		} catch (UnsupportedVersionException e) {
			return null;
		}
	}
}
