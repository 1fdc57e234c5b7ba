/*
 * Binds a session, a certificate-pinner callback and a callback executor, so the outcome of a
 * certificate-pinner request can be reported later. PinnerGotoInitial and PinnerGotoError are
 * Runnables that call onSuccess or onError on the stored callback and then log the call. Each
 * passes a new ServiceImpl wrapping the stored session.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.CertificatePinner;
import com.fensatia.sdk.Error;
import com.fensatia.sdk.callback.CertificatePinnerCallback;

final class PinnerCallbackContext {
    final ConnectionFlow session;
    final CertificatePinnerCallback pinnerCallback;

    final CallbackExecutor listener;

    PinnerCallbackContext(ConnectionFlow session, CertificatePinnerCallback pinnerCallback, CallbackExecutor listener) {
        this.session = session;
        this.pinnerCallback = pinnerCallback;
        this.listener = listener;
    }

    /**
     * <p>Passes the pinner to <code>onSuccess()</code> of the pinner callback and logs the call.</p>
     */
     final class PinnerGotoInitial implements Runnable {
        /**
         * The object passed to <code>onSuccess()</code>.
         */
        final CertificatePinner pinner;

        PinnerGotoInitial(CertificatePinner pinner) {
            this.pinner = pinner;
        }

        @Override
        public void run() {
            // A new ServiceImpl is built on every run rather than reused across calls.
            pinnerCallback.onSuccess(new ServiceImpl(session), pinner);
            SdkLogger.logDebug(new String[]{"getCertificatePinner", "onSuccess"});
        }
    }

    /**
     * <p>Passes <code>error</code> to <code>onError()</code> of the pinner callback and logs it.</p>
     */
     final class PinnerGotoError implements Runnable {
        final Error error;

        PinnerGotoError(Error error) {
            this.error = error;
        }

        @Override
        public void run() {
            pinnerCallback.onError(new ServiceImpl(session), error);
            // Errors are logged at level 3 with the joined call name followed by " - " and the
            // error text. Success goes through logDebug instead.
            SdkLogger.log(3, SdkLogger.joinMessage(new String[]{"getCertificatePinner", "onError"}) + " - " + error.toString());
        }
    }
}
