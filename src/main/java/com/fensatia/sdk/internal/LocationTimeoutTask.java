/*
 * Runs when the location wait expires. It stops the listener's updates, then reports the best fix
 * collected so far, or a timeout if none arrived. When the done flag is shared with the listener,
 * only whichever of the two sets it first invokes the callback.
 */
package com.fensatia.sdk.internal;

import android.location.Location;
import android.location.LocationListener;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class LocationTimeoutTask extends TimerTask
{
    final LocationSource.LocationCallback callback;
    final LocationSource outer;
    final LocationListener listener;
    final AtomicReference bestLocation;
    final AtomicBoolean done;

    LocationTimeoutTask(LocationSource locationSource,
                        LocationListener locationListener,
                        AtomicReference bestLocation,
                        AtomicBoolean done, LocationSource.LocationCallback callback) {
        this.outer = locationSource;
        this.listener = locationListener;
        this.bestLocation = bestLocation;
        this.done = done;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.outer.locationManager.removeUpdates(this.listener);
        Location location = (Location) this.bestLocation.get();
        // A best fix that exists when time runs out is delivered as a location, not as a timeout.
        if (location != null) {
            if (!this.done.getAndSet(true)) {
                this.callback.onLocation(location);
            }
            return;
        }
        if (!this.done.getAndSet(true)) {
            this.callback.onTimeout();
        }
    }
}
