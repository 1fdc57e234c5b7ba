/*
 * An abstract link in a chain of WebView client callbacks that forwards every callback of
 * MapCoreDelegateWebViewClientInterface, unchanged and with its return value, to the next handler.
 * Subclasses override only the callbacks they care about and call super to pass the event on down
 * the chain. setDelegateWebViewInterface must run before the first callback, because the delegate
 * field starts null and every forwarding method dereferences it without a check.
 * MapCoreDelegateWebViewClient builds its default delegate from this class and points it back at
 * itself, so a chain may end in the installed client, whose guards stop the loop.
 */
package com.selrinix.webview.web.client;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Objects;

public abstract class MapCoreAbstractDelegateWebViewClient implements MapCoreDelegateWebViewClientInterface {
    /**
     * The next handler in the chain; null until setDelegateWebViewInterface is called, and never
     * null afterwards.
     */
    private MapCoreDelegateWebViewClientInterface delegateWebViewInterface;

    @Override
    public void setDelegateWebViewInterface(MapCoreDelegateWebViewClientInterface delegateWebViewInterface) {
        // Rejecting null here, with a NullPointerException that carries this message, means a null
        // can only be met by callbacks that arrive before any delegate was set.
        Objects.requireNonNull(delegateWebViewInterface, "delegateWebViewInterface cannot be null");
        this.delegateWebViewInterface = delegateWebViewInterface;
    }

    /**
     * Subclasses that handle a URL themselves return true without calling this; calling it hands
     * the decision to the rest of the chain.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The result comes from whichever handler ends the chain, so true anywhere downstream
        // propagates back to the caller.
        return this.delegateWebViewInterface.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return this.delegateWebViewInterface.shouldOverrideUrlLoading(webView, request);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        this.delegateWebViewInterface.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        this.delegateWebViewInterface.onPageFinished(webView, url);
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        this.delegateWebViewInterface.onLoadResource(webView, url);
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        this.delegateWebViewInterface.onPageCommitVisible(webView, url);
    }

    @Override
    @Deprecated
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // A null result means this chain did not supply a response; MapCoreDelegateWebViewClient
        // then falls back to the WebViewClient default.
        return this.delegateWebViewInterface.shouldInterceptRequest(webView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        // Same contract as the String variant: non-null replaces the resource, null lets loading
        // continue.
        return this.delegateWebViewInterface.shouldInterceptRequest(webView, request);
    }

    @Override
    @Deprecated
    public void onTooManyRedirects(WebView webView, Message message, Message message1) {
        this.delegateWebViewInterface.onTooManyRedirects(webView, message, message1);
    }

    @Override
    @Deprecated
    public void onReceivedError(WebView webView, int i, String s, String s1) {
        this.delegateWebViewInterface.onReceivedError(webView, i, s, s1);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        this.delegateWebViewInterface.onReceivedError(webView, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
        this.delegateWebViewInterface.onReceivedHttpError(webView, request, response);
    }

    @Override
    public void onFormResubmission(WebView webView, Message message, Message message1) {
        this.delegateWebViewInterface.onFormResubmission(webView, message, message1);
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String s, boolean b) {
        this.delegateWebViewInterface.doUpdateVisitedHistory(webView, s, b);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // The handler is passed along untouched, so whichever link calls proceed or cancel on it
        // decides the outcome.
        this.delegateWebViewInterface.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest request) {
        this.delegateWebViewInterface.onReceivedClientCertRequest(webView, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String s, String s1) {
        // The auth handler is passed on so a later link can answer or cancel the credential
        // request.
        this.delegateWebViewInterface.onReceivedHttpAuthRequest(webView, httpAuthHandler, s, s1);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        // The boolean reports whether some link in the chain consumed the key event.
        return this.delegateWebViewInterface.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        this.delegateWebViewInterface.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public void onScaleChanged(WebView webView, float v, float v1) {
        this.delegateWebViewInterface.onScaleChanged(webView, v, v1);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String s, String s1, String s2) {
        this.delegateWebViewInterface.onReceivedLoginRequest(webView, s, s1, s2);
    }
}
