package com.fensatia.sdk.internal;

/**
 * Represents a byte cipher using GCM mode.
 */
final public class GcmByteCipher implements BlockTransform {
    private static int stateE;
	private static int stateB = 1;
    private EncodedPublicKey key;
    private GcmBlockCipher gcm;

    /**
     * One GcmBlockCipher is reused and re-initialised on every call, so an instance must not be
     * shared across concurrent callers.
     */
    public GcmByteCipher(byte[] key) {
        this.gcm = new GcmBlockCipher(new AesEngine());
        this.key = new EncodedPublicKey(key);
    }

    @Override
    public byte[] encrypt(byte[] bArr) throws Exception {
        int i = stateE + 27;
        stateB = i % 128;
        int i1 = i % 2;
        int i3 = 12;
        byte[] randomBytes = SecureRandomUtil.randomBytesOf(i3);
        byte[] result = ByteArrayUtil.concat(randomBytes, process(true, randomBytes, bArr));
        int i4 = stateE + 67;
        stateB = i4 % 128;
        int i5 = i4 % 2;
        return result;
    }

    @Override
    public byte[] decrypt(byte[] bArr) throws Exception {
        byte[] subArray = ByteArrayUtil.subArray(bArr, 0, 12);
        int length;
        if (!(bArr != null)) {
            length = 0;
        } else {
            int i = stateB + 117;
            stateE = i % 128;
            length = (i % 2 == 0) ? bArr.length - 12 : bArr.length % 41;
            int i3 = stateB + 109;
            stateE = i3 % 128;
            if (i3 % 2 != 0) {
                int i2 = 24 / 0;
            }
        }
        return process(false, subArray, ByteArrayUtil.subArray(bArr, 12, length));
    }

    /**
     * Performs block transformation on the specified data.
     *
     * @param encrypt: a boolean indication to see if the data is being encrypted.
     * @param nonce: a byte array to be used for encryption
     * @param bArr: a byte array with the data to be transformed.
     * @return: the byte array with the transformed data
     * @throws Exception if a problem occurs performing the block transformation.
     */
    private byte[] process(boolean encrypt, byte[] nonce, byte[] bArr) throws Exception {
        // AAD is null, so only the nonce and data feed the authentication tag.
        AeadParams params = new AeadParams(this.key, nonce, null);
        this.gcm.init(encrypt, params);

        int i2;
        GcmBlockCipher gcmBlockCipher2 = this.gcm;
        int length = bArr.length;

        // Encrypting or decrypting?
        if (!(gcmBlockCipher2.forEncryption)) {
        	// Decrypting
            i2 = length + gcmBlockCipher2.bufferedLength - gcmBlockCipher2.macSize;
            int i4 = stateE + 23;
            stateB = i4 % 128;
            int i5 = i4 % 2;
        } else {
            // Encrypting
            int i = stateE + 43;
            stateB = i % 128;
            i2 = (i % 2 == 0)
                    ? (length >>> gcmBlockCipher2.bufferedLength) % gcmBlockCipher2.macSize
                    : length + gcmBlockCipher2.bufferedLength + gcmBlockCipher2.macSize;
        }

        // When decrypting, the tag bytes are not output. For example, with a 16-byte tag, 26 input
        // bytes give a 10-byte result.
        byte[] bArr2 = new byte[i2];
        int written = this.gcm.processBytes(bArr, bArr.length, bArr2) + 0;
        // doFinal writes any remaining bytes, and the tag when encrypting, starting at the offset
        // already written.
        this.gcm.doFinal(bArr2, written);
        return bArr2;
    }
}
