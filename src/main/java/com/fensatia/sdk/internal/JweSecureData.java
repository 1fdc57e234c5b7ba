/*
 * Seals a string as a compact JWE token and opens such tokens again. lock always wraps a fresh
 * 256-bit AES-GCM content key under the stored AES key (alg A256GCMKW), while unlock also accepts
 * RSA-OAEP-256 wrapped keys, which it opens with the RSA private key. Both directions tie the
 * token to the certificate common name through the kid header. The header segment is the GCM
 * additional authenticated data, so changing it makes decryption fail.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.SecureData;
import com.fensatia.sdk.SecureDataFailed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class JweSecureData implements SecureData {
    private final GcmContentCipher contentCipher;
    private final KeyWrapper keyWrapper;
    private final RsaKeyHolder rsaKeys;
    private final CertificateStore headerValidator;

    /**
     * Instantiates a new Jwe secure data.
     *
     * @param contentCipher   the content cipher (Aes ciphers)
     * @param keyWrapper      the key wrapper - uses Aes ciphers internally
     * @param rsaKeys         the rsa keys
     * @param headerValidator the header validator
     */
    public JweSecureData(GcmContentCipher contentCipher, KeyWrapper keyWrapper,
                         RsaKeyHolder rsaKeys, CertificateStore headerValidator) {
        this.contentCipher = contentCipher;
        this.keyWrapper = keyWrapper;
        this.rsaKeys = rsaKeys;
        this.headerValidator = headerValidator;
    }

    @Override
    public final String lock(String dataToLock) {
        if (dataToLock == null) {
            throw new NullPointerException("dataToLock == null");
        }
        // The kid is the current certificate's common name, and unlock rejects any other kid, so a
        // certificate change makes older tokens unreadable.
        String jweHeaderJson = String.format(
                "{\"alg\":\"%s\",\"enc\":\"A256GCM\",\"kid\":\"%s\"}",
                "A256GCMKW", headerValidator.getCertificate().commonName);
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // Each call draws a new content key from the cipher's own random source, so no two
            // tokens share a content key.
            keyGenerator.init(256, contentCipher.random);
            final SecretKey secretKey = keyGenerator.generateKey();
            // unlock takes the token's first dot-separated segment as AAD, so these bytes must
            // stay identical to the header segment JweToken writes.
            byte[] aad = Base64Encoder.encode(jweHeaderJson.getBytes()).getBytes();
            final EncryptedPayload jwePayload =
                    contentCipher.encrypt(secretKey, dataToLock.getBytes(), aad);

            // The content key is wrapped under the stored AES key with no AAD, and the A256GCMKW
            // branch of unlock mirrors this with a null AAD.
            byte[] encryptedKey = keyWrapper.keyWrap.cipher.encrypt(
                    keyWrapper.keys.aesKey, secretKey.getEncoded(), null)
                    .raw;
            return new JweToken(jweHeaderJson, encryptedKey, jwePayload).compact;
        } catch (NoSuchAlgorithmException | SignatureFailedException ex) {
            // should never happen
            throw new RuntimeException("Error when locking, should never happen");
        }
    }

    @Override
    public final String unlock(String jweString) throws SecureDataFailed {
        if (jweString == null) {
            throw new NullPointerException("jweString == null");
        }

        JweToken jweToken;
        String[] parts;
        byte[] encryptedKey;
        byte[] aad;
        EncryptedPayload payload;
        try {
            jweToken = new JweToken(jweString);
            parts = jweString.split("\\.");

            encryptedKey = jweToken.encryptedKey;
            // The header segment is used exactly as received rather than re-encoded from the
            // parsed header, so it matches the bytes lock authenticated.
            aad = parts[0].getBytes();
            payload = jweToken.payload;

        } catch (JweFormatException e) {
            throw new SecureDataFailed("JWE should have 5 parts");
        } catch (MalformedJweException e) {
            throw new SecureDataFailed("JWE base64 invalid");
        }

        JweHeader h;
        try {
            // optString yields an empty string for a missing member, so an absent alg, enc or kid
            // fails the checks below instead of throwing. Only text that is not a JSON object
            // reaches the catch.
            h = new JweHeader(jweToken.header);
        } catch (JSONException ex) {
            throw new SecureDataFailed("JWE header malformed");
        }
        // Any alg other than these two modes is refused before any key material is touched.
        if (!("A256GCMKW".equals(h.alg) || "RSA-OAEP-256".equals(h.alg))) {
            throw new SecureDataFailed("JWE header 'alg' invalid");
        }
        if (!h.enc.equals("A256GCM")) {
            throw new SecureDataFailed("JWE header 'enc' invalid");
        }
        if (!h.kid.equals(headerValidator.getCertificate().commonName)) {
            throw new SecureDataFailed("JWE header 'kid' invalid");
        }

        try {
            SecretKey secretKey;
            // The AES branch mirrors lock. The RSA branch serves tokens whose content key was
            // wrapped with the matching RSA public key.
            if ("A256GCMKW".equals(h.alg)) {
                secretKey = new SecretKeySpec(GcmContentCipher
                        .decrypt(keyWrapper.keys.aesKey,
                                new EncryptedPayload(encryptedKey), null),
                        "AES");
            } else {
                secretKey = new SecretKeySpec(RsaOaepCipher
                        .decryptKey(
                                rsaKeys.keys.getKeyPair().getPrivate(),
                                encryptedKey),
                        "AES");
            }

            // Both specs are built with "AES", so in effect this rejects unwrapped keys that are
            // not 32 bytes; a 16-byte key, for example, is refused before the payload is
            // decrypted.
            if (!(secretKey.getAlgorithm().equals("AES")
                    && secretKey.getEncoded().length == 32)) {
                throw new SecureDataFailed("JWE content corrupt");
            }

            // The plaintext is decoded with the platform default charset, the same one lock's
            // getBytes() uses.
            return new String(GcmContentCipher.decrypt(secretKey, payload, aad));

        } catch (SignatureFailedException | NoSuchPaddingException
                | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException | IllegalBlockSizeException
                | BadPaddingException | InvalidParameterSpecException
                | InvalidPayloadException e) {
            // Every cryptographic failure, including a GCM tag mismatch from a tampered header or
            // payload, maps to this one message.
            throw new SecureDataFailed("JWE content corrupt");
        }
    }

    final class JweHeader {
        final String alg;
        final String enc;
        final String kid;

        JweHeader(String s) throws JSONException {
            JSONObject jweHeaderObject = new JSONObject(s);
            alg = jweHeaderObject.optString("alg");
            enc = jweHeaderObject.optString("enc");
            kid = jweHeaderObject.optString("kid");
        }
    }
}
