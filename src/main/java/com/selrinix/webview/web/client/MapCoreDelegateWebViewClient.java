/*
 * The WebViewClient that is actually installed on a WebView: it forwards each callback to the head
 * of a delegate chain and also runs the WebViewClient default behaviour. Each callback has its own
 * boolean guard, cleared before forwarding and set again afterwards, so if the chain leads back
 * into this client the nested call skips forwarding and only does the default work, instead of
 * recursing forever. Until setDelegateWebViewInterface is called, the delegate is an anonymous
 * MapCoreAbstractDelegateWebViewClient aimed back at this client, so every forwarded callback
 * returns here once and stops at the guard. The order of delegate and default differs per
 * callback, as noted on each method.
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
import android.webkit.WebViewClient;

import java.util.Objects;

public final class MapCoreDelegateWebViewClient extends WebViewClient implements MapCoreDelegateWebViewClientInterface {
    // re-entrancy guards: a delegate calling back into this client is not forwarded again
    private boolean overrideUrlStringGuard = true, overrideUrlRequestGuard = true, onPageStarted = true, onPageFinished = true, onLoadResource = true,
            onPageCommitVisible = true, interceptStringGuard = true, interceptRequestGuard = true, onTooManyRedirects = true, onReceivedErrorCodeGuard = true,
            onReceivedErrorRequestGuard = true, onReceivedHttpError = true, onFormResubmission = true, doUpdateVisitedHistory = true, onReceivedSslError = true,
            onReceivedClientCertRequest = true, onReceivedHttpAuthRequest = true, keyEventGuard = true, onUnhandledKeyEvent = true,
            onScaleChanged = true, onReceivedLoginRequest = true;
    private String LOG_TAG = "MapCoreDelegateWebViewClient";
    // until a delegate is set, callbacks come straight back here, as at the end of a delegate chain
    private MapCoreDelegateWebViewClientInterface delegateWebViewInterface = new MapCoreAbstractDelegateWebViewClient() {
        { setDelegateWebViewInterface(MapCoreDelegateWebViewClient.this); }
    };

    /**
     * A delegate chain whose last link is set back to this client ends cleanly, because the guards
     * turn that nested call into the default behaviour only.
     */
    @Override
    public void setDelegateWebViewInterface(MapCoreDelegateWebViewClientInterface delegateWebViewInterface) {
        Objects.requireNonNull(delegateWebViewInterface, "delegateWebViewInterface cannot be null.");
        // Replaces the self-referencing default; callbacks already in progress keep the delegate
        // they started with only if they have already read this field.
        this.delegateWebViewInterface = delegateWebViewInterface;
    }

    @Override
    @Deprecated
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // For this deprecated variant the result is the OR of the delegate answer and the
        // WebViewClient default, so either one can claim the URL.
        boolean handled = false;
        // On a nested call the guard is false, so handled stays false and only the default answer
        // is returned.
        if (this.overrideUrlStringGuard) {
            this.overrideUrlStringGuard = false;
            handled = this.delegateWebViewInterface.shouldOverrideUrlLoading(webView, url);
            // The guard is restored only on the forwarding path; on a nested call it is still
            // false here and the outer call restores it.
            this.overrideUrlStringGuard = true;
        }
        // The non-short-circuit OR evaluates super every time, whatever the delegate returned.
        return super.shouldOverrideUrlLoading(webView, url) | handled;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Unlike the String variant, the WebViewClient default is not consulted here.
        boolean handled = false;
        if (this.overrideUrlRequestGuard) {
            this.overrideUrlRequestGuard = false;
            handled = this.delegateWebViewInterface.shouldOverrideUrlLoading(webView, request);
            this.overrideUrlRequestGuard = true;
        }
        // Trace with the default delegate: the outer call forwards to the anonymous delegate,
        // which calls back here; the guard is now false, so the nested call returns false, and the
        // outer call returns that false.
        return handled;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // The default runs before the delegate for the page lifecycle callbacks.
        super.onPageStarted(webView, url, bitmap);
        if (this.onPageStarted) {
            this.onPageStarted = false;
            this.delegateWebViewInterface.onPageStarted(webView, url, bitmap);
        }
        // Reset on both paths, so the guard is true again whether or not this call forwarded.
        this.onPageStarted = true;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        if (this.onPageFinished) {
            this.onPageFinished = false;
            this.delegateWebViewInterface.onPageFinished(webView, url);
        }
        this.onPageFinished = true;
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
        if (this.onLoadResource) {
            this.onLoadResource = false;
            this.delegateWebViewInterface.onLoadResource(webView, url);
        }
        this.onLoadResource = true;
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        if (this.onPageCommitVisible) {
            this.onPageCommitVisible = false;
            this.delegateWebViewInterface.onPageCommitVisible(webView, url);
        }
        this.onPageCommitVisible = true;
    }

    @Override
    @Deprecated
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // Starts null so that a nested call, which skips the delegate, falls through to the
        // default below.
        WebResourceResponse webResourceResponse = null;
        if (this.interceptStringGuard) {
            this.interceptStringGuard = false;
            webResourceResponse = this.delegateWebViewInterface.shouldInterceptRequest(webView, url);
        }
        this.interceptStringGuard = true;

        // WebViewClient's default returns null, which tells the WebView to load the resource
        // itself.
        if (webResourceResponse == null) {
            // just continue.
            return super.shouldInterceptRequest(webView, url);
        }
        // A non-null delegate response wins and the default is not called.
        return webResourceResponse;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        WebResourceResponse webResourceResponse = null;
        if (this.interceptRequestGuard) {
            this.interceptRequestGuard = false;
            webResourceResponse = this.delegateWebViewInterface.shouldInterceptRequest(webView, request);
        }
        this.interceptRequestGuard = true;
        // Same resolution as the String variant: the delegate's response if any, otherwise the
        // default.
        if (webResourceResponse == null) {
            // just continue.
            return super.shouldInterceptRequest(webView, request);
        }
        return webResourceResponse;
    }

    @Override
    @Deprecated
    public void onTooManyRedirects(WebView webView, Message message, Message message1) {
        if (this.onTooManyRedirects) {
            this.onTooManyRedirects = false;
            delegateWebViewInterface.onTooManyRedirects(webView, message, message1);
        }
        this.onTooManyRedirects = true;
        // The default runs after the delegate, on the forwarding and the nested path alike.
        super.onTooManyRedirects(webView, message, message1);
    }

    @Override
    @Deprecated
    public void onReceivedError(WebView webView, int i, String s, String s1) {
        if (this.onReceivedErrorCodeGuard) {
            this.onReceivedErrorCodeGuard = false;
            delegateWebViewInterface.onReceivedError(webView, i, s, s1);
        }
        this.onReceivedErrorCodeGuard = true;
        // Called on both paths, so the default error handling still happens after the delegate has
        // seen the error.
        super.onReceivedError(webView, i, s, s1);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        if (this.onReceivedErrorRequestGuard) {
            this.onReceivedErrorRequestGuard = false;
            delegateWebViewInterface.onReceivedError(webView, request, error);
        }
        this.onReceivedErrorRequestGuard = true;
        // The delegate sees the request error first, then the default runs.
        super.onReceivedError(webView, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
        if (this.onReceivedHttpError) {
            this.onReceivedHttpError = false;
            delegateWebViewInterface.onReceivedHttpError(webView, request, response);
        }
        this.onReceivedHttpError = true;
        super.onReceivedHttpError(webView, request, response);
    }

    @Override
    public void onFormResubmission(WebView webView, Message message, Message message1) {
        // The catch covers both the delegate and the default; if one of the two messages has
        // already been sent, sending it again throws IllegalStateException, which is swallowed
        // here.
        try {
            if (this.onFormResubmission) {
                this.onFormResubmission = false;
                delegateWebViewInterface.onFormResubmission(webView, message, message1);
            }
            this.onFormResubmission = true;
            super.onFormResubmission(webView, message, message1);
        } catch (IllegalStateException e) {
            // just continue.
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        if (this.doUpdateVisitedHistory) {
            this.doUpdateVisitedHistory = false;
            delegateWebViewInterface.doUpdateVisitedHistory(webView, url, isReload);
        }
        this.doUpdateVisitedHistory = true;
        // The delegate records the visit first; the default is then called on every path.
        super.doUpdateVisitedHistory(webView, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (this.onReceivedSslError) {
            this.onReceivedSslError = false;
            // The delegate receives the SSL error handler first and may answer it before the
            // default runs.
            delegateWebViewInterface.onReceivedSslError(webView, sslErrorHandler, sslError);
        }
        this.onReceivedSslError = true;
        // The default also runs on every path, after the delegate.
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest request) {
        // Unlike most callbacks, the default runs only on the nested path; a forwarded call leaves
        // the answer to the chain.
        if (this.onReceivedClientCertRequest) {
            this.onReceivedClientCertRequest = false;
            delegateWebViewInterface.onReceivedClientCertRequest(webView, request);
        } else {
            // Trace with the default delegate: the outer call forwards, the anonymous delegate
            // calls back here, the guard is false, so this default runs exactly once for the
            // request.
            super.onReceivedClientCertRequest(webView, request);
        }
        this.onReceivedClientCertRequest = true;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String s, String s1) {
        // Same pattern as the client certificate request: forward on the outer call, default only
        // when the chain comes back here.
        if (this.onReceivedHttpAuthRequest) {
            this.onReceivedHttpAuthRequest = false;
            delegateWebViewInterface.onReceivedHttpAuthRequest(webView, httpAuthHandler, s, s1);
        } else {
            // WebViewClient's default cancels the auth request, so this is reached only when no
            // earlier link answered it.
            super.onReceivedHttpAuthRequest(webView, httpAuthHandler, s, s1);
        }
        this.onReceivedHttpAuthRequest = true;
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        // False on a nested call, so only the default decides there.
        boolean handled = false;
        if (this.keyEventGuard) {
            this.keyEventGuard = false;
            handled = delegateWebViewInterface.shouldOverrideKeyEvent(webView, keyEvent);
        }
        this.keyEventGuard = true;
        // The non-short-circuit OR evaluates super even when the delegate already returned true.
        return handled | super.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        if (this.onUnhandledKeyEvent) {
            this.onUnhandledKeyEvent = false;
            delegateWebViewInterface.onUnhandledKeyEvent(webView, keyEvent);
        }
        this.onUnhandledKeyEvent = true;
        // The default runs after the delegate on both paths.
        super.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale) {
        if (this.onScaleChanged) {
            this.onScaleChanged = false;
            delegateWebViewInterface.onScaleChanged(webView, oldScale, newScale);
        }
        this.onScaleChanged = true;
        // The delegate sees the old and new scale before the default runs.
        super.onScaleChanged(webView, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String s, String s1, String s2) {
        if (this.onReceivedLoginRequest) {
            this.onReceivedLoginRequest = false;
            delegateWebViewInterface.onReceivedLoginRequest(webView, s, s1, s2);
        }
        this.onReceivedLoginRequest = true;
        // The delegate gets the login request first; the default is then called on every path.
        super.onReceivedLoginRequest(webView, s, s1, s2);
    }
}
