package com.fensatia.sdk.internal;

import android.util.Base64;

/** Base64url without padding, as JWS and JWE segments use it. */
public final class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
