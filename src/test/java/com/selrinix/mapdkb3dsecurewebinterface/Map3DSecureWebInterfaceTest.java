/*
 * Runs Map3DSecureWebInterface actions through Page.exec, as a web page would, and checks the
 * answers against the plugin's status. Each test starts from a fresh plugin singleton. exec()
 * strips the callback id, so tests compare only the payload, or null when no answer for that id
 * arrived.
 */
package com.selrinix.mapdkb3dsecurewebinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.mapcorepersistence.MapCorePersistenceManager;
import com.selrinix.mapdkb3dsecure.Map3DSecurePlugin;
import com.selrinix.webview.web.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** JS actions through CLX_MAP, the plugin and the SDK, whose init stops at its key store's hidden names. */
@RunWith(RobolectricTestRunner.class)
public class Map3DSecureWebInterfaceTest {

    private Page page;

    /** A fresh app process: the plugin is a singleton. */
    @Before
    public void start() throws Exception {
        // Clearing INSTANCE lets the plugin be built anew, so a status set in one test does not
        // leak into the next.
        final Field plugin = Map3DSecurePlugin.class.getDeclaredField("INSTANCE");
        plugin.setAccessible(true);
        plugin.set(null, null);
        page = new Page();
    }

    /**
     * Returns the part of the last answer after "id ", for example "cb4 Active" gives "Active". If
     * the last answer belongs to another callback, or none came, it returns null, which is how a
     * missing answer is detected.
     */
    private String exec(final String action, final String callbackId, final String args) {
        page.exec("Map3DSecureWebInterface", action, callbackId, args);
        final String answer = page.lastAnswer();
        return answer == null || !answer.startsWith(callbackId + " ") ? null : answer.substring(callbackId.length() + 1);
    }

    @Test
    public void sdkVersionIsTheSdks() {
        assertEquals("2.9.5", exec("sdkVersion", "cb1", "{}"));
    }

    @Test
    public void isRootedAnswersTheSdksRootCheck() {
        assertEquals("false", exec("isRooted", "cb2", "{}"));
    }

    @Test
    public void statusIsSetWithoutAnswerAndAnswered() {
        // setStatus sends no answer, so lastAnswer still holds an older id or nothing, and exec
        // gives null.
        assertNull(exec("setStatus", "cb3", "{\"status\":true}"));
        assertEquals("Active", exec("getStatus", "cb4", "{}"));
        assertNull(exec("setStatus", "cb5", "{\"status\":false}"));
        assertEquals("Inactive", exec("getStatus", "cb6", "{}"));
    }

    @Test
    public void activeStatusReplaysTheHeldTransactionOnce() {
        final List<String> started = new ArrayList<>();
        LocalBroadcastManager.getInstance(page.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                started.add(intent.getStringExtra("transObj"));
            }
        }, new IntentFilter("startSecureCardActivity"));
        // Holds a transaction under transObj; the first switch to Active replays it as a start
        // broadcast.
        MapCorePersistenceManager.instance(page.activity).store("transObj", "{\"id\":\"a1\"}");

        exec("setStatus", "cb7", "{\"status\":true}");
        // A second switch to Active must not replay again: started holds exactly one entry.
        exec("setStatus", "cb8", "{\"status\":true}");
        assertEquals(List.of("{\"id\":\"a1\"}"), started);
    }

    /** The wrapper keeps no SDK, so connect fails; the user is Active at once. */
    @Test
    public void connectWithoutAnSdkFailsAndMakesTheUserActive() {
        // The failure answer carries the error code MAP1000.
        assertTrue(exec("connect", "cb9", "{}").contains("MAP1000"));
        assertEquals("Active", exec("getStatus", "cb10", "{}"));
    }

    @Test
    public void disconnectAnswersEmptyAndMakesTheUserInactive() {
        // Disconnect answers with an empty string, which exec tells apart from null, meaning no
        // answer.
        assertEquals("", exec("disconnect", "cb11", "{}"));
        assertEquals("Inactive", exec("getStatus", "cb12", "{}"));
    }

    /** Without an SDK there is no 3-D Secure service, hence no emCert id: no answer and the agent stays as it was. */
    @Test
    public void userAgentWithoutAnSdkStaysAndGetsNoAnswer() {
        final String agent = page.webView().getSettings().getUserAgentString();
        // No answer arrives, so exec returns null, and the user agent read before must be
        // unchanged.
        assertNull(exec("updateUserAgent", "cb13", "{}"));
        assertEquals(agent, page.webView().getSettings().getUserAgentString());
    }
}
