/*
 * Robolectric tests drive VisaCtcActivity through the CardsHost helpers against BankStandIn, whose
 * state is reset before each test, with cleanUp run after each. Each test logs a user in, loads
 * the activity with that session and checks the card pager, the lock switch, the settings screen,
 * a refused update, and the dialogs for an expired session or a user without cards. Writes are
 * checked by loading a new activity with the same session and reading the cards again, so a test
 * sees what BankStandIn holds and not only the local model.
 */
package com.selrinix.dkbvisactc;

import static com.selrinix.dkbvisactc.CardsHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card;
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl;
import com.selrinix.map_custom_components.MapSwitchCell;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VisaCtcActivityTest {

    @Before
    public void bank() { BankStandIn.reset(); }

    @After
    public void end() { cleanUp(); }

    /**
     * Looks up a card by ephemeral id with a linear scan of the pager adapter's cards; an unknown
     * id fails the test with an AssertionError naming that id instead of returning null.
     */
    private static Card card(VisaCtcActivity a, String ephemeralId) {
        for (Card c : a.viewPageVisaCtcAdapter.getCards()) if (ephemeralId.equals(c.getEphemeralId())) return c;
        throw new AssertionError(ephemeralId);
    }

    /**
     * Returns a card's first E_COMMERCE transaction control and fails the test if the card has
     * none.
     */
    private static TransactionControl eCommerce(Card c) {
        for (TransactionControl t : c.getTransactionControls()) if (t.getType() == TransactionControl.Type.E_COMMERCE) return t;
        throw new AssertionError();
    }

    @Test
    public void startPageShowsTheBanksCardsAndTheDataProtectionHintOncePerCardSet() throws Exception {
        HashMap<String, String> session = login("erika", "12345");
        VisaCtcActivity a = load(session);
        // erika is expected to have two cards, so the pager must hold two pages.
        assertEquals(2, a.viewPageVisaCtcAdapter.getCount());
        assertEquals("4930********1234", ((TextView) page(a, "EPH-0001").findViewById(R.id.card_number)).getText().toString());
        // The hint fragment is found by its class's toString used as a tag, and it must be present
        // on the first load of this card set.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(VisaCtcDataProtectionHintFragment.class.toString()));

        // A second load with the same session and the same cards must not show the hint again.
        VisaCtcActivity again = load(session);
        assertNull(again.getSupportFragmentManager().findFragmentByTag(VisaCtcDataProtectionHintFragment.class.toString()));
    }

    @Test
    public void lockingACardIsPutToTheBankAndReadBack() throws Exception {
        HashMap<String, String> session = login("erika", "12345");
        VisaCtcActivity a = load(session);
        // The lock switch is the SwitchCompat nested inside the page's MapSwitchCell.
        SwitchCompat lock = ((MapSwitchCell) page(a, "EPH-0001").findViewById(R.id.temporary_card_lock)).getSwitchCell().getSwitchSettingsCell();
        // Setting the opposite of the current state makes the test hold whatever lock state the
        // card starts in.
        boolean locked = !lock.isChecked();
        update(() -> lock.setChecked(locked));
        // the update's success re-syncs the page (fragment found by its tag): overlay and switch follow
        assertEquals(locked ? View.VISIBLE : View.GONE, page(a, "EPH-0001").findViewById(R.id.lock_credit_card).getVisibility());

        // A new activity loaded with the same session reads the cards again, so this proves the
        // lock reached BankStandIn.
        assertEquals(locked, card(load(session), "EPH-0001").getCardBlocked());
    }

    @Test
    public void paymentTypeSettingIsPutAndShownAsItsSubtitle() throws Exception {
        HashMap<String, String> session = login("erika", "12345");
        VisaCtcActivity a = load(session);
        // Opens the settings screen for pager position 0; the fragment shows up later, so the test
        // waits until its tag is found.
        a.loadSettingsScreen(0);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(VisaCtcSettingsFragment.class.toString()) != null);
        View settings = a.getSupportFragmentManager().findFragmentByTag(VisaCtcSettingsFragment.class.toString()).requireView();
        SwitchCompat online = ((com.selrinix.map_custom_components.MapSwitchMultilineCell) settings.findViewById(R.id.online_payment)).getSwitchCell().getSwitchSettingsCell();
        // Online payments must be shown as enabled before they are turned off, so the change is a
        // real toggle.
        waitFor(() -> online.isChecked());
        update(() -> online.setChecked(false));

        VisaCtcActivity b = load(session);
        // After the write, only the first card's E_COMMERCE control declines all, and every other
        // control type stays allowed.
        for (TransactionControl c : card(b, b.viewPageVisaCtcAdapter.getCards()[0].getEphemeralId()).getTransactionControls()) {
            assertEquals(c.getType() == TransactionControl.Type.E_COMMERCE, c.getDeclineAll());
        }
        assertEquals("Online Zahlungen deaktiviert", b.dkbVisaCtcManager.getSubtitleStringCardSettings(0));
    }

    @Test
    public void refusedUpdateIsRolledBackAndEndsCardControl() throws Exception {
        VisaCtcActivity a = load(login("erika", "12345"));
        Card[] cards = a.viewPageVisaCtcAdapter.getCards();
        // The decline state before the local change, against which the rollback is checked.
        boolean declined = eCommerce(cards[0]).getDeclineAll();
        Intent answer = update(() -> {
            a.dkbVisaCtcManager.setECommerce(0, !declined);
            Card c = cards[0]; // now a card the bank does not know
            // The copy keeps every field but the id, 999, so the id alone decides that the update
            // is refused.
            cards[0] = c.copy(999L, c.getEphemeralId(), c.getMaskedCardNumber(), c.getCardName(), c.getValidTillDate(), c.getTransactionControls(),
                    c.getCardBlocked(), c.getNotificationsEnabled(), c.getVirgin(), c.getCardArt(), c.getTagesgeld());
            a.dkbVisaCtcManager.startUpdateCardService();
        });
        // A refused update is answered with the CLIENT_EXCEPTION type, and the client_exception
        // dialog is shown.
        assertEquals(DkbVisaCtcManager.Companion.getCLIENT_EXCEPTION(), answer.getStringExtra("type"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.client_exception), shadowOf(dialog).getMessage().toString());
        // After the refusal, the first card is no longer the 999 copy and its e-commerce flag is
        // back to the saved value, so both local edits were undone.
        Card back = a.viewPageVisaCtcAdapter.getCards()[0];
        assertNotEquals(999L, (long) back.getId());
        assertEquals(declined, eCommerce(back).getDeclineAll());
        // Confirming the dialog finishes the activity, which ends card control.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
    }

    @Test
    public void noSessionAndNoCardsEachShowTheirDialogAndEndCardControl() throws Exception {
        HashMap<String, String> none = login("erika", "12345");
        // Replacing the Cookie header with an unknown session id makes the first load fail with
        // the session timeout dialog.
        none.put("Cookie", "DKBSESSID=expired; Path=/; Secure;; Path=/; Secure");
        VisaCtcActivity a = open(VisaCtcActivity.class, cardControl(none));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.session_timeout_exception), shadowOf(dialog).getMessage().toString());
        // A rejected session must not start any service from this activity.
        assertNull(shadowOf(a).peekNextStartedService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);

        VisaCtcActivity b = open(VisaCtcActivity.class, cardControl(login("lena", "11111")));
        // getLatestAlertDialog would still return the first dialog, so the test waits for a
        // different one; lena is expected to have no eligible cards.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog noCards = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sie verfügen über keine berechtigten Karten", shadowOf(noCards).getMessage().toString());
        noCards.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(b::isFinishing);
    }
}
