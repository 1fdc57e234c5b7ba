/*
 * Holds an encrypted payload as a 12-byte IV, the ciphertext and a 16-byte tag, plus raw, which is
 * those three joined in that order. One constructor joins the given parts into raw. The other
 * takes a compact array and splits it back into the parts.
 */
package com.fensatia.sdk.internal;

/**
 * Represents an encrypted payload.
 */
public final class EncryptedPayload {
    public final byte[] iv;
    public final byte[] ciphertext;
    public final byte[] tag;

    public EncryptedPayload(byte[] iv, byte[] ciphertext, byte[] tag) {
        this.iv = iv;
        this.ciphertext = ciphertext;
        this.tag = tag;

        this.raw = ByteUtil.concatBytes(iv, ciphertext, tag);
    }

    public EncryptedPayload(byte[] compact) throws InvalidPayloadException {
        this.raw = compact;

        try {
            iv = new byte[12];
            System.arraycopy(compact, 0, iv, 0, 12);

            // A compact array shorter than 28 bytes makes this length negative, and a null array
            // fails here too; both end as InvalidPayloadException. For example, 40 bytes give a
            // 12-byte ciphertext.
            ciphertext = new byte[compact.length - 12 - 16];
            System.arraycopy(compact, 12, ciphertext, 0, ciphertext.length);

            tag = new byte[16];
            System.arraycopy(compact, compact.length - 16, tag, 0, 16);
        } catch (IndexOutOfBoundsException | ArrayStoreException | NullPointerException
                | NegativeArraySizeException e) {
            throw new InvalidPayloadException();
        }
    }

    public final byte[] raw;
}
