/*
 * Inflates fragment_webview against the Robolectric application with no parent, and checks that
 * the view under the webView id is a MapCoreWebView.
 */
package com.selrinix.webview;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void webViewLayoutInflatesWithThePinnedIds() {
        final View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_webview, null);
        // instanceof is also false for null, so a layout that lost the id fails here too.
        assertTrue(root.findViewById(R.id.webView) instanceof MapCoreWebView);
    }
}
