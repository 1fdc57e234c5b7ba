package com.selrinix.webview.web;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.webview.MapCoreWebViewPlugin;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: an activity with the web view fragment and the registry as the app sets them up; plays the page's script. */
public final class Page {
    private static final Pattern CALLBACK = Pattern.compile("ClxMapService\\.handleCallback\\(\"(.*)\",\"(.*)\"\\);");
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final MapCoreWebViewPlugin plugin = new MapCoreWebViewPlugin();

    public Page() {
        MapCorePluginRegistry.instance().init(activity);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, plugin).commitNow();
    }

    public WebView webView() {
        return plugin.getWebView();
    }

    /** What the page's script does: CLX_MAP.exec(plugin, action, callbackId, argsJson). */
    public void exec(String pluginName, String action, String callbackId, String args) {
        ((MapCoreJavascriptCallbackHandler) shadowOf(webView()).getJavascriptInterface("CLX_MAP")).exec(pluginName, action, callbackId, args);
        ShadowLooper.idleMainLooper();
    }

    /** The last callback the app evaluated in the page, decoded: "callbackId json", or null. */
    public String lastAnswer() {
        final String js = shadowOf(webView()).getLastEvaluatedJavascript();
        final Matcher m = js == null ? null : CALLBACK.matcher(js);
        return m == null || !m.matches() ? null
                : m.group(1) + " " + new String(Base64.decode(m.group(2), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
