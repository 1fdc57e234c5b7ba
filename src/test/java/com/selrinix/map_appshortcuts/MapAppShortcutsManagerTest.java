/*
 * Checks that MapAppShortcutsManager turns one configured MapAppShortcut into a dynamic shortcut
 * of the activity that was set up. The shortcut must keep its id and both labels and open the
 * given URL as its Intent data. It must also carry INTENT_NAME set to MapShortcut and target the
 * activity's own class.
 */
package com.selrinix.map_appshortcuts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MapAppShortcutsManagerTest {

    @Test
    public void configuredShortcutBecomesADynamicShortcutOpeningItsUrl() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String url = "https://www.bank.example/DkbTransactionBanking/content/banking/financialstatus/FinancialComposite/FinancialStatus.xhtml?$event=init";
        new MapAppShortcutsManager(activity, activity, Collections.singletonList(new MapAppShortcut("balance", "Umsätze", "Kontoumsätze",
                Icon.createWithResource(activity, R.mipmap.ic_launcher), url))).addShortcuts();

        // Only one shortcut is added, so it is the first of the dynamic shortcuts.
        final ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        // Id, short label and long label are joined into one string, so a single assertion checks
        // all three.
        assertEquals("balance Umsätze Kontoumsätze", shortcut.getId() + " " + shortcut.getShortLabel() + " " + shortcut.getLongLabel());
        assertEquals(url, shortcut.getIntent().getDataString());
        assertEquals("MapShortcut", shortcut.getIntent().getStringExtra("INTENT_NAME"));
        assertEquals(Activity.class.getName(), shortcut.getIntent().getComponent().getClassName());
    }
}
