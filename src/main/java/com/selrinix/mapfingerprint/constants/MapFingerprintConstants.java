package com.selrinix.mapfingerprint.constants;

/**
 * MapFingerprint String Constants.
 */
public class MapFingerprintConstants {

    /** Default value. */
    public static final int RESULT_CANCELED = 0;

    /** Simply success. */
    public static final int RESULT_OK = -1;

    /** First user-defined result. */
    public static final int RESULT_FIRST_USER = 1;

    /** Credentials storage. */
    public static final String CREDENTIALS_STORAGE = "$CLX_MAP_uue7BgB0vUKrFVABnZBiiSwepMC9OJEA";
    /**
     * Kept distinct from CREDENTIALS_STORAGE; changing either key leaves values stored under the
     * old key unread.
     */
    public static final String REJECTED_CREDENTIALS_STORAGE  = "$CLX_MAP_REJECT_uue7BgB0vUKrFVABnZBiiSwepMC9OJEA";

    /** Intent extra keys. */
    public static final String INTENT_EXTRA_DID_CANCEL_FINGERPRINT = "CLX_MAP_DID_CANCEL_FINGERPRINT";

}
