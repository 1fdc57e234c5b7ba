/*
 * Builds the unsigned auth request, which carries only an auth_id, and parses incoming signed auth
 * requests into AuthRequest objects for the listener. handleAuthRequest reads the "data" body
 * under the object named by the envelope's "name" field. Only for auth_type "auth" does
 * parseAuthAttributes map the auth_attributes block into TransactionDetails: text, buttons,
 * optional text boxes, value pairs and a multifactor policy. Unsigned input is parsed as an error
 * receipt and passed to onAuthUnavailable.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for auth_request messages.
 */
public final class AuthRequestMessage extends ReceiptProtocol {

    private static final ProtocolVersion version10 = new ProtocolVersion("1.0");

    /**
     * notice.reason is sent as auth_id. Returns a Vector of the integer 16384 and the envelope
     * text. A JSONException is rethrown as a RuntimeException built from its text only.
     */
    public static Vector buildAuthRequest(ProtocolVersion protocol,
            Notice notice) {

        try {

            JSONObject message = new JSONObject();

            message.put("auth_id", notice.reason);

            JSONObject messageEnvelope = ReceiptProtocol.wrapRequest(
                    "auth", protocol.toString(), message);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    public static void handleAuthRequest(MessageListener messageListener,
            String input) {
        try {

            if (isSignedMessage(input)) {

                // Process a signed auth request message.
                JSONObject signedRequest = new JSONObject(input);
                JSONObject authRequest = signedRequest
                        .getJSONObject(signedRequest.getString("name"));
                // The fields auth_type, auth_id, subject_id and timestamp are all required. A
                // missing one throws and ends up as a RuntimeException.
                JSONObject body = authRequest.getJSONObject("data");

                AuthRequest request = new AuthRequest();
                request.type = body.getString("auth_type");
                request.requestId = body.getString("auth_id");
                request.origin = body.getString("subject_id");
                request.timestamp = body.getLong("timestamp");

                // For any other auth_type, details stays unset. type cannot be null here because
                // getString either returns a value or throws.
                if (request.type.equals("auth")) {
                    request.details = parseAuthAttributes(body);
                }

                // signature holds the whole named object serialized back to JSON text, including
                // its data body.
                request.signature = authRequest.toString();

                messageListener.onAuth(request);

            }
            else {

                // Process an unsigned generic receipt.
                DisplayMessageRequest received = parseErrorReceipt(input);
                messageListener.onAuthUnavailable(received);

            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    /**
     * auth_attributes, buttons and each button's flags array are required. The text, title,
     * certificate_alias, label and role values fall back to the empty string when absent.
     */
    private static TransactionDetails parseAuthAttributes(JSONObject body) {

        try {

            JSONObject attributes = body.getJSONObject("auth_attributes");

            TransactionDetails details = new TransactionDetails();

            details.message = attributes.optString("text");
            details.subject = attributes.optString("title");
            details.transactionId = attributes.optString("certificate_alias");

            JSONArray buttons = attributes.getJSONArray("buttons");
            int buttonCount = buttons.length();
            // The choices array has exactly one slot per button, so an empty buttons array gives
            // zero choices rather than null.
            Choice[] choices = new Choice[buttonCount];
            for (int i = 0; i < buttonCount; i++) {

                JSONObject button = buttons.getJSONObject(i);

                choices[i] = new Choice();
                choices[i].label = button.optString("label");
                choices[i].category = button.optString("role");

                JSONArray actions = button.getJSONArray("flags");
                String[] actionNames = new String[actions.length()];
                for (int j = 0; j < actionNames.length; j++) {
                    actionNames[j] = actions.getString(j);
                }

                choices[i].actions = actionNames;
            }
            details.choices = choices;

            // text_boxes is optional. When it is absent, attributeList is left unset.
            JSONArray textBoxes = attributes.optJSONArray("text_boxes");
            if (textBoxes != null) {

                int textBoxCount = textBoxes.length();
                TextBoxData[] textBoxList = new TextBoxData[textBoxCount];
                for (int i = 0; i < textBoxCount; i++) {

                    JSONObject textBox = textBoxes.getJSONObject(i);

                    textBoxList[i] = new TextBoxData();
                    textBoxList[i].label = textBox.optString("label");
                    textBoxList[i].text = textBox.optString("text");
                    // A missing max_size becomes Integer.MAX_VALUE, so there is no upper limit.
                    // min_size and constraints default to 0.
                    textBoxList[i].maxSize = textBox.optInt("max_size", Integer.MAX_VALUE);
                    textBoxList[i].minSize = textBox.optInt("min_size");
                    textBoxList[i].constraints = textBox.optInt("constraints");

                }
                details.attributeList = textBoxList;
            }

            // value_pairs is optional. Each pair's name and value default to the empty string.
            JSONArray valuePairs = attributes.optJSONArray("value_pairs");
            if (valuePairs != null) {

                int valuePairCount = valuePairs.length();
                NameValueSource[] extras = new NameValueSource[valuePairCount];
                for (int i = 0; i < valuePairCount; i++) {

                    JSONObject valuePair = valuePairs.getJSONObject(i);

                    extras[i] = new NameValueSource();
                    extras[i].name = valuePair.optString("name");
                    extras[i].value = valuePair.optString("value");

                }
                details.extras = extras;

            }

            JSONObject multifactor = attributes.optJSONObject("multifactor");
            // A SecurityPolicy is stored whenever multifactor is present, even if it holds neither
            // subobject. In that case policy.flags and policy.attribute stay unset.
            if (multifactor != null) {

                // Create a new security policy
                SecurityPolicy policy = new SecurityPolicy();

                // Pick fingerprint attributes
                JSONObject fingerprint = multifactor.optJSONObject("android_fingerprint");
                if (fingerprint != null) {

                    // Create a new security policy flag subobject
                    SecurityPolicy.Flags flags = new SecurityPolicy.Flags();
                    // optBoolean yields false when the key is missing.
                    flags.enabled = fingerprint.optBoolean("try_suppress_transakt_popup");
                    policy.flags = flags;

                }

                // Pick app multifactor attributes
                JSONObject appMultifactor = multifactor.optJSONObject("app_multifactor");
                if (appMultifactor != null) {

                    // Create a new security policy attribute subobject
                    SecurityPolicy.Attribute attribute = new SecurityPolicy.Attribute();
                    attribute.value = appMultifactor.optString("challenge");
                    policy.attribute = attribute;

                }

                // Store the new security policy
                details.status = policy;

            }

            return details;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }
    }

}
