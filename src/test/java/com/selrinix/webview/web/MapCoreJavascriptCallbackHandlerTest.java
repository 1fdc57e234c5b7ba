/*
 * Drives the CLX_MAP bridge through the Page helper. One test stores a string through the
 * persistence plugin, looks it up again, and checks both the raw callback script and its decoded
 * answer. The other reads the first injectable script named by the default configuration and
 * checks that it defines the page-side callback, the exec caller and the spinner global.
 */
package com.selrinix.webview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selrinix.mapcoreconfiguration.MapCoreConfigurationPlugin;
import com.selrinix.mapcorefilemanager.MapCoreFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapCoreJavascriptCallbackHandlerTest {

    @Test
    public void pageCallReachesTheConfiguredPluginAndItsAnswerComesBackBase64() {
        final Page page = new Page();
        // The lookup uses the key the store call just wrote, so the answer to cb2 carries the
        // value only if the store call persisted it.
        page.exec("MapCorePersistenceWebInterface", "storeString", "cb1", "{\"key\":\"iban\",\"value\":\"DE02\"}");
        page.exec("MapCorePersistenceWebInterface", "lookupString", "cb2", "{\"key\":\"iban\"}");

        // The JSON answer travels Base64-encoded with NO_WRAP inside the handleCallback call; the
        // next assertion checks the same answer after Page.lastAnswer decodes it.
        assertEquals("ClxMapService.handleCallback(\"cb2\",\"eyJzdWNjZXNzIjp0cnVlLCJ2YWx1ZSI6IkRFMDIifQ==\");",
                shadowOf(page.webView()).getLastEvaluatedJavascript());
        assertEquals("cb2 {\"success\":true,\"value\":\"DE02\"}", page.lastAnswer());
    }

    @Test
    public void injectedScriptDefinesTheCallbackTheCallerAndTheSpinnerGlobal() {
        final Page page = new Page();
        final String file = MapCoreConfigurationPlugin.instance(page.activity).readDefaultConfig().getWebView().getInjectableJavascriptFiles().get(0);
        final String js = MapCoreFileManager.instance(page.activity).readAssetFileAsString(file);
        assertTrue(js.contains("handleCallback: function (id, base64Json)"));
        assertTrue(js.contains("w.CLX_MAP.exec(plugin, action, id,"));
        assertTrue(js.contains("w.MapSpinnerWebInterface = {"));
    }
}
