/*
 * Computes an HMAC of data under key by driving the HmacEngine's digest and pad buffers directly,
 * then reduces the 20-byte result to a 31-bit value by dynamic truncation. Base 10 gives that
 * value modulo 10^8 in decimal; base 16 renders its four big-endian bytes through HexStringCodec;
 * any other base is rejected, though only after the hash is computed. Both outputs are left-padded
 * with zeros.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * This class is used to generate One-Time Passwords (OTP).
 *
 */
public final class OtpGenerator {

    /**
     * Generate a One-Time Password token
     *
     * @param key  The secret key to use to HMAC the data
     * @param data The data to HMAC
     * @param base The base to use when building the OTP, may either be 10 or 16
     * @return The OTP token, left-padded with zeros to at least 8 characters
     */
    public static String generateCode( final byte[] key, final byte[] data, final int base) {
        final HmacEngine hmac = new HmacEngine(new Sha1Digest());
        final EncodedPublicKey keyParameter = new EncodedPublicKey(key);

        // Derive the inner and outer pads from the key
        hmac.digest.reset();
        final byte[] keyBytes = keyParameter.key;
        // Keys longer than blockLength are replaced by their digest, zero-filled from digestSize;
        // shorter keys are copied and zero-filled, so inputPad holds one block of key either way.
        if (keyBytes.length > hmac.blockLength) {
            hmac.digest.update(keyBytes, 0, keyBytes.length);
            hmac.digest.doFinal(hmac.inputPad);
            for (int i = hmac.digestSize; i < hmac.inputPad.length; i++) {
                hmac.inputPad[i] = 0;
            }
        } else {
            System.arraycopy(keyBytes, 0, hmac.inputPad, 0, keyBytes.length);
            for (int i = keyBytes.length; i < hmac.inputPad.length; i++) {
                hmac.inputPad[i] = 0;
            }
        }
        // Both pads start from the same padded key; XOR with 0x36 and 0x5c gives the standard HMAC
        // inner and outer pads.
        hmac.outputPad = new byte[hmac.inputPad.length];
        System.arraycopy(hmac.inputPad, 0, hmac.outputPad, 0, hmac.inputPad.length);
        for (int i = 0; i < hmac.inputPad.length; i++) {
            hmac.inputPad[i] ^= 0x36;
        }
        for (int i = 0; i < hmac.outputPad.length; i++) {
            hmac.outputPad[i] ^= 0x5c;
        }
        // The inner hash covers inner pad then data; the outer hash below covers outer pad then
        // inner hash.
        hmac.digest.update(hmac.inputPad, 0, hmac.inputPad.length);

        hmac.digest.update(data, 0, data.length);

        // auth is sized for a 20-byte digest, and the truncation below reads its last byte.
        final byte[] auth = new byte[20];
        final byte[] innerHash = new byte[hmac.digestSize];
        hmac.digest.doFinal(innerHash);
        hmac.digest.update(hmac.outputPad, 0, hmac.outputPad.length);
        hmac.digest.update(innerHash, 0, innerHash.length);
        hmac.digest.doFinal(auth);
        hmac.digest.reset();
        hmac.digest.update(hmac.inputPad, 0, hmac.inputPad.length);

        // The low nibble of the last byte picks a start of 0 to 15, so the four bytes read end by
        // index 18. E.g. auth[19] = 0x5A gives offset 10 and bytes 10 to 13.
        final int offset = auth[19] & 0xf;
        // Masking the top byte with 0x7f clears the sign bit, so binCode is non-negative and the
        // modulo below stays positive.
        int binCode = (auth[offset] & 0x7f) << 24 | (auth[offset + 1] & 0xff) << 16
                | (auth[offset + 2] & 0xff) << 8 | (auth[offset + 3] & 0xff);
        String returnVal=null;
        switch (base) {
        case 10:
            // howbig becomes 10^8 = 100000000, e.g. 1234567890 becomes 34567890 and 1234567 is
            // padded to 01234567.
            long howbig = 1;
            for (int i = 0; i < 8; i++) {
                howbig *= 10;
            }
            binCode = (int) (binCode % howbig);
             returnVal = "" + binCode;
             break;
        case 16:
            try{
                 final ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                 final DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                 dataoutputstream.writeInt(binCode);
                 dataoutputstream.flush();
                 final byte[] buff = bytearrayoutputstream.toByteArray();
                 returnVal = HexStringCodec.toHexString(buff);
                 dataoutputstream.close();
             } catch (final Exception ioexception) {
                 ;
             }

            break;
        default:
            throw new IllegalArgumentException("Invalid base, expected either 10 or 16");
        }
        while (returnVal.length() < 8) {
            returnVal = "0" + returnVal;
        }
        return returnVal;
    }

}
