package com.selrinix.dkbvisactc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api.TanServiceApi;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanRequest;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanResponseAttributes;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanRequest;

import example.bank.BankStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The host's part for the card-control, wallet and splash tests: bank login, services, time. */
public final class CardsHost {
    public static final String HOST = "https://www.bank.example";

    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the activity as the system does (created, started, resumed, visible). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Registers a local receiver for the test (the part of an app piece not in this test). */
    public static void receive(String action, BroadcastReceiver r) {
        receivers.add(r);
        LocalBroadcastManager.getInstance(app()).registerReceiver(r, new IntentFilter(action));
    }

    /** After each test: the opened activities end and the test's receivers go (local broadcasts outlive a test). */
    public static void cleanUp() {
        for (BroadcastReceiver r : receivers) LocalBroadcastManager.getInstance(app()).unregisterReceiver(r);
        receivers.clear();
        for (ActivityController<?> c : opened) {
            try { c.pause().stop().destroy(); } catch (RuntimeException e) { c.destroy(); }
        }
        opened.clear();
    }

    /** Logs in at the stand-in bank (the web view keeps the session cookie) and returns the session headers the app builds from it. */
    public static HashMap<String, String> login(String user, String pin) {
        String cookie = "DKBSESSID=" + BankStandIn.login(user, pin);
        android.webkit.CookieManager.getInstance().setCookie(HOST, cookie + "; Path=/; Secure");
        return DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(app(), HOST, cookie);
    }

    /** The user's TAN for the session at the bank (TanActivity's part, tested with TAN). */
    public static void signTan(HashMap<String, String> session, String user) {
        ApiClient.Companion.setBuilder(ApiClient.Companion.modifiedOkHttpClient(app()).newBuilder());
        TanServiceApi api = new TanServiceApi(app(), HOST + "/dkb-api", session);
        RetrieveTanResponseAttributes c = api.retrieveTan(new RetrieveTanRequest(null), new HashMap<>(session)).getEntity();
        api.submitTan(new SubmitTanRequest(BankStandIn.tanFor(user, c.getChallenge()), null, c.getChallenge(), c.getOrderReference()), new HashMap<>(session));
    }

    public static Intent cardControl(HashMap<String, String> session) {
        return new Intent(app(), VisaCtcActivity.class).putExtra("host", HOST).putExtra("sessionAndServerID", session);
    }

    /** Opens card controls with that session and waits until the cards are shown. */
    public static VisaCtcActivity load(HashMap<String, String> session) throws Exception {
        VisaCtcActivity a = open(VisaCtcActivity.class, cardControl(session));
        waitFor(() -> a.viewPageVisaCtcAdapter.getCount() > 0 && a.viewPageVisaCtcAdapter.getShowUserInteractionStateChange());
        return a;
    }

    /**
     * Runs the main looper (advancing its clock), the services the app starts and its broadcasts to
     * manifest receivers (named by component) until done.
     */
    @SuppressWarnings("unchecked")
    public static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Intent s = shadowOf(app()).getNextStartedService();
            if (s != null) {
                Robolectric.buildService((Class<Service>) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1);
            }
            List<Intent> sent = new ArrayList<>(shadowOf(app()).getBroadcastIntents());
            shadowOf(app()).clearBroadcastIntents();
            for (Intent b : sent) {
                if (b.getComponent() != null) ((BroadcastReceiver) Class.forName(b.getComponent().getClassName()).newInstance()).onReceive(app(), b);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Lets the app run for a while (n turns of waitFor). */
    public static void idle(int n) throws Exception {
        int[] ticks = {0};
        waitFor(() -> ++ticks[0] > n);
    }

    /** Runs the change and waits for the card update's answer (success or error) and the re-sync after it. */
    public static Intent update(Runnable change) throws Exception {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app());
        lbm.registerReceiver(r, new IntentFilter("com.selrinix.dkbvisactc.services.UpdateCardService.BROADCAST"));
        lbm.registerReceiver(r, new IntentFilter(DkbVisaCtcManager.Companion.getBROADCAST_ERROR_HANDLING()));
        change.run();
        waitFor(() -> !got.isEmpty());
        idle(8);
        lbm.unregisterReceiver(r);
        return got.get(0);
    }

    public static View page(VisaCtcActivity a, String ephemeralId) {
        return a.<ViewPager>findViewById(R.id.viewPager).findViewWithTag(ephemeralId);
    }
}
