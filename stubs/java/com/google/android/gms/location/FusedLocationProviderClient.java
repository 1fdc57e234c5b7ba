package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the fused location provider (Play services app): keeps the PendingIntents registered
 * for updates, in process, and delivers a fix to them the way Play services does (a LocationResult
 * in the intent extra {@code com.google.android.gms.location.EXTRA_LOCATION_RESULT}).
 */
public class FusedLocationProviderClient {
    private static final Set<PendingIntent> registered = new LinkedHashSet<>();
    private final Context context;

    FusedLocationProviderClient(Context context) { this.context = context; }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        synchronized (registered) { registered.add(callbackIntent); }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        synchronized (registered) { registered.remove(callbackIntent); }
        return Tasks.forResult(null);
    }

    /** The PendingIntents that currently get updates. */
    public static Set<PendingIntent> registered() {
        synchronized (registered) { return Collections.unmodifiableSet(new LinkedHashSet<>(registered)); }
    }

    /** Delivers a location fix to every registered PendingIntent, as the provider does. */
    public static void deliver(Context context, Location location) throws PendingIntent.CanceledException {
        Intent fix = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        for (PendingIntent p : registered()) p.send(context, 0, fix);
    }
}
