package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;

/**
 * Delivers the stored error to the callback with a new ServiceImpl over the session. Afterwards it
 * logs the error text, so the error must not be null.
 */
final class OtpImpl$3 implements Runnable {
    private static int cycle;
    private static int seed = 1;
    final Error val$error;
    final OtpImpl this$0;

    OtpImpl$3(OtpImpl otp, Error error) {
        this.this$0 = otp;
        this.val$error = error;
    }

    @Override
    public final void run() {
        OtpImpl.callbackOf(this.this$0).onError(new ServiceImpl(OtpImpl.sessionOf(this.this$0)), this.val$error);
        String error = this.val$error.toString();
        String[] strArr = new String[]{"getOtp", "onError"};
        SdkLogger.log(3, SdkLogger.joinMessage(strArr) + " - " + error);
        int i = seed + 123;
        cycle = i % 128;
        int i1 = i % 2;
    }
}
