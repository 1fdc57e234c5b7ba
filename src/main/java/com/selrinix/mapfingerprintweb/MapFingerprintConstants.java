/*
 * String constants naming JSON keys such as "credId" and "rejectId"; the class holds no logic.
 */
package com.selrinix.mapfingerprintweb;

public class MapFingerprintConstants {

    public static final String JSON_CRED_ID = "credId";
    public static final String JSON_DATA = "data";
    public static final String JSON_FLAG_ID = "flagId";
    public static final String JSON_ID = "id";
    public static final String JSON_REJECTED_ID = "rejectId";

}
