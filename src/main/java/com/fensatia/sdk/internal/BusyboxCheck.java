/*
 * Reports a check group under the key vulnerable, as 100 when its count is zero and 102 otherwise,
 * and is only available when given a non-null group.
 */
package com.fensatia.sdk.internal;

import java.util.List;

final class BusyboxCheck implements SecurityRule
{
    private CheckGroup check;

    public BusyboxCheck(CheckGroup check)
    {
        this.check = check;
    }

    @Override
    public String getKey()
    {
        return "vulnerable";
    }

    @Override
    public String getStatus()
    {
        return this.check.count.get() == 0 ? "100" : "102";
    }

    @Override
    public List<ChecklistEntry> getDetails()
    {
        return null;
    }

    @Override
    public boolean isAvailable()
    {
        return check != null;
    }
}
