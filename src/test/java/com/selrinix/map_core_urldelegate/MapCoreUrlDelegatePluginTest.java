/*
 * Checks how MapCoreDelegateWebViewClient routes URLs. A store URL leaves the WebView through a
 * started Activity whose data is that URL, a rating URL is handled natively and shows a dialog,
 * and an ordinary bank URL is left to the WebView. A second test shows that a client created
 * directly, with no delegates, still runs the page callbacks and does not override loading.
 */
package com.selrinix.map_core_urldelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.webview.web.Page;
import com.selrinix.webview.web.client.MapCoreDelegateWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MapCoreUrlDelegatePluginTest {

    @Test
    public void delegatedUrlsGoToTheBrowserOrTheirPluginInsteadOfTheWebView() throws Exception {
        final Field kept = MapCoreUrlDelegatePlugin.class.getDeclaredField("instance"); // the plugin keeps its first context for the process
        kept.setAccessible(true);
        // Clearing the static instance by reflection makes the plugin take this test's activity as
        // its context.
        kept.set(null, null);
        final Page page = new Page();
        MapCorePersistenceManager.instance(page.activity).store("launch_count", 5L);
        // Stores a launch count of 5 and a first launch seven days back: 10080 minutes times 60 s
        // times 1000 ms.
        MapCorePersistenceManager.instance(page.activity).store("date_firstlaunch", System.currentTimeMillis() - 10080 * 60 * 1000L);
        final WebViewClient client = shadowOf(page.webView()).getWebViewClient();

        // true means the client took the URL from the WebView, and the started Intent carries that
        // URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(page.webView(), "https://play.google.com/store/apps/details?id=de.dallalio.portalapp"));
        final Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=de.dallalio.portalapp", browser.getDataString());

        MapCoreUrlDelegatePlugin.instance(page.activity).readUrlDelegates().getUrlDelegates().get(1).setNativePluginJsonArgs(null); // a delegate may leave them out
        // With the second delegate's native plugin arguments set to null, the rating URL is still
        // overridden, and its dialog is showing once the main looper has run.
        assertTrue(client.shouldOverrideUrlLoading(page.webView(), "https://www.bank.example/banking/app/rate"));
        ShadowLooper.idleMainLooper();
        final AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());

        // A URL that matches no delegate returns false, so it loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page.webView(), "https://www.bank.example/banking/postbox"));
    }

    @Test
    public void aClientWithoutItsDelegatesStillLetsPagesLoad() {
        final WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // Built without a Page, the client has no delegates read, yet the page callbacks must not
        // throw and the URL must not be overridden.
        final MapCoreDelegateWebViewClient client = new MapCoreDelegateWebViewClient();
        client.onPageStarted(webView, "https://www.bank.example/banking", null);
        client.onPageFinished(webView, "https://www.bank.example/banking");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.bank.example/banking"));
    }
}
