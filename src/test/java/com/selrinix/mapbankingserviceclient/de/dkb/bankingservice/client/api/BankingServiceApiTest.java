/*
 * Exercises the banking service clients PerviewPermissionServiceApi, PushDeviceApi and
 * TanServiceApi against BankStandIn, with headers from a logged-in session. The tests cover
 * preview permission per key, and registering, reading and deleting a push device. They also cover
 * switching the chip TAN method, then a wrong and a right TAN for one challenge, and the
 * ClientException for an unknown session. Each call gets its own copy of the headers.
 */
package com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.ChangeChipTanMethodRequest;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PreviewPermissionRequest;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PushDeviceDelete;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.PushDeviceInformation;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanRequest;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanResponseAttributes;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanRequest;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanResponse;

import example.bank.BankStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BankingServiceApiTest {
    /**
     * Base URL shared by all three clients: the bank host plus /dkb-api.
     */
    private static final String BASE = "https://www.bank.example/dkb-api";

    @Before
    public void bank() {
        BankStandIn.reset();
    }

    /**
     * Turns a session id into the custom session and server headers through DKBCookieManager,
     * using a DKBSESSID cookie.
     */
    private static HashMap<String, String> headers(String session) {
        return DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(RuntimeEnvironment.getApplication(), "https://www.bank.example", "DKBSESSID=" + session);
    }

    @Test
    public void previewPermissionOfTheUser() {
        HashMap<String, String> headers = headers(BankStandIn.login("erika", "12345"));
        PerviewPermissionServiceApi api = new PerviewPermissionServiceApi(RuntimeEnvironment.getApplication(), BASE, headers);
        // visactc is granted to erika, while an unknown key gets false rather than an error.
        assertEquals(true, api.retrieveState(new PreviewPermissionRequest("visactc"), new HashMap<>(headers)).getEntity());
        assertEquals(false, api.retrieveState(new PreviewPermissionRequest("unknown"), new HashMap<>(headers)).getEntity());
    }

    @Test
    public void aPushDeviceRegisteredIsReadAndDeletedWithItsBody() throws Exception {
        HashMap<String, String> headers = headers(BankStandIn.login("erika", "12345"));
        PushDeviceApi api = new PushDeviceApi(RuntimeEnvironment.getApplication(), BASE, headers);
        // Only the device id, the push token and the last argument are set, and every other field
        // is null.
        api.registerDevice("inst-1", new PushDeviceInformation("device-1", null, null, null, null, "fcm-1", null, null, null, null, "CTC"), new HashMap<>(headers));
        // Reading the device back under dkb and its device id returns the token that was
        // registered.
        assertEquals("fcm-1", api.getDeviceInformation("dkb", "device-1", new HashMap<>(headers)).getEntity().getPushToken());
        // Deletion sends a PushDeviceDelete body that names the device id; after it, reading must
        // throw a ClientException whose message names the missing device.
        api.deleteDevice("dkb", new PushDeviceDelete(null, null, "device-1", null), new HashMap<>(headers));
        try {
            api.getDeviceInformation("dkb", "device-1", new HashMap<>(headers));
            fail();
        } catch (ClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no device device-1"));
        }
    }

    @Test
    public void aWrongTanGivesErrorsAndTheGeneratorsTanSignsTheOrder() {
        HashMap<String, String> headers = headers(BankStandIn.login("max", "54321"));
        TanServiceApi api = new TanServiceApi(RuntimeEnvironment.getApplication(), BASE, headers);
        // max starts with sign method 911, toggling answers 910, and 913 is then set explicitly
        // before a TAN is requested.
        assertEquals("911", api.getDefaultSignMethod(new HashMap<>(headers)).getEntity());
        assertEquals("910", api.toggleChipTanMethod(new HashMap<>(headers)).getEntity());
        api.changeChipTanMethod(new ChangeChipTanMethodRequest("913"), new HashMap<>(headers));
        // With 913 set, retrieveTan answers with a chipTan_Qr challenge whose text contains the
        // challenge itself.
        RetrieveTanResponseAttributes tan = api.retrieveTan(new RetrieveTanRequest(null), new HashMap<>(headers)).getEntity();
        assertEquals(RetrieveTanResponseAttributes.SignMethod.chipTan_Qr, tan.getSignMethod());
        assertTrue(tan.getText().contains(tan.getChallenge()));

        // tanFor returns the TAN BankStandIn accepts for max and this challenge; the wrong TAN is
        // 000000, or 111111 when 000000 is the right one, so it always differs.
        String right = BankStandIn.tanFor("max", tan.getChallenge());
        SubmitTanResponse wrong = api.submitTan(new SubmitTanRequest(right.equals("000000") ? "111111" : "000000", "913",
                tan.getChallenge(), tan.getOrderReference()), new HashMap<>(headers));
        // A wrong TAN gets status eRROR and a single German error message.
        assertEquals(SubmitTanResponse.Status.eRROR, wrong.getStatus());
        assertEquals(Collections.singletonList("Die TAN ist nicht korrekt."), Arrays.asList(wrong.getEntity().getErrors()));

        // The right TAN with the same method, challenge and order reference succeeds with an empty
        // error array.
        SubmitTanResponse signed = api.submitTan(new SubmitTanRequest(right, "913", tan.getChallenge(), tan.getOrderReference()), new HashMap<>(headers));
        assertEquals(SubmitTanResponse.Status.sUCCESS, signed.getStatus());
        assertEquals(0, signed.getEntity().getErrors().length);
    }

    @Test
    public void aWrongSessionIsAClientErrorWithTheBanksMessage() {
        try {
            // Both the client and the call use headers for expired, a session BankStandIn never
            // issued.
            new TanServiceApi(RuntimeEnvironment.getApplication(), BASE, headers("expired")).listTanAliases(headers("expired"));
            fail();
        } catch (ClientException e) {
            // The ClientException message carries the JSON error body, which here contains code
            // 401.
            assertTrue(e.getMessage(), e.getMessage().contains("\"code\":401"));
        }
    }
}
