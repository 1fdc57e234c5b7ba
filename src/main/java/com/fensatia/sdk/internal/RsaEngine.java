/*
 * Holds one Bouncy Castle raw RSA engine for the padding wrappers to use.
 */
package com.fensatia.sdk.internal;

/** Raw RSA. */
public final class RsaEngine {
    final org.bouncycastle.crypto.engines.RSAEngine bc = new org.bouncycastle.crypto.engines.RSAEngine();
}
