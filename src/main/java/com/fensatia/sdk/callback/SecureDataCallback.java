/*
 * Success returns the service with its SecureData; failure returns the service and an Error.
 */
package com.fensatia.sdk.callback;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.Service;
import com.fensatia.sdk.SecureData;

public interface SecureDataCallback {
    void onSuccess(Service service, SecureData secureData);

    void onError(Service service, Error error);
}
