package com.selrinix.mapfingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The phone's part of the biometric prompt under Robolectric (for tests and the start). */
public final class BiometricDevice {

    /** A secure lock screen, the fingerprint permission, and biometrics enrolled or not. */
    public static void setUp(Application app, boolean enrolled) {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(enrolled);
    }

    /**
     * The user at the prompt shown on the activity: "ok" (the finger is recognised; the prompt's
     * own CryptoObject comes back), "fail" (not recognised, the prompt stays) or "cancel".
     */
    public static void play(FragmentActivity activity, String outcome) {
        if ("ok".equals(outcome)) {
            androidx.biometric.BiometricPrompt.CryptoObject crypto = ReflectionHelpers.callInstanceMethod(
                    new ViewModelProvider(activity).get(BiometricViewModel.class), "getCryptoObject");
            BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(
                    ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession"), "callback");
            callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                    new BiometricPrompt.CryptoObject(crypto.getCipher()), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        } else if ("fail".equals(outcome)) {
            ShadowBiometricPrompt.failCurrentSessionOnce();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        }
        ShadowLooper.idleMainLooper();
    }
}
