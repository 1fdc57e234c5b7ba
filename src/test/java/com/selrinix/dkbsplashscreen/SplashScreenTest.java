/*
 * Drives the splash screen end to end: a logged-in bank page, a wallet holding one token, and
 * three starts of SplashScreenActivity whose shown fragment depends on two stored flags. The app
 * is started once per test through Start, whose Page shadow @Config installs, and each test waits
 * until MainActivity has its googlePayManager before it runs; cleanUp and start.close end
 * activities and receivers afterwards. next() takes each activity the plugin starts and opens it
 * as the system would, so the fragment in R.id.frameLayoutContent shows which branch was taken.
 */
package com.selrinix.dkbsplashscreen;

import static com.selrinix.dkbvisactc.CardsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tapandpay.TapAndPay;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.webview.MapCoreWebViewPlugin;

import de.dallalio.MainActivity;
import de.dallalio.Start;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class SplashScreenTest {
    private final Start start = new Start();

    @Before
    public void startApp() throws Exception {
        // The wallet is reset before the app starts, so the manager sees no tokens from an earlier
        // test.
        TapAndPay.Wallet.reset();
        MainActivity main = (MainActivity) start.startApp(); // its manager filters the offered cards by the wallet
        waitFor(() -> main.googlePayManager != null);
    }

    @After
    public void end() { cleanUp(); start.close(); }

    private SplashScreenActivity next() throws Exception {
        // Polls until an activity start is queued, then asserts that it is the splash screen
        // before opening it; any other activity started first fails the test.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        return open(SplashScreenActivity.class, started);
    }

    private static Fragment shown(SplashScreenActivity s) {
        return s.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent);
    }

    @Test
    public void offerOfTheCardsNotInTheWalletThenTheTeaserThenNothing() throws Exception {
        String id = BankStandIn.login("erika", "12345");
        CookieManager.getInstance().setCookie(HOST, "DKBSESSID=" + id);
        WebView page = new WebView(app());
        page.loadUrl(HOST + "/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml");
        MapCorePluginRegistry registry = MapCorePluginRegistry.instance();
        registry.init(app());
        registry.registerObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME, new MapCoreWebViewPlugin() {
            @Override public WebView getWebView() { return page; }
        });
        // One card is put into the wallet as active; the offer then lists only the card that is
        // not in it.
        TapAndPay.Wallet.change("wallet-1", "DNITHE000000000000001", TapAndPay.TOKEN_STATE_ACTIVE);

        // The empty callback ignores the plugin's answer; the test reads the started activity
        // instead.
        registry.callPlugin("DkbSplashScreenWebInterface", "startSplashScreen", "cb1", "{}", event -> { });
        SplashScreenActivity offer = next();
        assertEquals(1, offer.cards.length);
        assertEquals("EPH-0002", offer.cards[0].getEphemeralId());
        assertTrue(shown(offer) instanceof SplashScreenGooglePayFragment);

        // With the wallet offer hidden, the next start falls through to the country controls
        // teaser.
        MapCorePersistenceManager.instance(app()).store("hideSplashScreenWallet", true);
        // Calls the plugin instance directly, not through the registry, with the page and the
        // application.
        DkbSplashScreenPlugin.Companion.getInstance(app(), app()).startSplashScreen(page, app()); // the web view client's start
        SplashScreenActivity teaser = next();
        assertTrue(shown(teaser) instanceof SplashScreenCountryControlsFragment);
        teaser.findViewById(R.id.close_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(teaser).getResultCode());

        // With both flags stored, the activity still starts but shows no fragment and finishes at
        // once.
        MapCorePersistenceManager.instance(app()).store("hideSplashScreenCountryControls", true);
        DkbSplashScreenPlugin.Companion.getInstance(app(), app()).startSplashScreen(page, app());
        SplashScreenActivity nothing = next();
        assertNull(shown(nothing));
        assertTrue(nothing.isFinishing());
    }
}
