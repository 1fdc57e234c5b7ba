package com.fensatia.sdk.internal;

import java.util.Map;

/**
 * Represents a timeout scheduler.
 */
public interface TimeoutScheduler {

    /**
     * @param timeoutMs       The timeout interval.
     * @param resultCallback2 The result callback.
     */
    void schedule(long timeoutMs, ResultCallback2 resultCallback2);

    /**
     * Represents a result callback.
     */
    interface ResultCallback2 {

        /**
         * Called to indicate a response.
         *
         * @param serviceName The service name.
         * @param headers     The headers.
         * @param deviceSink  The response.
         */
        void onResult(String serviceName, Map<String, String> headers, DeviceSink deviceSink);
    }
}
