/*
 * Receives an intent whose data string holds a shortcut URL and routes that URL to the main
 * screen. onCreate acts only on intents carrying an INTENT_NAME extra. If isMainActivityAvailable
 * reports a MainActivity, the URL is posted as an AppShortcutLinkEvent on the default EventBus;
 * otherwise MainActivity is started with the URL as an extra. The availability check reads the
 * platform's ActivityThread and its activity records through reflection, and the receiver finishes
 * after handing off the URL.
 */
package de.dallalio.appshortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import de.dallalio.MainActivity;
import de.dallalio.events.AppShortcutLinkEvent;
import de.dallalio.portalapp.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class DkbAppShortcutIntentReceiverActivity extends FragmentActivity {

    private static final String kLOG_TAG = "ASC_Activity";
    /**
     * Only the presence of this extra key is checked; its value is never read.
     */
    private static final String kINTENT_NAME = "INTENT_NAME";
    /**
     * Extra key under which MainActivity receives the URL when it has to be started fresh.
     */
    private static final String kINTENT_NAME_ASC_URL_NEW_INSTANTIATE = "ASCURL_RELOAD_INTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dkb_app_shortcut_intent_receiver);
        Intent receivedIntent = getIntent();

        if (receivedIntent != null) {
            if (receivedIntent.getExtras() != null && receivedIntent.getExtras().containsKey(kINTENT_NAME)) {

                // The URL comes from the intent's data URI, not from an extra.
                String appShortcutURL = receivedIntent.getDataString();
                if (isMainActivityAvailable()) {
                    postASCURLEventToEventBus(appShortcutURL);
                } else {
                    Intent openDkbActivity = new Intent(DkbAppShortcutIntentReceiverActivity.this, MainActivity.class);
                    openDkbActivity.putExtra(kINTENT_NAME_ASC_URL_NEW_INSTANTIATE, appShortcutURL);
                    startActivity(openDkbActivity);
                }
                // Reached in both branches, so the receiver closes once the URL is handed off.
                finish();
            }
        }
    }


    /**
     * @param appShortcutURL URL
     * <p>
     * This method posts an appShortcutURL to the eventBus outside this class
     */

    private void postASCURLEventToEventBus(String appShortcutURL) {
        // This is a plain, non-sticky post, so only subscribers registered at this moment receive
        // the event.
        EventBus.getDefault().post(new AppShortcutLinkEvent(appShortcutURL));
    }


    /**
     * This method checks via reflection on the ActivityThread whether the first paused
     * activity record belongs to a MainActivity. Failures during the lookup are only logged.
     */

    private Boolean isMainActivityAvailable() {

        Class activityThreadClass = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
        } catch (ClassNotFoundException e) {
            Log.d(kLOG_TAG, "ClassNotFoundException is " + e);
        }
        Object activityThread = null;
        try {
            Method m = activityThreadClass.getMethod("currentActivityThread");
            // currentActivityThread is static, so invoke is called with a null target.
            activityThread = m.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Log.d(kLOG_TAG, "NoSuchMethodException is " + e);
        }
        Field activitiesField = null;
        try {
            activitiesField = activityThreadClass.getDeclaredField("mActivities");
        } catch (NoSuchFieldException e) {
            Log.d(kLOG_TAG, "NoSuchFieldException is " + e);
        }
        // Each failed lookup from here on returns false, which makes onCreate start MainActivity
        // instead of posting the event.
        if (activitiesField == null) {
            return false;
        }
        activitiesField.setAccessible(true);

        Map<Object, Object> activities = null;
        try {
            activities = (Map<Object, Object>) activitiesField.get(activityThread);
        } catch (IllegalAccessException e) {
            Log.d(kLOG_TAG, "IllegalAccessException is " + e);
        }
        if (activities == null) {
            return false;
        }
        // An empty record map means no activity can be checked, so the answer is false.
        if (activities.size() == 0) {
            return false;
        } else {
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = null;
                try {
                    pausedField = activityRecordClass.getDeclaredField("paused");
                } catch (NoSuchFieldException e) {
                    Log.d(kLOG_TAG, "NoSuchFieldException is " + e);
                }
                if (pausedField == null) {
                    return false;
                }
                pausedField.setAccessible(true);
                // Defaults to true so that a record whose flag cannot be read is treated as
                // paused, and its activity is still examined.
                boolean isActivityPaused = true;
                try {
                    isActivityPaused = pausedField.getBoolean(activityRecord);
                } catch (IllegalAccessException e) {
                    Log.d(kLOG_TAG, "IllegalAccessException is " + e);
                }

                // The first paused record alone decides the result, and later records are not
                // looked at. Example: records iterated as [unpaused, paused MainActivity] give
                // true; [paused other activity, paused MainActivity] give false.
                if (isActivityPaused) {
                    Field activityField = null;
                    try {
                        activityField = activityRecordClass.getDeclaredField("activity");
                    } catch (NoSuchFieldException e) {
                        Log.d(kLOG_TAG, "NoSuchFieldException is " + e);
                    }
                    if (activityField == null) {
                        return false;
                    }
                    activityField.setAccessible(true);
                    Activity activity = null;
                    try {
                        activity = (Activity) activityField.get(activityRecord);
                    } catch (IllegalAccessException e) {
                        Log.d(kLOG_TAG, "IllegalAccessException is " + e);
                    }
                    // A null activity also yields false, because instanceof is false for null.
                    return activity instanceof MainActivity;
                }
            }
            // Reached when no record reports itself as paused.
            return false;
        }
    }
}
