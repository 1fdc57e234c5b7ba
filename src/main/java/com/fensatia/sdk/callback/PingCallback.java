/*
 * Success carries only the service; failure adds the Error that occurred.
 */
package com.fensatia.sdk.callback;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.Service;

public interface PingCallback {
    void onSuccess(Service service);

    void onError(Service service, Error error);
}
