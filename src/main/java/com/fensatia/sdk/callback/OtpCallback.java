/*
 * Success hands back the service with an Otp; failure, the service with an Error.
 */
package com.fensatia.sdk.callback;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.Service;
import com.fensatia.sdk.Otp;

public interface OtpCallback {
    void onSuccess(Service service, Otp otp);

    void onError(Service service, Error error);
}
