/*
 * Shows the fingerprint prompt as a dialog whose texts and crypto operation depend on a DIALOG
 * mode set through init before the fragment is shown. Each onResume starts a fingerprint
 * authentication and then an encrypt (STORE, UPDATE) or decrypt (LOOKUP, AUTHENTICATE) of the
 * callback model's key. Both operations report to one callback built by
 * MapFingerprintAuthCallbackUtils, and onPause cancels them. Key-store failures clear the
 * persistence manager and are posted as error events on the default EventBus. The cancel button
 * and a back press on the dialog both end with the host activity's didCancelFingerprint and
 * finish.
 */
package com.selrinix.map_fingerprint_nativeui;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapfingerprint.MapFingerprintPlugin;
import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackErrorEvent;
import com.selrinix.mapfingerprint.events.MapFingerprintAuthCallbackSucceededEvent;
import com.selrinix.mapfingerprint.utils.MapFingerprintAuthCallbackUtils;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

import org.greenrobot.eventbus.EventBus;

@TargetApi(Build.VERSION_CODES.M)
public class MapFingerprintAuthDialogFragment extends DialogFragment {

    /**
     * STORE and UPDATE encrypt the model's key and LOOKUP and AUTHENTICATE decrypt it. Only LOOKUP
     * builds its callback with the true flag.
     */
    public enum DIALOG {
        LOOKUP,
        STORE,
        AUTHENTICATE,
        UPDATE;
    }

    private Button cancelButton;
    private TextView messageTextView;
    private TextView titleTextView;

    private DIALOG dialogType;

    /**
     * Passed in by the host through init. Unlike the two signals below it is not recreated on
     * resume; it is cancelled on pause, on view destruction and when STORE is declined.
     */
    private CancellationSignal cancellationSignal;

    /**
     * This signal and cryptoSignal are recreated in every onResume and cancelled in onPause, so
     * each resume starts fresh operations that the next pause stops.
     */
    private CancellationSignal authSignal;

    private CancellationSignal cryptoSignal;

    private MapFingerprintCallbackModel callbackModel;

    /**
     * One callback object receives the results of both the authentication and the crypto call
     * started in onResume.
     */
    FingerprintManager.AuthenticationCallback helper;


    private MapFingerprintAuthActivity mapFingerprintAuthUI;

