/*
 * Sends an unsigned t_data_event request and acknowledges the reply. Building requires protocol
 * 1.1 or later and otherwise throws UnsupportedVersionException. The reply is parsed without a
 * signature check, and onTDataEvent is called with no arguments.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for t_data_event messages.
 */
public final class TDataEventMessage extends ReceiptProtocol {

    private static final ProtocolVersion version11 = new ProtocolVersion("1.1");

    public static Vector buildTDataEvent(ProtocolVersion protocol,
            TDataEventInput message) throws UnsupportedVersionException {

        if (!protocol.isAtLeast(version11)) {
            throw new UnsupportedVersionException();
        }

        try {

            JSONObject messageObj = new JSONObject();

            // message.payload is placed as-is under "payload". The result is a Vector of the
            // integer 16384 and the envelope text.
            messageObj.put("payload", message.payload);

            JSONObject messageEnvelope = ReceiptProtocol.wrapRequest("t_data_event", protocol.toString(), messageObj);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    public static void handleTDataEvent(MessageListener messageListener,
            String input) {

        try {

            // The reply must name its body in "name", and that body must be a JSON object, or a
            // JSONException is thrown and rethrown as a RuntimeException.
            JSONObject response = new JSONObject(input);
            JSONObject message = response
                    .getJSONObject(response.getString("name"));
            if (message != null) {
                messageListener.onTDataEvent();
            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
