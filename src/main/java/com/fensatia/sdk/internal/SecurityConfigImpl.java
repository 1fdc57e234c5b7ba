/*
 * Process-wide holder for two settings: the legacy root-checking flag and the SafetyNet API key.
 * getInstance creates the single instance on first use and returns it on later calls. Both setters
 * consult ConnectionManager and throw IllegalStateException once its connectCount reaches the
 * limit. When no manager exists, the new value is always accepted. The getters return the stored
 * values, with false and null as the defaults.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.SecurityConfig;

public final class SecurityConfigImpl implements SecurityConfig {
    private static int cycle;
    /**
     * Created lazily by getInstance. The private constructor leaves getInstance as the only way to
     * obtain an instance.
     */
    private static SecurityConfigImpl INSTANCE;
    private static int seed = 1;
    private boolean legacyRootCheckingEnabled = false;
    private String safetyNetKey;

    private SecurityConfigImpl() {
    }

    public static SecurityConfigImpl getInstance() {
        int i = cycle + 25;
        seed = i % 128;
        int i2 = i % 2;
        if (INSTANCE == null) {
            INSTANCE = new SecurityConfigImpl();
        }
        SecurityConfigImpl instance = INSTANCE;
        int i1 = cycle + 35;
        seed = i1 % 128;
        int i3 = i1 % 2;
        return instance;
    }

    @Override
    public final void setLegacyRootCheckingEnabled(boolean z) {
        ConnectionManager instance = ConnectionManager.getInstance();
        if (instance != null) {
            int i = cycle + 81;
            seed = i % 128;
            int i2 = i % 2;
            boolean notConnected;
            // A connectCount below 3 counts as not connected. For example, 2 lets the flag change,
            // while 3 or more throws.
            if (3 > instance.connectCount.get()) {
                int i3 = seed + 71;
                cycle = i3 % 128;
                int i4 = i3 % 2;
                notConnected = true;
            } else {
                notConnected = false;
            }
            if (!notConnected) {
                throw new IllegalStateException(SdkLogger.joinMessage("Legacy root check settings should not be set while TransaktSDK is connected"));
            }
        }
        // Reached only when no manager exists or the count check passed.
        this.legacyRootCheckingEnabled = z;
    }

    @Override
    public final boolean isLegacyRootCheckingEnabled() {
        int i = cycle + 123;
        seed = i % 128;
        int i2 = i % 2;
        boolean z = this.legacyRootCheckingEnabled;
        int i1 = seed + 11;
        cycle = i1 % 128;
        if (i1 % 2 == 0) {
            return z;
        }
        ((SecurityConfigImpl) null).superHashCode();
        return z;
    }

    @Override
    public final void setSafetyNetApiKey(String str) {
        // Uses the same guard as setLegacyRootCheckingEnabled, but the limit compared with
        // connectCount is chosen on the next lines as either 3 or 4.
        ConnectionManager instance = ConnectionManager.getInstance();
        if (instance != null) {
            int i = seed + 61;
            cycle = i % 128;
            boolean notConnected = i % 2 != 0 ? 4 > instance.connectCount.get() : 3 > instance.connectCount.get();
            if (!notConnected) {
                int i3 = seed + 109;
                cycle = i3 % 128;
                int i4 = i3 % 2;
                throw new IllegalStateException(SdkLogger.joinMessage("SafetyNet API key should not be set while TransaktSDK is connected"));
            }
        }
        // Any value is stored, including null, and getSafetyNetApiKey returns it as given.
        this.safetyNetKey = str;
        int i1 = cycle + 73;
        seed = i1 % 128;
        if (i1 % 2 != 0) {
            return;
        }
        ((SecurityConfigImpl) null).superHashCode();
    }

    @Override
    public final String getSafetyNetApiKey() {
        int i = seed + 3;
        cycle = i % 128;
        String str;
        if (i % 2 == 0) {
            str = this.safetyNetKey;
        } else {
            str = this.safetyNetKey;
            ((SecurityConfigImpl) null).superHashCode();
        }
        int i1 = seed + 17;
        cycle = i1 % 128;
        if (i1 % 2 == 0) {
            return str;
        }
        ((SecurityConfigImpl) null).superHashCode();
        return str;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
