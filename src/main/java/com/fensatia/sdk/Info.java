/*
 * Reports the SDK version and whether the OS runs with root privilege.
 */
package com.fensatia.sdk;

public interface Info {
    enum OsPrivilege { DEFAULT, ROOT }

    String getVersion();

    OsPrivilege getOsPrivilege();
}
