package com.selrinix.mapfingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.selrinix.mapcorecryptography.MapCoreCryptoManager;
import com.selrinix.mapcorecryptography.impl.KeystoreImpl;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

public class MapFingerprintPlugin {

    /**
     * Prefix joined with the device ANDROID_ID to form the keystore key alias.
     */
    private static final String MAP_ALIAS    = "MAP_ALIAS_";
    /**
     * Prefix joined with the device ANDROID_ID to form the keystore name.
     */
    private static final String MAP_KEYSTORE = "MAP_KEYSTORE_";
    private static final String LOG_TAG      = MapFingerprintPlugin.class.getSimpleName();


    /**
     * Selects which title, description and negative-button texts the prompt shows; setupDialog and
     * setupFaceUnlockDialog map every value.
     */
    public enum DIALOG{
        LOOKUP,
        STORE,
        AUTHENTICATE,
        UPDATE
    }

    /** Context. */
    private Context context;

    /**
     * Android instance requires context.
     */
    private MapFingerprintPlugin() {}

    /**
     * Instantiates a new MapFingerprintPlugin.
     */
    private MapFingerprintPlugin(Context context) {
        this.context = context;
    }

    /**
     * Instance of MapFingerprintPlugin.
     *
     * @param context
     *            Android Context
     * @return MapFingerprintPlugin
     */
    public static MapFingerprintPlugin instance(Context context) {
        // A new plugin is built on every call; nothing is cached between calls.
        return new MapFingerprintPlugin(context);
    }

