/*
 * Runs the payment token client through provisioning against BankStandIn, which is reset before
 * each test. The test logs in, turns the session cookie into headers, lists the cards and checks
 * that a token belongs to the user. The first OPC request must fail until a TAN has been retrieved
 * and submitted through TanServiceApi; after that, the OPC and the token details show one active
 * token that the OPC payload refers to.
 */
package com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api.TanServiceApi;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanRequest;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanResponseAttributes;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanRequest;
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.ListCardsResponse;
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.Opc;
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenDetails;

import example.bank.BankStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDateTime;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PaymentTokenServiceApiTest {
    /**
     * Base path for both API clients built in the test.
     */
    private static final String BASE = "https://www.bank.example/dkb-api";

    @Before
    public void bank() {
        BankStandIn.reset();
    }

    @Test
    public void provisioningTakesATanAndAddsAnActiveToken() {
        // The session headers come from a DKBSESSID cookie whose value is the session id that
        // login returns.
        HashMap<String, String> headers = DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(RuntimeEnvironment.getApplication(),
                "https://www.bank.example", "DKBSESSID=" + BankStandIn.login("erika", "12345"));
        PaymentTokenServiceApi api = new PaymentTokenServiceApi(RuntimeEnvironment.getApplication(), BASE, headers);
        // Each call gets its own copy of the headers, so nothing a call does to its map reaches
        // the shared headers.
        ListCardsResponse cards = api.listCardsForCurrentUser(new HashMap<>(headers));
        assertEquals(ListCardsResponse.Status.sUCCESS, cards.getStatus());
        // Checks the expiry date of the second card in the list.
        assertEquals(LocalDateTime.of(2028, 6, 30, 0, 0), cards.getEntity()[1].getExpriryDate());
        assertEquals(true, api.isTokenOfCurrentUser("DNITHE000000000000001", new HashMap<>(headers)));
        // The OPC is requested before any TAN; fail() runs if it is returned instead of throwing a
        // ClientException whose message contains "TAN required".
        try {
            api.getOpc("EPH-0002", "wallet-1", "pixel-7", new HashMap<>(headers));
            fail();
        } catch (ClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("TAN required"));
        }

        TanServiceApi tanApi = new TanServiceApi(RuntimeEnvironment.getApplication(), BASE, headers);
        RetrieveTanResponseAttributes tan = tanApi.retrieveTan(new RetrieveTanRequest(null), new HashMap<>(headers)).getEntity();
        // The submitted TAN is the one BankStandIn.tanFor gives for this user and challenge, sent
        // with the challenge and order reference from retrieveTan.
        tanApi.submitTan(new SubmitTanRequest(BankStandIn.tanFor("erika", tan.getChallenge()), "921", tan.getChallenge(), tan.getOrderReference()), new HashMap<>(headers));
        // The same OPC request now succeeds.
        Opc opc = api.getOpc("EPH-0002", "wallet-1", "pixel-7", new HashMap<>(headers));
        assertEquals("Erika Mustermann", opc.getName());
        TokenDetails[] tokens = api.getTokenDetails("EPH-0002", new HashMap<>(headers));
        assertEquals(1, tokens.length);
        assertEquals("ACTIVE", tokens[0].getTokenState());
        // The base64 payload, decoded as UTF-8, must contain the token's reference id, which ties
        // the OPC to the token just created.
        assertTrue(new String(Base64.getDecoder().decode(opc.getEncryptedPayload()), StandardCharsets.UTF_8).contains(tokens[0].getTokenReferenceID()));
    }
}
