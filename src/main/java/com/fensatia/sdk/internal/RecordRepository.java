/*
 * Storage of AppInfo records addressed by name, with listing of all names and all records.
 */
package com.fensatia.sdk.internal;

import java.util.Collection;
import java.util.List;

public interface RecordRepository {
    List<String> getNames();

    Collection<AppInfo> getAll();

    AppInfo getRecord(String name);

    void saveRecord(AppInfo appInfo);

    void removeRecord(String key);
}
