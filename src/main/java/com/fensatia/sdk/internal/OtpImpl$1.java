package com.fensatia.sdk.internal;

/**
 * Delivers the success callback for this OTP, wrapping its session in a new ServiceImpl, then logs
 * it.
 */
final class OtpImpl$1 implements Runnable {
    private static int seed = 1;
    private static int cycle;
    final OtpImpl this$0;

    OtpImpl$1(OtpImpl otp) {
        this.this$0 = otp;
    }

    @Override
    public final void run() {
        OtpImpl.callbackOf(this.this$0).onSuccess(new ServiceImpl(OtpImpl.sessionOf(this.this$0)), this.this$0);
        SdkLogger.logDebug(new String[]{"getOtp", "onSuccess"});
        int i = cycle + 87;
        seed = i % 128;
        int i1 = i % 2;
    }
}
