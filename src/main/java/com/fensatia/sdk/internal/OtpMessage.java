/*
 * Sends an unsigned otp request carrying expiryInfo.expiresAt as device_unix_time, and turns the
 * reply into a CipherRequest for onOtp. The reply is parsed without any isSignedMessage check, so
 * any JSON holding the named body object is accepted. Every field except time_step is required.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for otp messages.
 */
public final class OtpMessage extends ReceiptProtocol {

    private static final ProtocolVersion version10 = new ProtocolVersion("1.0");

    public static Vector buildOtpRequest(ProtocolVersion protocol,
            ExpiryInfo expiryInfo) {

        try {

            JSONObject message = new JSONObject();

            message.put("device_unix_time", expiryInfo.expiresAt);

            JSONObject messageEnvelope = ReceiptProtocol.wrapRequest(
                    "otp", protocol.toString(), message);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    public static void handleOtpResponse(MessageListener messageListener,
            String input) {

        try {

            JSONObject response = new JSONObject(input);
            JSONObject message = response
                    .getJSONObject(response.getString("name"));

            CipherRequest cipherRequest = new CipherRequest();
            // seed is hex-decoded into keyBytes. iv is always the byte form of 0L.
            cipherRequest.keyBytes = HexStringCodec.decodeHex(message
                    .getString("seed"));
            cipherRequest.iv = ByteArrayUtil.longToBytes(0L);

            cipherRequest.enabled = message.getBoolean("pin_enabled");
            // pin_timeout and ttl are multiplied by 1000, so for example 30 becomes 30000.
            cipherRequest.ttlMillis = message.getLong("pin_timeout") * 1000L;

            cipherRequest.algorithm = message.getString("display_name");
            // length is narrowed to a byte, so values above 127 wrap around: 200 becomes -56.
            cipherRequest.mode = (byte) message.getInt("length");
            cipherRequest.iterations = message.getInt("constraints");
            cipherRequest.lifetimeMillis = message.getLong("ttl") * 1000L;
            cipherRequest.blockSize = message.getInt("otp_type");
            // time_step is optional and becomes 0 when absent.
            cipherRequest.keyLength = message.has("time_step") ? message.getInt("time_step") : 0;

            messageListener.onOtp(cipherRequest);

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
