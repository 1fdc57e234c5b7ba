/*
 * Hosts the fingerprint dialog in a full-screen activity that stays open only when its launch
 * intent carries a true flag under INTENT_NAME. onResume reads the dialog mode and callback model
 * from the extras, gives the model a reference to this activity, and shows a
 * MapFingerprintAuthDialogFragment tagged "show_finger_print" or reuses one already attached. Back
 * presses and cancels from the dialog end in didCancelFingerprint, which sets a cancelled result
 * before finish. A state tracker and a local broadcast receiver are switched on in onCreate and
 * off in onDestroy.
 */
package com.selrinix.map_fingerprint_nativeui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selrinix.map.core.plugins.utils.MapCoreActivityStateTracker;
import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel;

@TargetApi(Build.VERSION_CODES.M)
public class MapFingerprintAuthActivity extends Activity {

    public static final String INTENT_NAME = "$MapFingerprintIntent";

    public static String BROADCAST_SET_FINGERPRINT_CALLBACK = "com.selrinix.map_fingerprint_nativeui.BROADCAST.setFingerprintCallback";

    public static final String DIALOG_TYPE = "$DialogType";
    public static final String MAP_FINGERPRINT_CALLBACK = "$MapFingerprintCallback";

    private String LOG_TAG = "MapFingerprintAuthActivity";

    public MapFingerprintCallbackModel callbackModel;
    private MapFingerprintAuthDialogFragment fragment;
    private MapFingerprintAuthDialogFragment.DIALOG dialogType;
    private SetFingerprintCallbackReceiver setFingerprintCallbackReceiver = new SetFingerprintCallbackReceiver();

    public Fragment getFragment() {
        return fragment;
    }

    String activityName = MapFingerprintAuthActivity.class.toString();
    /**
     * Keyed by this class's name; it is marked true in onCreate and false in onDestroy.
     */
    MapCoreActivityStateTracker mActivityState = MapCoreActivityStateTracker.Companion.getInstance(activityName, false);

    private static String SP_fingerprint = "fingerprintSP";
    private static String SP_KEY_fingerprint = "fingerprintSPKEY";


    @Override
    protected void onDestroy() {
        mActivityState.setChangeState(activityName, false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(setFingerprintCallbackReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivityState.setChangeState(activityName, true);
        // The receiver holds this activity so a BROADCAST_SET_FINGERPRINT_CALLBACK broadcast can
        // reach it. It is registered before the intent check, so an instance that finishes at once
        // still has it unregistered in onDestroy.
        setFingerprintCallbackReceiver.act = this;
        LocalBroadcastManager.getInstance(this).registerReceiver(setFingerprintCallbackReceiver, new IntentFilter(BROADCAST_SET_FINGERPRINT_CALLBACK));

        try {
            Bundle b = getIntent().getExtras();
            if(b != null && b.getBoolean(INTENT_NAME)) {
                // The theme has to be applied before super.onCreate and setContentView so the
                // window is built full screen.
                setTheme(R.style.AppFullScreenTheme);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_map_fingerprint_auth_ui);
            } else {

                // Without the flag super.onCreate still has to run, as Android requires, before
                // the activity closes at once.
                super.onCreate(savedInstanceState);
                finish();
            }
        } catch (IllegalStateException ex) {
            Log.e(LOG_TAG, "OnFormResubmission Failed because of IllegalStateException", ex);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long onPauseTime;
        // If no value is stored, the default 0 makes duration equal to the whole current epoch
        // time, far above 120000.
        onPauseTime = prefs.getLong("onPauseTime", 0l);
        long now = System.currentTimeMillis();
        long duration = now - onPauseTime;

        // A new fragment and a new cancellation signal are created only when no dialog is shown yet.
        dialogType = (MapFingerprintAuthDialogFragment.DIALOG) getIntent().getExtras().get(DIALOG_TYPE);
        callbackModel = (MapFingerprintCallbackModel) getIntent().getExtras().get(MAP_FINGERPRINT_CALLBACK);
        callbackModel.setDialogActivity(this);

        // The fragment retains its instance, so a dialog can survive activity recreation; reusing
        // it by tag avoids a second dialog starting a second set of fingerprint operations.
        Fragment shown = getFragmentManager().findFragmentByTag("show_finger_print");
        if (shown instanceof MapFingerprintAuthDialogFragment) {
            fragment = (MapFingerprintAuthDialogFragment) shown;
        } else {
            fragment = new MapFingerprintAuthDialogFragment();
            fragment.setCancelable(true);

            CancellationSignal cs = new CancellationSignal();

            // init must run before show, because the fragment reads the mode in onCreateView and
            // the model in onResume.
            fragment.init(dialogType, callbackModel, cs);

            fragment.show(getFragmentManager(), "show_finger_print");
        }

        // The dialog is shown before this check. For example, a pause at 10000 ms and a resume at
        // 150000 ms give 140000, which is over 120000, so finish runs.
        if (duration > 120000) {
            this.finish();  // close Native UI if onResume called after more than 2 min regarding onPause
        }
    }

    /**
     * Only sets RESULT_CANCELED with the cancel extra; each caller still calls finish itself so
     * the result is delivered.
     */
    public void didCancelFingerprint(){
        Intent i = new Intent();
        i.putExtra("CLX_MAP_DID_CANCEL_FINGERPRINT", true);
        this.setResult(Activity.RESULT_CANCELED, i);
    }

    @Override
    public void onBackPressed() {
        didCancelFingerprint();
        this.finish();
    }

}
