/*
 * Feeds one JSON message, shaped as the service's auth push, to
 * AuthRequestMessage.handleAuthRequest and checks how AuthImpl maps the AuthRequest the listener
 * receives: id, title, button order and role, value pairs, and an empty text box list.
 */
package com.fensatia.sdk.internal;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestMessageTest {
    /** A pushed auth as the service sends it becomes the Auth the app shows: text, buttons and value pairs, no text boxes. */
    @Test
    public void serverAuthBecomesTheAppsAuth() throws Exception {
        // One-element array so the lambda can store the request; it stays null if onAuth is never
        // called, and the lines after the handling then fail.
        final AuthRequest[] received = new AuthRequest[1];
        // A dynamic proxy implements MessageListener and keeps only the onAuth argument; every
        // other method returns null.
        MessageListener listener = (MessageListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MessageListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAuth")) received[0] = (AuthRequest) args[0];
                    return null;
                });
        // The receipt reports success with error code 0, and the auth attributes hold no text box
        // entries, which is why getTextBoxes is expected to be empty.
        AuthRequestMessage.handleAuthRequest(listener, "{\"name\":\"auth\",\"protocol_version\":\"1.6\","
                + "\"receipt\":{\"result\":\"success\",\"error_code\":0,\"error_message\":\"\"},"
                + "\"auth\":{\"jwt_header\":{\"alg\":\"RS256\"},\"data\":{\"auth_type\":\"auth\",\"auth_id\":\"a1\","
                + "\"subject_id\":\"s1\",\"timestamp\":1,\"auth_attributes\":{\"title\":\"Kauf\",\"text\":\"Bitte bestätigen\","
                + "\"certificate_alias\":\"c1\",\"buttons\":[{\"label\":\"OK\",\"role\":\"positive\",\"flags\":[]},"
                + "{\"label\":\"Nein\",\"role\":\"negative\",\"flags\":[]}],"
                + "\"value_pairs\":[{\"name\":\"Betrag:\",\"value\":\"12.50 EUR\"}]}}}}");

        AuthImpl auth = new AuthImpl(received[0], null);
        assertEquals("a1", auth.getId());
        assertEquals("Kauf", auth.getTitle());
        // Index 1 is the second button, "Nein", so the order of the JSON buttons array must be
        // kept.
        assertEquals("negative", auth.getButtons().get(1).getRole());
        assertEquals("12.50 EUR", auth.getNameValues().get(0).getValue());
        assertTrue(auth.getTextBoxes().isEmpty());
    }
}
