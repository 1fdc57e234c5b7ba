/*
 * Stores maps of string sets under a set key, and backs the pinned-certificate path for protocol
 * versions from 1.2 up to but not including 1.4.
 */
package com.fensatia.sdk.internal;

import java.util.Map;
import java.util.Set;

public interface SettingsStore {
    void putValues(String setKey, String entryKey, Map<String, Set<String>> values);

    String getValue(String setKey);

    Map<String, Set<String>> getValues(String setKey);

    void removeValues(String setKey);
}
