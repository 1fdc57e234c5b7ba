/*
 * A TimeoutScheduler that never waits or uses timeoutMs. schedule at once reports the service back
 * with an empty header map and a code-101 "Query item not supported" response naming the service.
 */
package com.fensatia.sdk.internal;

import java.util.HashMap;

/**
 * Reports the service's query item as not supported.
 */
final public class TimeoutErrorScheduler implements TimeoutScheduler {

	/**
	 * The TimeoutErrorScheduler.
	 * @param serviceName: a string representing the service
	 */
    public TimeoutErrorScheduler(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public final void schedule(long timeoutMs, TimeoutScheduler.ResultCallback2 resultCallback2) {
        StatusCode.QueryError queryError = StatusCode.QueryError.ITEM_NOT_SUPPORTED;

        DeviceSink deviceSink = StatusCode.buildError(queryError, serviceName);
        
        // A new HashMap is passed on each call, so callbacks never share a header map.
        resultCallback2.onResult(serviceName, new HashMap<>(), deviceSink);
        
        int i = stateE + 105;
        stateD = i % 128;
        int i1 = i % 2;
    }

    private static int stateE;
    private static int stateD = 1;
    private final String serviceName;
}
