/*
 * Sends a signed context_answer carrying result tokens built from a Profile, and reports the
 * server's reply. Building requires protocol 1.4 or later. From 1.6 on, entries and
 * archivedEntries are signed as two separate tokens; before 1.6, one signed_data token covers
 * entries only. buildSignedResults turns each entry into a result/status object and signs
 * header.payload with profile.signer, or returns null when there is nothing to sign.
 * handleContextResponse calls onContextAnswer for signed replies and onContextFailed otherwise.
 */
package com.fensatia.sdk.internal;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContextAnswerMessage extends ReceiptProtocol {

    private static final ProtocolVersion version14 = new ProtocolVersion("1.4");
    private static final ProtocolVersion version16 = new ProtocolVersion("1.6");

    public static Vector buildContextAnswer(ProtocolVersion protocol,
            Profile profile, DeviceSink deviceSink) throws UnsupportedVersionException {

        if (!protocol.isAtLeast(version14)) {
            throw new UnsupportedVersionException();
        }

        try {

            JSONObject messageObj = new JSONObject();

            messageObj.put("context_id", profile.accountId);

            // When deviceSink.code is not 0, only context_id is sent.
            if (deviceSink.code == 0) {

                if (protocol.isAtLeast(version16)) {
                    // putOpt drops a key whose token is null, so an empty or null map simply omits
                    // signed_data_handset or signed_data_sg.
                    messageObj.putOpt("signed_data_handset",
                            buildSignedResults(profile, profile.entries));
                    messageObj.putOpt("signed_data_sg",
                            buildSignedResults(profile, profile.archivedEntries));
                }
                else {
                    messageObj.put("signed_data",
                            buildSignedResults(profile, profile.entries));
                }
            }

            JSONObject messageEnvelope = ReceiptProtocol.wrapSignedRequest(
                    "context_answer", protocol.toString(), messageObj, deviceSink);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (Exception e) {
            // Catches every Exception, including the RuntimeException thrown when signing fails,
            // and rewraps it.
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds one result per map key. "result" is included only when the entry's attributes are
     * non-empty, and "status" holds code plus an optional message. For example, an entry with no
     * attributes, code 0 and a null message gives {"status":{"code":0}}.
     */
    private static String buildSignedResults(Profile profile,
            Map<String, Profile.Entry> entries) throws JSONException {

        JSONObject signedDataPayloadResults = new JSONObject();
        if (entries != null) {
            Iterator resultsIter = entries.keySet().iterator();

            while (resultsIter.hasNext()) {

                String url = (String) resultsIter.next();
                Profile.Entry entry = (Profile.Entry) entries
                        .get(url);
                JSONObject resultObj = new JSONObject();
                if (!entry.attributes.isEmpty()) {
                    resultObj.put("result", new JSONObject(entry.attributes));
                }
                JSONObject statusObj = new JSONObject();
                statusObj.put("code", entry.key.code);
                statusObj.putOpt("message", entry.key.message);
                resultObj.put("status", statusObj);

                signedDataPayloadResults.put(url, resultObj);
            }
        }

        // A null or empty map yields no results, and the method returns null instead of a token.
        if (signedDataPayloadResults.length() == 0) {
            return null;
        }

        // profile.endpoint must be JSON object text that serves as the token header. Its kid is
        // replaced by profile.label.
        JSONObject header = new JSONObject(profile.endpoint);
        header.put("kid", profile.label);
        String addressString = HexStringCodec.replace(Base64Encoder.encode(header.toString().getBytes()), ".", "");

        JSONObject payloadData = new JSONObject();
        payloadData.put("context_id", profile.accountId);
        payloadData.put("subject_id", profile.label);
        payloadData.put("tsg_timestamp", profile.revision);
        payloadData.put("sdk_timestamp", profile.createdAt);
        payloadData.put("results", signedDataPayloadResults);

        String dataString = HexStringCodec.replace(Base64Encoder.encode(payloadData.toString().getBytes()), ".", "");

        // The signature covers "header.payload". A signing exception is wrapped in a
        // RuntimeException, and the token is returned as header.payload.signature.
        String signedDataSignatureValue = null;
        try {
            String combined = addressString + "." + dataString;
            String signature = HexStringCodec.replace(Base64Encoder.encode(profile.signer.sign(combined.getBytes())), ".", "");
            signedDataSignatureValue = addressString + "." + dataString + "." + signature;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return signedDataSignatureValue;

    }

    public static void handleContextResponse(MessageListener messageListener,
            String input) {
        try {

            if (isSignedMessage(input)) {

                // Process a signed response message.
                JSONObject contextAnswerResponse = new JSONObject(input);
                JSONObject contextAnswer = contextAnswerResponse
                        .getJSONObject(contextAnswerResponse.getString("name"));

                // context_id is required in a signed reply. onContextAnswer receives no arguments.
                Token token = new Token();
                token.value = contextAnswer.getString("context_id");

                messageListener.onContextAnswer();

            }
            else {

                // Process an unsigned generic receipt.
                ConfirmationRequest confirmation = new ConfirmationRequest();

                // Parse the rest of the raw receipt.
                parseReceipt(input, confirmation);

                // Process a receipt with an extra context_id field.
                JSONObject receipt = (new JSONObject(input))
                        .getJSONObject("receipt");
                if (receipt.has("context_id")) {
                    confirmation.prompt = receipt.getString("context_id");
                }

                messageListener.onContextFailed();

            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
