/*
 * Delivers a successful SafetyNet attestation to the owning attester's callback. The task result
 * is cast to an attestation response, its JWS string is handed over first, and then result code 0
 * follows.
 */
package com.fensatia.sdk.internal;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

final class AttestationSuccessListener implements OnSuccessListener {
    private static int stepCounter = 1;
    private static int stepIndex;
    final SafetyNetAttestation.SafetyNetAttester attester;

    AttestationSuccessListener(SafetyNetAttestation.SafetyNetAttester safetyNetAttester) {
        this.attester = safetyNetAttester;
    }

    @Override
    public final void onSuccess(Object obj) {
        int i = stepIndex + 45;
        stepCounter = i % 128;
        int i2 = i % 2;
        // The cast holds because these listeners are attached only to the Task returned by
        // SafetyNetClient.attest, whose result is an AttestationResponse.
        SafetyNetApi.AttestationResponse attestationResponse = (SafetyNetApi.AttestationResponse) obj;
        // The JWS is delivered before onResult(0), so a callback can keep the token before it
        // reacts to the success code.
        this.attester.callback.onJwsResult(attestationResponse.getJwsResult());
        this.attester.callback.onResult(0);
        int i3 = stepCounter + 109;
        stepIndex = i3 % 128;
        if ((i3 % 2 != 0 ? 'O' : '.') != '.') {
            ((AttestationSuccessListener) null).superHashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
