/*
 * Declares a callback-style refresh of services. The listener receives the entries split into
 * those that succeeded and those that failed.
 */
package com.fensatia.sdk.internal;

import java.util.Map;

/**
 * Represents an object that refreshes services.
 */
public interface ServiceRefresher {

    void refresh(Map<String, Map<String, String>> serviceHeaders, Map<String, Map<String, String>> servicePayloads, long timeoutValue, RefreshListener listener);

    interface RefreshListener {
        void onRefreshed(Map<String, Profile.Entry> successfulServices, Map<String, Profile.Entry> failedServices);
    }

}
