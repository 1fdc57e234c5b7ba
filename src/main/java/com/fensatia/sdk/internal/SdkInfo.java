/*
 * Answers Info queries. The version is a constant, the same string ClientInfoProvider reports as
 * its client version. The OS privilege comes from CheckState, and SecurityConfig decides which
 * root signal is read.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Info;
import com.fensatia.sdk.SecurityConfig;

public final class SdkInfo implements Info {
    private static int lastSlot = 0;
    private static int nextSlot = 1;
    private final CheckState rootState;
    private final SecurityConfig securityConfig;

    public SdkInfo(CheckState checkState, SecurityConfig securityConfig) {
        this.rootState = checkState;
        this.securityConfig = securityConfig;
    }

    @Override // com.fensatia.sdk.Info
    public final String getVersion() {
        int i = lastSlot + 125;
        nextSlot = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int i3 = nextSlot + 13;
        lastSlot = i3 % 128;
        if (i3 % 2 == 0) {
            return "2.9.5";
        }
        ((SdkInfo) null).superHashCode();
        return "2.9.5";
    }

    @Override // com.fensatia.sdk.Info
    public final Info.OsPrivilege getOsPrivilege() {
        CheckState checkState = this.rootState;
        // The legacy flag chooses between the legacy check's stored level and rootStatus(). Both
        // give an int in which 1 means rooted.
        boolean legacyRootCheckingEnabled = this.securityConfig.isLegacyRootCheckingEnabled();
        int state;
        if (legacyRootCheckingEnabled) {
            int i = lastSlot + 19;
            nextSlot = i % 128;
            if (i % 2 != 0) {
                state = checkState.legacyCheck.level.get();
            } else {
                state = checkState.legacyCheck.level.get();
                int length = ((Object[]) null).length;
            }
        } else {
            state = checkState.rootStatus();
        }
        // Only the value 1 maps to ROOT. Any other value, for example 0 or 2, gives DEFAULT.
        if (state == 1) {
            int i3 = nextSlot + 61;
            lastSlot = i3 % 128;
            int i4 = i3 % 2;
            Info.OsPrivilege osPrivilege = Info.OsPrivilege.ROOT;
            int i5 = lastSlot + 23;
            nextSlot = i5 % 128;
            if (i5 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return osPrivilege;
        }
        return Info.OsPrivilege.DEFAULT;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
