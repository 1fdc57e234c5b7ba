/*
 * Turns a map of per-check configurations into schedulers and keeps a map of registered handlers.
 * Each call to getServices builds a new list in the iteration order of the configs keys. The
 * geolocation key gets a GeolocationCheck over a new LocationSource bound to the stored context
 * and looper. Every other key gets a TimeoutErrorScheduler carrying that key.
 */
package com.fensatia.sdk.internal;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class CheckRegistry implements ServiceRegistry
{
    private final Map<String, Map<String, String>> configs;
    private final Map<String, Profile.Entry> handlers;
    private final Context context;
    private final Looper looper;

    public CheckRegistry(Map<String, Map<String, String>> configs, Context context, Looper looper)
    {
        this.configs = configs;
        this.handlers = new HashMap<String, Profile.Entry>();
        this.context = context;
        this.looper = looper;
    }

    @Override
    public final Collection<TimeoutScheduler> getServices()
    {
        final Collection<TimeoutScheduler> checks = new ArrayList<TimeoutScheduler>();
        for (final String key : configs.keySet())
        {
            switch (key)
            {
                case "geolocation":
                    final LocationSource locator = new LocationSource(context, looper);
                    checks.add(new GeolocationCheck(locator, configs.get(key)));
                    break;
                default:
                    checks.add(new TimeoutErrorScheduler(key));
                    break;
            }
        }
        return checks;
    }

    @Override
    public final void register(final String key, final Profile.Entry handler)
    {
        // A second registration under the same key replaces the first.
        handlers.put(key, handler);
    }

    @Override
    public final Map<String, Profile.Entry> getEntries()
    {
        // Returns the live map, so later register calls show up in it.
        return handlers;
    }
}
