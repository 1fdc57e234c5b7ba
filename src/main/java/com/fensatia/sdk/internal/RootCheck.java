/*
 * Reports the check group's count under the key "compromise". The status is "100" when the count
 * is zero and "102" otherwise, and getDetails returns null.
 */
package com.fensatia.sdk.internal;

import java.util.List;

final class RootCheck implements SecurityRule {
    private final CheckGroup check;

    RootCheck(CheckGroup check) {
        this.check = check;
    }

    @Override
    public String getKey() {
        return "compromise";
    }

    @Override
    public String getStatus() {
        return this.check.count.get() == 0 ? "100" : "102";
    }

    @Override
    public List<ChecklistEntry> getDetails() {
        return null;
    }

    @Override
    public boolean isAvailable() {
        return check != null;
    }
}
