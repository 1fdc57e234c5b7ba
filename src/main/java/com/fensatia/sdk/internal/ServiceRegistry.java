package com.fensatia.sdk.internal;

import java.util.Collection;
import java.util.Map;

/**
 * Represents a stateful register of services.
 */
public interface ServiceRegistry {

    /**
     * Gets the registered services.
     *
     * @return The registered services.
     */
    Collection<TimeoutScheduler> getServices();

    /**
     * Gets the entries for the registered services.
     *
     * @return The entries for the registered services.
     */
    Map<String, Profile.Entry> getEntries();

    /**
     * Registers the specified entry under the specified service name.
     *
     * @param serviceName The service name.
     * @param entry       The entry.
     */
    void register(String serviceName, Profile.Entry entry);
}
