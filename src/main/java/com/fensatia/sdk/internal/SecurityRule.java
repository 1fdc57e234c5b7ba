package com.fensatia.sdk.internal;

import java.util.List;

/** Turns a check group's outcome into a key and status for the server. */
interface SecurityRule {
    String getKey();

    String getStatus();

    List<ChecklistEntry> getDetails();

    boolean isAvailable();
}
