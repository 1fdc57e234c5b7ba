package com.selrinix.mapfingerprintweb;

public class MapBiometricConstants {

    /** Local broadcast that asks the host activity to show the biometric prompt. */
    public static final String BROADCAST_SET_FINGERPRINT_CALLBACK = "com.selrinix.map_fingerprint_nativeui.BROADCAST.setFingerprintCallback";

}
