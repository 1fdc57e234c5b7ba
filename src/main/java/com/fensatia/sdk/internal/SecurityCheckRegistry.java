/*
 * Holds configuration profiles keyed by name, turns each one into a service, and keeps a map of
 * registered entries.
 */
package com.fensatia.sdk.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class SecurityCheckRegistry implements ServiceRegistry
{
    private final Map<String, Map<String, String>> profiles;
    private final Map<String, Profile.Entry> handlers;
    private final Context context;

    public SecurityCheckRegistry(Map<String, Map<String, String>> profiles, Context context) {
        this.profiles = profiles;
        this.handlers = new HashMap<>();
        this.context = context;
    }

    @Override
    public final Collection<TimeoutScheduler> getServices() {
        Collection<TimeoutScheduler> services = new ArrayList<>();
        // Each call builds new service objects, one per profile key, in the key set's iteration
        // order. The "device_integrity" key gets SecurityChecks with a fresh CheckState and that
        // profile's settings; any other key gets a TimeoutErrorScheduler named after it.
        for (String key : this.profiles.keySet()) {
            if (key.equals("device_integrity")) {
                services.add(new SecurityChecks(new CheckState(), this.profiles.get(key), this.context));
            } else {
                services.add(new TimeoutErrorScheduler(key));
            }
        }
        return services;
    }

    @Override
    public final void register(String key, Profile.Entry entry) {
        this.handlers.put(key, entry);
    }

    @Override
    public final Map<String, Profile.Entry> getEntries() {
        // Returns the live map, so callers see later registrations; register replaces any entry
        // with the same key.
        return this.handlers;
    }
}
