/*
 * Builds the unsigned handshake that describes the app and device, and reports the server's
 * registration state to the listener. buildHandshake copies the HandshakeInput fields into fixed
 * keys and lists the supported multifactor methods. handleHandshake always calls onHandshake,
 * filling in registration_state and auth_waiting only when the reply is signed.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HandshakeMessage extends ReceiptProtocol {

    private static final ProtocolVersion version10 = new ProtocolVersion("1.0");

    public static Vector buildHandshake(ProtocolVersion protocol,
            HandshakeInput handshakeInput) {

        try {

            JSONObject messageObj = new JSONObject();

            messageObj.put("app_version", handshakeInput.appVersion);
            messageObj.put("app_type", handshakeInput.clientType);
            messageObj.put("app_language", handshakeInput.appLanguage);
            messageObj.put("device_make", handshakeInput.deviceName);
            messageObj.put("device_model", handshakeInput.deviceModel);
            messageObj.put("os_type", handshakeInput.platform);
            messageObj.put("os_version", handshakeInput.osVersion);
            messageObj.put("os_privilege", handshakeInput.rootStatus);

            // multifactor lists "android_fingerprint" when that flag is true and "app_multifactor"
            // when appMultifactor is non-null and not empty. For example, a true flag with an
            // empty appMultifactor gives ["android_fingerprint"] and no app_multifactor key. When
            // neither method applies, the multifactor key is left out.
            JSONArray multifactor = new JSONArray();
            if (handshakeInput.androidFingerprint) {
                multifactor.put("android_fingerprint");
            }
            if (handshakeInput.appMultifactor != null
                    && !handshakeInput.appMultifactor.isEmpty()) {
                messageObj.put("app_multifactor", handshakeInput.appMultifactor);
                multifactor.put("app_multifactor");
            }
            if (multifactor.length() != 0) {
                messageObj.put("multifactor", multifactor);
            }

            messageObj.put("secure_data_key", handshakeInput.secureDataKey);

            JSONObject messageEnvelope = ReceiptProtocol.wrapRequest(
                    "handshake", protocol.toString(), messageObj);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    /**
     * readReceipt runs on every input before the signed check, so any exception it throws affects
     * both paths. Unsigned input still reaches onHandshake, with state and ok left unset.
     */
    public static void handleHandshake(
            MessageListener messageListener, String input) {
        try {
            StateChange stateChange = new StateChange();
            stateChange.payload = readReceipt(input);

            if (isSignedMessage(input)) {

                // Process a signed response message.
                JSONObject registrationResponse = new JSONObject(input);
                JSONObject registrationMessage = registrationResponse
                        .getJSONObject(registrationResponse.getString("name"));

                // Both registration_state and auth_waiting are required in a signed reply. A
                // missing one throws and becomes a RuntimeException.
                stateChange.state = registrationMessage.getString("registration_state");
                stateChange.ok = registrationMessage.getBoolean("auth_waiting");

                messageListener.onHandshake(stateChange);

            }
            else {
                messageListener.onHandshake(stateChange);
            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
