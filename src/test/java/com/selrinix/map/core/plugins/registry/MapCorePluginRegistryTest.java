/*
 * Calls the persistence web interface through MapCorePluginRegistry to store a string and then
 * look it up under the same key. The listener records each answer as its callback id followed by
 * its Base64-decoded JSON result. This lets the lookup's answer be compared as a single string.
 */
package com.selrinix.map.core.plugins.registry;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.webview.web.events.MapCoreWebViewEventObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapCorePluginRegistryTest {

    @Test
    public void storedStringIsLookedUpThroughTheShippedConfig() throws Exception {
        final List<String> answers = new ArrayList<>();
        final MapEventListenerInterface page = event -> answers.add(((MapCoreWebViewEventObj) event).getCallback() + " "
                + new String(Base64.decode(((MapCoreWebViewEventObj) event).getJsonReturnArgs(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        final MapCorePluginRegistry registry = MapCorePluginRegistry.instance();
        registry.init(RuntimeEnvironment.getApplication());

        // Arguments are passed as JSON text, the way a page passes them.
        registry.callPlugin("MapCorePersistenceWebInterface", "storeString", "cb1", "{\"key\":\"iban\",\"value\":\"DE02\"}", page);
        registry.callPlugin("MapCorePersistenceWebInterface", "lookupString", "cb2", "{\"key\":\"iban\"}", page);

        // Both calls must answer, and the lookup answers under its own callback id cb2 with
        // success true and the stored value.
        assertEquals(2, answers.size());
        assertEquals("cb2 {\"success\":true,\"value\":\"DE02\"}", answers.get(1));
    }
}
