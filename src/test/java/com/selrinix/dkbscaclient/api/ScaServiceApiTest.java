/*
 * Checks against BankStandIn, reset before each test, that a device bound by TAN can confirm a
 * later login only with its own key. The first session retrieves and submits a TAN, then binds a
 * new RSA public key under alias sca-key for installation inst-sca. A second login then shows up
 * as one pending request for that installation. The device decrypts its OTP and signs it. A
 * signature from another key is refused with code 403, while the right one confirms the request,
 * empties the list and makes the waiting session logged in.
 */
package com.selrinix.dkbscaclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrinix.dkbscaclient.model.ConfirmAuthRequest;
import com.selrinix.dkbscaclient.model.DeviceBindingRequest;
import com.selrinix.dkbscaclient.model.PendingAuth;
import com.selrinix.dkbscaclient.model.RestStatusResponse;
import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbsessionmanager.api.SessionServiceApi;
import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ClientException;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.api.TanServiceApi;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanRequest;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.RetrieveTanResponseAttributes;
import com.selrinix.mapbankingserviceclient.de.dkb.bankingservice.client.model.SubmitTanRequest;

import example.bank.BankStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ScaServiceApiTest {
    private static final String HOST = "https://www.bank.example";

    @Before
    public void bank() {
        BankStandIn.reset();
    }

    /**
     * Builds the session and server headers for HOST from a cookie string; the test passes null
     * where the device has no session yet.
     */
    private static HashMap<String, String> headers(String cookies) {
        return DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(RuntimeEnvironment.getApplication(), HOST, cookies);
    }

    /**
     * SHA512withRSA over the raw OTP bytes, Base64 encoded as ConfirmAuthRequest carries it.
     */
    private static String sign(PrivateKey key, byte[] otp) throws Exception {
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initSign(key);
        signature.update(otp);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void aBoundDeviceConfirmsTheNextLoginOnlyWithItsOwnSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA key; the Base64 of its public key encoding is what bindDevice sends as
        // publicKey.
        generator.initialize(2048);
        KeyPair device = generator.genKeyPair();
        HashMap<String, String> bound = headers("DKBSESSID=" + BankStandIn.login("erika", "12345"));
        TanServiceApi tanApi = new TanServiceApi(RuntimeEnvironment.getApplication(), HOST + "/dkb-api", bound);
        // Each call gets its own copy of the headers, leaving bound as it was built.
        RetrieveTanResponseAttributes tan = tanApi.retrieveTan(new RetrieveTanRequest("Pixel Erika"), new HashMap<>(bound)).getEntity();
        tanApi.submitTan(new SubmitTanRequest(BankStandIn.tanFor("erika", tan.getChallenge()), "921", tan.getChallenge(), tan.getOrderReference()), new HashMap<>(bound));
        String publicKey = Base64.getEncoder().encodeToString(device.getPublic().getEncoded());
        assertEquals(RestStatusResponse.Status.sUCCESS, new ScaServiceApi(RuntimeEnvironment.getApplication(), HOST + "/dkb-api", bound)
                .bindDevice(new DeviceBindingRequest("sca-key", publicKey, "inst-sca", "Pixel", "pixel-7")).getStatus());

        // This second login is the one that waits for the phone.
        String session = BankStandIn.login("erika", "12345");
        // the device asks before it is logged in: no session cookies
        ScaServiceApi sca = new ScaServiceApi(RuntimeEnvironment.getApplication(), HOST + "/dkb-api", headers(null));
        PendingAuth[] pending = sca.listPendingAuthRequests("inst-sca").getEntity();
        assertEquals(1, pending.length);
        assertEquals("sca-key", pending[0].getKeyAlias());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, device.getPrivate());
        // The OTP can only be read with the bound private key, because the bank encrypted it to
        // the bound public key.
        byte[] otp = cipher.doFinal(Base64.getDecoder().decode(pending[0].getEncOtp()));
        try {
            // Same OTP signed with a new, unrelated key: it must be refused with 403 and must not
            // use up the request, since the next call still confirms it.
            sca.confirmAuthentication(pending[0].getAuthId(), new ConfirmAuthRequest(sign(generator.genKeyPair().getPrivate(), otp), true));
            fail();
        } catch (ClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"code\":403"));
        }
        assertEquals("CONFIRMED", sca.confirmAuthentication(pending[0].getAuthId(), new ConfirmAuthRequest(sign(device.getPrivate(), otp), true)).getEntity());
        // Confirmation removes the request, so listing again gives none.
        assertEquals(0, sca.listPendingAuthRequests("inst-sca").getEntity().length);
        HashMap<String, String> loggedIn = headers("DKBSESSID=" + session);
        // The waiting session now reports publicSession false, meaning it is logged in.
        assertTrue(((String) new SessionServiceApi(RuntimeEnvironment.getApplication(), HOST, loggedIn).checkSessionAvailability(new HashMap<>(loggedIn)))
                .contains("\"publicSession\":\"false\""));
    }
}
