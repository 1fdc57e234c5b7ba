/*
 * Runs the whole app through Start, using MainActivity's GooglePayManager, a bank host (HOST) and
 * a TapAndPay wallet that the tests reset and change directly. Login, TAN signing, card pages and
 * waiting come from helpers statically imported from CardsHost. Each test logs a user in and hands
 * the session to the manager. It then drives the manager by local broadcasts such as
 * startPushProvisioning and activateToken, or by opening its activities. Finally it waits on
 * receivers made by listen() and checks the wallet, the token state on the host and the activities
 * started.
 */
package com.selrinix.mapdkbgooglepay;

import static com.selrinix.dkbvisactc.CardsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tapandpay.TapAndPay;
import com.selrinix.dkbtan.TanActivity;
import com.selrinix.dkbvisactc.VisaCtcActivity;
import com.selrinix.mapdkbgooglepay.appVerification.GooglePayConfirmationActivity;
import com.selrinix.mapdkbgooglepay.pushProvisioning.PushProvisioningConfirmationActivity;

import de.dallalio.MainActivity;
import de.dallalio.Start;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class GooglePayManagerTest {
    /**
     * Launches the app for each test; end() runs cleanUp before closing it.
     */
    private final Start start = new Start();
    private MainActivity main;

    @After
    public void end() { cleanUp(); start.close(); }

    @Before
    public void wallet() throws Exception {
        // Resets the wallet before each test, so wallets and tokens from earlier tests are not
        // carried over.
        TapAndPay.Wallet.reset();
        // Clearing mInstance makes the next getInstance create a new LocalBroadcastManager, so
        // receivers registered by earlier tests no longer get broadcasts.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance"); // a new process: its receivers get this app
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // startApp returns the launched activity, which here is MainActivity.
        main = (MainActivity) start.startApp();
    }

    /** MainActivity's manager with the session the web view delegate hands it. */
    private GooglePayManager manager(HashMap<String, String> session) throws Exception {
        // googlePayManager is not set as soon as the app starts, so the test polls until it exists
        // before handing over the session.
        waitFor(() -> main.googlePayManager != null);
        main.googlePayManager.setSessionCookie(session);
        return main.googlePayManager;
    }

    private void send(Intent i) { LocalBroadcastManager.getInstance(main).sendBroadcast(i); }

    /**
     * Registers a receiver for the action through receive() and returns the list it fills. Callers
     * poll the list with waitFor, because delivery comes after send returns.
     */
    private static List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        receive(action, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        });
        return got;
    }

    @Test
    public void walletStateOfEachCardIsShownOnTheCardPage() throws Exception {
        HashMap<String, String> session = login("erika", "12345");
        // Puts an ACTIVE token into the wallet for the reference that belongs to card EPH-0001,
        // which then reports state 1 on the card page.
        TapAndPay.Wallet.change("wallet-1", "DNITHE000000000000001", TapAndPay.TOKEN_STATE_ACTIVE);
        GooglePayManager early = manager(session);
        shadowOf(app().getPackageManager()).removePackage(GooglePayManager.GOOGLE_WALLET_PACKAGE); // the start's phone has it
        List<Intent> probe = listen("probe"); // without the wallet app a card without token cannot be added
        early.getCardWalletStateAccordingEphemeralCardID("EPH-0002", "probe", HOST);
        waitFor(() -> !probe.isEmpty());
        // The state arrives as the cardWalletState extra; the default 0 could not pass as -9.
        assertEquals(-9, probe.get(0).getIntExtra("cardWalletState", 0));
        // With the wallet app installed again and NFC hardware and feature present, EPH-0002
        // reports 0 instead of -9 on the card page.
        PackageInfo walletApp = new PackageInfo();
        walletApp.packageName = GooglePayManager.GOOGLE_WALLET_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(walletApp);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);

        // cardControl builds the card page intent for this session.
        VisaCtcActivity a = open(VisaCtcActivity.class, cardControl(session));
        // Waits until both cards have a status and neither is still -1.
        waitFor(() -> a.viewPageVisaCtcAdapter.getGooglePayCardStatus().size() == 2
                && !a.viewPageVisaCtcAdapter.getGooglePayCardStatus().containsValue(-1));
        assertEquals(1, (int) a.viewPageVisaCtcAdapter.getGooglePayCardStatus().get("EPH-0001"));
        assertEquals(0, (int) a.viewPageVisaCtcAdapter.getGooglePayCardStatus().get("EPH-0002"));
        // Lets the page render before reading the view of card EPH-0001.
        idle(8);
        assertEquals(View.VISIBLE, page(a, "EPH-0001").findViewById(R.id.settings_googlepay_active).getVisibility());
    }

    @Test
    public void cardIsPushedIntoANewWalletAfterTheTanAndAnUnknownCardFails() throws Exception {
        HashMap<String, String> session = login("erika", "12345");
        GooglePayManager gpm = manager(session);
        // The TAN is signed for this session before any push is started.
        signTan(session, "erika");
        List<Intent> pushed = listen(GooglePayManager.Companion.getBROADCAST_PUSH_PROVISIONING_SUCCEEDED());
        List<Intent> failed = listen(GooglePayManager.Companion.getBROADCAST_PUSH_PROVISIONING_FAILED());
        send(new Intent("startPushProvisioning").putExtra("ephemeralCardId", "EPH-0002") // no wallet yet: one is created
                .putExtra("displayCardName", "Hilton Visa").putExtra("lastFourDigits", "5678"));
        waitFor(() -> !pushed.isEmpty());
        // Creating the wallet leaves its id on the manager, and exactly one token is stored, with
        // last digits 5678 at index 2 of its array.
        assertNotNull(gpm.getWalletID());
        assertEquals(1, TapAndPay.Wallet.tokens.size());
        assertEquals("5678", TapAndPay.Wallet.tokens.values().iterator().next()[2]);
        // The push is started from MainActivity for result, with the TapAndPay push-tokenize
        // action.
        assertEquals(TapAndPay.ACTION_PUSH_TOKENIZE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        List<Intent> state = listen("cardPageState"); // the card page no longer offers the pushed card
        gpm.getCardWalletStateAccordingEphemeralCardID("EPH-0002", "cardPageState", HOST);
        waitFor(() -> !state.isEmpty());
        assertEquals(1, state.get(0).getIntExtra("cardWalletState", 0));

        // Unknown card EPH-9999 fails and leaves the wallet at one token.
        send(new Intent("startPushProvisioning").putExtra("ephemeralCardId", "EPH-9999").putExtra("displayCardName", "?").putExtra("lastFourDigits", "0000"));
        waitFor(() -> !failed.isEmpty());
        assertEquals(1, TapAndPay.Wallet.tokens.size());
    }

    @Test
    public void appToAppActivationChecksTheOwnerAndAnswersTheWallet() throws Exception {
        // The token reference from the deep link is set on the Companion, so it is still there for
        // the later activateToken broadcast.
        GooglePayManager.Companion.setTokenReferenceIdDeeplink("DNITHE000000000000001");
        // max does not own the card, so the check is false; the same check for erika below is
        // true.
        assertFalse(GooglePayManager.Companion.checkCardAccordingToUser(main, manager(login("max", "54321")), HOST, "DNITHE000000000000001"));
        HashMap<String, String> session = login("erika", "12345");
        GooglePayManager gpm = manager(session);
        assertTrue(GooglePayManager.Companion.checkCardAccordingToUser(main, gpm, HOST, "DNITHE000000000000001"));
        List<Intent> ok = listen(GooglePayManager.Companion.getBROADCAST_TOKEN_ACTIVATION_SUCCEEDED());
        List<Intent> failed = listen(GooglePayManager.Companion.getBROADCAST_TOKEN_ACTIVATION_FAILED());
        send(new Intent("activateToken"));
        // Without a signed TAN the first activation reports failure.
        waitFor(() -> !failed.isEmpty()); // TAN first
        signTan(session, "erika");
        send(new Intent("activateToken"));
        waitFor(() -> !ok.isEmpty());
        // After the second activation the host reports EPH-0001's token as ACTIVE; the session is
        // passed as a new HashMap copy.
        assertEquals("ACTIVE", gpm.paymentTokenServiceApi$portalapp(HOST).getTokenDetails("EPH-0001", new HashMap<>(gpm.getSessionCookie()))[0].getTokenState());

        // The confirmation result code with RESULT_OK sets "approved" as the response for the
        // calling app and finishes MainActivity.
        gpm.onActivityResult(GooglePayManager.Companion.getGooglePayConfirmationResultCode(), Activity.RESULT_OK, null);
        assertEquals("approved", shadowOf(main).getResultIntent().getStringExtra("BANKING_APP_ACTIVATION_RESPONSE"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void confirmationActivatesTheTokenAfterTheTanAndShowsTheSuccess() throws Exception {
        HashMap<String, String> session = login("erika", "12345");
        GooglePayManager gpm = manager(session);
        GooglePayManager.Companion.setTokenReferenceIdDeeplink("DNITHE000000000000001");
        // The confirmation gets host, session and the last four digits as extras, the same way the
        // app starts it.
        GooglePayConfirmationActivity confirm = open(GooglePayConfirmationActivity.class, new Intent(app(), GooglePayConfirmationActivity.class)
                .putExtra("host", HOST).putExtra("sessionAndServerID", session).putExtra("panLast4", "1234"));
        confirm.findViewById(R.id.button_confirm_with_tan).performClick();
        // The TAN screen is started for result; the test opens it itself from that intent.
        Intent toTan = shadowOf(confirm).getNextStartedActivityForResult().intent;
        TanActivity tan = open(TanActivity.class, toTan);
        waitFor(() -> tan.getTanAliasSelectionFragment() != null);
        // Picks the second TAN alias, at index 1, before selecting.
        tan.<RadioGroup>findViewById(R.id.tan_alias_radio_group).getChildAt(1).performClick();
        tan.findViewById(R.id.button_select).performClick();
        waitFor(() -> tan.getTan() != null && tan.findViewById(R.id.tan_input_field) != null);
        // Enters the TAN computed for erika and the challenge the screen shows.
        tan.<EditText>findViewById(R.id.tan_input_field).setText(BankStandIn.tanFor("erika", tan.getTan().getChallenge()));
        tan.findViewById(R.id.button_send).performClick();
        waitFor(tan::isFinishing);
        // Hands the TAN screen's result back to the confirmation with receiveResult, as the system
        // would when it finishes.
        shadowOf(confirm).receiveResult(toTan, shadowOf(tan).getResultCode(), shadowOf(tan).getResultIntent());
        waitFor(() -> { // the success screen follows the TAN screen
            Intent next = shadowOf(confirm).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(GooglePaySuccessActivity.class.getName());
        });
        assertEquals("ACTIVE", gpm.paymentTokenServiceApi$portalapp(HOST).getTokenDetails("EPH-0001", new HashMap<>(session))[0].getTokenState());
    }

    @Test
    public void cardWithoutEphemeralIdOpensTheConfirmationWhichAsksForTheGooglePayTan() throws Exception {
        // The card is given only by a masked number, without an ephemeral id.
        Intent start = new Intent(app(), PushProvisioningConfirmationActivity.class).putExtra("cardNumber", "4930********1234")
                .putExtra("host", HOST).putExtra("sessionAndServerID", login("erika", "12345"));
        PushProvisioningConfirmationActivity confirm = open(PushProvisioningConfirmationActivity.class, start);
        confirm.<Button>findViewById(R.id.button_confirm_with_tan_push_prov).performClick();
        Intent tan = shadowOf(confirm).getNextStartedActivity();
        assertEquals(TanActivity.class.getName(), tan.getComponent().getClassName());
        // The TAN screen is started with transactionMethod 410.
        assertEquals("410", tan.getStringExtra("transactionMethod"));
    }

    @Test
    public void aWalletChangeDuringTheConfirmationStartsCardControlAgain() throws Exception {
        Intent start = new Intent(app(), PushProvisioningConfirmationActivity.class).putExtra("cardNumber", "4930********1234")
                .putExtra("host", HOST).putExtra("sessionAndServerID", login("erika", "12345"));
        PushProvisioningConfirmationActivity confirm = open(PushProvisioningConfirmationActivity.class, start);
        // A walletListener broadcast arrives while the confirmation is open. Accepting the dialog
        // finishes the screen and starts the card page again.
        send(new Intent("walletListener"));
        this.start.settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirm.isFinishing());
        assertEquals(VisaCtcActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
