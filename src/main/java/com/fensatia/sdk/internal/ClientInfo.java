package com.fensatia.sdk.internal;

/** Facts about the app and device the SDK reports, and its service addresses. */
public interface ClientInfo {
    String getPackageName();

    String getVersionName();

    String getVersionCode();

    String getAppLabel();

    String getSenderId();

    String getPlatform();

    String getManufacturer();

    String getModel();

    String getLocale();

    String getOsName();

    String getSdkVersion();

    String getClientVersion();

    String getServerAddress();

    String getEndpointPath();

    String getClientType();

    boolean isFeatureSupported();
}