    /**
     * Must be called before the fragment is shown. The values survive activity recreation because
     * the fragment retains its instance.
     */
    public void init(DIALOG dialogType, MapFingerprintCallbackModel callbackModel ,CancellationSignal cs) {
        this.dialogType = dialogType;
        this.callbackModel = callbackModel;
        this.cancellationSignal = cs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields set by init across configuration changes, which
        // lets the activity find this fragment by tag and reuse it.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        mapFingerprintAuthUI = (MapFingerprintAuthActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_auth_dialog, container, false);

        titleTextView = (TextView) view.findViewById(R.id.fingerprint_title);
        messageTextView = (TextView) view.findViewById(R.id.fingerprint_description);

        cancelButton = (Button) view.findViewById(R.id.cancel_button);

        // Touches outside the dialog do nothing, so it ends only through the cancel button or a
        // back press, which reaches onCancel.
        getDialog().setCanceledOnTouchOutside(false);

        setupDialog(dialogType);
        View layout = (View) view.findViewById(R.id.fingerprint_container);
        layout.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * A declined STORE writes false to this flag and, at the same time, true to the rejection flag
     * read below.
     */
    protected boolean hasCredentialsStored() {
        return MapCorePersistenceManager.instance(getContext()).lookupBoolean("$CLX_MAP_uue7BgB0vUKrFVABnZBiiSwepMC9OJEA");
    }

    protected boolean hasFingerprintCredentialsRejected() {
        return MapCorePersistenceManager.instance(getContext()).lookupBoolean("$CLX_MAP_REJECT_uue7BgB0vUKrFVABnZBiiSwepMC9OJEA");
    }

    /**
     * Each of the four modes sets its own title, message and button text. A null mode keeps the
     * layout's texts but still wires the cancel button.
     */
    protected void setupDialog(DIALOG dialogType) {

        if (DIALOG.LOOKUP == dialogType) {
            titleTextView.setText(R.string.fingerprint_already_setup_title);
            messageTextView.setText(R.string.fingerprint_already_setup_description);
            cancelButton.setText(R.string.fingerprint_cancel_button);
        } else if (DIALOG.STORE == dialogType) {
            titleTextView.setText(R.string.fingerprint_title);
            messageTextView.setText(R.string.fingerprint_description);
            cancelButton.setText(R.string.fingerprint_no_thanks_button);
        } else if (DIALOG.AUTHENTICATE == dialogType) {
            titleTextView.setText(R.string.fingerprint_authenticate_title);
            messageTextView.setText(R.string.fingerprint_authenticate_description);
            cancelButton.setText(R.string.fingerprint_no_thanks_button);
        } else if (DIALOG.UPDATE == dialogType) {
            titleTextView.setText(R.string.fingerprint_update_authenticate_title);
            messageTextView.setText(R.string.fingerprint_update_authenticate_description);
            cancelButton.setText(R.string.fingerprint_cancel_button);
        }
        setupCancelButton(dialogType);
    }

    /**
     * The activity is finished before the event is posted. Listeners receive a succeeded event
     * carrying the model, flagged as an error, so the cancel is answered as one.
     */
    protected void setupCancelButton(final DIALOG dialog) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is read again because a retained fragment may now be attached to a
                // newer activity instance than the one captured in onCreate.
                mapFingerprintAuthUI = (MapFingerprintAuthActivity) getActivity();
                mapFingerprintAuthUI.didCancelFingerprint();
                mapFingerprintAuthUI.finish();
                // Declining the STORE prompt records that no credentials are stored and that
                // fingerprint use was rejected, then cancels the host's signal.
                if (DIALOG.STORE == dialog) {
                    MapCorePersistenceManager.instance(getContext()).store("$CLX_MAP_uue7BgB0vUKrFVABnZBiiSwepMC9OJEA", Boolean.valueOf(false));
                    MapCorePersistenceManager.instance(getContext()).store("$CLX_MAP_REJECT_uue7BgB0vUKrFVABnZBiiSwepMC9OJEA", Boolean.valueOf(true));
                    cancellationSignal.cancel();
                }
                MapFingerprintAuthCallbackSucceededEvent event = new MapFingerprintAuthCallbackSucceededEvent();
                event.setMapFingerprintCallbackModel(callbackModel);
                event.setError(true);
                EventBus.getDefault().post(event);
                dismiss();
            }
        });
    }

    /**
     * Changes the given model as well as posting it: the model is flagged as an error and switched
     * to MESSAGE type before it goes out with the code and message.
     */
    private void postErrorEvent(@NonNull MapFingerprintCallbackModel model, @NonNull String eventCode, @NonNull String eventMessage) {
        model.setError(true);
        model.setFingerprintType(MapFingerprintCallbackModel.FINGERPRINT_TYPE.MESSAGE);
        MapFingerprintAuthCallbackErrorEvent event = new MapFingerprintAuthCallbackErrorEvent();
        event.setMapFingerprintCallbackModel(model);
        event.setEventCode(eventCode);
        event.setEventMessage(eventMessage);
        event.setError(true);
        EventBus.getDefault().post(event);

    }

    @Override
    public void onResume() {
        super.onResume();
        authSignal = new CancellationSignal();
        cryptoSignal = new CancellationSignal();

        // LOOKUP passes true when the callback is built; every other mode, and a null mode, passes
        // false.
        if (((dialogType != null) && dialogType.equals(DIALOG.LOOKUP))) {
            helper = MapFingerprintAuthCallbackUtils.createCallback(getContext(), callbackModel, true);
        } else {
            helper = MapFingerprintAuthCallbackUtils.createCallback(getContext(), callbackModel, false);
        }

        try {
            // Starts authentication with a default encrypt-mode crypto object. Failures here are
            // only printed, and the crypto step below still runs.
            MapFingerprintPlugin.instance(getContext()).authenticate(MapFingerprintPlugin.instance(getContext()).createDefaultCryptoObject(Cipher.ENCRYPT_MODE, true), authSignal, helper, null);
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // The crypto operation runs under cryptoSignal and reports to the same callback as the
        // authentication above.
        try {
            if (dialogType != null) {
                switch (dialogType) {
                    case STORE:
                    case UPDATE:
                        MapFingerprintPlugin.instance(getContext()).encryptWithFingerprint(callbackModel.getKey(), cryptoSignal, helper);
                        break;
                    case LOOKUP:
                    case AUTHENTICATE:
                        MapFingerprintPlugin.instance(getContext()).decryptWithFingerprint(callbackModel.getKey(), cryptoSignal, helper);
                        break;
                    default:
                        postErrorEvent(callbackModel, getContext().getResources().getString(R.string.map_error_fingerprint_encryption_failed_code), "Dialog type unknown");
                        break;
                }
            } else {
                // A null mode starts no crypto operation and reports the encryption-failed code
                // instead.
                postErrorEvent(callbackModel, getContext().getResources().getString(R.string.map_error_fingerprint_encryption_failed_code), "Dialog was NULL");
            }

        } catch (UnrecoverableKeyException e) {
            MapCorePersistenceManager.instance(getContext()).clear();
            postErrorEvent(callbackModel, getContext().getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_code), getContext().getResources().getString(R.string.map_error_fingerprint_unrecoverable_key_message));
        } catch (CertificateException e) {
            MapCorePersistenceManager.instance(getContext()).clear();
            postErrorEvent(callbackModel, getContext().getResources().getString(R.string.map_error_fingerprint_certificate_error_code), getContext().getResources().getString(R.string.map_error_fingerprint_certificate_error_message));
        } catch (KeyStoreException e) {
            MapCorePersistenceManager.instance(getContext()).clear();
            postErrorEvent(callbackModel, getContext().getResources().getString(R.string.map_error_fingerprint_keystore_error_code), getContext().getResources().getString(R.string.map_error_fingerprint_keystore_error_message));
        } catch (InvalidKeyException e) {
            MapCorePersistenceManager.instance(getContext()).clear();
            postErrorEvent(callbackModel, getContext().getResources().getString(R.string.map_error_fingerprint_invalid_key_code), getContext().getResources().getString(R.string.map_error_fingerprint_invalid_key_message));
        }
    }

    @Override
    public void onPause() {
        // The host's cancellationSignal is cancelled here too, and onResume does not renew it the
        // way it renews the other two.
        authSignal.cancel();
        cryptoSignal.cancel();
        cancellationSignal.cancel();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The signal exists only if init was called, hence the null check.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Sends a back press on the dialog to the host's onBackPressed, which sets the cancelled
        // result and finishes. Unlike the cancel button, this path posts no EventBus event.
        MapFingerprintAuthDialogFragment.this.getActivity().onBackPressed();
    }
}
