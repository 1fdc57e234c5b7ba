package com.fensatia.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON envelope of every message: name, protocol version, a payload and, in answers, a receipt. */
public class BaseProtocol {
    protected static JSONObject buildEnvelope(String name, String version, String payloadKey, JSONObject payload) {
        try {
            return new JSONObject().put("name", name).put("protocol_version", version).put(payloadKey, payload);
        } catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** As buildEnvelope, with a receipt telling the local outcome (code 0 is success). */
    protected static JSONObject buildSignedEnvelope(String name, String version, String payloadKey, JSONObject payload,
            DeviceSink status) {
        try {
            return buildEnvelope(name, version, payloadKey, payload).put("receipt", new JSONObject()
                    .put("result", status.code == 0 ? "success" : "failure").put("error_code", status.code)
                    .put("error_message", status.message));
        } catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** True when the message carries a success receipt. */
    protected static boolean isSignedMessage(String input) throws JSONException {
        return new JSONObject(input).getJSONObject("receipt").getString("result").equals("success");
    }

    protected static ProtocolVersion readReceipt(String input) throws JSONException {
        return new ProtocolVersion(new JSONObject(input).getString("protocol_version"));
    }

    /** The message name, or null when the text is no JSON message. */
    public static String parseType(String input) {
        try {
            return new JSONObject(input).getString("name");
        } catch (JSONException e) {
            return null;
        }
    }

    public static String commandOf(String input) {
        return parseType(input);
    }
}
