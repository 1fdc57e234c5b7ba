package com.selrinix.mapfingerprintweb;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.map.core.plugins.utils.MapCoreActivityStateTracker;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapfingerprint.MapFingerprintPlugin;
import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel;
import com.selrinix.mapfingerprint.events.AbstractFingerprintAuthCallbackEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackErrorEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackFailedEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackSucceededEvent;
import com.selrinix.mapfingerprint.interfaces.MapFingerprintCallbackInterface;
import com.selrinix.mapfingerprint.utils.MapFingerprintAuthCallbackUtils;
import com.selrinix.webview.web.MapCoreWebViewHandler;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fingerprint WebView interaction class for the clientside JSInterface.
 */
public class MapFingerprintWebInterface extends MapCoreWebViewHandler implements MapFingerprintCallbackInterface {
    private static final String LOG_TAG = MapFingerprintWebInterface.class.getSimpleName();
    /**
     * The host activity that shows the prompt, under the name it sets in the tracker
     * (its Class.toString()).
     */
    String actName = "class de.dallalio.MainActivity";
    // tracks whether an activity is running, so the broadcast can request a new task if none is
    MapCoreActivityStateTracker mActivityState = MapCoreActivityStateTracker.Companion.getInstance(actName, false);

    // if true, store and lookup go through the native dialog UI; otherwise encryption runs directly
    public boolean NATIVE_UI = false;

    static final long SUCCESS_DELAY_MILLIS = 1000;

    /**
     * Checks whether fingerprint hardware is detected and the fingerprint permission is granted
     *
     * @param context  Application Context
     * @param callbackId   callbackId to passed to the background thread
     */
    @SuppressWarnings("unused")
    protected void isFingerprintAvailable(final Context context, final String callbackId) {
        boolean fpSupported = false;
        // fingerprint support is only queried from API 23 on
        if (Build.VERSION.SDK_INT >= 23) {
            fpSupported = MapFingerprintPlugin.instance(context).isHardwareDetected() &&
                           MapFingerprintPlugin.instance(context).hasFingerprintPermission();
        }
        // Here both hardware and permission are required, whereas androidIsHardwareDetected checks
        // hardware alone.
        postUnsupportedFingerprintEvent(context, callbackId, fpSupported);
    }


