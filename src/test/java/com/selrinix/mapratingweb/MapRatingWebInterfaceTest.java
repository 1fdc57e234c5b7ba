/*
 * Checks that the rate action asks the user only once enough time has passed since the first
 * launch, and that the positive button opens the store listing. Six launches with today as the
 * first launch date open no dialog. After the first launch date is moved a week back, the dialog
 * appears and its positive button starts an ACTION_VIEW intent for the app's market URI.
 */
package com.selrinix.mapratingweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.maprating.MapRatingPlugin;
import com.selrinix.webview.web.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapRatingWebInterfaceTest {

    @Test
    public void rateAsksOnlyOnceTheFirstLaunchIsAWeekAgoAndOpensTheStore() {
        final Page page = new Page();
        // Each pass counts one launch; evaluateFirstLaunchDate records today when no first launch
        // date is kept, so the first rate finds it recent.
        for (int launch = 0; launch < 6; launch++) {
            MapRatingPlugin.instance(page.activity).evaluateFirstLaunchDate().incrementLaunchCounter();
        }
        page.exec("MapRatingWebInterface", "rate", "cb1", "{}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 10080 minutes × 60 × 1000 = 604,800,000 ms, seven days before now.
        MapCorePersistenceManager.instance(page.activity).store("date_firstlaunch", System.currentTimeMillis() - 10080 * 60 * 1000L);
        page.exec("MapRatingWebInterface", "rate", "cb2", "{}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that anything the button posts to the main thread, such as starting the store
        // activity, has run.
        ShadowLooper.idleMainLooper();

        final Intent store = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=de.dallalio.portalapp", store.getDataString());
    }
}
