/*
 * Success gives the service and a TrustToken; failure gives the service and an Error.
 */
package com.fensatia.sdk.callback;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.Service;
import com.fensatia.sdk.TrustToken;

public interface TrustTokenCallback {
    void onSuccess(Service service, TrustToken trustToken);

    void onError(Service service, Error error);
}
