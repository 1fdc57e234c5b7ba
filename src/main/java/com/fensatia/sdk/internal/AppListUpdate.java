package com.fensatia.sdk.internal;

/** The services the server lists for this device. */
public final class AppListUpdate {
    public AppInfo[] services;
}
