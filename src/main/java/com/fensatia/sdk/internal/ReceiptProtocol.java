/*
 * Shared base for the message classes. It parses the generic receipt carried by unsigned replies
 * and wraps outgoing bodies in envelopes through BaseProtocol. Both wrappers pass the message name
 * twice: once as the message type and once as the key under which the body is placed.
 */
package com.fensatia.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptProtocol extends BaseProtocol {

    /**
     * The receipt object and its result, error_code and error_message fields are all required, and
     * a missing one throws JSONException. Note that error_message is stored in id and result in
     * text.
     */
    static void parseReceipt(final String input,
            final BaseMessage baseMessage) throws JSONException {

        // Process a generic receipt.
        JSONObject response = new JSONObject(input);
        JSONObject receipt = response.getJSONObject("receipt");

        baseMessage.text = receipt.getString("result");
        baseMessage.code = receipt.getInt("error_code");
        baseMessage.id = receipt.getString("error_message");

    }

    /**
     * The input is parsed a second time to read the optional auth_id, which is copied into
     * message. Without auth_id, message is left unset.
     */
    protected static DisplayMessageRequest parseErrorReceipt(final String input)
            throws JSONException {

        DisplayMessageRequest displayMessage = new DisplayMessageRequest();

        // Parse the raw receipt.
        parseReceipt(input, displayMessage);

        JSONObject response = new JSONObject(input);
        JSONObject receipt = response.getJSONObject("receipt");

        // Process a receipt with an extra auth_id field.
        if (receipt.has("auth_id")) {
            displayMessage.message = receipt.getString("auth_id");
        }

        return displayMessage;

    }

    protected static JSONObject wrapRequest(String name, String version,
            JSONObject data) {

        return buildEnvelope(name, version, name, data);

    }

    /**
     * Same as wrapRequest, but it also hands deviceSink to BaseProtocol's signed envelope builder.
     */
    protected static JSONObject wrapSignedRequest(String name, String version,
            JSONObject data, DeviceSink deviceSink) {

        return buildSignedEnvelope(name, version, name, data, deviceSink);

    }

}
