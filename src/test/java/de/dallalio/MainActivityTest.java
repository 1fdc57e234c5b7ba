/*
 * End-to-end tests of MainActivity in Robolectric, driven through Start. Each test gets a fresh
 * app start with a settled start page. It then issues page, intent, tap, type, button and back
 * commands, and Start.settle pumps the loopers, started activities, services and web view loads.
 * Assertions read the web view's URL, Start's logs of visited URLs, started services and intents
 * handed to other apps, and what BankStandIn serves over HTTP. Some tests also call WebViewClient
 * callbacks directly with hand-built requests and errors.
 */
package de.dallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.dallalio.error.ErrorActivity;
import de.dallalio.portalapp.R;

import example.bank.BankStandIn;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class MainActivityTest {
    /**
     * The origin shared by every bank URL in these tests; FINANCIAL_STATUS adds a fixed banking
     * path used by the intent and session tests.
     */
    private static final String BANK = "https://www.bank.example";
    private static final String FINANCIAL_STATUS = BANK + "/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml?$event=init";
    private final Start start = new Start();

    @Before
    public void startApp() throws Exception {
        start.startApp();
    }

    @org.junit.After
    public void closeApp() {
        start.close();
    }

    /** Background work (REST calls to the stand-in bank) may take a while on a busy machine. */
    private void settleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) start.settle();
    }

    /**
     * The first launched MainActivity sits at the bottom of Start's stack, even while other
     * screens cover it.
     */
    private MainActivity main() {
        return (MainActivity) start.stack.get(0).get();
    }

    private String url() {
        return start.webView().getUrl();
    }

    private WebViewClient client() {
        return shadowOf(start.webView()).getWebViewClient();
    }

    /**
     * A main-frame GET with no gesture and a fresh, empty header map, handed straight to the
     * client under test.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void startShowsTheStartPageAfterThePendingAuthCheck() {
        // Start records each started service's simple name, so this proves the pending auth check
        // service was started during launch.
        assertTrue(start.services.contains("PendingAuthService"));
        assertTrue(main().isWebviewPrepared);
        assertEquals(BANK + "/banking", url());
    }

    @Test
    public void pauseHidesTheScreenAndBackTwiceCloses() throws Exception {
        // Pausing sets FLAG_SECURE on the window and resuming clears it; both checks mask the
        // flags with that one bit.
        start.stack.get(0).pause();
        assertTrue((main().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        start.stack.get(0).resume();
        assertEquals(0, main().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // The first back only shows the press-again toast and keeps the activity; the second back
        // finishes it.
        start.command("back");
        assertEquals(main().getString(R.string.press_back_again_for_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main().isFinishing());
        start.command("back");
        assertTrue(main().isFinishing());
    }

    @Test
    public void backGoesBackAPageAndTheErrorScreenRetriesTheFailedPage() throws Exception {
        settleUntil(() -> main().isWebviewPrepared);
        // Loads x, then y, then goes back. Page's goBack queues the earlier entry for another
        // fetch, so the view ends on x.
        for (String command : new String[] {"page " + BANK + "/x", "page " + BANK + "/y", "back"}) {
            start.command(command);
            start.settle();
        }
        assertEquals(BANK + "/x", url());

        // Port 9 refuses the connection, so fetch reports a connect error to the client, and the
        // web view is left on about:blank.
        String down = BANK + ":9/down"; // nothing listens there
        start.command("page " + down);
        start.settle();
        assertEquals("about:blank", url());
        // The error screen's loginButton retries, so the failed URL appears twice in
        // Start.visited: the first load and the retry.
        start.command("tap loginButton");
        start.settle();
        assertEquals(2, start.visited.stream().filter(down::equals).count());
    }

    @Test
    public void intentsLeadWhereTheCodeSays() throws Exception {
        // A card-control view link ends on the banking start with a did parameter; the assertion
        // message prints the actual URL on failure.
        start.command("intent android.intent.action.VIEW " + BANK + "/info/card-control/start-app-card-control");
        start.settle();
        assertTrue(url(), url().startsWith(BANK + "/banking?did="));

        // A shared PDF with no data URI opens the remittance upload page.
        start.command("intent android.intent.action.SEND type=application/pdf");
        start.settle();
        assertEquals(MainActivity.FILE_UPLOAD_REMITTANCE_START_URL, url());

        String link = BANK + "/DkbTransactionBanking/content/banking/payments/JoinedPaymentComp/JoinedPaymentStart.xhtml?$event=default&3dtouch=ueberweisung";
        // The shortcut receiver is launched directly with the MapShortcut marker, and the run ends
        // with MainActivity showing the link unchanged.
        start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("INTENT_NAME", "MapShortcut")
                .setClassName(RuntimeEnvironment.getApplication(), "de.dallalio.appshortcuts.DkbAppShortcutIntentReceiverActivity"));
        start.settle();
        assertEquals(link, url());
        start.command("intent android.intent.action.MAIN ASCURL_RELOAD_INTENT=" + FINANCIAL_STATUS); // the receiver met another screen's record first
        start.settle();
        // The reload intent reaches the running MainActivity through deliver, and the given bank
        // page becomes the shown URL.
        assertEquals(FINANCIAL_STATUS, url());
        start.command("intent android.intent.action.MAIN ASCURL_RELOAD_INTENT=https://www.example.org/"); // not the bank's page
        start.settle();
        assertEquals(FINANCIAL_STATUS, url());

        // Closing empties the stack, so the next intent command's deliver finds no MainActivity
        // and launches a new one, as a cold start would.
        start.close(); // the wallet app starts the app anew
        // The a2a payload is Base64 of a JSON object with a token reference and the last four card
        // digits; the panLast4 assertion checks that the app parsed it.
        String a2a = Base64.encodeToString("{\"tokenReferenceID\":\"DNITHE000000000000001\",\"panLast4\":\"1234\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        start.command("intent de.dallalio.portalapp.a2a android.intent.extra.TEXT=" + a2a);
        start.settle();
        // A new start with that payload loads the financial status deep link built from the
        // manager's URL prefix.
        assertTrue(start.visited.contains(BANK + com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.getBANKING_FINANCIALSTATUS_URL_PREFIX_WITH_DEEPLINK()));
        assertEquals("1234", com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.getPanLast4());
    }

    @Test
    public void blockedHostFailedPinAndTimeoutTakeTheirPaths() throws Exception {
        WebView view = start.webView();
        // The first host gets a text/javascript response with null data, the form Start.drive
        // reports as blocked. The second URL is not intercepted at all.
        WebResourceResponse blocked = client().shouldInterceptRequest(view, request("https://tracker.example/t.js"));
        assertEquals("text/javascript", blocked.getMimeType());
        assertNull(blocked.getData());
        assertNull(client().shouldInterceptRequest(view, request("https://www.google.com/maps.js")));

        // A main-frame error with code -2 for the banking page is expected to open ErrorActivity
        // showing the generic error text.
        client().onReceivedError(view, request(BANK + "/banking"), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        start.settle();
        ErrorActivity timeout = (ErrorActivity) start.top();
        assertEquals(timeout.getString(R.string.error_text), ((TextView) timeout.findViewById(R.id.errorMessage)).getText().toString());
        // loginButton on the error screen is tapped to retry before the certificate case starts.
        start.command("tap loginButton");
        start.settle();

        // A PKCS12 key store from the test resources gives the HTTPS server a key pair that is not
        // the bank's. The bank.address property picks the interface and defaults to loopback.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("foreign.p12")) {
            keys.load(in, "foreign".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "foreign".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer foreign = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("bank.address", "127.0.0.1")), 8443), 0);
        foreign.setHttpsConfigurator(new HttpsConfigurator(ssl));
        foreign.start();
        try {
            // Three intercepted requests to the server on 8443, each followed by a settle; the
            // finally block stops the server even if one of them throws.
            for (int i = 0; i < 3; i++) {
                client().shouldInterceptRequest(view, request(BANK + ":8443/banking"));
                start.settle();
            }
        } finally {
            foreign.stop(0);
        }
        // The certificate failure is expected to open ErrorActivity with the certificate text and
        // a visible appStoreButton, with the web view left on about:blank.
        ErrorActivity certificate = (ErrorActivity) start.top();
        assertEquals(certificate.getString(R.string.error_text_certificate), ((TextView) certificate.findViewById(R.id.errorMessage)).getText().toString());
        assertTrue(certificate.findViewById(R.id.appStoreButton).isShown());
        assertEquals("about:blank", url());
    }

    @Test
    public void pageEventsOpenTheirScreensAndRegisterThePushToken() throws Exception {
        final List<Intent> splash = new ArrayList<>();
        // Collects the card service broadcasts sent through LocalBroadcastManager; the first one
        // is the signal that the financial status page was handled.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                splash.add(intent);
            }
        }, new android.content.IntentFilter("com.selrinix.dkbsplashscreen.cardservice.BROADCAST"));
        // A session from BankStandIn, set as the session cookie, lets both the financial status
        // page and the push device registration see a logged-in user.
        String session = BankStandIn.login("erika", "12345");
        CookieManager.getInstance().setCookie(BANK, "DKBSESSID=" + session + "; Path=/; Secure");
        start.command("page " + FINANCIAL_STATUS);
        settleUntil(() -> !splash.isEmpty());
        assertTrue(main().currentSessionCookies.contains(session));
        assertTrue(splash.size() > 0);
        start.command("page " + BANK + "/DkbTransactionBanking/content/service/Secure3D/process/Activate3DSecureProcess/submitDyn.xhtml");
        // The device resource is keyed by the installation id, and registered reads it back with
        // the same session cookie.
        String device = BANK + "/dkb-api/notification/channels/push/dkb/device/" + new com.selrinix.dkb_utils.InstallationID(main()).getInstallationID();
        settleUntil(() -> registered(device, session).contains("\"useCase\":\"3DS\""));
        assertTrue(registered(device, session).contains("\"useCase\":\"3DS\""));

        // A tel link is not loaded but handed to another app, and shows up as the last entry in
        // handedOff.
        start.command("page tel:+4930123456");
        start.settle();
        assertEquals("tel:+4930123456", start.handedOff.get(start.handedOff.size() - 1).getDataString());
    }

    @Test
    public void aTan2goLinkReachesThePushTanAppOnce() throws Exception {
        // Counting from the size before the click proves the tan2go link was handed off exactly
        // once, while the web view stays on the banking start.
        int before = start.handedOff.size();
        start.command("page " + BANK + "/_tan2go/tan2go/start");
        start.settle();
        assertEquals(before + 1, start.handedOff.size());
        assertEquals(BANK + "/_tan2go/tan2go/start", start.handedOff.get(before).getDataString());
        assertEquals(BANK + "/banking", url());
    }

    @Test
    public void a2aWhileTheAppRunsChecksTheCardAndARefusalEndsAtItsDialog() throws Exception {
        // The app is already running and logged in, so the a2a intent reaches the running
        // MainActivity. Any shown dialog is the signal that the card check has ended.
        String session = BankStandIn.login("erika", "12345");
        CookieManager.getInstance().setCookie(BANK, "DKBSESSID=" + session + "; Path=/; Secure");
        String a2a = Base64.encodeToString("{\"tokenReferenceID\":\"DNITHE000000000000999\",\"panLast4\":\"9999\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        start.command("intent de.dallalio.portalapp.a2a android.intent.extra.TEXT=" + a2a);
        settleUntil(() -> ShadowDialog.getLatestDialog() != null);
        start.settle();
        assertTrue(start.visited.contains(BANK + com.selrinix.mapdkbgooglepay.GooglePayManager.Companion.getBANKING_FINANCIALSTATUS_URL_PREFIX_WITH_DEEPLINK()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class, start.top().getClass());
    }

    /**
     * GETs the device resource with the session cookie. Any status other than 200, and any IO
     * failure, read as empty text, so the contains checks simply fail.
     */
    private static String registered(String device, String session) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(device).openConnection();
            c.setRequestProperty("Cookie", "DKBSESSID=" + session);
            return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void authRequestAsksForCredentialsAndProceedsWithThem() throws Exception {
        final List<String> proceeded = new ArrayList<>();
        // Records each proceed as user:password; cancel does nothing.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                proceeded.add(user + ":" + password);
            }

            @Override
            public void cancel() {
            }
        };
        // The first auth request opens the credentials dialog. Typing into user and password and
        // pressing the positive button makes the app call proceed.
        client().onReceivedHttpAuthRequest(start.webView(), handler, "www.bank.example", "bank");
        start.settle();
        start.command("type user erika");
        start.command("type password geheim");
        start.command("button positive");
        start.settle();
        // The second request is asserted right after it is made, without settling, while proceed
        // still holds only the one answer typed in.
        client().onReceivedHttpAuthRequest(start.webView(), handler, "www.bank.example", "bank");
        assertEquals(List.of("erika:geheim"), proceeded);
    }
}
