/*
 * Reports a failed SafetyNet attestation request. When the Play services task fails, the callback
 * held by the owning attester receives result code 2, the same code the attester sends when Play
 * services is unavailable.
 */
package com.fensatia.sdk.internal;

import com.google.android.gms.tasks.OnFailureListener;

final class AttestationFailureListener implements OnFailureListener {
    private static int stepCounter;
    private static int stepIndex = 1;
    final SafetyNetAttestation.SafetyNetAttester attester;

    AttestationFailureListener(SafetyNetAttestation.SafetyNetAttester safetyNetAttester) {
        this.attester = safetyNetAttester;
    }

    @Override
    public final void onFailure(Exception exception) {
        int i = stepIndex + 47;
        stepCounter = i % 128;
        int i2 = i % 2;
        // Only the code reaches the callback; the exception is not passed on, so callers cannot
        // tell a failed request from missing Play services.
        this.attester.callback.onResult(2);
        int i3 = stepIndex + 53;
        stepCounter = i3 % 128;
        if ((i3 % 2 != 0 ? 27 : '/') != '/') {
            ((AttestationFailureListener) null).superHashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
