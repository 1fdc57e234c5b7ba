package com.selrinix.mapdkb3dsecure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fensatia.sdk.Auth;
import com.fensatia.sdk.Button;
import com.fensatia.sdk.NameValue;
import com.fensatia.sdk.TextBox;
import com.selrinix.webview.web.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Map3DSecureTest {
    private static final String TRANS = "{\"id\":\"a1\",\"merchant\":\"Shop\",\"maskedCreditcardNo\":\"**** 1234\","
            + "\"currency\":\"EUR\",\"amount\":\"12.50\",\"dateTime\":\"01.02.2026 10:00\"}";

    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(Context context, String action) {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /** JS actions through CLX_MAP; the SDK's init stops at its hidden literals, so connect and the user agent get no answer. */
    @Test
    public void webInterfaceActionsAnswerAsTheCodeSays() {
        Page page = new Page();
        page.exec("Map3DSecureWebInterface", "sdkVersion", "c1", "{}");
        assertEquals("c1 2.9.5", page.lastAnswer());
        page.exec("Map3DSecureWebInterface", "isRooted", "c2", "{}");
        assertEquals("c2 false", page.lastAnswer());
        page.exec("Map3DSecureWebInterface", "connect", "c3", "{}");
        page.exec("Map3DSecureWebInterface", "updateUserAgent", "c4", "{}");
        assertEquals("c2 false", page.lastAnswer());
        page.exec("Map3DSecureWebInterface", "getStatus", "c5", "{}");
        assertEquals("c5 Active", page.lastAnswer());
        page.exec("Map3DSecureWebInterface", "disconnect", "c6", "{}");
        assertEquals("c6 ", page.lastAnswer());
        page.exec("Map3DSecureWebInterface", "setStatus", "c7", "{\"status\":true}");
        page.exec("Map3DSecureWebInterface", "getStatus", "c8", "{}");
        assertEquals("c8 Active", page.lastAnswer());
    }

    /** An auth is held and persisted as a transaction (amount and currency in their places) and starts the screen; Active replays it. */
    @Test
    public void authReceivedStartsTheConfirmationAndActiveReplaysIt() {
        Application app = RuntimeEnvironment.getApplication();
        listen(app, "startSecureCardActivity");
        Map3DSecurePlugin plugin = Map3DSecurePlugin.Companion.getInstance(app, app, new Intent());
        plugin.onAuthReceived(new TestAuth());
        ShadowLooper.idleMainLooper();
        assertEquals(1, broadcasts.size());
        SecureCardTransaction t = new com.google.gson.Gson().fromJson(broadcasts.get(0).getStringExtra("transObj"), SecureCardTransaction.class);
        assertEquals("12.50", t.getAmount());
        assertEquals("EUR", t.getCurrency());
        assertEquals("Shop", t.getMerchant());
        plugin.setStatus(Map3DSecurePlugin.MAP3DUserStatus.Active);
        ShadowLooper.idleMainLooper();
        assertEquals(2, broadcasts.size());
    }

    /** The screen shows the purchase; confirm asks for the answer, a good result shows the confirmation, close ends with OK. */
    @Test
    public void confirmationScreenConfirms() {
        Activity activity = Robolectric.buildActivity(SecureCardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecureCardActivity.class).putExtra("transObj", TRANS)).setup().get();
        listen(activity, "authenticateTransaction");
        assertEquals("Shop", text(activity, R.id.secure_card_shop_name));
        assertEquals("12.50", text(activity, R.id.secure_card_amount));
        assertEquals("EUR", text(activity, R.id.secure_card_currency));
        activity.findViewById(R.id.secure_card_confirm_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("a1", broadcasts.get(0).getStringExtra("authID"));
        assertTrue(broadcasts.get(0).getBooleanExtra("confirmed", false));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("transactionResult").putExtra("succeeded", true));
        ShadowLooper.idleMainLooper();
        assertEquals("12.50 EUR", text(activity, R.id.secure_card_confirm_amount_currency));
        activity.findViewById(R.id.secure_card_close_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Cancel asks first and answers "not confirmed"; a failed answer shows its dialog. */
    @Test
    public void cancelAndFailedAnswerEndCanceled() {
        Activity activity = Robolectric.buildActivity(SecureCardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecureCardActivity.class).putExtra("transObj", TRANS)).setup().get();
        listen(activity, "authenticateTransaction");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("transactionResult").putExtra("succeeded", false));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.secure_card_error_dialog_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.secure_card_cancel_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(broadcasts.get(0).getBooleanExtra("confirmed", true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Test data: an auth as the SDK hands it to the AuthListener. */
    private static final class TestAuth implements Auth {
        public String getId() { return "a1"; }
        public String getTitle() { return ""; }
        public String getText() { return ""; }
        public List<NameValue> getNameValues() {
            return Arrays.asList(nv("Händler:", "Shop"), nv("Kartennummer:", "**** 1234"), nv("Betrag:", "12.50 EUR"), nv("Datum/Zeit:", "01.02.2026"));
        }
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
