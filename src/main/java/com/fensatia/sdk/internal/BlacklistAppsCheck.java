/*
 * Reports a check group's level as a status string under the key harmful_apps, and is only
 * available when given a non-null group.
 */
package com.fensatia.sdk.internal;

import java.util.List;

final class BlacklistAppsCheck implements SecurityRule
{
    private CheckGroup check;

    public BlacklistAppsCheck(CheckGroup check)
    {
        this.check = check;
    }

    @Override
    public String getKey()
    {
        return "harmful_apps";
    }

    @Override
    public String getStatus()
    {
        // Level 0 gives 100, 1 to 3 gives 101, 4 or 5 gives 102 and anything higher 103; a
        // negative level also gives 101.
        final int level = this.check.level.get();
        if (level == 0)
        {
            return "100";
        }
        if (level <= 3)
        {
            return "101";
        }
        if (level <= 5)
        {
            return "102";
        }
        return "103";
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
