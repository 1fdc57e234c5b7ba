/*
 * Checks that DKBCookieManager builds the session request headers from the web view's cookie
 * store, and that SessionServiceApi's session check answers differently for those headers before
 * and after a login at BankStandIn. Each test starts with BankStandIn reset and ends by clearing
 * every cookie, so cookies set in one test do not reach the next.
 */
package com.selrinix.dkbsessionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.selrinix.dkbsessionmanager.api.SessionServiceApi;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DKBCookieManagerTest {
    private static final String HOST = "https://www.bank.example";

    @Before
    public void bank() {
        BankStandIn.reset();
    }

    @After
    public void forgetCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Builds the API client with the headers and passes a copy of the same headers to the call;
     * the answer is returned as Object and compared as a string.
     */
    private static Object sessionCheck(HashMap<String, String> headers) throws Exception {
        return new SessionServiceApi(RuntimeEnvironment.getApplication(), HOST, headers).checkSessionAvailability(new HashMap<>(headers));
    }

    @Test
    public void theWebViewsSessionCookiesPassTheSessionCheckAndNoCookiesFailIt() throws Exception {
        // With no cookies stored and null as the third argument, the headers hold only the
        // supplier token entry and no Cookie entry.
        HashMap<String, String> beforeLogin = DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(RuntimeEnvironment.getApplication(), HOST, null);
        assertEquals("YOUR_SUPPLIER_TOKEN", beforeLogin.get("DKBSUPPLIERTOKEN"));
        assertFalse(beforeLogin.containsKey("Cookie"));
        // Without a session cookie the check reports a public session with zero remaining
        // duration.
        assertEquals("[{\"remainingSessionDurationMs\":\"0\",\"publicSession\":\"true\"}]", sessionCheck(beforeLogin));

        String session = BankStandIn.login("erika", "12345");
        CookieManager.getInstance().setCookie(HOST, "DKBSESSID=" + session);
        CookieManager.getInstance().setCookie(HOST, "SERVERID=bank1");
        HashMap<String, String> loggedIn = DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(RuntimeEnvironment.getApplication(), HOST, null);
        // The Cookie header joins both cookies with ";" and each is followed by "; Path=/;
        // Secure", so the expected string is spelled out exactly.
        assertEquals("DKBSESSID=" + session + "; Path=/; Secure;SERVERID=bank1; Path=/; Secure", loggedIn.get("Cookie"));
        // Only the tail is compared, because the test does not fix the remaining duration in front
        // of it.
        assertTrue(((String) sessionCheck(loggedIn)).endsWith("\"publicSession\":\"false\"}]"));
    }
}
