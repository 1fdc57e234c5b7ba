/*
 * Keeps one process-wide listener per event kind in static fields, which SDK code in this package
 * reads through the package-private getters while applications replace them through the public
 * setters. The static initializer builds six fallback listeners and installs them, so connection,
 * register, auth, notify, TData and OTP lookups return a non-null object until a setter stores
 * something else. Fingerprint and app multifactor listeners get no fallback and stay null until
 * set. Each fallback only calls SdkLogger.log at level 5, which writes nothing unless the
 * configured logger reports debug mode.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Auth;
import com.fensatia.sdk.ConnectionContext;
import com.fensatia.sdk.Notify;
import com.fensatia.sdk.Otp;
import com.fensatia.sdk.Service;
import com.fensatia.sdk.TData;
import com.fensatia.sdk.listener.AppMultifactorListener;
import com.fensatia.sdk.listener.AuthListener;
import com.fensatia.sdk.listener.ConnectionListener;
import com.fensatia.sdk.listener.FingerprintListener;
import com.fensatia.sdk.listener.NotifyListener;
import com.fensatia.sdk.listener.OtpListener;
import com.fensatia.sdk.listener.RegisterListener;
import com.fensatia.sdk.listener.TDataListener;

/**
 * Holds the listeners registered with the SDK. Until a listener is set, most
 * kinds use a default one that only logs that no listener was set.
 */
public final class ListenerRegistry {
    /**
     * Fallback instances, created once in the static initializer and kept apart from the current
     * listeners below.
     */
    private static final NotifyListener defaultNotifyListener;
    private static final OtpListener defaultOtpListener;
    private static final TDataListener defaultTDataListener;
    private static final AuthListener defaultAuthListener;
    private static final RegisterListener defaultRegisterListener;
    private static final ConnectionListener defaultConnectionListener;
    /**
     * No fallback exists for these two, so their getters return null until the matching setter
     * runs.
     */
    private static FingerprintListener fingerprintListener;
    private static AppMultifactorListener appMultifactorListener;
    private static NotifyListener notifyListener;
    private static OtpListener otpListener;
    private static TDataListener tDataListener;
    private static AuthListener authListener;
    private static RegisterListener registerListener;
    private static ConnectionListener connectionListener;
    static {
        // Each fallback method ignores its arguments and only logs the missing listener; through
        // SdkLogger.log this is written only when a debug-enabled logger is set.
        defaultConnectionListener = new ConnectionListener() {
            @Override
            public final void onConnected(final ConnectionContext connectionContext) {
                SdkLogger.log(5, "ConnectionListener not set");
            }

            @Override
            public final void onDisconnected(final ConnectionContext connectionContext) {
                SdkLogger.log(5, "ConnectionListener not set");
            }
        };
        defaultRegisterListener = new RegisterListener() {
            @Override
            public final void onRegister(final Service service) {
                SdkLogger.log(5, "RegisterListener not set");
            }

            @Override
            public final void onUnregister(final Service service) {
                SdkLogger.log(5, "RegisterListener not set");
            }
        };
        defaultAuthListener = new AuthListener() {
            @Override
            public final void onAuthReceived(final Service service, final Auth auth) {
                SdkLogger.log(5, "AuthListener not set");
            }
        };
        defaultNotifyListener = new NotifyListener() {
            @Override
            public final void onNotify(final Service service, final Notify notify) {
                SdkLogger.log(5, "NotifyListener not set");
            }
        };
        defaultTDataListener = new TDataListener() {
            @Override
            public final void onTData(final Service service, final TData tData) {
                SdkLogger.log(5, "TDataListener not set");
            }
        };
        defaultOtpListener = new OtpListener() {
            @Override
            public final void onOtpUpdated(final Service service, final Otp otp) {
                SdkLogger.log(5, "RegisterListener not set");
            }
        };
        // Installing the fallbacks here means the getters for these six kinds return null only if
        // a caller later passes null to a setter.
        ListenerRegistry.connectionListener = ListenerRegistry.defaultConnectionListener;
        ListenerRegistry.registerListener = ListenerRegistry.defaultRegisterListener;
        ListenerRegistry.authListener = ListenerRegistry.defaultAuthListener;
        ListenerRegistry.notifyListener = ListenerRegistry.defaultNotifyListener;
        ListenerRegistry.tDataListener = ListenerRegistry.defaultTDataListener;
        ListenerRegistry.otpListener = ListenerRegistry.defaultOtpListener;
    }

    /**
     * Setters overwrite the current listener with no check, so only one listener per kind is held;
     * passing null stores null rather than restoring the fallback.
     */
    public static void setConnectionListener(final ConnectionListener connectionListener) {
        ListenerRegistry.connectionListener = connectionListener;
    }

    /**
     * Read by package code when it dispatches an event; the result is whatever the last setter
     * stored, or the fallback.
     */
    static ConnectionListener getConnectionListener() {
        return ListenerRegistry.connectionListener;
    }

    public static void setRegisterListener(final RegisterListener registerListener) {
        ListenerRegistry.registerListener = registerListener;
    }

    static RegisterListener getRegisterListener() {
        return ListenerRegistry.registerListener;
    }

    public static void setAuthListener(final AuthListener authListener) {
        ListenerRegistry.authListener = authListener;
    }

    static AuthListener getAuthListener() {
        return ListenerRegistry.authListener;
    }

    public static void setNotifyListener(final NotifyListener notifyListener) {
        ListenerRegistry.notifyListener = notifyListener;
    }

    static NotifyListener getNotifyListener() {
        return ListenerRegistry.notifyListener;
    }

    public static void setTDataListener(final TDataListener tDataListener) {
        ListenerRegistry.tDataListener = tDataListener;
    }

    static TDataListener getTDataListener() {
        return ListenerRegistry.tDataListener;
    }

    public static void setOtpListener(final OtpListener otpListener) {
        ListenerRegistry.otpListener = otpListener;
    }

    static OtpListener getOtpListener() {
        return ListenerRegistry.otpListener;
    }

    public static void setFingerprintListener(final FingerprintListener fingerprintListener) {
        ListenerRegistry.fingerprintListener = fingerprintListener;
    }

    /**
     * Unlike most getters here this one is public, and it may return null because no fallback is
     * installed.
     */
    public static FingerprintListener getFingerprintListener() {
        return ListenerRegistry.fingerprintListener;
    }

    public static void setAppMultifactorListener(final AppMultifactorListener appMultifactorListener) {
        ListenerRegistry.appMultifactorListener = appMultifactorListener;
    }

    /**
     * Returns null until setAppMultifactorListener has run.
     */
    static AppMultifactorListener getAppMultifactorListener() {
        return ListenerRegistry.appMultifactorListener;
    }
}
