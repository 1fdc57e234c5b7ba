/*
 * Builds a signed check_certificate_status request from a ServerConfig and acknowledges the reply.
 * The envelope's name is "check_certificate_status", not the class's "check_certificate". Building
 * requires protocol 1.2 or later. Only signed replies reach the listener, through
 * onCheckCertificateStatus.
 */
package com.fensatia.sdk.internal;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for check_certificate messages.
 */
public final class CheckCertificateMessage extends ReceiptProtocol {

    private static final ProtocolVersion version12 = new ProtocolVersion("1.2");

    public static Vector buildCheckCertificate(ProtocolVersion protocol,
            ServerConfig serverConfig, DeviceSink deviceSink) throws UnsupportedVersionException {

        if (!protocol.isAtLeast(version12)) {
            throw new UnsupportedVersionException();
        }

        try {

            JSONObject message = new JSONObject();

            message.put("check_certificate_id", serverConfig.scheme);

            // When deviceSink.code is not 0, the message carries only check_certificate_id.
            // Otherwise hostNames become "aliases" and paths become "signed_data", both kept in
            // array order.
            if (deviceSink.code == 0) {

                JSONArray aliases = new JSONArray();
                for (int i = 0; i < serverConfig.hostNames.length; i++) {
                    aliases.put(serverConfig.hostNames[i]);
                }
                message.put("aliases", aliases);

                JSONArray signedData = new JSONArray();
                for (int i = 0; i < serverConfig.paths.length; i++) {
                    signedData.put(serverConfig.paths[i]);
                }
                message.put("signed_data", signedData);

            }

            JSONObject messageEnvelope = ReceiptProtocol.wrapSignedRequest(
                    "check_certificate_status", protocol.toString(), message, deviceSink);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    public static void handleCheckCertificate(MessageListener messageListener,
            String input) {

        try {

            // check_certificate_id must be present in a signed reply or a RuntimeException
            // follows. The listener callback takes no arguments, and unsigned input triggers no
            // callback.
            if (isSignedMessage(input)) {

                ServerConfig newConfig = new ServerConfig();
                JSONObject response = new JSONObject(input);
                JSONObject message = response
                        .getJSONObject(response.getString("name"));

                newConfig.scheme = message.getString("check_certificate_id");

                messageListener.onCheckCertificateStatus();

            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
