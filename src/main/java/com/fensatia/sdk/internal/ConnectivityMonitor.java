/*
 * Tells a StateHandler.Observer whether airplane mode is on and whether a network is present. The
 * constructor picks an airplane-mode reader by API level. isActive polls ConnectivityManager
 * directly. setObserver registers a broadcast receiver that, on every connectivity-change
 * broadcast, reads both values afresh and pushes them to the observer. The receiver is an inner
 * class, so it shares the monitor's checker and manager.
 */
package com.fensatia.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

public final class ConnectivityMonitor implements StateHandler {
    /**
     * This shared filter and the action test in onReceive use the same action string, so the
     * receiver reacts only to the broadcasts it was registered for.
     */
    private static final IntentFilter CONNECTIVITY_FILTER = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    private static int lastSlot = 0;
    private static int nextSlot = 1;
    private final AirplaneChecker airplaneChecker;
    /**
     * This may be null if the system service is unavailable; isActive and the receiver both test
     * it before use.
     */
    final ConnectivityManager connectivityManager;
    private final Context context;

    static final class GlobalAirplaneChecker implements AirplaneChecker {
        private static int lastSlot = 0;
        private static int nextSlot = 1;
        private final ContentResolver resolver;

        GlobalAirplaneChecker(ContentResolver contentResolver) {
            this.resolver = contentResolver;
        }

        @Override // com.fensatia.sdk.internal.ConnectivityMonitor.AirplaneChecker
        public final boolean isAirplaneModeOn() {
            // A missing setting reads as the default 0, and any non-zero value counts as airplane
            // mode on.
            if (Settings.Global.getInt(this.resolver, "airplane_mode_on", 0) == 0) {
                int i = nextSlot + 5;
                lastSlot = i % 128;
                if (i % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                return false;
            }
            int i2 = nextSlot + 3;
            lastSlot = i2 % 128;
            int i3 = i2 % 2;
            return true;
        }
    }

    static final class SystemAirplaneChecker implements AirplaneChecker {
        private static int lastSlot = 0;
        private static int nextSlot = 1;
        private final ContentResolver resolver;

        SystemAirplaneChecker(ContentResolver contentResolver) {
            this.resolver = contentResolver;
        }

        @Override // com.fensatia.sdk.internal.ConnectivityMonitor.AirplaneChecker
        public final boolean isAirplaneModeOn() {
            // This is the same test against the older Settings.System table, used below API 17.
            if ((Settings.System.getInt(this.resolver, "airplane_mode_on", 0) != 0 ? 'A' : 'M') == 'A') {
                int i = lastSlot + 15;
                nextSlot = i % 128;
                int i2 = i % 2;
                int i3 = lastSlot + 7;
                nextSlot = i3 % 128;
                int i4 = i3 % 2;
                return true;
            }
            return false;
        }
    }

    static {
        int i = nextSlot + 3;
        lastSlot = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    public ConnectivityMonitor(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // From API 17 the airplane-mode setting lives in Settings.Global, so the reader is chosen
        // once here and never changes.
        if (Build.VERSION.SDK_INT >= 17) {
            this.airplaneChecker = new GlobalAirplaneChecker(context.getContentResolver());
        } else {
            this.airplaneChecker = new SystemAirplaneChecker(context.getContentResolver());
        }
    }

    @Override // com.fensatia.sdk.internal.StateHandler
    public final void setObserver(StateHandler.Observer observer) {
        // Each call registers a new receiver for the given observer. This class keeps no reference
        // to the receivers, so every observer passed in keeps receiving callbacks.
        this.context.registerReceiver(new ConnectivityReceiver(observer), CONNECTIVITY_FILTER);
        int i = lastSlot + 83;
        nextSlot = i % 128;
        if ((i % 2 == 0 ? (char) 21 : 'O') != 'O') {
            int i2 = 79 / 0;
        }
    }

    @Override // com.fensatia.sdk.internal.StateHandler
    public final boolean isActive() {
        ConnectivityManager connectivityManager = this.connectivityManager;
        // Active means only that the manager exists and reports some active NetworkInfo; whether
        // that network is actually connected is not checked.
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            int i = nextSlot + 53;
            lastSlot = i % 128;
            int i2 = i % 2;
            int i3 = lastSlot + 91;
            nextSlot = i3 % 128;
            if (i3 % 2 != 0) {
                return true;
            }
            ((ConnectivityMonitor) null).superHashCode();
            return true;
        }
        int i6 = lastSlot + 75;
        nextSlot = i6 % 128;
        int i7 = i6 % 2;
        return false;
    }

    interface AirplaneChecker {
        boolean isAirplaneModeOn();
    }

    final class ConnectivityReceiver extends BroadcastReceiver {
        private static int lastSlot = 0;
        private static int nextSlot = 1;
        private final StateHandler.Observer listener;

        ConnectivityReceiver(StateHandler.Observer observer) {
            this.listener = observer;
        }

        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            int i = lastSlot + 17;
            nextSlot = i % 128;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            // A null intent or null action is ignored, and only the connectivity action leads to
            // onChanged.
            if (intent == null) {
                return;
            }
            if (intent.getAction() != null) {
                int i2 = nextSlot + 55;
                lastSlot = i2 % 128;
                int i3 = i2 % 2;
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // The first argument is the airplane-mode flag. The second is network
                    // presence, computed the same way as in isActive.
                    this.listener.onChanged(ConnectivityMonitor.this.airplaneChecker.isAirplaneModeOn(), (ConnectivityMonitor.this.connectivityManager != null ? 'N' : '-') == 'N' && ConnectivityMonitor.this.connectivityManager.getActiveNetworkInfo() != null);
                }
            }
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
