/*
 * String sets kept under keys; StoredCertificates reads Base64 certificates through getSet.
 */
package com.fensatia.sdk.internal;

import java.util.Set;

public interface StringSets {
    void addValue(String setKey, String entryKey, String value);

    void clearKey(String key);

    void removeKey(String key);

    Set<String> getSet(String key);

    Set<String> loadSet(String key);
}