    /**
     * Is the Fingerprint sensor hardware available or not?
     *
     * @return
     */
    public boolean isHardwareDetected() {
        // True when the hardware exists, whether or not a biometric is enrolled.
        int result = BiometricManager.from(context).canAuthenticate();
        return result == BiometricManager.BIOMETRIC_SUCCESS
                || result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    /**
     * Has the User setup their Fingerprints on their device.
     *
     * @return
     */
    public boolean hasEnrolledFingerprints() {
        // Same check as isHardwareDetected; true only when hardware exists and at least one
        // biometric is enrolled.
        Boolean isBiometricSupported = checkBiometricSupport();
        return isBiometricSupported;
    }

    /**
     * Fingerprint Authentication
     *
     * @param cancellationSignal
     * @param authenticationCallback
     * @param dialog
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public void authenticate(CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback authenticationCallback, DIALOG dialog) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {
        // Defaults to encryption, with an unlocked device required and no data string, so the
        // stored IV is looked up under the bare prefix.
        BiometricPrompt.CryptoObject cryptoObject = createDefaultCryptoObject(Cipher.ENCRYPT_MODE, true);
        authenticate(cryptoObject, cancellationSignal, authenticationCallback, dialog);
    }

    public void authenticate(CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback authenticationCallback, BiometricPrompt biometricPrompt, DIALOG dialog) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {
        BiometricPrompt.CryptoObject cryptoObject = createDefaultCryptoObject(Cipher.ENCRYPT_MODE, true);
        authenticate(cryptoObject, cancellationSignal, authenticationCallback, biometricPrompt, dialog);
    }

    /**
     * Fingerprint Authentication
     *
     * @param cryptoObject
     * @param cancellationSignal
     * @param authenticationCallback
     * @param dialog
     */
    public void authenticate(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback authenticationCallback, DIALOG dialog) {
        authenticate(cryptoObject, cancellationSignal, authenticationCallback, null, dialog);
    }

    /**
     * Is the User's Lock Screen setup or not.
     *
     * @return
     */
    public boolean isLockScreenSecurityEnabled() {
        // isKeyguardSecure is true when a PIN, pattern or password is set, or the SIM is locked.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Check whether the device has a Keyguard
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Does the Android device support its own cryptography?
     *
     * @return true if Android OS meets requirement else false
     */
    public boolean hasMinRequiredSdk() {
        // API 23 is the first level with fingerprint APIs and keystore keys that require user
        // authentication.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Does the Android Device meet the Fingerprint Permission to perform any fingerprint
     * operations.
     *
     * @return
     */
    public boolean hasFingerprintPermission() {
        boolean hasMinRequiredSdk   = hasMinRequiredSdk();
        // Queried eagerly, even when the SDK check already failed.
        boolean isLockScreenEnabled = isLockScreenSecurityEnabled();
        boolean hasPermission       = false;

        // USE_FINGERPRINT only exists from API 23 on; below it hasPermission stays false, so the
        // result is false.
        if (hasMinRequiredSdk) {
            hasPermission = context.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
        }

        // Short-circuits, so the biometric check runs only when the other three conditions hold.
        return hasMinRequiredSdk && isLockScreenEnabled && hasPermission && hasEnrolledFingerprints();
    }

    /**
     * Fingerprint Authentication
     *
     * @param cryptoObject
     * @param cancellationSignal
     * @param authenticationCallback
     * @param biometricPrompt
     * @param dialog
     */
    public void authenticate(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback authenticationCallback, BiometricPrompt biometricPrompt, DIALOG dialog) {

        BiometricPrompt.PromptInfo promptInfo;

        // Besides choosing the texts, this call stores the "useBiometricPrompt" flag on API 29+,
        // even when it then returns false.
        if (isBiometricPromptAvailable()) {
            promptInfo = setupFaceUnlockDialog(dialog, context);
        } else {
            promptInfo = setupDialog(dialog, context);
        }
        if (biometricPrompt == null) {
            // Callers without a prompt of their own get one on the plugin's activity.
            biometricPrompt = new BiometricPrompt((FragmentActivity) context, authenticationCallback);
        }
        MapCorePersistenceManager persistenceManager = MapCorePersistenceManager.instance(context.getApplicationContext());
        // Set before the prompt is shown and never reset here, so it stays true after a cancel or
        // failure.
        persistenceManager.store("BiometricPromptIsPresented", true);

        // Only the Cipher of the given object is passed on, so a CryptoObject built around a
        // Signature or Mac is not supported. The result reaches the callback the prompt was built
        // with.
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cryptoObject.getCipher()));
    }

    /**
     * Used to Access the User's secret credentials. Android devices always provide the generic
     * cryptography.
     *
     * @param dataToEncrypt
     * @param cancellationSignal
     * @param authenticationCallback
     * @param biometricPrompt
     * @param dialog
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public void encryptWithFingerprint(String dataToEncrypt, CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback
                                       authenticationCallback, BiometricPrompt biometricPrompt, DIALOG dialog) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {

        // The string is never fed to the cipher; it only selects the stored IV.
        BiometricPrompt.CryptoObject cryptoObject = createDefaultCryptoObject(dataToEncrypt, Cipher.ENCRYPT_MODE, true);
        authenticate(cryptoObject, cancellationSignal, authenticationCallback, biometricPrompt, dialog);
    }

    /**
     * Used to Access the User's secret credentials. Android devices always provide the generic
     * cryptography.
     *
     * @param dataToDecrypt
     * @param cancellationSignal
     * @param authenticationCallback
     * @param biometricPrompt
     * @param dialog
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public void decryptWithFingerprint(String dataToDecrypt, CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback authenticationCallback, BiometricPrompt biometricPrompt, DIALOG dialog) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {
        // The string only selects the stored IV; decrypt mode needs the IV saved when the value
        // was encrypted.
        BiometricPrompt.CryptoObject cryptoObject = createDefaultCryptoObject(dataToDecrypt, Cipher.DECRYPT_MODE, true);
        authenticate(cryptoObject, cancellationSignal, authenticationCallback, biometricPrompt, dialog);
    }

    /**
     * Encryption
     *
     * @param cryptoObject
     * @param cancellationSignal
     * @param authenticationCallback
     * @param dialog
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public void encryptWithFingerprint(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback authenticationCallback, DIALOG dialog) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {
        authenticate(cryptoObject, cancellationSignal, authenticationCallback, dialog);
    }

    /**
     * Decryption
     *
     * @param cryptoObject
     * @param cancellationSignal
     * @param authenticationCallback
     * @param dialog
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public void decryptWithFingerprint(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancellationSignal, BiometricPrompt.AuthenticationCallback authenticationCallback, DIALOG dialog) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {
        authenticate(cryptoObject, cancellationSignal, authenticationCallback, dialog);
    }

    /**
     * Default Crypto Object, used when no Biometric Cipher Object has been given.
     *
     * @param cryptMode
     * @param isUnlockedDeviceRequired
     * @return
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public BiometricPrompt.CryptoObject createDefaultCryptoObject(int cryptMode, boolean isUnlockedDeviceRequired) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {
        // An empty data string makes the IV lookup key the bare prefix.
        return createDefaultCryptoObject("", cryptMode, isUnlockedDeviceRequired);
    }

    /**
     * Default Cryptography Method used to create a Crypto Object with the
     * Android Keystore Cipher.
     *
     * @param dataToEncryptOrDecrypt
     * @param cryptMode
     * @param isUnlockedDeviceRequired
     * @return
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */
    public BiometricPrompt.CryptoObject createDefaultCryptoObject(String dataToEncryptOrDecrypt, int cryptMode, boolean isUnlockedDeviceRequired) throws UnrecoverableKeyException, CertificateException, KeyStoreException, InvalidKeyException {
        // The keystore name and alias both depend on ANDROID_ID. For "abc123" they are
        // "MAP_KEYSTORE_abc123" and "MAP_ALIAS_abc123". If the ID changes, a different key is
        // addressed.
        final String       androidId    = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String       keystoreName = MAP_KEYSTORE + androidId;
        final KeystoreImpl keystore     = MapCoreCryptoManager.keystoreInstance(keystoreName);
        final String       alias        = MAP_ALIAS + androidId;

        Cipher cipher;
        try {
            final MapCorePersistenceManager persistenceManager =
                MapCorePersistenceManager.instance(context);
            // IV key is "MAP_IV_" plus the data, e.g. "MAP_IV_token" for "token". With no stored
            // IV, an empty string is passed instead of null.
            String iv = persistenceManager.lookupString("MAP_IV_" + dataToEncryptOrDecrypt);
            if (iv == null) {
                iv = "";
            }
            cipher = keystore.createCipher(alias, cryptMode, iv, isUnlockedDeviceRequired);
        } catch (KeyPermanentlyInvalidatedException expected) {
            keystore.removeKeyFromKeystore(alias);
            // Rethrown so the caller sees it; it is a subclass of InvalidKeyException, which the
            // method declares.
            throw expected;
        }

        return new BiometricPrompt.CryptoObject(cipher);
    }

    /**
     * Check whether the device can authenticate with biometrics, i.e. has the hardware
     * and at least one biometric is enrolled.
     */
    private Boolean checkBiometricSupport() {
        BiometricManager biometricManager = BiometricManager.from(context);
        // Any result other than BIOMETRIC_SUCCESS, such as no hardware, none enrolled or hardware
        // unavailable, yields false.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Checks the availability of new BiometricPrompt package
     * @return
     */
    private Boolean isBiometricPromptAvailable() {
        // Below API 29 this is always false, so setupDialog with the fingerprint texts is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MapCorePersistenceManager.instance(context).store("useBiometricPrompt", true);
            BiometricManager biometricManager = BiometricManager.from(context);
            return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        return false;
    }

    /**
     * Prompt Dialog Display for the User based on the type of at application {DIALOG type}.
     *
     * @param dialog
     * @param context
     * @return
     */
    protected BiometricPrompt.PromptInfo setupDialog(DIALOG dialog, Context context) {
        // Every branch sets negative-button text because PromptInfo.Builder.build throws without
        // it when device credential is not allowed.
        if (DIALOG.LOOKUP == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.fingerprint_already_setup_title))
                    .setDescription(context.getResources().getString(R.string.fingerprint_already_setup_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.fingerprint_cancel_button))
                    .build();
        } else if (DIALOG.STORE == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.fingerprint_title))
                    .setDescription(context.getResources().getString(R.string.fingerprint_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.fingerprint_no_thanks_button))
                    .build();
        } else if (DIALOG.AUTHENTICATE == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.fingerprint_authenticate_title))
                    .setDescription(context.getResources().getString(R.string.fingerprint_authenticate_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.fingerprint_no_thanks_button))
                    .build();
        } else if (DIALOG.UPDATE == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.fingerprint_update_authenticate_title))
                    .setDescription(context.getResources().getString(R.string.fingerprint_update_authenticate_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.fingerprint_cancel_button))
                    .build();
        } else {
            // The enum has only four values, so only a null dialog reaches this branch.
            return null;
        }
    }

    /**
     * Prompt Dialog Display for the User based on the type of application {DIALOG type}.
     *
     * @param dialog
     * @param context
     * @return
     */
    protected BiometricPrompt.PromptInfo setupFaceUnlockDialog(DIALOG dialog, Context context) {
        // Same structure as setupDialog with the biometricPromp strings; LOOKUP and UPDATE use
        // cancel text, STORE and AUTHENTICATE use "no thanks".
        if (DIALOG.LOOKUP == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.biometricPromp_already_setup_title))
                    .setDescription(context.getResources().getString(R.string.biometricPromp_already_setup_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.biometricPromp_cancel_button))
                    .build();
        } else if (DIALOG.STORE == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.biometricPromp_title))
                    .setDescription(context.getResources().getString(R.string.biometricPromp_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.biometricPromp_no_thanks_button))
                    .build();
        } else if (DIALOG.AUTHENTICATE == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.biometricPromp_authenticate_title))
                    .setDescription(context.getResources().getString(R.string.biometricPromp_authenticate_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.biometricPromp_no_thanks_button))
                    .build();
        } else if (DIALOG.UPDATE == dialog) {
            return new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(context.getResources().getString(R.string.biometricPromp_update_authenticate_title))
                    .setDescription(context.getResources().getString(R.string.biometricPromp_update_authenticate_description))
                    .setNegativeButtonText(context.getResources().getString(R.string.biometricPromp_cancel_button))
                    .build();
        } else {
            // Only a null dialog reaches this branch.
            return null;
        }
    }

}
