/*
 * Holds the SDK settings the app provides. The access point and multifactor capabilities may only
 * be set while no ConnectionManager instance exists. The messaging id may change later and can
 * trigger a protocol operation on a running manager.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Config;
import com.fensatia.sdk.MultifactorConfig;
import com.fensatia.sdk.SecurityConfig;

public final class SdkConfig implements Config {
    private String googleCloudMessagingId;
    String appMultifactorCapabilities;
    String accessPoint;

    @Override
    public final void setGoogleCloudMessagingId(String googleCloudMessagingId) {
        this.googleCloudMessagingId = googleCloudMessagingId;
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager == null)
            return;

        // The protocol operation runs only once the manager's connect count has reached 3, and it
        // runs synchronously on the caller's thread; before that, the new id is only stored.
        if (3 > manager.connectCount.get())
            return;

        new ProtocolOperation(manager).run();
    }

    @Deprecated
    @Override
    public final String getGoogleCloudMessagingId() {
        return this.googleCloudMessagingId;
    }

    @Override
    public final void setAccessPoint(String accessPoint) {
        // Null and empty values are rejected before the started check, so they fail with
        // IllegalArgumentException even after startup.
        if (accessPoint == null || accessPoint.length() == 0)
            throw new IllegalArgumentException(SdkLogger.joinMessage("Access point should have " +
                "length of 36"));
        if (null != ConnectionManager.getInstance())
            throw new IllegalStateException(SdkLogger.joinMessage("Access point should be set " +
                "before TransaktSDK is started"));
        this.accessPoint = accessPoint;
    }

    @Override
    public final void setAppMultifactorCapabilities(String capabilities) {
        if (null != ConnectionManager.getInstance())
            throw new IllegalStateException(SdkLogger.joinMessage("App multifactor capabilities " +
                "should be set before TransaktSDK is started"));
        this.appMultifactorCapabilities = capabilities;
    }

    @Override
    public final MultifactorConfig getMultifactorConfig() {
        return MultifactorConfigImpl.getInstance();
    }

    @Override
    public final SecurityConfig getSecurityConfig() {
        return SecurityConfigImpl.getInstance();
    }

}
