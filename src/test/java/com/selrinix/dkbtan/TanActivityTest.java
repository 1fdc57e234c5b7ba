/*
 * Tests TanActivity against BankStandIn for push TAN with a device choice, chipTAN manual and QR
 * modes, the SCA login, cancelling and a session ended at the bank. Each test opens the bank page
 * through BankPage, which resets the bank, logs the user in and registers the web view plugin,
 * then starts TanActivity either from the intent the DkbTanWebInterface plugin starts or from one
 * built as for the SCA login. The tanCheckedSuccessfully and tanClosedSuccessfully broadcasts are
 * recorded per test, and BankPage.close ends activities and receivers after each test. TANs come
 * from BankStandIn.tanFor for the shown challenge, and wrong() derives one the bank rejects.
 */
package com.selrinix.dkbtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbtan.objects.TanMethod;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.dkbtan.objects.TransactionMethod;
import com.starfinanz.mobile.android.pushtaninterface.AppProviderBridge;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TanActivityTest {
    /**
     * Actions of the recorded local broadcasts in arrival order; JUnit makes a new instance, so a
     * new list, for each test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Controllers of every TanActivity this test started, in start order, so a test can reach the
     * activity that a controller holds after a screen change.
     */
    private final List<ActivityController<TanActivity>> started = new ArrayList<>();

    @After
    public void close() {
        BankPage.close();
    }

    /**
     * BankPage keeps the controller for cleanup, and this list keeps it for lookups by index.
     */
    private TanActivity start(Intent intent) {
        ActivityController<TanActivity> c = BankPage.start(TanActivity.class, intent);
        started.add(c);
        return c.get();
    }

    /** The page calls startTanAuth for a logged-in user: TanActivity starts with the bank's host and session headers. */
    private TanActivity startTanAuth(String login, String pin) {
        BankPage.open(login, pin);
        return startTanAuth();
    }

    private TanActivity startTanAuth() {
        // Callback id "t1" with empty JSON arguments; the script's answers go to a list nobody
        // reads.
        MapCorePluginRegistry.instance().callPlugin("DkbTanWebInterface", "startTanAuth", "t1", "{}", BankPage.script(new ArrayList<>()));
        // Runs the main looper so the plugin's activity start is recorded before the intent is
        // read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BankPage.BANK, intent.getStringExtra("host"));
        // Listening starts only here, so only broadcasts from this TanActivity on are counted.
        BankPage.listen(broadcasts, "tanCheckedSuccessfully", "tanClosedSuccessfully");
        return start(intent);
    }

    private static boolean showsTan(TanActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof TanFragment;
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void send(TanActivity act, String tan) {
        ((EditText) act.findViewById(R.id.tan_input_field)).setText(tan);
        assertTrue(act.findViewById(R.id.button_send).performClick());
    }

    /**
     * Adds one and wraps within six digits, padding with zeros: "123456" gives "123457" and
     * "999999" gives "000000", so the result differs from any TAN of up to six digits.
     */
    private static String wrong(String tan) {
        return String.format("%06d", (Integer.parseInt(tan) + 1) % 1000000);
    }

    @Test
    public void pushTanUserPicksADeviceAndAfterAWrongTanTheNewOrdersTanClosesWithOk() {
        TanActivity act = startTanAuth("erika", "12345");
        // erika has two devices, so the alias selection comes first, and Select stays disabled
        // until one is picked.
        BankPage.waitFor(() -> act.getTanAliasSelectionFragment() != null);
        RadioGroup devices = act.findViewById(R.id.tan_alias_radio_group);
        assertEquals(2, devices.getChildCount());
        assertFalse(act.findViewById(R.id.button_select).isEnabled());
        // The second device is picked; its name then appears in the usage text.
        devices.getChildAt(1).performClick();
        assertTrue(act.findViewById(R.id.button_select).performClick());
        BankPage.waitFor(() -> showsTan(act));
        assertTrue(text(act, R.id.tan_usage).contains("Tablet Erika"));

        // The order reference is kept so the wait below ends only once the bank has issued a new
        // order.
        String first = act.getTan().getOrderReference(); // a wrong TAN: the bank's new order is shown
        send(act, wrong(BankStandIn.tanFor("erika", act.getTan().getChallenge())));
        BankPage.waitFor(() -> !first.equals(act.getTan().getOrderReference()));
        assertTrue(text(act, R.id.tan_usage).contains(act.getTan().getOrderReference()));
        send(act, BankStandIn.tanFor("erika", act.getTan().getChallenge()));
        BankPage.waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // Checked comes before closed, and the wrong TAN sent neither.
        assertEquals(List.of("tanCheckedSuccessfully", "tanClosedSuccessfully"), broadcasts);
    }

    @Test
    public void thePushTanAppsTanForTheShownOrderFillsTheFieldAndTheUserSendsIt() {
        TanActivity act = startTanAuth("erika", "12345");
        BankPage.waitFor(() -> act.getTanAliasSelectionFragment() != null);
        ((RadioGroup) act.findViewById(R.id.tan_alias_radio_group)).getChildAt(0).performClick();
        assertTrue(act.findViewById(R.id.button_select).performClick());
        BankPage.waitFor(() -> showsTan(act));

        String tan = BankStandIn.tanFor("erika", act.getTan().getChallenge());
        // The bridge takes the TAN for the shown order reference and must return true; after the
        // looper runs, the input field holds that TAN.
        assertTrue(AppProviderBridge.getInstance().provideTan(act.getTan().getOrderReference(), tan));
        ShadowLooper.idleMainLooper();
        assertEquals(tan, text(act, R.id.tan_input_field));
        assertTrue(act.findViewById(R.id.button_send).performClick());
        BankPage.waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void wrongTanShowsTheBanksErrorAndAsksANewChallenge() {
        // No alias choice comes first for max, so the TAN screen is awaited directly.
        TanActivity act = startTanAuth("max", "54321");   // chipTAN flicker, toggled away to manual
        BankPage.waitFor(() -> showsTan(act));
        assertTrue(text(act, R.id.tan_usage).startsWith("Bitte geben Sie den Start-Code"));
        String first = act.getTan().getOrderReference();

        send(act, wrong(BankStandIn.tanFor("max", act.getTan().getChallenge())));
        BankPage.waitFor(() -> !first.equals(act.getTan().getOrderReference()));
        // The bank's error text shows on the input layout while the activity stays open and no
        // broadcast is sent.
        assertEquals("Die TAN ist nicht korrekt.\n", ((TextInputLayout) act.findViewById(R.id.tan_input_layout)).getError().toString());
        assertFalse(act.isFinishing());
        assertEquals(List.of(), broadcasts);
    }

    @Test
    public void aShortTanKeepsSendDisabledAndBackCancels() {
        TanActivity act = startTanAuth("max", "54321");
        BankPage.waitFor(() -> showsTan(act));
        ((EditText) act.findViewById(R.id.tan_input_field)).setText("12345");
        assertFalse(act.findViewById(R.id.button_send).isEnabled());
        ((EditText) act.findViewById(R.id.tan_input_field)).setText("");
        assertFalse(act.findViewById(R.id.button_send).isEnabled());

        // Back finishes with RESULT_CANCELED and sends tanClosedSuccessfully but not
        // tanCheckedSuccessfully.
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertEquals(List.of("tanClosedSuccessfully"), broadcasts);
    }

    /** TanActivity as ScaBindingFragment starts it for the SCA login. */
    private TanActivity scaLogin() {
        // The session headers come from the cookies BankPage.open set; the flags say the user has
        // no binding and none is preallocated.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TanActivity.class)
                .putExtra("titleText", " ").putExtra("host", BankPage.BANK)
                .putExtra("sessionAndServerID", DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(RuntimeEnvironment.getApplication(), BankPage.BANK, null))
                .putExtra("transactionMethod", TransactionMethod.SCA_BINDING.getValue())
                .putExtra("preallocateBinding", false).putExtra("hasBinding", false);
        TanActivity act = start(intent);
        BankPage.waitFor(() -> showsTan(act));
        return act;
    }

    @Test
    public void scaLoginSwitchesBetweenChipTanManualAndQr() {
        BankPage.open("max", "54321");
        // The same intent gives different screens on the first and second start: first no toggle,
        // then a link to QR.
        TanActivity flicker = scaLogin();   // flicker is toggled away to manual, no switch offered yet
        assertEquals(View.GONE, flicker.findViewById(R.id.chip_toggle_wrapper).getVisibility());
        flicker.onBackPressed();

        TanActivity manual = scaLogin();
        assertEquals(manual.getString(R.string.tan_sca_chip_toggle_link_qr), text(manual, R.id.chip_toggle_link));
        assertTrue(manual.findViewById(R.id.chip_toggle_link).performClick());
        // Index 1 is the controller of the second start, the manual one; after the link click the
        // test waits until that controller holds another activity that shows a TAN.
        ActivityController<TanActivity> c = started.get(1);
        BankPage.waitFor(() -> c.get() != manual && showsTan(c.get()));
        // In QR mode the link offers the way back, the image is visible and the usage text names
        // the transaction id as start code.
        assertEquals(TanMethod.CHIPTAN_QR, c.get().getDefaultSignMethod());
        assertEquals(manual.getString(R.string.tan_sca_chip_toggle_link_regular), text(c.get(), R.id.chip_toggle_link));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.tan_usage_img).getVisibility());
        assertEquals("Scannen Sie die Grafik mit Ihrem TAN-Generator (Start-Code " + c.get().getTan().getTransactionId() + ").", text(c.get(), R.id.tan_usage));
    }

    @Test
    public void aSessionEndedAtTheBankShowsTheTimeoutDialogAndTellsTheApp() throws Exception {
        BankPage.open("max", "54321");
        // Logs out at the bank directly with the stored session cookie, so the session is already
        // gone when TanActivity starts.
        HttpURLConnection logout = (HttpURLConnection) new URL(BankPage.BANK + "/logout.html").openConnection();
        logout.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(BankPage.BANK));
        assertEquals(200, logout.getResponseCode());
        List<String> app = new ArrayList<>();
        // The timeout broadcast is recorded in its own list, apart from the TAN broadcasts.
        BankPage.listen(app, "sessionTimeOutTriggered");

        // The overload without arguments reuses the page opened above instead of logging in again.
        TanActivity act = startTanAuth();
        String timeout = act.getString(R.string.session_timeout_exception);
        // Waits for a shown dialog whose message is the timeout text; other dialogs are skipped,
        // though a shown dialog that is no AlertDialog fails the cast.
        BankPage.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> timeout.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> timeout.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().get();
        // Confirming the dialog sends sessionTimeOutTriggered exactly once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("sessionTimeOutTriggered"), app);
    }
}
