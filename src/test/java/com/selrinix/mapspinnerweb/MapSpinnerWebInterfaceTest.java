/*
 * Checks the two spinner actions. In the first test showSpinner goes out as a local "showSpinner"
 * broadcast; the test's own receiver calls showSpinner, as a host activity would. The spinner then
 * loads its HTML and becomes visible, and once the interaction lock has run out a touch hides it.
 * The second test starts the whole app through Start and sends hideSpinner through the main web
 * view's CLX_MAP interface; it expects the main activity's spinner to be hidden.
 */
package com.selrinix.mapspinnerweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.mapspinner.Spinner;
import com.selrinix.webview.web.MapCoreJavascriptCallbackHandler;
import com.selrinix.webview.web.Page;

import de.dallalio.Start;
import de.dallalio.portalapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapSpinnerWebInterfaceTest {

    @Test
    public void showSpinnerBroadcastShowsTheSpinnerWhichATouchHidesAfterTheLock() throws Exception {
        final Page page = new Page();
        // The spinner loads its HTML from the spinnerHtml attribute; interactionLockDuration "0"
        // lets the lock run out without a long wait.
        final Spinner spinner = new Spinner(page.activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.spinnerHtml, "file:///android_asset/www/spinner.html")
                .addAttribute(R.attr.interactionLockDuration, "0").build());
        spinner.setVisibility(View.GONE);
        page.activity.addContentView(spinner, new ViewGroup.LayoutParams(100, 100));
        // Stands in for the host activity's receiver, which shows the spinner when the page asks.
        LocalBroadcastManager.getInstance(page.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spinner.showSpinner();
            }
        }, new IntentFilter("showSpinner"));

        page.exec("MapSpinnerWebInterface", "showSpinner", "cb1", "{}");

        // Showing the spinner loads the configured HTML and makes it visible.
        assertEquals("file:///android_asset/www/spinner.html", shadowOf(spinner).getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Thread.sleep(300); // the lock timer runs on its own thread
        // Runs whatever the timer posted to the main thread, so the lock is over before the touch.
        ShadowLooper.idleMainLooper();
        // A touch once the lock is over hides the spinner.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    @Config(shadows = Start.Page.class)
    public void hideSpinnerFromThePageHidesMainActivitysSpinner() throws Exception {
        // Start launches the app with the Start.Page shadow from the Config annotation; close runs
        // in finally so the app is shut down even when an assertion fails.
        final Start start = new Start();
        try {
            final android.app.Activity main = start.startApp();
            final Spinner spinner = main.findViewById(R.id.spinner);
            // Shown first, so the check below proves that hideSpinner hid it.
            spinner.showSpinner();
            ((MapCoreJavascriptCallbackHandler) shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("CLX_MAP"))
                    .exec("MapSpinnerWebInterface", "hideSpinner", "cb2", "{}");
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, spinner.getVisibility());
        } finally {
            start.close();
        }
    }
}
