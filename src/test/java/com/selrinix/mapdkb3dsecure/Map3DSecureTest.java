/*
 * Tests the 3-D Secure flow from Map3DSecurePlugin to SecureCardActivity, with the test itself
 * playing the receivers MainActivity would register. Setup clears the plugin's singleton by
 * reflection and records every local broadcast of the three actions the plugin sends, so tests
 * read them by index in arrival order. An auth from the SDK, or a transaction already stored,
 * turns into a startSecureCardActivity broadcast. The test then builds the screen from that
 * broadcast's transObj, clicks its buttons and feeds it transactionResult broadcasts. It checks
 * texts, result codes and the outgoing authenticateTransaction answers.
 */
package com.selrinix.mapdkb3dsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensatia.sdk.Auth;
import com.fensatia.sdk.Button;
import com.fensatia.sdk.NameValue;
import com.fensatia.sdk.TextBox;
import com.google.gson.Gson;
import com.selrinix.dkb_utils.notifications.LocalNotificationHelper;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Map3DSecureTest {

    /**
     * The Robolectric application; it is passed as both contexts to the plugin and is used for
     * strings, the notification manager and LocalBroadcastManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every recorded intent in arrival order; tests index into it, so the count and order of
     * the plugin's broadcasts are part of what is checked.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Map3DSecurePlugin plugin;

    /** A fresh app process (the plugin is a singleton); the local broadcasts MainActivity listens to are recorded. */
    @Before
    public void start() throws Exception {
        // Setting INSTANCE to null makes getInstance build a new plugin, so no test sees a plugin
        // left over from an earlier one.
        final Field instance = Map3DSecurePlugin.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        plugin = Map3DSecurePlugin.Companion.getInstance(app, app, new Intent());
        // One receiver is registered under three filters, so a single list keeps the relative
        // order across all three actions.
        final BroadcastReceiver record = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        };
        for (final String action : new String[] {"startSecureCardActivity", "authenticateTransaction", "sendNotification"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(record, new IntentFilter(action));
        }
    }

    /**
     * An auth is held and persisted as a transaction (amount and currency in their places), starts the screen and, in the
     * background, the local notification on the 3-D Secure channel; Active replays it.
     */
    @Test
    public void authReceivedStartsTheConfirmationAndActiveReplaysIt() {
        // TestAuth carries id a1 and four name/value rows. The asserts below check how they land
        // in the transaction: the Betrag row "12.50 EUR" must split into amount 12.50 and currency
        // EUR, and the Händler row must become merchant Shop.
        plugin.onAuthReceived(new TestAuth());
        // Delivers anything posted to the main thread before actions() is read.
        ShadowLooper.idleMainLooper();
        // The start broadcast must come first and the notification broadcast second; no
        // authenticateTransaction is sent at this point.
        assertEquals(List.of("startSecureCardActivity", "sendNotification"), actions());
        // The transaction travels as Gson JSON in the transObj extra, so it is read back into a
        // SecureCardTransaction for field checks.
        SecureCardTransaction t = new Gson().fromJson(broadcasts.get(0).getStringExtra("transObj"), SecureCardTransaction.class);
        assertEquals("12.50", t.getAmount());
        assertEquals("EUR", t.getCurrency());
        assertEquals("Shop", t.getMerchant());
        final Bundle note = broadcasts.get(1).getExtras();
        assertEquals(app.getString(R.string.channel_id_3dsecure), note.getString("channelId"));
        // MainActivity's sendNotification receiver when the app is in the background
        LocalNotificationHelper.INSTANCE.sendNotification(app, note.getString("channelId"), note.getString("title"),
                note.getString("message"), Activity.class);
        // Id 0 is the notification the helper posted; its title, text and channel are joined with
        // | so one assert compares all three.
        final Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Bestätigen Sie Ihren Online-Einkauf|Bitte geben Sie Ihre Zahlung in der Banking-App frei.|"
                + note.getString("channelId"), shown.extras.getString(Notification.EXTRA_TITLE) + "|"
                + shown.extras.getString(Notification.EXTRA_TEXT) + "|" + shown.getChannelId());
        // Broadcasts 0 and 1 are already taken, so the replayed start must land at index 2.
        plugin.setStatus(Map3DSecurePlugin.MAP3DUserStatus.Active);
        ShadowLooper.idleMainLooper();
        assertEquals("startSecureCardActivity", broadcasts.get(2).getAction());
    }

    @Test
    public void heldPurchaseIsShownConfirmedAndCancelled() {
        // The transaction is stored directly under transObj, the same key the start broadcast
        // uses, so no SDK auth is involved in this test.
        MapCorePersistenceManager.instance(app).store("transObj", new Gson().toJson(
                new SecureCardTransaction("a1", "Buchladen", "4111 **** 1111", "EUR", "12.50", "17.12.2026 12:00")));
        // With nothing recorded yet, the replay of the stored transaction becomes broadcast 0.
        plugin.setStatus(Map3DSecurePlugin.MAP3DUserStatus.Active);
        ShadowLooper.idleMainLooper();

        final SecureCardActivity screen = show(broadcasts.get(0));
        // Each field view of the first screen must show the stored value unchanged, in the order
        // of the ids passed.
        assertEquals("Buchladen|4111 **** 1111|12.50|EUR|17.12.2026 12:00", texts(screen, R.id.secure_card_shop_name,
                R.id.secure_card_number, R.id.secure_card_amount, R.id.secure_card_currency, R.id.secure_card_datetime));

        // MainActivity's authenticateTransaction receiver: without an SDK auth held, the plugin gives no answer
        screen.findViewById(R.id.secure_card_confirm_btn).performClick();
        // The confirm click's broadcast is delivered once the looper is idled, becoming index 1.
        ShadowLooper.idleMainLooper();
        final Intent confirmed = broadcasts.get(1);
        // The default false in getBooleanExtra makes a missing extra fail the assert rather than
        // pass.
        assertEquals("a1 true", confirmed.getStringExtra("authID") + " " + confirmed.getBooleanExtra("confirmed", false));
        final List<Object> results = new ArrayList<>();
        // The callback is a Kotlin function type, so the lambda returns kotlin.Unit; it records
        // any error passed to it.
        plugin.authenticate("a1", true, error -> {
            results.add(error);
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(List.of(), results);
        // Confirming alone does not close the screen.
        assertFalse(screen.isFinishing());

        // Cancel first opens a dialog; only its positive button sends the answer and closes the
        // screen.
        screen.findViewById(R.id.secure_card_cancel_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The cancel answer is the third broadcast; the default true in getBooleanExtra means only
        // an explicit false passes.
        final Intent answer = broadcasts.get(2);
        assertEquals("authenticateTransaction a1 false", answer.getAction() + " " + answer.getStringExtra("authID") + " "
                + answer.getBooleanExtra("confirmed", true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    /** The bank's answer as MainActivity passes it on: a failure shows its dialog, a success the confirmation. */
    @Test
    public void answerDecidesBetweenFailureDialogAndConfirmation() {
        // show() takes only transObj from this intent, so the same intent serves both screens
        // below.
        final Intent started = new Intent().putExtra("transObj", new Gson().toJson(
                new SecureCardTransaction("a2", "Buchladen", "4111 **** 1111", "EUR", "12.50", "17.12.2026 12:00")));
        final SecureCardActivity failed = show(started);
        // A transactionResult with succeeded false makes this screen show the error dialog; its
        // positive button then cancels and finishes it.
        answer(false);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.secure_card_error_dialog_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
        assertTrue(failed.isFinishing());

        final SecureCardActivity confirmed = show(started);
        answer(true);
        // The confirmation view joins amount and currency with a space ("12.50 EUR"), unlike the
        // two separate fields of the first screen.
        assertEquals("Buchladen|4111 **** 1111|12.50 EUR|17.12.2026 12:00", texts(confirmed, R.id.secure_card_confirm_shop_name,
                R.id.secure_card_confirm_card_number, R.id.secure_card_confirm_amount_currency, R.id.secure_card_confirm_card_datetime));
        confirmed.findViewById(R.id.secure_card_close_btn).performClick();
        // Close on the confirmation view ends with RESULT_OK, where the failure path ended with
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(confirmed).getResultCode());
        assertTrue(confirmed.isFinishing());
    }

    /**
     * Sends the bank's result on the app's LocalBroadcastManager, as MainActivity forwards it, and
     * idles the looper so the open screen has handled it before the caller looks.
     */
    private void answer(final boolean succeeded) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("transactionResult").putExtra("succeeded", succeeded));
        ShadowLooper.idleMainLooper();
    }

    /** MainActivity's startSecureCardActivity receiver: the screen with the broadcast transaction. */
    private SecureCardActivity show(final Intent started) {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before texts() reads them.
        final SecureCardActivity screen = Robolectric.buildActivity(SecureCardActivity.class,
                new Intent(app, SecureCardActivity.class).putExtra("transObj", started.getStringExtra("transObj"))).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Joins the text of each view id with |, with no separator before the first. For example, the
     * shop and card ids give "Buchladen|4111 **** 1111". Any id that is not a TextView fails the
     * cast.
     */
    private static String texts(final Activity screen, final int... ids) {
        final StringBuilder texts = new StringBuilder();
        for (final int id : ids) {
            texts.append(texts.length() == 0 ? "" : "|").append(((TextView) screen.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /**
     * Reduces the recorded intents to their action names, keeping the order.
     */
    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Test data: an auth as the SDK hands it to the AuthListener. */
    private static final class TestAuth implements Auth {
        public String getId() { return "a1"; }
        public String getTitle() { return ""; }
        public String getText() { return ""; }
        /**
         * The German labels are the row names the asserts expect to map onto merchant, card,
         * amount with currency, and date.
         */
        public List<NameValue> getNameValues() {
            return Arrays.asList(nv("Händler:", "Shop"), nv("Kartennummer:", "**** 1234"), nv("Betrag:", "12.50 EUR"), nv("Datum/Zeit:", "01.02.2026"));
        }
        /**
         * The auth has no buttons and no text boxes, only the name/value rows.
         */
        public List<Button> getButtons() { return Collections.emptyList(); }
        public List<TextBox> getTextBoxes() { return Collections.emptyList(); }

        private static NameValue nv(String name, String value) {
            return new NameValue() {
                public String getName() { return name; }
                public String getValue() { return value; }
            };
        }
    }
}
