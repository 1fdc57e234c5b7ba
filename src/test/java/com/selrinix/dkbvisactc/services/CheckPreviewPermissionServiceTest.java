package com.selrinix.dkbvisactc.services;

import static com.selrinix.dkbvisactc.CardsHost.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckPreviewPermissionServiceTest {

    @Test
    public void previewPermissionOfTheUserIsAnswered() throws Exception {
        List<Intent> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { answers.add(i); }
        }, new IntentFilter("com.selrinix.dkbvisactc.previewpermissionservice.BROADCAST"));
        for (String user : new String[]{"erika", "max"}) {
            app().startService(new Intent(app(), CheckPreviewPermissionService.class).putExtra("host", HOST)
                    .putExtra("sessionAndServerID", login(user, user.equals("erika") ? "12345" : "54321"))
                    .putExtra(CheckPreviewPermissionService.keyPreviewPermission, "visactc"));
            int n = answers.size();
            waitFor(() -> answers.size() > n);
        }
        assertEquals(Boolean.TRUE, answers.get(0).getSerializableExtra("resultPreviewPermission"));
        assertEquals(Boolean.FALSE, answers.get(1).getSerializableExtra("resultPreviewPermission"));
        assertEquals("visactc", answers.get(1).getStringExtra("keyPreviewPermission"));
    }
}
