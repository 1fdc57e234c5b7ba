/*
 * Sends a signed generate_certificate request built from an Attestation and acknowledges the
 * reply. Building requires protocol 1.2 or later. create_csr_id and alias are always sent, and the
 * csr is added only when deviceSink.code is 0. handleGenerateCertificate acts only on signed
 * replies: it requires create_csr_id and alias, then calls onGenerateCertificate with no
 * arguments.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for generate_certificate messages.
 */
public final class GenerateCertificateMessage extends ReceiptProtocol {

    private static final ProtocolVersion version12 = new ProtocolVersion("1.2");

    public static Vector buildGenerateCertificate(ProtocolVersion protocol,
            Attestation attestation, DeviceSink deviceSink) throws UnsupportedVersionException {

        if (!protocol.isAtLeast(version12)) {
            throw new UnsupportedVersionException();
        }

        try {

            JSONObject messageObj = new JSONObject();

            messageObj.put("create_csr_id", attestation.nonce);
            messageObj.put("alias", attestation.certificateId);

            // attestation.signatureValue is sent as "csr". It is left out when the sink reports a
            // nonzero code.
            if (deviceSink.code == 0) {
                messageObj.put("csr", attestation.signatureValue);
            }

            JSONObject messageEnvelope = ReceiptProtocol.wrapSignedRequest(
                    "generate_certificate", protocol.toString(), messageObj, deviceSink);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    public static void handleGenerateCertificate(
            MessageListener messageListener, String input) {

        try {

            if (isSignedMessage(input)) {

                Attestation response = new Attestation();
                JSONObject signedResponse = new JSONObject(input);
                // The body object's key comes from the envelope's "name" field. A missing key
                // throws and becomes a RuntimeException.
                JSONObject responseData = signedResponse.getJSONObject(signedResponse.getString("name"));

                response.nonce = responseData.getString("create_csr_id");
                response.certificateId = responseData.getString("alias");

                messageListener.onGenerateCertificate();
                
            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
