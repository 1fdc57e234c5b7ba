/*
 * Exercises DkbVisaCtcApi against BankStandIn at the bank host plus /dkb-api, with session and
 * server headers built from a DKBSESSID cookie. One test changes card rules with a PUT and reads
 * them back. The other shows that an unknown session gets a ClientException instead of rules.
 */
package com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.Card;
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.CardList;
import com.selrinix.dkbvisactcclient.de.dkb.visa.ctc.client.model.TransactionControl;
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException;

import example.bank.BankStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DkbVisaCtcApiTest {

    @Before
    public void bank() {
        BankStandIn.reset();
    }

    /**
     * Builds the custom session and server headers for a session id through DKBCookieManager, from
     * a DKBSESSID cookie string.
     */
    private static HashMap<String, String> headers(String session) {
        return DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(RuntimeEnvironment.getApplication(), "https://www.bank.example", "DKBSESSID=" + session);
    }

    /**
     * A new API object is made for each call, and the headers are also passed per call as a fresh
     * copy, so changes one call makes to its map don't reach the next.
     */
    private static DkbVisaCtcApi api(HashMap<String, String> headers) {
        return new DkbVisaCtcApi(RuntimeEnvironment.getApplication(), "https://www.bank.example/dkb-api", headers);
    }

    @Test
    public void cardRulesPutAreReadBack() throws Exception {
        HashMap<String, String> headers = headers(BankStandIn.login("erika", "12345"));
        Card[] cards = api(headers).getRules(new HashMap<>(headers)).getEntity().getCards();
        assertEquals("4930********5678", cards[1].getMaskedCardNumber());
        // Only the second card changes: it is blocked, and its E_COMMERCE control is set to
        // decline all, while the other controls stay as they were read.
        cards[1].setCardBlocked(true);
        for (TransactionControl control : cards[1].getTransactionControls()) {
            if (control.getType() == TransactionControl.Type.E_COMMERCE) control.setDeclineAll(true);
        }
        // The whole list, including the untouched first card, is sent in a single PUT.
        api(headers).putRules(new HashMap<>(headers), new CardList(cards));

        Card[] read = api(headers).getRules(new HashMap<>(headers)).getEntity().getCards();
        // The first card stays unblocked, and on the second card only E_COMMERCE declines all; the
        // type name is the assertion message, so a failure shows which control differed.
        assertFalse(read[0].getCardBlocked());
        assertTrue(read[1].getCardBlocked());
        for (TransactionControl control : read[1].getTransactionControls()) {
            assertEquals(control.getType().toString(), control.getType() == TransactionControl.Type.E_COMMERCE, control.getDeclineAll());
        }
    }

    @Test(expected = ClientException.class)
    public void aWrongSessionGetsNoRules() throws Exception {
        // expired is not a session from BankStandIn.login, so reading rules must throw
        // ClientException.
        HashMap<String, String> headers = headers("expired");
        api(headers).getRules(new HashMap<>(headers));
    }
}
