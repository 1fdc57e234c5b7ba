/*
 * Plain holder for the main-channel handshake fields; every field is a String, null until set, and
 * nothing here checks or formats the values.
 */
package com.fensatia.sdk.internal;

/** Fields of the main-channel handshake (HandshakeOps). */
public final class HandshakeInfo {
    public String version;
    public String appType;
    public String osPrivilege;
    public String osVersion;
    public String osType;
    public String deviceLanguage;
    public String deviceMake;
    public String deviceModel;
    public String applicationVersion;
    public String applicationName;
    public String applicationPackage;
    public String applicationBuild;
    public String providerId;
    public String osPrivilegeContext;
}
