/*
 * Produces one-time codes from an OATH key and a moving factor taken from a CipherRequest. In mode
 * 1, generateCode derives the moving factor from the current time window; otherwise it uses the
 * stored counter bytes. A PIN, when given, encrypts the first key block with AES. OtpGenerator
 * then produces the code, and only its first matchLength characters are returned. After each
 * successful call the stored moving factor is replaced by a copy incremented by one, so successive
 * counter-mode calls yield successive codes.
 */
package com.fensatia.sdk.internal;

public final class OathCodeGenerator {

    private static int state;
    private static int counter = 1;
    /**
     * Start, in epoch milliseconds, of the time window used by the last mode-1 generateCode call;
     * stays 0 until such a call.
     */
    long windowStart = 0L;
    CipherRequest config;
    byte[] key;
    byte[] movingFactor;
    boolean useTimeStep;
    private byte matchLength;
    private int flags;
    int mode;
    /**
     * Window length in seconds for mode 1; a zero value makes the long division in generateCode
     * throw ArithmeticException.
     */
    int timeStep;

    public OathCodeGenerator(CipherRequest config) {
        this.config = config;
        this.key = config.keyBytes;
        this.movingFactor = config.iv;
        useTimeStep = config.enabled;
        matchLength = config.mode;
        flags = config.iterations;
        mode = config.blockSize;
        timeStep = config.keyLength;
    }

    final String generateCode(String pin)
            throws Exception {

        int i = counter + 39;
        state = i % 128;
        // Time-based mode: the moving factor is the index of the current time window
        if (mode == 1) {

            final long unixTime = System.currentTimeMillis();
            // Seconds past the fixed offset, divided by timeStep, give the window index. For
            // example, with timeStep 30 and 95 seconds past the offset, t is 3 and windowStart is
            // the offset plus 90 seconds, in milliseconds.
            final long t = (long) Math.floor((unixTime / 1000L - 1374072555L) / timeStep);

            this.windowStart = (timeStep * t + 1374072555L) * 1000L;

            this.movingFactor = ByteArrayUtil.longToBytes(t);
        }

        byte[] movingFactor = this.movingFactor;
        byte[] key = this.key;
        byte matchLength = this.matchLength;

        int digitLength;
        // When flags has bit value 2 set, 10 is passed as the third OtpGenerator argument;
        // otherwise 16 is passed.
        if ((flags & 2) <= 0) {
            int j = state + 41;
            counter = j % 128;
            digitLength = 16;
        } else {
            digitLength = 10;
            int j = state + 13;
            counter = j % 128;
        }

        if (movingFactor.length == 0) {
            throw new Exception("Moving factor not initialized.");
        }

        if (key.length == 0) {
            throw new Exception("Oath key not initialized.");
        }

        if (matchLength <= 0 || matchLength > 8) {
            throw new Exception("Length to match is out-of-bounds, lengthToMatch=" + matchLength
                    + " should be between 1 and 8");
        }

        // Working on a copy means the stored moving factor is replaced only after a code is
        // produced. An exception in the PIN or OTP steps leaves it unchanged.
        byte[] arrayCopy = new byte[movingFactor.length];
        System.arraycopy(movingFactor, 0, arrayCopy, 0, movingFactor.length);

        if (pin != null) {
            // Encrypt the first block of the OATH key with an AES key derived from the PIN
            byte[] aesKey = HexStringCodec.stringToBytes(pin);

            byte[] pinKey = new byte[32];
            // The decoded PIN bytes are zero-padded to a 32-byte AES key; more than 32 decoded
            // bytes make arraycopy throw.
            System.arraycopy(aesKey, 0, pinKey, 0, aesKey.length);

            BlockCipherEngine engine = new AesEngine();
            engine.init(true, new EncodedPublicKey(pinKey));

            byte[] block = new byte[16];
            // Only the first 16 key bytes are used, zero-padded when the key is shorter. The
            // encrypted block then replaces the whole key for this call.
            System.arraycopy(key, 0, block, 0, Math.min(key.length, 16));

            key = new byte[16];
            engine.processBlock(block, 0, key, 0);
        }

        String otp = OtpGenerator.generateCode(key, arrayCopy, digitLength);

        // Increment the big-endian counter, carrying into higher bytes on overflow
        int next;
        for (int index = arrayCopy.length - 1; ++arrayCopy[index] == 0; index = next) {
            int j = counter + 39;
            state = j % 128;
            if (j % 2 != 0) {
                next = index + 120;
                if (index <= 0) {
                    break;
                }
            } else {
                // Stepping to the previous byte carries the overflow, so {0x00, 0xFF} becomes
                // {0x01, 0x00}. At index 0 the loop stops, so an all-0xFF counter wraps to zeros.
                next = index - 1;
                if (index <= 0) {
                    break;
                }
            }
        }

        // matchLength was checked to lie in 1..8; substring needs the generated code to have at
        // least that many characters.
        Object[] result = {arrayCopy, otp.substring(0, matchLength)};

        this.movingFactor = (byte[]) result[0];

        return (String) result[1];
    }
}
