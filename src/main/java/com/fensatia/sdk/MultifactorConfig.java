/*
 * Holds the fingerprint policy, whose enum maps to and from integer codes.
 */
package com.fensatia.sdk;

public interface MultifactorConfig {
    enum FingerprintPolicy {
        DISABLED(0), ENABLED(1);

        private final int code;

        FingerprintPolicy(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Linear search over values; an unknown code such as 7 falls back to
         * defaultFingerprintPolicy, that is DISABLED.
         */
        public static FingerprintPolicy fromCode(int code) {
            for (FingerprintPolicy policy : values()) {
                if (policy.code == code) {
                    return policy;
                }
            }
            return defaultFingerprintPolicy;
        }
    }

    /**
     * Interface fields are implicitly public static final; fromCode returns this for any code that
     * matches no policy.
     */
    FingerprintPolicy defaultFingerprintPolicy = FingerprintPolicy.DISABLED;

    void setFingerprintPolicy(FingerprintPolicy policy);

    FingerprintPolicy getFingerprintPolicy();
}
