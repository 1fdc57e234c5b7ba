package com.fensatia.sdk.internal;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The device check groups and their results; legacyCheck is the root group of legacy root checking. */
public final class CheckState {
    final Map<String, CheckGroup> checks = new ConcurrentHashMap<>();
    final CheckGroup legacyCheck = CheckFactory.root();
    final CopyOnWriteArrayList<StatusObserver> observers = new CopyOnWriteArrayList<>();
    AtomicInteger status = new AtomicInteger();
    private Listener callback;

    interface Listener {
        void onResults(Map<String, CheckGroup> results);

        void onError();
    }

    void setCallback(Listener callback) {
        this.callback = callback;
    }

    /** Runs every group; the listener gets the results once all have answered. */
    void addListener(final Listener listener) {
        final AtomicInteger left = new AtomicInteger(checks.size());
        if (checks.isEmpty()) listener.onResults(checks);
        for (CheckGroup group : checks.values()) {
            group.run(() -> {
                if (left.decrementAndGet() == 0) listener.onResults(checks);
            });
        }
    }

    /** Level of a group, 0 when the group has not been asked for. */
    int checkResult(String key) {
        CheckGroup group = checks.get(key);
        return group == null ? 0 : group.level.get();
    }

    int rootStatus() {
        return checkResult("root");
    }

    /** Forwards results to the listener it was made with, when there is one. */
    final class StatusObserver implements Listener {
        private final Listener target;

        StatusObserver(Listener target) {
            this.target = target;
        }

        @Override
        public void onResults(Map<String, CheckGroup> results) {
            if (target != null) target.onResults(results);
        }

        @Override
        public void onError() {
            if (target != null) target.onError();
        }
    }

    /** Reports a timeout to the listener when the checks take too long. */
    final class TimeoutTask extends TimerTask {
        private final Listener listener;

        TimeoutTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onError();
        }
    }
}
