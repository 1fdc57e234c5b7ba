/*
 * Checks that the VisaCtcWebInterface plugin, called through MapCorePluginRegistry, starts
 * VisaCtcActivity with the page's host and a session map whose Cookie holds the page's session. It
 * also checks that the plugin starts nothing while card control is open. The WebView plugin is
 * registered in global space with getWebView overridden to return the test's page, which was
 * loaded at HOST and given the session cookie.
 */
package com.selrinix.dkbvisactcwebinterface;

import static com.selrinix.dkbvisactc.CardsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.selrinix.dkbvisactc.VisaCtcActivity;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.map.core.plugins.utils.MapCoreActivityStateTracker;
import com.selrinix.webview.MapCoreWebViewPlugin;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VisaCtcWebInterfaceTest {

    @Before
    public void bank() { BankStandIn.reset(); }

    @After
    public void end() { cleanUp(); }

    @Test
    public void pageOpensCardControlWithItsSessionAndNotASecondOne() throws Exception {
        
        String name = VisaCtcActivity.class.toString(); // no card control open (other tests' activities stay)
        MapCoreActivityStateTracker.Companion.getInstance(name, false).setChangeState(name, false);
        String session = BankStandIn.login("erika", "12345");
        WebView page = new WebView(app());
        page.loadUrl(HOST + "/banking");
        // The cookie is set for HOST, the same host the page was loaded from.
        CookieManager.getInstance().setCookie(HOST, "DKBSESSID=" + session);
        MapCorePluginRegistry registry = MapCorePluginRegistry.instance();
        registry.init(app());
        registry.registerObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME, new MapCoreWebViewPlugin() {
            @Override public WebView getWebView() { return page; }
        });

        // No card control is open on the first call, so an activity start is expected; the
        // listener is empty because only the started Intent is checked.
        registry.callPlugin("VisaCtcWebInterface", "startCCNative", "cb1", "{}", event -> { });
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(VisaCtcActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HOST, started.getStringExtra("host"));
        // The Cookie entry of the passed session map must contain the session id from the login
        // above.
        assertTrue(((Map<?, ?>) started.getSerializableExtra("sessionAndServerID")).get("Cookie").toString().contains(session));

        // Once the activity is open from the started Intent, a second identical call must start
        // nothing, even after the looper has idled.
        open(VisaCtcActivity.class, started);
        registry.callPlugin("VisaCtcWebInterface", "startCCNative", "cb2", "{}", event -> { });
        idle(2);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
