/*
 * A chain link that offers each navigated URL to MapCoreUrlDelegatePlugin; when the plugin claims
 * it, loading stops and true is returned, otherwise the decision passes down the chain.
 */
package com.selrinix.webview.web.client;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.selrinix.map_core_urldelegate.MapCoreUrlDelegatePlugin;

public class MapCoreUrlDelegateWebViewClient extends MapCoreAbstractDelegateWebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        MapCoreUrlDelegatePlugin plugin = MapCoreUrlDelegatePlugin.instance(webView.getContext());

        // The plugin instance is fetched per call from the WebView's context; the request's Uri is
        // turned into a string so both variants ask the plugin the same way.
        if (plugin.delegate(request.getUrl().toString())) {
            // Stops any load already under way, since returning true alone only keeps this URL
            // from being loaded.
            webView.stopLoading();
            return true;
        } else {
            return super.shouldOverrideUrlLoading(webView, request);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        MapCoreUrlDelegatePlugin plugin = MapCoreUrlDelegatePlugin.instance(webView.getContext());

        if (plugin.delegate(url)) {
            webView.stopLoading();
            return true;
        } else {
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }
}
