/*
 * Asks for fingerprint authentication over a Signature, given either a reason or a message text.
 */
package com.fensatia.sdk.listener;

import com.fensatia.sdk.callback.FingerprintCallback;
import java.security.Signature;

public interface FingerprintListener {
    /**
     * Declares no constants, so null is the only Reason value.
     */
    enum Reason {}

    void authenticate(Reason reason, Signature signature, FingerprintCallback callback);

    void authenticateWithMessage(String message, Signature signature, FingerprintCallback callback);
}
