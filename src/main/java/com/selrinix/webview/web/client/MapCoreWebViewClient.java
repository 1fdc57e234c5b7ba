/*
 * A chain link that, after each page finishes loading, runs a configurable list of JavaScript
 * asset files in the page and then dispatches the onClxMapReady DOM event. The file list is shared
 * mutable state: the setter replaces it, adding appends to it, and the listing method returns the
 * same list object.
 */
package com.selrinix.webview.web.client;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.selrinix.mapcorefilemanager.MapCoreFileManager;

import java.util.ArrayList;
import java.util.List;

public class MapCoreWebViewClient extends MapCoreAbstractDelegateWebViewClient {
    private static final String LOG_TAG = MapCoreWebViewClient.class.getSimpleName();

    /**
     * Asset file names, run in list order after each page finish; starts empty.
     */
    private List<String> INJECTABLE_JAVASCRIPT_FILES = new ArrayList<>(0);

    /**
     * Replaces the list with the one given, so later changes to that list are seen here.
     */
    public void setInjectableJavascriptFiles(List<String> INJECTABLE_JAVASCRIPT_FILES) {
        this.INJECTABLE_JAVASCRIPT_FILES = INJECTABLE_JAVASCRIPT_FILES;
    }

    public void addInjectableJavascriptFile(String fileName) {
        // A list cleared to null by the setter is recreated here before adding.
        if (INJECTABLE_JAVASCRIPT_FILES == null) {
            INJECTABLE_JAVASCRIPT_FILES = new ArrayList<>(0);
        }
        INJECTABLE_JAVASCRIPT_FILES.add(fileName);
    }

    public List<String> listInjectableJavascriptFiles() {
        // Returns the live list, not a copy, so a caller's edits change what is injected.
        return INJECTABLE_JAVASCRIPT_FILES;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        Log.d(LOG_TAG, "[initializeWebView] " + url);
        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        return super.shouldInterceptRequest(webView, request);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Scripts are requested before the ready event, so page code listening for onClxMapReady
        // runs after the injected files were sent for evaluation.
        injectJavascript(webView);
        onDeviceReadyEvent(webView);
    }

    protected void injectJavascript(WebView webView) {
        for(String fileName : INJECTABLE_JAVASCRIPT_FILES) {
            // Each file is read again from the assets on every page finish, and its evaluation
            // result is ignored.
            webView.evaluateJavascript(MapCoreFileManager.instance(webView.getContext().getApplicationContext()).readAssetFileAsString(fileName), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
    }

    private void onDeviceReadyEvent(WebView webView){
        // Fires a plain DOM Event on the document, so pages listen with
        // document.addEventListener('onClxMapReady', ...).
        webView.evaluateJavascript("document.dispatchEvent(new Event('onClxMapReady'));", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }
}
