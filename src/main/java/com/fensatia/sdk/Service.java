/*
 * Operations of one service as TransaktSDK.getService returns it. Each request method reports back
 * through its own callback, which gets this service plus either the result or an Error; identity,
 * name, certificate and registration state are read directly.
 */
package com.fensatia.sdk;

import com.fensatia.sdk.callback.CertificatePinnerCallback;
import com.fensatia.sdk.callback.OtpCallback;
import com.fensatia.sdk.callback.PingCallback;
import com.fensatia.sdk.callback.SecureDataCallback;
import com.fensatia.sdk.callback.SignupCallback;
import com.fensatia.sdk.callback.TDataCallback;
import com.fensatia.sdk.callback.TrustTokenCallback;

public interface Service {
    String getServiceId();

    String getName();

    EmCert getEmCert();

    boolean isRegistered();

    @Deprecated
    void ping(PingCallback callback);

    void signup(Signup signup, SignupCallback callback);

    void sendTData(TData tData, TDataCallback callback);

    void getOtp(OtpCallback callback);

    void getTrustToken(TrustTokenCallback callback);

    void getCertificatePinner(CertificatePinnerCallback callback);

    void getSecureData(SecureDataCallback callback);
}
