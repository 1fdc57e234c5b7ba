/*
 * Reports the key "safetynet_status" with the group's level as decimal text, plus one detail
 * entry, "safetynet_signature", that carries the group's jws.
 */
package com.fensatia.sdk.internal;

import java.util.Collections;
import java.util.List;

final class SafetyNetCheck implements SecurityRule {
    private final CheckGroup check;

    SafetyNetCheck(CheckGroup check) {
        this.check = check;
    }

    @Override
    public String getKey() {
        return "safetynet_status";
    }

    @Override
    public String getStatus() {
        // For example, a level of 3 gives the status "3".
        return String.valueOf(this.check.level.get());
    }

    @Override
    public List<ChecklistEntry> getDetails() {
        return Collections.singletonList(new ChecklistEntry("safetynet_signature", check.jws));
    }

    @Override
    public boolean isAvailable() {
        return check != null;
    }
}
