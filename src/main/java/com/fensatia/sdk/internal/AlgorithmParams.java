package com.fensatia.sdk.internal;

import org.bouncycastle.crypto.CipherParameters;

/** Key material handed to a cipher or signer; bc() gives the Bouncy Castle form. */
public interface AlgorithmParams {
    CipherParameters bc();
}
