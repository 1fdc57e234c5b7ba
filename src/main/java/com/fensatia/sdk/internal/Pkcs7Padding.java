/*
 * Holds one Bouncy Castle PKCS#7 padding instance for building ciphers.
 */
package com.fensatia.sdk.internal;

/** PKCS#7 block padding. */
public final class Pkcs7Padding {
    final org.bouncycastle.crypto.paddings.PKCS7Padding bc = new org.bouncycastle.crypto.paddings.PKCS7Padding();
}
