/*
 * Receives an updated OTP paired with its service.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.Otp;
import com.fensatia.sdk.Service;

public interface OtpListener {
    void onOtpUpdated(Service service, Otp otp);
}
