/*
 * Runs a device attestation check with a caller-supplied nonce and reports results through an
 * AttestationCallback. The constructor picks an Attester: the SafetyNet-backed one when the
 * SafetyNet class loads, otherwise a fallback that reports code 0 at once. check forwards the
 * callback to the chosen attester. The SafetyNet path reports code 2 when Play services is
 * unavailable and 4 when no API key is set. Otherwise it starts an attest request whose listeners
 * deliver the result later.
 */
package com.fensatia.sdk.internal;

import android.content.Context;

import com.fensatia.sdk.SecurityConfig;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class SafetyNetAttestation implements SecurityCheck {
    private static int attestCounter = 1;
    private static int attestStep;
    /**
     * Read by SafetyNetAttester through the outer instance; it is sent to SafetyNet as bytes in
     * the platform default charset.
     */
    final String nonce;
    private final Attester attester;

    interface Attester {
        void requestAttestation(AttestationCallback attestationCallback);
    }

    /**
     * Chosen when SafetyNet is absent. It reports code 0, the same code the success listener
     * sends, but with no JWS delivered.
     */
    final class FallbackAttester implements Attester {
        private static int stepCounter;
        private static int stepIndex = 1;

        private FallbackAttester() {
        }

        /**
         * The byte argument only selects this constructor; its value is ignored.
         */
        FallbackAttester(byte b) {
            this();
        }

        @Override
        public final void requestAttestation(AttestationCallback attestationCallback) {
            int i = stepCounter + 37;
            stepIndex = i % 128;
            int i2 = i % 2;
            attestationCallback.onResult(0);
            int i3 = stepCounter + 61;
            stepIndex = i3 % 128;
            int i4 = i3 % 2;
        }
    }

    final class SafetyNetAttester implements Attester {
        private static int stepCounter;
        private static int stepIndex = 1;
        /**
         * Replaced on each request and read by the listeners when the Task completes. A second
         * request made before the first completes therefore sends both results to the newer
         * callback.
         */
        AttestationCallback callback;
        /**
         * Both listeners are created once per attester and reused for every request.
         */
        private OnSuccessListener<SafetyNetApi.AttestationResponse> successListener = new AttestationSuccessListener(this);
        private OnFailureListener failureListener = new AttestationFailureListener(this);
        private final Context context;
        private SecurityConfig config;

        SafetyNetAttester(Context context, SecurityConfig securityConfig) {
            this.context = context;
            this.config = securityConfig;
        }

        @Override
        public final void requestAttestation(AttestationCallback attestationCallback) {
            this.callback = attestationCallback;
            // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when Play
            // services is usable; any other status reports code 2 before returning.
            if ((GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context) == 0 ? '6' : '4') != '6') {
                attestationCallback.onResult(2);
                return;
            }
            int i = stepIndex + 81;
            stepCounter = i % 128;
            int i2 = i % 2;
            if ((this.config.getSafetyNetApiKey() != null ? 'A' : 'L') != 'L') {
                // attest runs asynchronously. The listeners are attached to the returned Task, and
                // this method returns before any result arrives.
                SafetyNet.getClient(this.context).attest(SafetyNetAttestation.this.nonce.getBytes(), this.config.getSafetyNetApiKey()).addOnSuccessListener(this.successListener).addOnFailureListener(this.failureListener);
                int i3 = stepCounter + 113;
                stepIndex = i3 % 128;
                if (i3 % 2 == 0) {
                    int i4 = 75 / 0;
                }
                return;
            }
            // Code 4 means no API key is configured, so no request is made.
            attestationCallback.onResult(4);
            int i5 = stepCounter + 69;
            stepIndex = i5 % 128;
            int i6 = i5 % 2;
        }
    }

    public SafetyNetAttestation(Context context, String nonce, SecurityConfig securityConfig) {
        Attester selected;
        // Without the SafetyNet library on the classpath, attestation is skipped
        try {
            // Only ClassNotFoundException selects the fallback; other errors from loading the
            // class propagate out of the constructor.
            Class.forName("com.google.android.gms.safetynet.SafetyNet");
            selected = new SafetyNetAttester(context, securityConfig);
        } catch (ClassNotFoundException e) {
            selected = new FallbackAttester((byte) 0);
        }
        this.attester = selected;
        // Assigning the nonce after the attester is built is fine, because the attester reads it
        // only inside requestAttestation.
        this.nonce = nonce;
    }

    /**
     * The callback may run on this thread before check returns (fallback, unavailable services,
     * missing key) or later from the Task listeners.
     */
    @Override
    public final void check(AttestationCallback attestationCallback) {
        int i = attestCounter + 63;
        attestStep = i % 128;
        int i2 = i % 2;
        this.attester.requestAttestation(attestationCallback);
        int i3 = attestStep + 13;
        attestCounter = i3 % 128;
        if ((i3 % 2 == 0 ? 'K' : 'h') == 'K') {
            ((SafetyNetAttestation) null).superHashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
