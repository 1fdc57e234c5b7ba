/*
 * Builds the signed auth_answer request from an ApiMessage and turns the server's reply into
 * listener callbacks. buildAuthAnswer fills in the answer only when deviceSink.code is 0. The
 * answer holds the text fields, an optional pin and multifactor results, and signData signs it as
 * a header.payload.signature token. The envelope comes from wrapSignedRequest.
 * buildAndroidFingerprint makes a second token with the options' own signer, or a failure record
 * when options.required is set or signing throws. handleResponse sends signed replies to
 * onAuthAnswerResult, and any other input through parseErrorReceipt to onAuthInvalid.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthAnswerMessage extends ReceiptProtocol {

    private static final ProtocolVersion version = new ProtocolVersion("1.0");

    /**
     * Returns a Vector holding the integer 16384 followed by the envelope's JSON text. When
     * deviceSink.code is not 0, the message carries only auth_id. Any exception, including signing
     * failures, is rethrown wrapped in a RuntimeException.
     */
    public static Vector buildAuthAnswer(ProtocolVersion protocol,
            ApiMessage apiMessage, DeviceSink deviceSink) {

        try {

            JSONObject message = new JSONObject();

            message.put("auth_id", apiMessage.operation);

            if (deviceSink.code == 0) {

                JSONArray attributes = new JSONArray();
                for (int i = 0; i < apiMessage.attributes.length; i++) {
                    attributes.put(apiMessage.attributes[i]);
                }

                JSONObject attributesObj = new JSONObject();
                // The pin is added only for a non-null, non-empty payload, so an empty byte array
                // leaves the key out.
                if (apiMessage.payload != null && apiMessage.payload.length != 0) {
                    attributesObj
                            .put("pin", HexStringCodec.replace(Base64Encoder.encode(apiMessage.payload), ".", ""));
                }
                attributesObj.put("subject_reply", apiMessage.sessionId);
                attributesObj.put("text_fields", attributes);

                JSONObject multifactor = new JSONObject();
                if (apiMessage.options != null) {
                    // The list of the signer's supported algorithms goes into multifactor_context
                    // at the top level of the message, outside the signed answer.
                    if (apiMessage.options.optionSigner != null) {
                        Signer signer = apiMessage.options.optionSigner;

                        JSONObject fingerprint = new JSONObject();
                        fingerprint.put("certificates", certificatesToJson(signer));

                        JSONObject context = new JSONObject();
                        context.put("android_fingerprint", fingerprint);

                        message.put("multifactor_context", context);
                    }
                    // The android_fingerprint result is added whenever options is non-null,
                    // whether or not optionSigner is set.
                    multifactor.put("android_fingerprint",
                            buildAndroidFingerprint(apiMessage.version,
                                    apiMessage.operation, apiMessage.options));
                }

                if (apiMessage.identity != null) {

                    JSONObject appMultifactor = new JSONObject();
                    // putOpt leaves "response" out when identity.value is null, but "result" is
                    // always written.
                    appMultifactor.putOpt("response", apiMessage.identity.value);
                    appMultifactor.put("result", apiMessage.identity.name);
                    multifactor.put("app_multifactor", appMultifactor);

                }

                // The multifactor object is attached only when identity or options is present, so
                // an empty object is never sent.
                if (apiMessage.identity != null || apiMessage.options != null) {
                    attributesObj.put("multifactor", multifactor);
                }

                JSONObject answer = new JSONObject();
                answer.put("auth_attributes", attributesObj);

                // deviceId is parsed as JSON text and must hold a jwt_header object and a data
                // value, or a JSONException is thrown and wrapped by the outer catch. The header's
                // kid is overwritten with apiMessage.version.
                JSONObject signedData = new JSONObject(apiMessage.deviceId);
                JSONObject signedDataHeader = signedData.getJSONObject("jwt_header");
                signedDataHeader.put("kid", apiMessage.version);
                String signedDataHeaderValue = HexStringCodec.replace(Base64Encoder.encode(signedDataHeader.toString().getBytes()), ".", "");

                JSONObject signedDataPayload = new JSONObject();
                signedDataPayload.put("data", signedData.get("data"));
                signedDataPayload.put("answer", answer);
                String signedDataPayloadValue = HexStringCodec.replace(Base64Encoder.encode(signedDataPayload.toString().getBytes()), ".", "");

                // This token is signed with apiMessage.signer, while the fingerprint token uses
                // options.optionSigner.
                String signedDataSignatureValue = signData(signedDataHeaderValue, signedDataPayloadValue, apiMessage.signer );

                message.put("signed_data", signedDataSignatureValue);

            }

            JSONObject messageEnvelope = ReceiptProtocol.wrapSignedRequest(
                    "auth_answer", protocol.toString(), message, deviceSink);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Each string from getSupportedAlgorithms becomes one array element, kept in the same order.
     */
    private static JSONArray certificatesToJson(Signer signer) {
        String[] certificates = signer.getSupportedAlgorithms();
        JSONArray certificateArray = new JSONArray();
        for (String certificate : certificates) {
            certificateArray.put(certificate);
        }
        return certificateArray;


    }

    /**
     * The header is always alg RS256 with kid set to scope, and the payload carries auth_id and
     * classifier. The result is code 2 "Cancelled" when options.required is set, code 1 with the
     * exception text when signing throws, and otherwise code 0 with signed_data.
     * transakt_popup_suppressed copies options.enabled in every case.
     */
    private static JSONObject buildAndroidFingerprint(String scope,
            String authId, ApiMessage.Options options) throws JSONException {

        JSONObject header = new JSONObject();
        header.put("alg", "RS256");
        header.put("kid", scope);
        String addressString = HexStringCodec.replace(Base64Encoder.encode(header.toString().getBytes()), ".", "");

        JSONObject payloadData = new JSONObject();
        payloadData.put("auth_id", authId);
        payloadData.put("classifier", options.label);
        String dataString = HexStringCodec.replace(Base64Encoder.encode(payloadData.toString().getBytes()), ".", "");

        JSONObject returnObj = new JSONObject();

        returnObj.put("transakt_popup_suppressed", options.enabled);
        if (options.required) {
            returnObj.put("result", "failure");
            returnObj.put("code", 2);
            returnObj.put("message", "Cancelled");
        }
        else {

            try {
                String signatureValue = signData(addressString, dataString, options.optionSigner);
                returnObj.put("signed_data", signatureValue);
                returnObj.put("result", "success");
                returnObj.put("code", 0);
            }
            catch (Exception e) {
                returnObj.put("result", "failure");
                returnObj.put("code", 1);
                returnObj.put("message", e.getMessage());
            }
        }

        return returnObj;

    }

    /**
     * Signs the bytes of "header.payload" and appends the encoded signature. For example, header
     * "aaa" and payload "bbb" sign "aaa.bbb" and return "aaa.bbb.<signature>". Exceptions from
     * sign propagate to the caller.
     */
    private static String signData(String headerValue, String payloadValue, Signer optionSigner) throws Exception {
        String combined = headerValue + "." + payloadValue;
        String signature = HexStringCodec.replace(Base64Encoder.encode(optionSigner.sign(combined.getBytes())), ".", "");

        return headerValue + "." + payloadValue + "." + signature;
    }

    /**
     * The result of parseErrorReceipt is not used on the unsigned path, but it still throws if the
     * receipt lacks result, error_code or error_message. JSON errors become a RuntimeException
     * carrying only the exception's text.
     */
    public static void handleResponse(MessageListener messageListener,
            String input) {
        try {

            if (isSignedMessage(input)) {

                // Process a signed response message.
                JSONObject response = new JSONObject(input);
                // The envelope's "name" field gives the key of the body object. auth_id must be
                // present inside it.
                JSONObject message = response
                        .getJSONObject(response.getString("name"));

                PingRequest auth = new PingRequest();
                auth.token = message.getString("auth_id");
                messageListener.onAuthAnswerResult(auth);

            }
            else {

                // Process an unsigned generic receipt.
                parseErrorReceipt(input);
                messageListener.onAuthInvalid();

            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
