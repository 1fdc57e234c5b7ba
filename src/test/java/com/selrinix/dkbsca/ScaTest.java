/*
 * Drives the SCA flows through the plugin registry that BankPage.open returns, against
 * BankStandIn, collecting each page answer as a string of callback id and JSON. Device binding
 * runs from triggerDeviceBinding to ScaBindingActivity, then to TanActivity in binding mode, whose
 * result is handed back to the binding activity by hand. After binding, checkPendingAuthRequests
 * finds a waiting web login through a broadcast. Confirming or declining in
 * ScaVerificationActivity is judged by asking the bank whether that web session is logged in. Two
 * further tests cover signing of the OTP and the installation id.
 */
package com.selrinix.dkbsca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.dkb_utils.InstallationID;
import com.selrinix.dkbsca.binding.ScaBindingActivity;
import com.selrinix.dkbsca.binding.ScaBindingSuccessFragment;
import com.selrinix.dkbsca.verification.ScaVerificationActivity;
import com.selrinix.dkbsessionmanager.DKBCookieManager;
import com.selrinix.dkbsessionmanager.api.SessionServiceApi;
import com.selrinix.dkbtan.BankPage;
import com.selrinix.dkbtan.TanActivity;
import com.selrinix.dkbtan.TanFragment;
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry;
import com.selrinix.mapcorecryptography.MapCoreCryptoManager;
import com.selrinix.webview.MapCoreWebViewPlugin;

