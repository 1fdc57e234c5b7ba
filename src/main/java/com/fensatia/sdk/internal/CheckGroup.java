package com.fensatia.sdk.internal;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/** Checks run together: level is the highest result, count the checks that found something. */
public final class CheckGroup {
    final Collection<SecurityCheck> checks;
    final String key;
    final AtomicInteger level = new AtomicInteger();
    final AtomicInteger count = new AtomicInteger();
    volatile String jws;

    CheckGroup(Collection<SecurityCheck> checks, String key) {
        this.checks = checks;
        this.key = key;
    }

    /** Runs every check; done runs once all have answered (at once for an empty group). */
    void run(final Runnable done) {
        final AtomicInteger left = new AtomicInteger(checks.size());
        if (checks.isEmpty()) done.run();
        for (SecurityCheck check : checks) {
            check.check(new AttestationCallback() {
                @Override
                public void onResult(int result) {
                    if (result == 1) count.incrementAndGet();
                    level.accumulateAndGet(result, Math::max);
                    if (left.decrementAndGet() == 0) done.run();
                }

                @Override
                public void onJwsResult(String value) {
                    jws = value;
                }
            });
        }
    }
}
