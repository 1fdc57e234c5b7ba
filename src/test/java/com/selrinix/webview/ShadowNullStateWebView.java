/*
 * Shadows WebView for the tests that list it in their Robolectric config, and changes only how
 * restoreState treats its argument.
 */
package com.selrinix.webview;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow: like the device's WebView, restoreState(null) restores nothing (Robolectric's throws). */
@Implements(WebView.class)
public class ShadowNullStateWebView extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // A null bundle returns null without touching history; any other bundle goes unchanged to
        // ShadowWebView's restoreState.
        return inState == null ? null : super.restoreState(inState);
    }
}
