/*
 * Runs the requested device integrity checks and reports them as one device_integrity result.
 * schedule builds a CheckGroup for each requested key and stores it in the shared CheckState. It
 * then arms a daemon timer and registers a ChecksListener with the store. The listener turns the
 * finished groups into status strings through the SecurityRule classes, or reports TIMEOUT on
 * error. Its notified flag lets only the first of these reach the caller.
 */
package com.fensatia.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SecurityChecks implements TimeoutScheduler
{
    private CheckState store;
    /**
     * Maps check names to a value; only safetynet_signature uses it, passing it to
     * SafetyNetAttestation.
     */
    private final Map<String, String> checks;
    private final Context context;

    SecurityChecks(final CheckState store, final Map<String, String> checks, final Context context)
    {
        this.store = store;
        this.checks = checks;
        this.context = context;
    }

    @Override
    public final void schedule(final long timeout, final TimeoutScheduler.ResultCallback2 callback)
    {
        for (final Map.Entry<String, String> each : checks.entrySet())
        {
            final String key = each.getKey();
            final String value = each.getValue();

            CheckGroup check;
            switch (key)
            {
                case "root":
                    check = CheckFactory.root();
                    break;
                case "busybox":
                    check = CheckFactory.busybox();
                    break;
                case "blacklist_apps":
                    check = CheckFactory.blacklist(context);
                    break;
                case "safetynet_signature":
                    final Collection<SecurityCheck> safetychecks = new ArrayList<>();
                    safetychecks.add(
                            new SafetyNetAttestation(context, value, SecurityConfigImpl.getInstance()));
                    check = new CheckGroup(safetychecks, "safetynet_signature");
                    break;
                default:
                    // An unsupported key stops scheduling with an exception. Groups stored for
                    // earlier keys stay in the store, and no timer or listener is set up.
                    throw new RuntimeException("Specified security checklist is not supported");
            }
            // Groups are stored under their own key, so a later group with the same key replaces
            // an earlier one.
            this.store.checks.put(check.key, check);
        }

        // Wait until either 1) assessment completes, or 2) timeout expiration.
        final ChecksListener listener = new ChecksListener(callback);
        final Timer timer = new Timer("TransaktSecurityChecks", true);
        // The timer is handed to the listener before the timeout is scheduled and before the
        // listener is registered, so a result that arrives at once can still cancel it.
        listener.timer = timer;
        // As a daemon timer it does not keep the process alive; timeout is given in seconds.
        timer.schedule(this.store.new TimeoutTask(listener), TimeUnit.SECONDS.toMillis(timeout));
        this.store.addListener(listener);
    }

    final class ChecksListener implements CheckState.Listener
    {
        private Map<String, CheckGroup> results;
        private AtomicBoolean notified = new AtomicBoolean(false);
        private TimeoutScheduler.ResultCallback2 callback;
        private volatile Timer timer;

        ChecksListener(TimeoutScheduler.ResultCallback2 callback)
        {
            this.callback = callback;
        }

        @Override
        public final void onResults(final Map<String, CheckGroup> results)
        {
            cancelTimer();
            if (!notified.getAndSet(true))
            {
                this.results = results;

                final List<SecurityRule> rules = new ArrayList<SecurityRule>();
                // A check that was not requested yields a null group here. BlacklistAppsCheck and
                // BusyboxCheck then report unavailable, so collectResults skips them.
                rules.add(new BlacklistAppsCheck(results.get("blacklist_apps")));
                rules.add(new RootCheck(results.get("root")));
                rules.add(new BusyboxCheck(results.get("busybox")));
                rules.add(new SafetyNetCheck(results.get("safetynet_signature")));
                callback.onResult("device_integrity",
                        collectResults(rules),
                        StatusCode.toResponse(StatusCode.OK));
            }
        }

        @Override
        public final void onError()
        {
            cancelTimer();
            if (!notified.getAndSet(true))
            {
                // Any error reaches the caller as TIMEOUT with empty results.
                callback.onResult("device_integrity",
                        Collections.<String, String>emptyMap(),
                        StatusCode.toResponse(StatusCode.TIMEOUT));
            }
        }

        private void cancelTimer()
        {
            final Timer t = timer;
            if (t != null)
            {
                t.cancel();
            }
        }
    }

    /**
     * Collects individual check results into map
     *
     * @param rules list of security rules
     * @return map collection of collected results
     */
    private static Map collectResults(List<SecurityRule> rules)
    {
        // Each available rule adds its key and status, then any detail entries with non-empty
        // values. A later entry with the same key overwrites an earlier one.
        Map data = new HashMap(0);
        for (SecurityRule rule : rules)
        {
            if (rule.isAvailable())
            {
                data.put(rule.getKey(), rule.getStatus());

                final List<ChecklistEntry> details = rule.getDetails();
                if (details != null)
                {
                    for (ChecklistEntry entry : details)
                    {
                        if (!TextUtils.isEmpty(entry.value))
                        {
                            data.put(entry.key, entry.value);
                        }
                    }
                }
            }
        }
        return data;
    }
}
