package com.fensatia.sdk.internal;

/** A service record: id and version, plus name, host, port and eSocket version from the server. */
public final class AppInfo {
    public String id;
    public String version = "0";
    public String name;
    public String hostname;
    public int port;
    public int esocketProtocolVersion = 263;
    public int retries = 3;
}
