/*
 * Receives an auth paired with a service.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.Auth;
import com.fensatia.sdk.Service;

public interface AuthListener {
    void onAuthReceived(Service service, Auth auth);
}
