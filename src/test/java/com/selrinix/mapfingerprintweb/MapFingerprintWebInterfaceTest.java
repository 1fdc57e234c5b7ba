/*
 * Runs the fingerprint web interface plugin through the plugin registry, the way calls from a page
 * arrive, and uses BiometricDevice to act as the user at the biometric prompt. exec hands each
 * call to the registry and decodes every answer the plugin sends back from base64 into JSON. A
 * null result means the plugin is still waiting at the prompt; touch then reports a recognised
 * finger and returns the answer that follows. Stored ciphertexts are read back from the
 * persistence manager by id, so each store, update, lookup or remove can be checked against what
 * was kept. The registry is a shared instance, so tearDown takes the plugin off the default
 * EventBus after each test.
 */
package com.selrinix.mapfingerprintweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidkeystore.standin.AndroidKeyStoreStandIn;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.dkb_fingerprint_webinterface.DkbFingerprintWebInterface;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapfingerprint.BiometricDevice;
import com.selrinix.mapfingerprint.MapFingerprintPlugin;
import com.selrinix.mapfingerprint.callback.MapFingerprintCallbackModel;
import com.selrinix.webview.web.events.MapCoreWebViewEventObj;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The page's CLX_MAP calls through the registry; the test plays the device's part of the prompt. */
@RunWith(RobolectricTestRunner.class)
public class MapFingerprintWebInterfaceTest {
    /**
     * Base64 (NO_WRAP) of the UTF-8 bytes of "user:secret", the form the plugin takes as data; the
     * round trip asserts that decrypt returns this exact string, so the plugin's answer must use
     * the same encoding.
     */
    private static final String PLAIN = Base64.encodeToString("user:secret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    /**
     * Every answer delivered for the current exec, in arrival order; exec clears it but touch does
     * not, so after a prompt the last entry is the prompt's answer.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    private FragmentActivity activity;
    private MapCorePluginRegistry registry;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Grants the fingerprint permission, makes the lock screen secure and reports biometrics
        // as available; every test starts from this state, and the availability test changes it.
        BiometricDevice.setUp(activity.getApplication(), true);
        registry = MapCorePluginRegistry.instance();
        // The activity given here is the one whose BiometricViewModel BiometricDevice.play reads
        // when it answers the prompt.
        registry.init(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The registry instance outlives the test, so the plugin it holds under this name is
        // unregistered before the next test calls init again.
        EventBus.getDefault().unregister(registry.findSingletonByPluginName("MapFingerprintWebInterface"));
    }

    /**
     * Sends the action with callback id "cb" and collects each answer the listener gets; the main
     * looper is idled so posted work has run before the result is read; returns the last answer,
     * or null when none came.
     */
    private JSONObject exec(String action, String args) throws Exception {
        answers.clear();
        registry.callPlugin("MapFingerprintWebInterface", action, "cb", args, event -> {
            try {
                answers.add(new JSONObject(new String(Base64.decode(((MapCoreWebViewEventObj) event).getJsonReturnArgs(), Base64.NO_WRAP), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // The listener cannot throw the checked JSON exception, so a bad answer is
                // rethrown unchecked and fails the test.
                throw new AssertionError(e);
            }
        });
        ShadowLooper.idleMainLooper();
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private JSONObject touch() {
        // play idles the main looper itself, so the plugin's answer to the recognised finger is
        // already in answers here.
        BiometricDevice.play(activity, "ok");
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private JSONObject store(String action, String id, String data) throws Exception {
        // The JSON is built by concatenation, so id and data must not contain quotes; base64 with
        // NO_WRAP never does. A store or update must give no answer until the finger is read.
        assertNull(exec(action, "{\"id\":\"" + id + "\",\"data\":\"" + data + "\"}"));
        return touch();
    }

    private String decrypt(String id, String ciphertext) throws Exception {
        assertNull(exec("androidDecryptWithFingerprint", "{\"id\":\"" + id + "\",\"data\":\"" + ciphertext + "\"}"));
        // Returns the decrypted data field; for a round trip it equals the base64 plaintext that
        // was stored.
        return touch().getString("data");
    }

    private String pref(String key) {
        // Null when nothing is stored under the key, as the remove and cancel tests expect.
        return MapCorePersistenceManager.instance(activity).lookupString(key);
    }

    @Test
    public void availabilityIsAnsweredAndUnsupportedDevicesGetTheirError() throws Exception {
        // With an insecure lock screen the availability check answers the no-permissions code,
        // even though the permission was granted in setUp.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        assertEquals("MAP_ERROR_FINGERPRINT_NO_PERMISSIONS", exec("isFingerprintAvailable", "{}").getJSONObject("error").getString("errorCode"));
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // The action name is the assertion message, so a failure shows which of the three checks
        // did not answer success.
        for (String action : new String[]{"isFingerprintAvailable", "androidIsHardwareDetected", "androidHasEnrolledFingerprints"}) {
            assertTrue(action, exec(action, "{}").getBoolean("success"));
        }
        // Passing false grants the permission again and keeps the lock screen secure, but reports
        // no biometrics; availability then answers MAP1000.
        BiometricDevice.setUp(activity.getApplication(), false);
        assertEquals("MAP1000", exec("isFingerprintAvailable", "{}").getJSONObject("error").getString("errorCode"));
    }

    @Test
    public void storeEncryptsBehindThePromptAndKeepsTheCiphertextUnderTheId() throws Exception {
        JSONObject answer = store("storeData", "cred", PLAIN);
        assertTrue(answer.getBoolean("success"));
        // The answer carries the ciphertext, which must equal what was persisted under "cred",
        // differ from PLAIN, and decrypt back to PLAIN.
        String ciphertext = answer.getString("data");
        assertEquals(ciphertext, pref("cred"));
        assertFalse(ciphertext.equals(PLAIN));
        assertEquals(PLAIN, decrypt("cred", ciphertext));
    }

    @Test
    public void updateReplacesTheStoredCredential() throws Exception {
        store("storeData", "cred", PLAIN);
        String other = Base64.encodeToString("user:other".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Updating the same id with another plaintext leaves the new ciphertext in storage, and
        // that ciphertext decrypts to the new value.
        String ciphertext = store("updateData", "cred", other).getString("data");
        assertEquals(ciphertext, pref("cred"));
        assertEquals(other, decrypt("cred", ciphertext));
    }

    /** The plugin in native-UI mode, as the web view client sets it; the prompts it asks MainActivity for, recorded. */
    private List<Intent> nativePrompts() {
        ((DkbFingerprintWebInterface) registry.findSingletonByPluginName("MapFingerprintWebInterface")).NATIVE_UI = true;
        List<Intent> prompts = new ArrayList<>();
        // Call this before the actions whose prompts are to be recorded; each broadcast the plugin
        // sends for a prompt is added in order.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { prompts.add(intent); }
        }, new IntentFilter(MapBiometricConstants.BROADCAST_SET_FINGERPRINT_CALLBACK));
        return prompts;
    }

    @Test
    public void lookupHandsTheStoredCiphertextToThePromptOrAnswersNoneFound() throws Exception {
        // The ciphertext is stored while the plugin still shows the prompt itself; native mode is
        // switched on only afterwards.
        String ciphertext = store("storeData", "cred", PLAIN).getString("data");
        List<Intent> prompts = nativePrompts();

        // An id with nothing stored is answered at once with the no-data error.
        assertEquals("MAP_ERROR_FINGERPRINT_NO_ENCRYPTED_DATA_FOUND", exec("lookupData", "{\"id\":\"other\"}").getJSONObject("error").getString("errorCode"));
        // A known id gives no answer; instead a prompt broadcast carries dialog type LOOKUP and a
        // DECRYPT callback model holding the stored ciphertext. Reading index 0 expects the
        // unknown id to have sent no broadcast.
        assertNull(exec("lookupData", "{\"id\":\"cred\"}"));
        MapFingerprintCallbackModel model = (MapFingerprintCallbackModel) prompts.get(0).getSerializableExtra("$MapFingerprintCallback");
        assertEquals(MapFingerprintPlugin.DIALOG.LOOKUP, prompts.get(0).getSerializableExtra("$DialogType"));
        assertEquals(MapFingerprintCallbackModel.FINGERPRINT_TYPE.DECRYPT, model.getFingerprintType());
        assertEquals(ciphertext, model.getTextToEncryptOrDecryptAsBase64());
    }

    @Test
    public void aNativeStoreWithoutDataAnswersTheJsonErrorAndOpensNoPrompt() throws Exception {
        List<Intent> prompts = nativePrompts();

        // Without data, native mode answers the JSON error once and opens no prompt.
        assertEquals("MAP_ERROR_FINGERPRINT_JSON_ERROR", exec("storeData", "{\"id\":\"cred\"}").getJSONObject("error").getString("errorCode"));
        assertEquals(1, answers.size());
        assertTrue(prompts.isEmpty());
    }

    @Test
    public void removeDropsTheCredentialAndItCanBeStoredAgain() throws Exception {
        store("storeData", "cred", PLAIN);
        // removeData takes three ids: the credential under credId is deleted, the flagId boolean
        // reads false and the rejectId boolean reads true; storing under the same id then works
        // again.
        assertTrue(exec("removeData", "{\"credId\":\"cred\",\"flagId\":\"flag\",\"rejectId\":\"reject\"}").getBoolean("success"));
        MapCorePersistenceManager prefs = MapCorePersistenceManager.instance(activity);
        assertNull(pref("cred"));
        assertFalse(prefs.lookupBoolean("flag"));
        assertTrue(prefs.lookupBoolean("reject"));
        assertTrue(store("storeData", "cred", PLAIN).getBoolean("success"));
    }

    @Test
    public void authenticateAnswersOnceTheFingerIsRecognised() throws Exception {
        assertNull(exec("authenticate", "{}"));
        // A finger that is not recognised keeps the prompt open and sends no answer; only the
        // following touch answers success.
        BiometricDevice.play(activity, "fail");
        assertTrue(answers.isEmpty());
        assertTrue(touch().getBoolean("success"));
    }

    @Test
    public void aCancelledPromptAnswersWithItsError() throws Exception {
        assertNull(exec("storeData", "{\"id\":\"cred\",\"data\":\"" + PLAIN + "\"}"));
        // Cancelling answers the store with MAP_ERROR10 and the prompt's own message "Cancelled",
        // and nothing is persisted.
        BiometricDevice.play(activity, "cancel");
        JSONObject error = answers.get(0).getJSONObject("error");
        assertEquals("MAP_ERROR10", error.getString("errorCode"));
        assertEquals("Cancelled", error.getString("errorMessage"));
        assertNull(pref("cred"));
    }
}
