/*
 * Runs MainActivity through Start with an enrolled fingerprint device. A page call to the
 * fingerprint plugin opens the native prompt, the test answers it with a finger, and the callback
 * script the app then evaluates is decoded back to JSON. Before each test the local broadcast
 * manager is reset, the script and load logs are cleared, the bank and hosts are restarted, and a
 * banking page is loaded and settled. Only after that does any plugin call run.
 */
package de.dallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapfingerprint.BiometricDevice;

import example.bank.BankStandIn;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The page's fingerprint calls with the native UI: MainActivity shows the prompt, the test plays the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class MainActivityFingerprintTest {
    /**
     * Base64 of a user:password pair, the data given to storeData and expected back unchanged from
     * lookupData.
     */
    private static final String PLAIN = Base64.encodeToString("user:secret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    private final Start start = new Start();

    /**
     * The order matters: static logs and the bank are cleared before launch, and the banking page
     * is loaded only after the first settle, once MainActivity and its web view exist.
     */
    @Before
    public void startApp() throws Exception {
        // a fresh LocalBroadcastManager: an earlier test's one hands its own (old) application to the receiver
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        // With the private static instance set to null, the next getInstance builds a new manager
        // bound to this test's application.
        lbm.set(null, null);
        Start.scripts.clear();
        Start.loads.clear();
        BankStandIn.reset();
        Start.Hosts.start();
        BiometricDevice.setUp(RuntimeEnvironment.getApplication(), true);
        start.launch(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        start.settle();
        start.command("page https://www.bank.example/banking"); // the page that calls: its finish turns the native UI on
        start.settle();
    }

    @After
    public void closeApp() {
        start.close();
    }

    /** The page's call, then the user at the prompt; the app's answer to the page. */
    private JSONObject call(String action, String args, String finger) throws Exception {
        Start.scripts.clear();
        start.command("exec MapFingerprintWebInterface " + action + " cb " + args);
        start.settle();
        // The prompt belongs to MainActivity at the bottom of Start's stack; finger names the
        // touch BiometricDevice plays, such as ok.
        BiometricDevice.play((MainActivity) start.stack.get(0).get(), finger);
        start.settle();
        // The scan runs from the newest script back, so the latest handleCallback for cb wins.
        // Scripts were cleared when the call started, so an earlier call's answer can't match.
        for (int i = Start.scripts.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("ClxMapService\\.handleCallback\\(\"cb\",\"([^\"]*)\"\\)").matcher(Start.scripts.get(i));
            if (m.find()) return new JSONObject(new String(Base64.decode(m.group(1), Base64.NO_WRAP), StandardCharsets.UTF_8));
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void storedCredentialIsLookedUpThroughThePrompt() throws Exception {
        JSONObject stored = call("storeData", "{\"id\":\"cred\",\"data\":\"" + PLAIN + "\"}", "ok");
        // The data in the store answer must equal what persistence now holds under cred, which
        // ties the plugin's reply to what it wrote.
        assertEquals(stored.getString("data"), MapCorePersistenceManager.instance(RuntimeEnvironment.getApplication()).lookupString("cred"));
        JSONObject found = call("lookupData", "{\"id\":\"cred\"}", "ok");
        assertTrue(found.getBoolean("success"));
        assertEquals(PLAIN, found.getString("data"));
    }
}
