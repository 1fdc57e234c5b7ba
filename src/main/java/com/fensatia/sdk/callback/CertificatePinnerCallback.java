/*
 * Success delivers a CertificatePinner for the service; failure delivers an Error instead.
 */
package com.fensatia.sdk.callback;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.Service;
import com.fensatia.sdk.CertificatePinner;

public interface CertificatePinnerCallback {
    void onSuccess(Service service, CertificatePinner certificatePinner);

    void onError(Service service, Error error);
}
