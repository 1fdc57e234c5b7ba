/*
 * Checks that a push for an order is answered with the TAN the push TAN app hands back for that
 * same order. A TAN for another order is refused (provideTan returns false); the matching one is
 * accepted, and after the looper runs the page gets the answer for cb4 with the TAN in JSON.
 */
package com.selrinix.mappushtanweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrinix.webview.web.Page;
import com.starfinanz.mobile.android.pushtaninterface.AppProviderBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapPushtanWebInterfaceTest {

    @Test
    public void pushAnswersWithTheTanThePushTanAppHandsBackForTheOrder() {
        final Page page = new Page();
        page.exec("MapPushtanWebInterface", "push", "cb4", "{\"orderId\":\"A-4711\"}");

        assertFalse(AppProviderBridge.getInstance().provideTan("B-1", "111111"));
        assertTrue(AppProviderBridge.getInstance().provideTan("A-4711", "482913"));
        ShadowLooper.idleMainLooper();

        assertEquals("cb4 {\"tan\":\"482913\"}", page.lastAnswer());
    }
}
