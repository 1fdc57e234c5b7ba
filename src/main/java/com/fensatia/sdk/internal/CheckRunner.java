/*
 * Answers a refresh by building one registry from the header map and one from the payload map,
 * then putting their services into a single list. Each service is scheduled with the same timeout.
 * Each answer is wrapped in a Profile.Entry and registered back into the registry its service came
 * from. A shared countdown calls the listener with the entries of both registries once the last
 * service has answered.
 */
package com.fensatia.sdk.internal;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the server's context query: runs the queried checks of CheckRegistry (header items such
 * as geolocation) and SecurityCheckRegistry (device integrity) and reports both sets of results once all
 * have answered.
 */
public final class CheckRunner implements ServiceRefresher {
    private final Context context;

    public CheckRunner(Context context) {
        this.context = context;
    }

    @Override
    public void refresh(Map<String, Map<String, String>> serviceHeaders, Map<String, Map<String, String>> servicePayloads,
            long timeoutValue, final RefreshListener listener) {
        final ServiceRegistry headers = new CheckRegistry(serviceHeaders, context, Looper.getMainLooper());
        final ServiceRegistry payloads = new SecurityCheckRegistry(servicePayloads, context);
        final List<TimeoutScheduler> checks = new ArrayList<>(headers.getServices());
        // Services before this index came from headers, so the index alone picks the registry. For
        // example, 2 header and 3 payload services give headerCount 2, and i = 3 routes to
        // payloads.
        final int headerCount = checks.size();
        checks.addAll(payloads.getServices());
        final AtomicInteger left = new AtomicInteger(checks.size());
        // With no services nothing would count down, so the listener is called at once with the
        // empty entries.
        if (checks.isEmpty()) listener.onRefreshed(headers.getEntries(), payloads.getEntries());
        for (int i = 0; i < checks.size(); i++) {
            final ServiceRegistry registry = i < headerCount ? headers : payloads;
            // Answers may come in any order, so only the atomic countdown reaching 0 triggers the
            // listener.
            checks.get(i).schedule(timeoutValue, (name, values, status) -> {
                Profile.Entry entry = new Profile.Entry();
                entry.attributes = values;
                entry.key = status;
                registry.register(name, entry);
                if (left.decrementAndGet() == 0) listener.onRefreshed(headers.getEntries(), payloads.getEntries());
            });
        }
    }
}
