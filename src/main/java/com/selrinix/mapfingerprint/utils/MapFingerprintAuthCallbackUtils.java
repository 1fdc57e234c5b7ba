package com.selrinix.mapfingerprint.utils;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.selrinix.mapcorecryptography.MapCoreCryptoManager;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapfingerprint.R;
import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel;
import com.selrinix.mapfingerprint.events.AbstractFingerprintAuthCallbackEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackErrorEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackFailedEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackSucceededEvent;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds the prompt's callback for one request and posts its outcome on the EventBus.
 */
public class MapFingerprintAuthCallbackUtils {

    /**
     * On success the cipher of the prompt's CryptoObject runs the model's Base64 data (none for a
     * plain authenticate); for ENCRYPT the cipher's IV is kept under MAP_IV_ plus the model's key.
     * The result (Base64) goes into the model and a MapFingerprintAuthCallbackSucceededEvent is
     * posted, with the error flag set if the cipher fails. A prompt error is posted as
     * MapFingerprintAuthCallbackErrorEvent and as an errored succeeded event (code MAP_ERROR plus
     * the prompt's error code), so that the request is answered; a finger not recognised (the
     * prompt stays open) as MapFingerprintAuthCallbackFailedEvent.
     *
     * @param lookup true for a lookup or a plain authenticate, false when data is stored or run
     */
    public static BiometricPrompt.AuthenticationCallback createCallback(final Context context, final MapFingerprintCallbackModel model, final boolean lookup) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                post(new MapFingerprintAuthCallbackErrorEvent(), "MAP_ERROR" + errorCode, errString.toString());
                post(new MapFingerprintAuthCallbackSucceededEvent(), "MAP_ERROR" + errorCode, errString.toString());
            }

            @Override
            public void onAuthenticationFailed() {
                post(new MapFingerprintAuthCallbackFailedEvent(), null, null);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                String data = model.getTextToEncryptOrDecryptAsBase64();
                try {
                    if (data != null) {
                        Cipher cipher = result.getCryptoObject().getCipher();
                        byte[] output = MapCoreCryptoManager.aesCryptoInstance().encryptOrDecrypt(cipher, Base64.decode(data, Base64.NO_WRAP));
                        if (model.getFingerprintType() == MapFingerprintCallbackModel.FINGERPRINT_TYPE.ENCRYPT) {
                            MapCorePersistenceManager.instance(context).store(MapCoreCryptoManager.CIPHER_IV_NAME + model.getKey(),
                                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
                        }
                        model.setResult(Base64.encodeToString(output, Base64.NO_WRAP));
                    }
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    post(new MapFingerprintAuthCallbackSucceededEvent(), context.getString(R.string.map_error_fingerprint_encryption_failed_code),
                            context.getString(R.string.map_error_fingerprint_encryption_failed_message));
                    return;
                }
                MapFingerprintAuthCallbackSucceededEvent event = new MapFingerprintAuthCallbackSucceededEvent();
                event.setContext(context);
                event.setMapFingerprintCallbackModel(model);
                EventBus.getDefault().post(event);
            }

            private void post(AbstractFingerprintAuthCallbackEvent event, String code, String message) {
                event.setContext(context);
                event.setMapFingerprintCallbackModel(model);
                event.setEventCode(code);
                event.setEventMessage(message);
                event.setError(true);
                EventBus.getDefault().post(event);
            }
        };
    }
}
