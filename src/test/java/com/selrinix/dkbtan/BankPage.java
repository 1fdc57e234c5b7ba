package com.selrinix.dkbtan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.webview.MapCoreWebView;
import com.selrinix.webview.MapCoreWebViewPlugin;
import com.selrinix.webview.web.events.MapCoreWebViewEventObj;

import example.bank.BankStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part for the TAN and SCA tests: the bank's page in the web view, logged in, and the page's script. */
public final class BankPage {
    public static final String BANK = "https://www.bank.example";

    /** A fresh stand-in bank, the web view on its start page and the user logged in there (cookies set). */
    public static MapCorePluginRegistry open(String login, String pin) {
        BankStandIn.reset();
        // a fresh LocalBroadcastManager: receivers that earlier tests left registered answer nothing here
        try {
            java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        MapCorePluginRegistry registry = MapCorePluginRegistry.instance();
        registry.init(app);
        // the web view plugin on the bank's start page, registered as MainActivity's fragment registers it
        MapCoreWebViewPlugin plugin = new MapCoreWebViewPlugin() {
            {
                webView = new MapCoreWebView(Robolectric.buildActivity(Activity.class).setup().get());
            }
        };
        plugin.getWebView().loadUrl(BANK + "/banking");
        registry.registerObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME, plugin);
        CookieManager.getInstance().removeAllCookies(null);
        if (login != null) {
            CookieManager.getInstance().setCookie(BANK, "DKBSESSID=" + BankStandIn.login(login, pin));
            CookieManager.getInstance().setCookie(BANK, "SERVERID=bank1");
        }
        return registry;
    }

    /** The page's script: each callback as "id json". */
    public static MapEventListenerInterface script(List<String> answers) {
        return event -> answers.add(((MapCoreWebViewEventObj) event).getCallback() + " " + new String(
                Base64.decode(((MapCoreWebViewEventObj) event).getJsonReturnArgs(), Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static final List<Runnable> CLEANUPS = new ArrayList<>();

    /** Starts the activity as the system would; close() ends it. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        CLEANUPS.add(() -> c.pause().stop().destroy());
        return c;
    }

    /** Records the actions of the local broadcasts until close(). */
    public static void listen(List<String> into, String... actions) {
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        lbm.registerReceiver(recorder, filter);
        CLEANUPS.add(() -> lbm.unregisterReceiver(recorder));
    }

    /** Ends the test's activities and listeners, so none answers the next test's broadcasts. */
    public static void close() {
        CLEANUPS.forEach(Runnable::run);
        CLEANUPS.clear();
        BankStandIn.reset();   // no binding or session of ours stays for the next test
    }

    /** What the system does with the services the app started: each one runs its intent. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1);
        }
    }

    private BankPage() {
    }
}
