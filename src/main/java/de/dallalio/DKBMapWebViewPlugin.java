package de.dallalio;

import android.webkit.WebViewClient;

import com.selrinix.webview.MapCoreWebViewPlugin;

/**
 * Web view plugin that supplies the DKB-specific web view client.
 */
public class DKBMapWebViewPlugin extends MapCoreWebViewPlugin {
    /**
     * Each call builds a new delegate, and its constructor registers with EventBus again.
     */
    @Override
    public WebViewClient createWebViewClient() {
        return super.createWebViewClient(new DKBMapWebViewDelegate(getActivity()));
    }
}
