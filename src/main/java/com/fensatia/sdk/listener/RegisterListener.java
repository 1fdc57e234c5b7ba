/*
 * Called with a service on registration and again on unregistration.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.Service;

public interface RegisterListener {
    void onRegister(Service service);

    void onUnregister(Service service);
}
