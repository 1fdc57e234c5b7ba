/*
 * Represents a JWE in compact serialization: five dot-separated sections holding the header,
 * encrypted key, IV, ciphertext and tag. One constructor encodes given parts into compact. The
 * other splits and decodes a compact string. It throws JweFormatException when there are not
 * exactly five sections, and MalformedJweException when a section fails to decode.
 */
package com.fensatia.sdk.internal;

import android.util.Base64;

/**
 * Represents a JWE token.
 */
public final class JweToken {
    public final String header;
    public final byte[] encryptedKey;
    public final EncryptedPayload payload;

    public JweToken(String header, byte[] encryptedKey, EncryptedPayload payload) {
        this.header = header;
        this.encryptedKey = encryptedKey;
        this.payload = payload;

        // Flag 10 is Base64.URL_SAFE | Base64.NO_WRAP, so sections use - and _, keep any padding,
        // and contain no line breaks. The header bytes use the platform default charset.
        this.compact = String.format("%s.%s.%s.%s.%s",
                Base64.encodeToString(this.header.getBytes(), 10),
                Base64.encodeToString(this.encryptedKey, 10),
                Base64.encodeToString(this.payload.iv, 10),
                Base64.encodeToString(this.payload.ciphertext, 10),
                Base64.encodeToString(this.payload.tag, 10));
    }

    public JweToken(String compact) throws JweFormatException, MalformedJweException {
        this.compact = compact;

        // split drops trailing empty strings. A token ending in an empty section, such as
        // "a.b.c.d.", yields four parts and is rejected.
        final String[] sections = this.compact.split("\\.");
        if (sections.length != 5) {
            throw new JweFormatException("JWE must have " + 5 + " parts, " + sections.length + " found");
        }

        try {
            header = new String(Base64.decode(sections[0], 10));
            encryptedKey = Base64.decode(sections[1], 10);
            final byte[] iv = Base64.decode(sections[2], 10);
            final byte[] ciphertext = Base64.decode(sections[3], 10);
            final byte[] tag = Base64.decode(sections[4], 10);

            // The part lengths are not checked here, unlike the compact EncryptedPayload
            // constructor.
            payload = new EncryptedPayload(iv, ciphertext, tag);
        } catch (IllegalArgumentException e) {
            throw new MalformedJweException();
        }
    }

    public final String compact;
}
