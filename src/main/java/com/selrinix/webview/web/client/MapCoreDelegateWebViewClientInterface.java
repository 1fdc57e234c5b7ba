/*
 * The set of WebView client callbacks that each link of the delegate chain implements, matching
 * WebViewClient's own signatures so that MapCoreDelegateWebViewClient can forward them one to one.
 * Implementations either act on a callback or pass it to the next link set through
 * setDelegateWebViewInterface.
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

public interface MapCoreDelegateWebViewClientInterface {
    /**
     * Sets the next link; both implementations shown reject null with a NullPointerException.
     */
    void setDelegateWebViewInterface(MapCoreDelegateWebViewClientInterface delegateWebViewInterface);

    @Deprecated
    boolean shouldOverrideUrlLoading(WebView webView, String url);

    /**
     * True means the URL load was taken over by some link and the WebView should not load it.
     */
    boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request);

    void onPageStarted(WebView webView, String url, Bitmap bitmap);

    void onPageFinished(WebView webView, String url);

    void onLoadResource(WebView webView, String url);

    void onPageCommitVisible(WebView webView, String url);

    @Deprecated
    WebResourceResponse shouldInterceptRequest(WebView webView, String url);

    /**
     * Non-null supplies the response for this request; null lets the WebView fetch it normally.
     */
    WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request);

    @Deprecated
    void onTooManyRedirects(WebView webView, Message message, Message message1);

    @Deprecated
    void onReceivedError(WebView webView, int i, String s, String s1);

    void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error);

    void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response);

    void onFormResubmission(WebView webView, Message message, Message message1);

    void doUpdateVisitedHistory(WebView webView, String s, boolean b);

    void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError);

    void onReceivedClientCertRequest(WebView webView, ClientCertRequest request);

    void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String s, String s1);

    /**
     * True means some link consumed the key event, so the WebView does not handle it.
     */
    boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent);

    void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent);

    void onScaleChanged(WebView webView, float v, float v1);

    void onReceivedLoginRequest(WebView webView, String s, String s1, String s2);
}
