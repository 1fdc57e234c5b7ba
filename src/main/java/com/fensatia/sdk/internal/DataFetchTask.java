/*
 * Builds certificate-pin data from its source list through the shared services, using the class
 * constant as its request. Failures close the connection flow before failing, except an
 * unsupported operation, which proceeds instead.
 */
package com.fensatia.sdk.internal;

class DataFetchTask extends BaseTask {
    static final Object TYPE = DataFetchTask.class;


    private CertPinList source;



	public DataFetchTask(ConnectionFlow context, CertPinList source) {
		super(context);
		this.source = source;
		onTimeout = new TimeoutTask(this);
	}

	@Override final void fail(com.fensatia.sdk.Error error) {
		if (error != com.fensatia.sdk.Error.OPERATION_NOT_SUPPORTED) {
			context.closeIfActive();
			super.fail(error);
			return;
		}
		// an unsupported operation ends the task without reporting a failure
		proceed();
	}

	@Override
	public final Object buildResult() {
		return fetchData();
	}

	@Override public final Object buildRequest() {
		return TYPE;
	}

	@Override final boolean isFinished() {
		return true;
	}

	@Override final boolean canRun() {
		if (fetchData() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the services throw UnsupportedVersionException, which makes canRun report
	 * false.
	 */
	private Object fetchData() {
		try {
			return services.buildCertPins(source);
		} catch (UnsupportedVersionException e) {
			return null;
		}
	}
}
