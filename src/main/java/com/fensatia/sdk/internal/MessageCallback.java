package com.fensatia.sdk.internal;

import java.util.Vector;

/** Receives the decoded messages of the main channel. */
public interface MessageCallback extends ResultSource {
    void onConnected();

    void onEvent(AuthEvent authEvent);

    void onAppUpdate(AppInfo update);

    void onAppsSynced(AppListUpdate update);

    boolean handleMessage(Vector vector);
}