    /**
     * Authenticates fingerprint for device
     *
     * @param context  Application Context use to indicate if ok or error response
     * @param callbackId   callbackId to passed to the background thread
     */
    @SuppressWarnings("unused")
    protected void authenticate(final Context context, final String callbackId) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        // No fingerprint type is set on this model. The success handler treats the missing type as
        // MESSAGE.
        MapFingerprintCallbackModel model = new MapFingerprintCallbackModel();
        model.setCallbackId(callbackId);
        try {
            model.setError(false);
            // Each keystore exception is mapped to its own resource code and message pair and sent
            // as an error event. The outcome of the scan itself is reported through the callback
            // built here.
            MapFingerprintPlugin.instance(context).authenticate(cancellationSignal,
                    MapFingerprintAuthCallbackUtils.createCallback(context, model, Boolean.TRUE), MapFingerprintPlugin.DIALOG.AUTHENTICATE);
        } catch (UnrecoverableKeyException exception ) {
            String message = context.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_message);
            String code = context.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_code);
            postErrorEvent(model, code, message);
        } catch (CertificateException exception) {
            String message = context.getResources().getString(R.string.map_error_fingerprint_certificate_error_message);
            String code = context.getResources().getString(R.string.map_error_fingerprint_certificate_error_code);
            postErrorEvent(model, code, message);
        } catch (KeyStoreException exception) {
            String message = context.getResources().getString(R.string.map_error_fingerprint_keystore_error_message);
            String code = context.getResources().getString(R.string.map_error_fingerprint_keystore_error_code);
            postErrorEvent(model, code, message);
        } catch (InvalidKeyException exception) {
            String message = context.getResources().getString(R.string.map_error_fingerprint_invalid_key_message);
            String code = context.getResources().getString(R.string.map_error_fingerprint_invalid_key_code);
            postErrorEvent(model, code, message);
        }
    }

    /**
     * Perform lookup UI action fingerprint, in case we have saved encrypted data for key param
     * then we create such dialog otherwise callback with error
     *
     * @param context  Application Context passed in
     * @param callbackId   callbackId to passed to the background thread
     * @param textToLookupAsJSONString  text as JSON String to lookup
     */
    @SuppressWarnings("unused")
    protected void lookupData(final Context context, final String callbackId, String textToLookupAsJSONString) {
        // When NATIVE_UI is false, this action sends no callback at all.
        if (NATIVE_UI) {
            MapFingerprintCallbackModel model = new MapFingerprintCallbackModel();
            model.setError(false);
            model.setCallbackId(callbackId);
            try {
                JSONObject obj = new JSONObject(textToLookupAsJSONString);
                String key = obj.getString("id");
                String ciphertextAsBase64 = MapCorePersistenceManager.instance(context).lookupString(key);
                // A missing value and an empty value both count as no data and yield the
                // no-encrypted-data error.
                if (ciphertextAsBase64 != null && ciphertextAsBase64.length() > 0) {
                    // The stored ciphertext is repackaged as {"id":key,"data":ciphertext} so that
                    // createCallbackModel can parse it as a DECRYPT model.
                    JSONObject data = new JSONObject();
                    data.put("id", key);
                    data.put("data", ciphertextAsBase64);
                    String dataAsString = data.toString();
                    // send intent
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent(MapBiometricConstants.BROADCAST_SET_FINGERPRINT_CALLBACK);
                    intent.putExtra("$DialogType", MapFingerprintPlugin.DIALOG.LOOKUP);
                    intent.putExtra("$MapFingerprintIntent", true);
                    MapFingerprintCallbackModel callbackModel = createCallbackModel(context, callbackId, MapFingerprintCallbackModel.FINGERPRINT_TYPE.DECRYPT,dataAsString);
                    intent.putExtra("$MapFingerprintCallback", callbackModel);
                    // sendBroadcast itself ignores activity flags. They matter only to a receiver
                    // that starts an activity from this intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // same activiity start with old arguments
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // ensure if no actvity is active to start activity from fingerprintweb interface
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    String message = context.getResources().getString(R.string.map_error_fingerprint_no_encrypted_data_found_message);
                    String code = context.getResources().getString(R.string.map_error_fingerprint_no_encrypted_data_found_code);
                    postErrorEvent(model, code, message);
                }
            } catch (JSONException e) {
                model.setError(true);
                String message = context.getResources().getString(R.string.map_error_fingerprint_json_error_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_json_error_code);
                postErrorEvent(model, code, message);
            }
        }
    }

    /**
     * Perform either store UI action or encryption directly, depending on NATIVE_UI property
     *
     * @param context  Application Context passed in
     * @param callbackId   callbackId to passed to the background thread
     * @param textToEncryptAsJSONString  text as JSON String to encrypt
     * @param store  indicate if it's an store action or update
     */
    @SuppressWarnings("unused")
    protected void storeData(final Context context, final String callbackId, String textToEncryptAsJSONString, boolean store) {
        if (NATIVE_UI) {
            // Both branches send the same intent, except that FLAG_ACTIVITY_NEW_TASK is added only
            // when the tracker reports no running activity for actName.
            if (!mActivityState.isRunning(actName)) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent(MapBiometricConstants.BROADCAST_SET_FINGERPRINT_CALLBACK);
                if (store) {
                    intent.putExtra("$DialogType", MapFingerprintPlugin.DIALOG.STORE);
                }
                else {
                    intent.putExtra("$DialogType", MapFingerprintPlugin.DIALOG.UPDATE);
                }
                intent.putExtra("$MapFingerprintIntent", true);
                MapFingerprintCallbackModel callbackModel = createCallbackModel(context, callbackId, MapFingerprintCallbackModel.FINGERPRINT_TYPE.ENCRYPT,textToEncryptAsJSONString);
                if (callbackModel.isError()) {
                    return;
                }
                intent.putExtra("$MapFingerprintCallback", callbackModel);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // ensure if no actvity is active to start activity from fingerprintweb interface
                localBroadcastManager.sendBroadcast(intent);
            }
            else {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent(MapBiometricConstants.BROADCAST_SET_FINGERPRINT_CALLBACK);
                if (store) {
                    intent.putExtra("$DialogType", MapFingerprintPlugin.DIALOG.STORE);
                }
                else {
                    intent.putExtra("$DialogType", MapFingerprintPlugin.DIALOG.UPDATE);
                }
                intent.putExtra("$MapFingerprintIntent", true);
                MapFingerprintCallbackModel callbackModel = createCallbackModel(context, callbackId, MapFingerprintCallbackModel.FINGERPRINT_TYPE.ENCRYPT,textToEncryptAsJSONString);
                if (callbackModel.isError()) {
                    return;
                }
                intent.putExtra("$MapFingerprintCallback", callbackModel);
                localBroadcastManager.sendBroadcast(intent);
            }
        } else {
            // Without the native UI the store flag is ignored, so store and update both encrypt
            // directly. The ENCRYPT branch of handleAuthCallbackSucceeded then persists the
            // result.
            androidEncryptWithFingerprint(context, callbackId, textToEncryptAsJSONString);
        }
    }


    /**
     * Remove the stored data for the given credential ID, set its flag ID to false
     * and set the reject ID to true, recording that the user explicitly removed the fingerprint data.
     *
     * @param context  Application Context use to indicate if ok or error response
     * @param callbackId   callbackId to passed to the background thread,
     * @param args   Remove params
     */
    @SuppressWarnings("unused")
    protected void removeData(final Context context, final String callbackId, String args)  {
        MapFingerprintCallbackModel model = new MapFingerprintCallbackModel();
        model.setCallbackId(callbackId);
        model.setFingerprintType(MapFingerprintCallbackModel.FINGERPRINT_TYPE.MESSAGE);
        try {
            // All three keys are read before any write. Input missing credId, flagId or rejectId
            // therefore changes nothing in persistence and only sends the JSON error.
            JSONObject obj = new JSONObject(args);
            // 1. encrypted string, 2. key flag, 3. reject ID
            String ciphertextKey = obj.getString("credId");
            String flagidKey = obj.getString("flagId");
            String rejectidKey = obj.getString("rejectId");
            // remove the encrypted string
            MapCorePersistenceManager.instance(context).remove(ciphertextKey);
            // reset the flag
            MapCorePersistenceManager.instance(context).store(flagidKey,Boolean.FALSE);
            // set the reject ID
            MapCorePersistenceManager.instance(context).store(rejectidKey,Boolean.TRUE);
            // remove the IV entry for this key
            String iVkey= "MAP_IV_" + ciphertextKey;
            // For credId cred1 the entry MAP_IV_cred1 goes; the next store keeps its new IV there.
            MapCorePersistenceManager.instance(context).remove(iVkey);
            // event success with empty data string
            MapFingerprintAuthCallbackSucceededEvent evt = new MapFingerprintAuthCallbackSucceededEvent();
            // No event message is set, so the MESSAGE branch replies with plain success() and no
            // data field.
            evt.setError(false);
            evt.setMapFingerprintCallbackModel(model);
            EventBus.getDefault().post(evt);
        } catch (JSONException e) {
            model.setError(true);
            String message = context.getResources().getString(R.string.map_error_fingerprint_json_error_message);
            String code = context.getResources().getString(R.string.map_error_fingerprint_json_error_code);
            postErrorEvent(model, code, message);
        }
    }

    /**
     * Checks whether or not the hardware can do fingerprints (need permissions USE_FINGERPRINT)
     * since android > M, if API < M  always return false
     *
     * @param context  Application Context use to indicate if ok or error response
     * @param callbackId   callbackId to passed to the background thread
     */
    @SuppressWarnings("unused")
    protected void androidIsHardwareDetected(final Context context, final String callbackId) {
        boolean fpSupported = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // Only hardware presence is checked; enrolment and permission are not part of this
            // answer.
            fpSupported = MapFingerprintPlugin.instance(context).isHardwareDetected();
        }
        postUnsupportedFingerprintEvent(context, callbackId, fpSupported);
    }


    /**
     * Checks whether or not any fingerprints have been enrolled (need permissions USE_FINGERPRINT)
     * since android > M, if API < M  always return false
     *
     * @param context  Application Context use to indicate if ok or error response
     * @param callbackId   callbackId to passed to the background thread
     */
    @SuppressWarnings("unused")
    protected void androidHasEnrolledFingerprints(final Context context, final String callbackId) {
        boolean fpSupported = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // Only enrolment is checked here; hardware presence was already required or excused by
            // the checks in exec.
            fpSupported = MapFingerprintPlugin.instance(context).hasEnrolledFingerprints();
        }
        postUnsupportedFingerprintEvent(context, callbackId, fpSupported);
    }


    /**
     * Encrypts the text given using fingerprint authentication
     *
     * @param context Application Context
     * @param callbackId   callbackId to passed to the background thread
     * @param textToEncryptAsJSONString the text as JSON String to encrypt
     */
    @SuppressWarnings("unused")
    protected void androidEncryptWithFingerprint(final Context context, final String callbackId, String textToEncryptAsJSONString) {
        MapFingerprintCallbackModel model = createCallbackModel(context, callbackId, MapFingerprintCallbackModel.FINGERPRINT_TYPE.ENCRYPT,textToEncryptAsJSONString);
        if (!model.isError()) {
            try {
                CancellationSignal cancelSignal = new CancellationSignal();
                // model.getKey() is the id from the JSON. The ENCRYPT success branch later stores
                // the ciphertext under this same key.
                MapFingerprintPlugin.instance(context).encryptWithFingerprint(model.getKey(),
                                                                   cancelSignal,
                                                                   MapFingerprintAuthCallbackUtils.createCallback(context, model, Boolean.FALSE), null, MapFingerprintPlugin.DIALOG.STORE);
            } catch (UnrecoverableKeyException exception ) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_code);
                postErrorEvent(model, code, message);
            } catch (CertificateException exception) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_certificate_error_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_certificate_error_code);
                postErrorEvent(model, code, message);
            } catch (KeyStoreException exception) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_keystore_error_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_keystore_error_code);
                postErrorEvent(model, code, message);
            } catch (InvalidKeyException exception) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_invalid_key_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_invalid_key_code);
                postErrorEvent(model, code, message);
            }
        }
    }

    /**
     * Decrypt the text given using fingerprint authentication.
     *
     * @param context Application Context passed in
     * @param callbackId   callbackId to passed to the background thread
     * @param textToDecryptAsJSONString the text as JSON String to decrypt
     */
    @SuppressWarnings("unused")
    protected void androidDecryptWithFingerprint(final Context context, final String callbackId, String textToDecryptAsJSONString) {
        MapFingerprintCallbackModel model = createCallbackModel(context, callbackId, MapFingerprintCallbackModel.FINGERPRINT_TYPE.DECRYPT,textToDecryptAsJSONString);
        if (!model.isError()) {
            try {
                CancellationSignal cancelSignal = new CancellationSignal();
                // The decrypted result is returned to the client; the DECRYPT branch never
                // persists it.
                MapFingerprintPlugin.instance(context).decryptWithFingerprint(model.getKey(),
                                                                   cancelSignal,
                                                                   MapFingerprintAuthCallbackUtils.createCallback(context, model, Boolean.FALSE), null, MapFingerprintPlugin.DIALOG.LOOKUP);
            } catch (UnrecoverableKeyException exception ) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_code);
                postErrorEvent(model, code, message);
            } catch (CertificateException exception) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_certificate_error_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_certificate_error_code);
                postErrorEvent(model, code, message);
            } catch (KeyStoreException exception) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_keystore_error_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_keystore_error_code);
                postErrorEvent(model, code, message);
            } catch (InvalidKeyException exception) {
                String message = context.getResources().getString(R.string.map_error_fingerprint_invalid_key_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_invalid_key_code);
                postErrorEvent(model, code, message);
            }
        }
    }

    // creates the fingerprint callback model from the JSON arguments
    // also handles JSON errors
    private MapFingerprintCallbackModel createCallbackModel(final Context context,
                                                            final String callbackId,
                                                            final MapFingerprintCallbackModel.FINGERPRINT_TYPE type,
                                                            final String textToEncryptAsJSONString) {
        MapFingerprintCallbackModel model = new MapFingerprintCallbackModel();
        model.setCallbackId(callbackId);
        try {
            // The JSON must carry string fields id and data. For example,
            // {"id":"cred1","data":"QUJD"} gives key cred1 and Base64 text QUJD. A missing field
            // posts the JSON error and leaves isError() true, which the encrypt and decrypt
            // actions check before using the model.
            JSONObject obj = new JSONObject(textToEncryptAsJSONString);
            String key = obj.getString("id");
            String textAsBase64 = obj.getString("data");
            model.setTextToEncryptOrDecryptAsBase64(textAsBase64);
            model.setKey(key);
            model.setCallbackId(callbackId);
            model.setFingerprintType(type);
            model.setError(false);
        } catch (JSONException e) {
            model.setError(true);
            String message = context.getResources().getString(R.string.map_error_fingerprint_json_error_message);
            String code = context.getResources().getString(R.string.map_error_fingerprint_json_error_code);
            postErrorEvent(model, code, message);
        }
        return model;
    }

    // check if we have android permission (runtime, because android > M) fingerprint

    private boolean checkForFingerprintPermissions(final Context context, final String callbackId) {
        boolean hasPermission = MapFingerprintPlugin.instance(context).hasFingerprintPermission();
        if (!hasPermission) {
            // With a null callback id the method still returns false, but no event is posted.
            if (callbackId != null) {
                MapFingerprintCallbackModel model = new MapFingerprintCallbackModel();
                model.setError(true);
                model.setCallbackId(callbackId);
                String message = context.getResources().getString(R.string.map_error_fingerprint_no_permissions_message);
                String code = context.getResources().getString(R.string.map_error_fingerprint_no_permissions_code);
                postErrorEvent(model, code, message);
            }
            return false;
        }
        return true;
    }

    /**
     * Dispatches and executes the actions requested by the client side
     *
     * @param context Android Context
     * @param action Action to be executed
     * @param callbackId The callback ID for this request
     * @param args Function parameters
     */
    @Override
    public void exec(Context context, String action, String callbackId, String args, MapEventListenerInterface listener) {
        // Bus registration first, then the checks in a fixed order: API level, hardware or
        // permission, permission, then dispatch. Action names match case-insensitively. An unknown action
        // posts nothing and so sends no callback.
        setListener(listener);
        // register once for the auth callback events before running any action or check (the
        // permission check answers through them)
        if (!EventBus.getDefault().isRegistered(this)) {
            // EventBus throws if the same subscriber registers twice, hence the isRegistered
            // guard. Every action below answers the client only through the subscriber methods, so
            // registration must come before the dispatch. The subscribers use ThreadMode.POSTING,
            // so an event posted during the dispatch is handled on the calling thread before
            // post() returns.
            EventBus.getDefault().register(this);
        }

        if (Build.VERSION.SDK_INT < 23) {
            // below API level 23 always return unsupported
            handleCallbacks(callbackId, error());
            return;
        }
        // Unsupported is reported here only when both the hardware and the permission are missing.
        // With hardware but no permission, the check below answers with the no-permissions code
        // instead. With permission but no hardware, the action still runs.
        if (!MapFingerprintPlugin.instance(context).isHardwareDetected()
                && !MapFingerprintPlugin.instance(context).hasFingerprintPermission()) {
            // neither hardware nor fingerprint permission available, return unsupported
            handleCallbacks(callbackId, error());
            return;
        }

        if (!checkForFingerprintPermissions(context, callbackId)) {
            return;
        }

        // exec action delegated
        if ("isFingerprintAvailable".equalsIgnoreCase(action)) {
            isFingerprintAvailable(context, callbackId);
        } else if ("storeData".equalsIgnoreCase(action)) {
            // store = true -> store action
            storeData(context, callbackId, args, true);
        } else if ("updateData".equalsIgnoreCase(action)) {
            // store = false -> update action
            storeData(context, callbackId, args, false);
        } else if ("lookupData".equalsIgnoreCase(action)) {
            lookupData(context, callbackId, args);
        } else if ("removeData".equalsIgnoreCase(action)) {
            removeData(context, callbackId, args);
        } else if ("authenticate".equalsIgnoreCase(action)) {
            authenticate(context, callbackId);
        } else if ("androidIsHardwareDetected".equalsIgnoreCase(action)) {
            androidIsHardwareDetected(context, callbackId);
        } else if ("androidHasEnrolledFingerprints".equalsIgnoreCase(action)) {
            androidHasEnrolledFingerprints(context, callbackId);
        } else if ("androidEncryptWithFingerprint".equalsIgnoreCase(action)) {
            androidEncryptWithFingerprint(context, callbackId, args);
        } else if ("androidDecryptWithFingerprint".equalsIgnoreCase(action)) {
            androidDecryptWithFingerprint(context, callbackId, args);
        }
    }



    /**
     * Dispatches authentication error events by event code.
     * This method is called by EventBus.post()
     *
     * @param event the error event
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleAuthCallbackError(final MapFingerprintAuthCallbackErrorEvent event) {
           // Only these two codes are acted on, compared case-insensitively; every other error
           // code is ignored. Both handlers are empty.
           if (event.getEventCode().equalsIgnoreCase("MAP_ERROR7")) {
               handleTooManyAttempts(event);
           }
           else if (event.getEventCode().equalsIgnoreCase("MAP_HELP5")) {
               handleNotRecognized(event);
           }
    }

    /**
     * Receives authentication failure events; does nothing.
     * This method is called by EventBus.post()
     *
     * @param event the failure event
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleAuthCallbackFailed(final MapFingerprintAuthCallbackFailedEvent event) {
       // handle Auth failed, we are not using this method (disabled)
    }

    /**
     * Posts authentication success events to the client side,
     * including FINGERPRINT_TYPE.MESSAGE events, which carry either an error or an optional message.
     * This method is called by EventBus.post()
     *
     * @param succeeded Contains property FingerprintCallbackType which is either ENCRYPT, DECRYPT or MESSAGE
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleAuthCallbackSucceeded(final MapFingerprintAuthCallbackSucceededEvent succeeded) {
        // Models built without a type, as in authenticate, arrive here with null. They are treated
        // as MESSAGE so the switch never sees null, because switching on a null enum throws
        // NullPointerException.
        if (null == succeeded.getMapFingerprintCallbackModel().getFingerprintType()) {
            succeeded.getMapFingerprintCallbackModel().setFingerprintType(MapFingerprintCallbackModel.FINGERPRINT_TYPE.MESSAGE);
        }

        switch (succeeded.getMapFingerprintCallbackModel().getFingerprintType()) {
              case ENCRYPT:
                  if ((succeeded.isError()) || (succeeded.getMapFingerprintCallbackModel().getResult() == null)) {
                      handleAuthCallbackErrorOrFailed(succeeded);
                      // no not finish activities here, let it up to receiver to take care about that
                      return;
                  }
                  // store the Base64 encoded result under the key from the callback model
                  // and return it as data
                  try {
                      // The ciphertext is persisted under the model's key before the reply is
                      // built. If building the JSON then fails, the data is already stored, yet
                      // the client receives the JSON error code.
                      MapCorePersistenceManager.instance(succeeded.getContext()).store(succeeded.getMapFingerprintCallbackModel().getKey(), succeeded.getMapFingerprintCallbackModel().getResult());
                      // success() must yield a JSON object string; otherwise the JSONException
                      // path below reports a JSON error.
                      JSONObject obj = new JSONObject(success());
                      obj.put("data", succeeded.getMapFingerprintCallbackModel().getResult());  // encrypted result
                      handleCallbacks(succeeded.getMapFingerprintCallbackModel().getCallbackId(), obj.toString());
                  } catch (JSONException e) {
                      // The error flag, code and message are set on the event itself, so
                      // handleAuthCallbackErrorOrFailed sends the detailed JSON error rather than
                      // the generic one.
                      succeeded.setError(true);
                      String code = succeeded.getContext().getResources().getString(R.string.map_error_fingerprint_json_error_code);
                      String message = succeeded.getContext().getResources().getString(R.string.map_error_fingerprint_json_error_message);
                      succeeded.setEventCode(code);
                      succeeded.setEventMessage(message);
                      handleAuthCallbackErrorOrFailed(succeeded);
                  }
                  return;
              case DECRYPT:
                  // On failure the dialog activity is finished here; the success path below does
                  // not finish it.
                  if ((succeeded.isError()) || (succeeded.getMapFingerprintCallbackModel().getResult() == null)) {
                      handleAuthCallbackErrorOrFailed(succeeded);
                      // we're done finish (only a dialog activity of its own; the host activity stays)
                      if (succeeded.getMapFingerprintCallbackModel().getDialogActivity() != null) {
                          succeeded.getMapFingerprintCallbackModel().getDialogActivity().finish();
                      }
                      return;
                  }
                  // return the decrypted result as data
                  try {
                      JSONObject obj = new JSONObject(success());
                      obj.put("data", succeeded.getMapFingerprintCallbackModel().getResult());  // decrypted result
                      handleCallbacks(succeeded.getMapFingerprintCallbackModel().getCallbackId(), obj.toString());
                  } catch (JSONException e) {
                      succeeded.setError(true);
                      String code = succeeded.getContext().getResources().getString(R.string.map_error_fingerprint_json_error_code);
                      String message = succeeded.getContext().getResources().getString(R.string.map_error_fingerprint_json_error_message);
                      succeeded.setEventCode(code);
                      succeeded.setEventMessage(message);
                      handleAuthCallbackErrorOrFailed(succeeded);
                  }
                  return;
              case MESSAGE:
                  if (succeeded.isError()) {
                       handleAuthCallbackErrorOrFailed(succeeded);
                  }
                  else {
                      String cordovaSuccess = success();
                      // With no event message the reply is success() unchanged, and a message
                      // becomes its data field. If success() cannot be parsed, the reply falls
                      // back to plain success() without data.
                      if (succeeded.getEventMessage() != null) {
                          // data is optional, add it only if there is a message
                          try {
                              JSONObject obj = new JSONObject(cordovaSuccess);
                              obj.put("data", succeeded.getEventMessage());
                              cordovaSuccess = obj.toString();
                          } catch (JSONException e) {
                              // should nevery happen
                          }
                      }
                      handleCallbacks(succeeded.getMapFingerprintCallbackModel().getCallbackId(), cordovaSuccess);
                  }
                  return;
              default:
                  return;
        }
    }

    protected <T extends AbstractFingerprintAuthCallbackEvent> void handleAuthCallbackErrorOrFailed(T eventError) {
        // Without a model or callback id there is no one to answer, so the event is dropped. The
        // detailed error(code, message) is sent only when both code and message are set; otherwise
        // the generic error() is sent.
        if ((eventError.getMapFingerprintCallbackModel() == null) || (eventError.getMapFingerprintCallbackModel().getCallbackId() == null)) {
            return;
        }
        String callbackId = eventError.getMapFingerprintCallbackModel().getCallbackId();
        String res = error();
        if ((eventError.getEventCode() != null) && (eventError.getEventMessage() != null)){
           res = error(eventError.getEventCode(),  eventError.getEventMessage());
        }
        handleCallbacks(callbackId, res);
    }

    private void handleNotRecognized(final MapFingerprintAuthCallbackErrorEvent error) {
        // handle Error here RemoveData..., we are not using this method (disabled)
    }

    private void handleTooManyAttempts(final MapFingerprintAuthCallbackErrorEvent error) {
        // handle Error here..., we are not using this method (disabled)
    }

    private void showMessageOnUI(final AbstractFingerprintAuthCallbackEvent event, int textId, int textColorAttrId, int backgroundColorId) {
        // not used, does nothing
    }


    // posts an error as a MESSAGE type succeeded event with the given code and message
    private void postErrorEvent(MapFingerprintCallbackModel model, final String code, final String error) {
        // Errors travel as succeeded events. Type MESSAGE plus error=true makes
        // handleAuthCallbackSucceeded pass them to handleAuthCallbackErrorOrFailed, which sends
        // error(code, message) for the model's callback id. The type is overwritten, so a model
        // built as ENCRYPT or DECRYPT is reported the same way.
        model.setError(true);
        model.setFingerprintType(MapFingerprintCallbackModel.FINGERPRINT_TYPE.MESSAGE);
        MapFingerprintAuthCallbackSucceededEvent evt = new MapFingerprintAuthCallbackSucceededEvent();
        evt.setMapFingerprintCallbackModel(model);
        evt.setEventCode(code);
        evt.setEventMessage(error);
        evt.setError(true);
        EventBus.getDefault().post(evt);
    }

    private void postUnsupportedFingerprintEvent(final Context context, final String callbackId, boolean success) {
        MapFingerprintCallbackModel model = new MapFingerprintCallbackModel();
        model.setCallbackId(callbackId);
        model.setFingerprintType(MapFingerprintCallbackModel.FINGERPRINT_TYPE.MESSAGE);
        model.setError(false);
        MapFingerprintAuthCallbackSucceededEvent evt = new MapFingerprintAuthCallbackSucceededEvent();
        evt.setContext(context);
        evt.setMapFingerprintCallbackModel(model);
        // The event's error flag is the inverse of the check result. Success replies with
        // success() and no data; failure carries the unsupported code and message through the
        // MESSAGE error path.
        evt.setError(!success);
        if (!success) {
            String message = context.getResources().getString(R.string.map_error_fingerprint_fingerprint_unsupported_message);
            String code = context.getResources().getString(R.string.map_error_fingerprint_fingerprint_unsupported_code);
            evt.setEventCode(code);
            evt.setEventMessage(message);
        }
        EventBus.getDefault().post(evt);
    }


}
