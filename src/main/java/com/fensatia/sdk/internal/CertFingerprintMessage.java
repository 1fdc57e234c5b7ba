/*
 * Sends a cert_fingerprint request naming a version and reads back a map from certificate alias to
 * granted roles. buildCertFingerprint requires protocol 1.2 or later and throws
 * UnsupportedVersionException before building any JSON. handleCertFingerprint does nothing for
 * unsigned input. For signed input it fills RoleGrants and passes it to onCertFingerprint.
 */
package com.fensatia.sdk.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for cert_fingerprint messages.
 */
public final class CertFingerprintMessage extends ReceiptProtocol {

    private static final ProtocolVersion version12 = new ProtocolVersion("1.2");

    /**
     * roleGrants.role is sent under the key "version". The result is a Vector of the integer 16384
     * and the envelope text.
     */
    public static Vector buildCertFingerprint(ProtocolVersion protocol,
            RoleGrants roleGrants) throws UnsupportedVersionException {

        if (!protocol.isAtLeast(version12)) {
            throw new UnsupportedVersionException();
        }

        try {

            JSONObject messageObj = new JSONObject();

            messageObj.put("version", roleGrants.role);

            JSONObject messageEnvelope = ReceiptProtocol.wrapRequest(
                    "cert_fingerprint", protocol.toString(), messageObj);

            Vector out = new Vector();
            out.addElement(16384);
            out.addElement(messageEnvelope.toString());

            return out;

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

    public static void handleCertFingerprint(MessageListener messageListener,
            String input) {

        try {

            if (isSignedMessage(input)) {

                RoleGrants roleGrants = new RoleGrants();
                JSONObject response = new JSONObject(input);
                JSONObject message = response
                        .getJSONObject(response.getString("name"));

                roleGrants.role = message.getString("version");

                // fingerprint is optional, and when it is absent grants stays unset. Each alias's
                // array is collected into a HashSet, so duplicate roles collapse:
                // ["read","read","write"] gives a set of two.
                JSONObject fingerprintMap = message.optJSONObject("fingerprint");
                if (fingerprintMap != null) {

                    Map<String, Set<String>> map = new HashMap<String, Set<String>>();
                    Iterator<String> certs = fingerprintMap.keys();
                    while (certs.hasNext()) {
                        String alias = certs.next();
                        // Every alias must map to an array, or getJSONArray throws and the catch
                        // rethrows it as a RuntimeException.
                        JSONArray roles = fingerprintMap.getJSONArray(alias);
                        Set<String> grants = new HashSet<String>();
                        for (int i = 0; i < roles.length(); i++) {
                            grants.add(roles.getString(i));
                        }
                        map.put(alias, grants);
                    }

                    roleGrants.grants = map;

                }

                messageListener.onCertFingerprint(roleGrants);

            }

        }
        catch (JSONException e) {
            throw new RuntimeException(e.toString());
        }

    }

}
