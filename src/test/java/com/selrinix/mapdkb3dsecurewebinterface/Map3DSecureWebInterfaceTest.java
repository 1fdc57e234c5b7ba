package com.selrinix.mapdkb3dsecurewebinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapdkb3dsecure.Map3DSecurePlugin;
import com.selrinix.webview.MapCoreWebViewPlugin;
import com.selrinix.webview.web.MapCoreJavascriptCallbackHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Map3DSecureWebInterfaceTest.ShadowChromiumWebView.class)
public class Map3DSecureWebInterfaceTest {

    /** The fragment restores a null state on a fresh start: Chromium's WebView ignores it, Robolectric's shadow throws. */
    @Implements(WebView.class)
    public static class ShadowChromiumWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(final Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    private AppCompatActivity host;
    private WebView webView;

    /** A fresh app process (the plugin is a singleton), then what MainActivity does: the registry, the web view fragment. */
    @Before
    public void startShell() throws Exception {
        final Field plugin = Map3DSecurePlugin.class.getDeclaredField("INSTANCE");
        plugin.setAccessible(true);
        plugin.set(null, null);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapCorePluginRegistry.instance().init(host);
        final MapCoreWebViewPlugin page = new MapCoreWebViewPlugin();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        webView = page.getWebView();
    }

    @Test
    public void sdkVersionIsTheSdks() {
        assertEquals("2.9.5", exec("sdkVersion", "cb1", null));
    }

    @Test
    public void isRootedAnswersTheSdksRootCheck() {
        assertEquals("false", exec("isRooted", "cb2", null));
    }

    @Test
    public void statusIsSetWithoutAnswerAndAnswered() {
        assertNull(exec("setStatus", "cb3", "{\"status\":true}"));
        assertEquals("Active", exec("getStatus", "cb4", null));
        assertNull(exec("setStatus", "cb5", "{\"status\":false}"));
        assertEquals("Inactive", exec("getStatus", "cb6", null));
    }

    @Test
    public void activeStatusReplaysTheHeldTransactionOnce() {
        final List<String> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                started.add(intent.getStringExtra("transObj"));
            }
        }, new IntentFilter("startSecureCardActivity"));
        MapCorePersistenceManager.instance(host).store("transObj", "{\"id\":\"a1\"}");

        exec("setStatus", "cb7", "{\"status\":true}");
        exec("setStatus", "cb8", "{\"status\":true}");
        assertEquals(List.of("{\"id\":\"a1\"}"), started);
    }

    /** The SDK's init stops at its key store's hidden names; the wrapper keeps no SDK, so connect never answers. */
    @Test
    public void connectWithoutAnSdkGivesNoAnswerAndMakesTheUserActive() {
        assertNull(exec("connect", "cb9", null));
        assertEquals("Active", exec("getStatus", "cb10", null));
    }

    @Test
    public void disconnectAnswersEmptyAndMakesTheUserInactive() {
        assertEquals("", exec("disconnect", "cb11", null));
        assertEquals("Inactive", exec("getStatus", "cb12", null));
    }

    /** Without an SDK there is no 3-D Secure service, hence no emCert id: no answer and the agent stays as it was. */
    @Test
    public void userAgentWithoutAnSdkStaysAndGetsNoAnswer() {
        final String agent = webView.getSettings().getUserAgentString();
        assertNull(exec("updateUserAgent", "cb13", null));
        assertEquals(agent, webView.getSettings().getUserAgentString());
    }

    /** CLX_MAP.exec from the page; returns the decoded answer the page got for that callback, or null. */
    private String exec(final String action, final String callbackId, final String args) {
        ((MapCoreJavascriptCallbackHandler) shadowOf(webView).getJavascriptInterface("CLX_MAP"))
                .exec("Map3DSecureWebInterface", action, callbackId, args);
        ShadowLooper.idleMainLooper();
        final String js = shadowOf(webView).getLastEvaluatedJavascript();
        final Matcher answer = Pattern.compile("handleCallback\\(\"" + callbackId + "\",\"(.*)\"\\);").matcher(js == null ? "" : js);
        return answer.find() ? new String(Base64.decode(answer.group(1), Base64.NO_WRAP), StandardCharsets.UTF_8) : null;
    }
}
