/*
 * Receives a notify paired with its service.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.Notify;
import com.fensatia.sdk.Service;

public interface NotifyListener {
    void onNotify(Service service, Notify notify);
}
