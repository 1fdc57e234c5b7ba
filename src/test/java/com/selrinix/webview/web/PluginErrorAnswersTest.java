/*
 * Feeds three malformed page calls through Page, each under its own callback id, and checks each
 * answer right after its call, because lastAnswer only reports the most recent callback.
 */
package com.selrinix.webview.web;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The harmless page mistakes the plugins check for, and the error answers they give. */
@RunWith(RobolectricTestRunner.class)
public class PluginErrorAnswersTest {

    @Test
    public void mistakesGetTheirErrorAnswers() {
        final Page page = new Page();
        // A numeric value for storeDate draws the persistence plugin's generic error object with
        // code MAP1000.
        page.exec("MapCorePersistenceWebInterface", "storeDate", "cb1", "{\"key\":\"k\",\"value\":1}");
        assertEquals("cb1 {\"success\":false,\"error\":{\"errorCode\":\"MAP1000\",\"errorMessage\":\"Unexpected error\"}}", page.lastAnswer());

        // The pushtan plugin gives the same error body, formatted differently from the persistence
        // plugin's, for a bare non-JSON string and for a JSON object holding only an order key.
        page.exec("MapPushtanWebInterface", "push", "cb2", "A-4711");
        assertEquals("cb2 {\"error\": \"JSONException\"}", page.lastAnswer());

        page.exec("MapPushtanWebInterface", "push", "cb3", "{\"order\":\"A-4711\"}");
        assertEquals("cb3 {\"error\": \"JSONException\"}", page.lastAnswer());
    }
}
