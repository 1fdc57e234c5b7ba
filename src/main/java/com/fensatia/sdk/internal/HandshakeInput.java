package com.fensatia.sdk.internal;

/** Fields of the service handshake (HandshakeMessage) and of its legacy form. */
public final class HandshakeInput {
    public String clientId;
    public String clientType;
    public String appVersion;
    public String appLanguage;
    public String platform;
    public String osVersion;
    public String deviceModel;
    public String deviceName;
    public String rootStatus;
    public String appMultifactor;
    public boolean androidFingerprint;
    public String secureDataKey;
}