import androidkeystore.standin.AndroidKeyStoreStandIn;
import example.bank.BankStandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ScaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each page answer as "callbackId json", for example "b1 {}"; filled by the script that
     * BankPage.script returns.
     */
    private final List<String> answers = new ArrayList<>();
    private MapCorePluginRegistry registry;

    @After
    public void close() {
        // Closes what BankPage.open opened, so each test starts with a new page.
        BankPage.close();
    }

    @Before
    public void phone() {
        // Installed before BankPage.open, so keys made during binding and verification have a key
        // store.
        AndroidKeyStoreStandIn.install();
        registry = BankPage.open("max", "54321");
    }

    private Intent nextStarted() {
        // Queued main-thread work, such as an activity start, runs first; otherwise the next
        // started intent could still be missing.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Set by bindingTan and used by bind to return the TAN result to the same binding activity.
     */
    private ScaBindingActivity sca;
    private ShadowActivity.IntentForResult forTan;

    /** The page asks for the optional binding and the user starts it: the TAN screen in binding mode. */
    private TanActivity bindingTan() {
        // Both optional and preallocateBinding are given; the first test shows that without
        // optional the call throws JSONException.
        registry.callPlugin("DkbScaWebInterface", "triggerDeviceBinding", "b1", "{\"optional\":true,\"preallocateBinding\":false}", BankPage.script(answers));
        sca = BankPage.start(ScaBindingActivity.class, nextStarted()).get();
        ShadowLooper.idleMainLooper();
        assertTrue(sca.findViewById(R.id.button_start_sca_binding).performClick());
        // The TAN screen is started for a result, and Robolectric does not route that result back
        // by itself, which is why bind calls receiveResult.
        forTan = shadowOf(sca).getNextStartedActivityForResult();
        TanActivity tan = BankPage.start(TanActivity.class, forTan.intent).get();
        // The test waits until TanFragment is in place before it looks up the fragment's input
        // fields.
        BankPage.waitFor(() -> tan.getSupportFragmentManager().findFragmentById(com.selrinix.dkbtan.R.id.frameLayoutContent) instanceof TanFragment);
        ((EditText) tan.findViewById(com.selrinix.dkbtan.R.id.tan_input_field)).setText(BankStandIn.tanFor("max", tan.getTan().getTransactionId()));
        return tan;
    }

    /** The user names the device and signs with the TAN. */
    private ScaBindingActivity bind() {
        TanActivity tan = bindingTan();
        ((EditText) tan.findViewById(com.selrinix.dkbtan.R.id.device_name_input_field)).setText("Testtelefon");
        assertTrue(tan.findViewById(com.selrinix.dkbtan.R.id.button_send).performClick());
        // waitFor blocks until the TAN activity finishes itself after the send.
        BankPage.waitFor(tan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tan).getResultCode());
        // Hands the TAN screen's result code and data to the binding activity as the answer to the
        // original request.
        shadowOf(sca).receiveResult(forTan.intent, shadowOf(tan).getResultCode(), shadowOf(tan).getResultIntent());
        return sca;
    }

    @Test
    public void bindingWithoutItsArgumentsStartsNothingAndWithoutADeviceNameIsNotSent() {
        try {
            // Without optional, parsing the arguments throws JSONException out of callPlugin, and
            // nextStarted then finds no started activity.
            registry.callPlugin("DkbScaWebInterface", "triggerDeviceBinding", "b0", "{\"preallocateBinding\":false}", BankPage.script(answers));
            fail();
        } catch (Exception missingOptional) {
            assertTrue(missingOptional instanceof JSONException);
        }
        assertNull(nextStarted());

        TanActivity tan = bindingTan();
        String challenge = tan.getTan().getTransactionId();
        // No device name is entered, so send only shows a toast: the button stays enabled, the
        // activity stays open, the challenge is unchanged and the page gets no answer.
        assertTrue(tan.findViewById(com.selrinix.dkbtan.R.id.button_send).performClick());
        assertEquals("Bitte den Gerätenamen vergeben", ShadowToast.getTextOfLatestToast());
        assertTrue(tan.findViewById(com.selrinix.dkbtan.R.id.button_send).isEnabled());
        ShadowLooper.idleMainLooper();
        assertFalse(tan.isFinishing());
        assertEquals(challenge, tan.getTan().getTransactionId());
        assertEquals(List.of(), answers);
    }

    @Test
    public void bindingWithADeviceNameShowsSuccessAndAnswersThePageOnce() {
        ScaBindingActivity sca = bind();
        ShadowLooper.idleMainLooper();
        assertTrue(sca.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof ScaBindingSuccessFragment);
        // Moving the clock two seconds forward lets the success screen run its course until the
        // activity finishes.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(sca.isFinishing());
        // The broadcast that ends the binding is sent by hand; only then does the page get exactly
        // one answer, b1 with an empty object.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DkbScaPluginKt.BROADCAST_SCA_BINDING_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("b1 {}"), answers);
    }

    /** After the binding a web login (another browser) waits for this phone: the page's check finds it. */
    private ScaVerificationActivity pendingLogin() throws Exception {
        bind();
        // A new login for the same user acts as the browser session; it stays public until the
        // phone confirms it.
        webSession = BankStandIn.login("max", "54321");
        assertFalse(webSessionValid());
        List<Intent> results = new ArrayList<>();
        BroadcastReceiver pending = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        };
        // The receiver is registered before the check so the broadcast from PendingAuthService is
        // not missed, and it is removed after the first result.
        LocalBroadcastManager.getInstance(app).registerReceiver(pending, new IntentFilter("com.selrinix.dkbsca.PendingAuthService.result.BROADCAST"));
        registry.callPlugin("DkbScaWebInterface", "checkPendingAuthRequests", "p1", "{\"userLoggedIn\":true}", BankPage.script(answers));
        ShadowLooper.idleMainLooper();
        // Services started by the plugin only run when BankPage runs them.
        BankPage.runStartedServices();
        BankPage.waitFor(() -> !results.isEmpty());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(pending);
        // what MainActivity's pendingAuthRequestReceiver does with the one pending login
        Intent verify = new Intent(app, ScaVerificationActivity.class)
                .putExtra("host", BankPage.BANK)
                .putExtra("pendingAuth", results.get(0).getSerializableExtra("PENDING_AUTH"))
                .putExtra("sessionAndServerID", DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(app, BankPage.BANK, null))
                .putExtra("userLoggedIn", results.get(0).getBooleanExtra("userLoggedIn", false));
        ScaVerificationActivity act = BankPage.start(ScaVerificationActivity.class, verify).get();
        ShadowLooper.idleMainLooper();
        return act;
    }

    private String webSession;

    private boolean webSessionValid() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cookie", "DKBSESSID=" + webSession);
        // publicSession false in the bank's answer means the session is logged in; any other
        // answer counts as not valid.
        return ((String) new SessionServiceApi(app, BankPage.BANK, headers).checkSessionAvailability(headers)).contains("\"publicSession\":\"false\"");
    }

    /** The answer goes to the bank by VerifyLoginService; the bank checks the signature with the bound key. */
    private void answer(ScaVerificationActivity act, int button) throws Exception {
        assertTrue(act.findViewById(button).performClick());
        // The click starts VerifyLoginService, which runs only here.
        BankPage.runStartedServices();
    }

    @Test
    public void pendingLoginConfirmedOnThePhoneLetsTheWebLoginInAndOpensTheSuccessPage() throws Exception {
        ScaVerificationActivity act = pendingLogin();
        answer(act, R.id.sca_verification_confirm);
        BankPage.waitFor(act::isFinishing);
        // Confirming makes the earlier web session valid, and the page moves to the success URL
        // built from the bank host and the string resource.
        assertTrue(webSessionValid());
        MapCoreWebViewPlugin page = (MapCoreWebViewPlugin) registry.lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME);
        assertEquals(BankPage.BANK + act.getString(R.string.sca_verification_success_target_url), page.getWebView().getUrl());
    }

    @Test
    public void pendingLoginDeclinedOnThePhoneEndsTheWebLoginAndSaysSo() throws Exception {
        ScaVerificationActivity act = pendingLogin();
        answer(act, R.id.sca_verification_decline);
        BankPage.waitFor(() -> act.findViewById(R.id.sca_verification_message) != null);
        assertEquals(act.getString(R.string.sca_verification_declined_logged_in), ((TextView) act.findViewById(R.id.sca_verification_message)).getText().toString());
        assertFalse(act.isFinishing());
        // Declining keeps the activity open with the logged-in decline message and leaves the web
        // session not valid.
        assertFalse(webSessionValid());
    }

    @Test
    public void verificationSignsTheEncryptedOtpWithTheKeyUnderItsAlias() throws Exception {
        // Key pair under alias k1 from the app's crypto manager; the OTP is encrypted to its
        // public key with PKCS#1 padding, and the plugin must decrypt it to sign it.
        KeyPair keys = MapCoreCryptoManager.rsaCryptoInstance().generateKeyPair("k1", app);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        String encOtp = Base64.getEncoder().encodeToString(rsa.doFinal("otp-4711".getBytes(StandardCharsets.UTF_8)));
        registry.callPlugin("DkbScaWebInterface", "triggerVerification", "v1", "{\"encOtp\":\"" + encOtp + "\",\"keyAlias\":\"k1\"}", BankPage.script(answers));
        // The answer arrives synchronously: exactly one entry right after callPlugin returns.
        assertEquals(1, answers.size());
        Signature check = Signature.getInstance("SHA512withRSA");
        check.initVerify(keys.getPublic());
        check.update("otp-4711".getBytes(StandardCharsets.UTF_8));
        // substring(3) strips "v1 "; the result must be a Base64 SHA512withRSA signature over the
        // plain OTP bytes made with the private key under k1.
        assertTrue(check.verify(Base64.getDecoder().decode(new JSONObject(answers.get(0).substring(3)).getString("result"))));
    }

    @Test
    public void installationIdIsOneUuidKeptAcrossCalls() throws Exception {
        registry.callPlugin("DkbScaWebInterface", "getInstallationId", "i1", "{}", BankPage.script(answers));
        registry.callPlugin("DkbScaWebInterface", "getInstallationId", "i2", "{}", BankPage.script(answers));
        String id = new JSONObject(answers.get(0).substring(3)).getString("result");
        // 36 characters of hex digits and hyphens is the length of a UUID string; the second call
        // must return the same id, and InstallationID must agree with it.
        assertTrue(id.matches("[0-9a-f-]{36}"));
        assertEquals("i2 {\"result\":\"" + id + "\"}", answers.get(1));
        assertEquals(id, new InstallationID(app).getInstallationID());
    }
}
