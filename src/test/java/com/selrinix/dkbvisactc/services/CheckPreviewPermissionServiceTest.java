/*
 * Checks that CheckPreviewPermissionService answers with a broadcast on the action registered
 * through receive, carrying the preview-permission result for the logged-in user. The service is
 * started once for erika and once for max, each time with a new session, the host and the key
 * visactc. The test waits for each answer before it starts the next one, so the answers list keeps
 * the order of the users.
 */
package com.selrinix.dkbvisactc.services;

import static com.selrinix.dkbvisactc.CardsHost.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import example.bank.BankStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckPreviewPermissionServiceTest {

    @Before
    public void bank() { BankStandIn.reset(); }

    @After
    public void end() { cleanUp(); }

    @Test
    public void previewPermissionOfTheUserIsAnswered() throws Exception {
        List<Intent> answers = new ArrayList<>();
        receive("com.selrinix.dkbvisactc.previewpermissionservice.BROADCAST", new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { answers.add(i); }
        });
        for (String user : new String[]{"erika", "max"}) {
            app().startService(new Intent(app(), CheckPreviewPermissionService.class).putExtra("host", HOST)
                    .putExtra("sessionAndServerID", login(user, user.equals("erika") ? "12345" : "54321"))
                    .putExtra(CheckPreviewPermissionService.keyPreviewPermission, "visactc"));
            // The count is taken before starting to wait, so each pass waits for one more
            // broadcast than it had already seen.
            int n = answers.size();
            waitFor(() -> answers.size() > n);
        }
        // erika holds the visactc preview permission and max does not, and the answer also echoes
        // the key that was asked.
        assertEquals(Boolean.TRUE, answers.get(0).getSerializableExtra("resultPreviewPermission"));
        assertEquals(Boolean.FALSE, answers.get(1).getSerializableExtra("resultPreviewPermission"));
        assertEquals("visactc", answers.get(1).getStringExtra("keyPreviewPermission"));
    }
}
