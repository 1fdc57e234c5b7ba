/*
 * Answers a geolocation request with one fix that is both recent and accurate enough, or with an
 * error status. schedule validates the two parameters, needs a location permission and an enabled
 * provider, then tries the last known fixes; only if none qualifies does it arm a timer and
 * request updates. The listener and the timeout task share the best fix and a fulfilled flag, and
 * report through a GeolocationCallback that lets at most one result reach the caller.
 */
package com.fensatia.sdk.internal;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class GeolocationCheck implements TimeoutScheduler
{
    /**
     * Must hold exactly min_accuracy_meters and max_age_seconds; any other key is rejected by
     * validateParameters.
     */
    private final Map<String, String> params;
    private final LocationSource locator;

    GeolocationCheck(LocationSource locator, Map<String, String> params)
    {
        this.locator = locator;
        this.params = params;
    }

    @Override
    public final void schedule(final long timeout, final TimeoutScheduler.ResultCallback2 callback)
    {
        // Validate the supplied criteria
        final DeviceSink errors = validateParameters(params);
        // validateParameters returns the OK response on success, so any other value is an error to
        // forward with empty results.
        if (!errors.equals(StatusCode.toResponse(StatusCode.OK)))
        {
            callback.onResult("geolocation", Collections.<String, String>emptyMap(), errors);
            return;
        }

        /*
         * Retrieve the critical resources. If they are unavailable then error.
         */
        if (!PermissionChecker.hasPermissions(locator.context, "android.permission.ACCESS_FINE_LOCATION")
                && !PermissionChecker.hasPermissions(locator.context, "android.permission.ACCESS_COARSE_LOCATION"))
        {
            // Either fine or coarse location permission is enough; only when both are missing does
            // the request fail.
            callback.onResult("geolocation", Collections.<String, String>emptyMap(),
                    StatusCode.toResponse(StatusCode.PERMISSIONS_REQUIRED));
            return;
        }
        if (!locator.gpsEnabled && !locator.networkEnabled)
        {
            // One enabled provider is enough; SERVICE_DISABLED is reported only when GPS and
            // network are both off.
            callback.onResult("geolocation", Collections.<String, String>emptyMap(),
                    StatusCode.toResponse(StatusCode.SERVICE_DISABLED));
            return;
        }

        /*
         * Wait until either 1) a location that satisfies the constraints is
         * found, or 2) timeout expiration.
         */
        final long accuracy = Long.valueOf(params.get("min_accuracy_meters"));
        final long freshness = Long.valueOf(params.get("max_age_seconds"));
        // Every result goes through this wrapper so the immediate path, the listener and the
        // timeout cannot deliver twice.
        final GeolocationCallback callbackProxy = new GeolocationCallback(callback);

        // Abort if a sufficient previously found location is identified.
        Location fromNetwork = locator.locationManager.getLastKnownLocation("network");
        Location fromGps = locator.locationManager.getLastKnownLocation("gps");

        // The network fix is the default. GPS wins when it is sufficient, or when neither is
        // sufficient and the GPS fix is younger. For example, with limits of 50 m and 60 s, a
        // network fix 30 s old at 80 m and a GPS fix 10 s old at 100 m both fail, so the younger
        // GPS fix is kept.
        Location last = fromNetwork;
        if (fromNetwork == null)
        {
            last = fromGps;
        }
        else if (fromGps != null)
        {
            if (isSufficient(fromGps, accuracy, freshness))
            {
                last = fromGps;
            }
            else if (!isSufficient(fromNetwork, accuracy, freshness)
                    && LocationSource.fixAgeSeconds(fromGps) < LocationSource.fixAgeSeconds(fromNetwork))
            {
                last = fromGps;
            }
        }
        // A qualifying fix ends the request here, with no timer or updates started.
        if (isSufficient(last, accuracy, freshness))
        {
            callbackProxy.onLocation(last);
            return;
        }

        // Seeds the shared best fix with the chosen last known fix, which may be null.
        final AtomicReference<Location> best = new AtomicReference<Location>(last);
        final AtomicBoolean fulfilled = new AtomicBoolean(false);
        final Timer timer = new Timer("TransaktLocation");
        final LocationSource.TimedLocationListener listener =
                locator.new TimedLocationListener(locator.locationManager, timer, accuracy, freshness, callbackProxy, fulfilled, best);
        final LocationTimeoutTask timeoutTask =
                new LocationTimeoutTask(locator, listener, best, fulfilled, callbackProxy);

        // The timer is armed before updates are requested; timeout is in seconds, so 30 becomes
        // 30000 ms.
        timer.schedule(timeoutTask, TimeUnit.SECONDS.toMillis(timeout));
        if (locator.networkEnabled)
        {
            // Asks for a minimum interval of 1000 ms and a minimum distance of 1 m, with callbacks
            // delivered on the locator's looper.
            locator.locationManager.requestLocationUpdates("network", 1000L, 1.0F, listener, locator.looper);
        }
        if (locator.gpsEnabled)
        {
            locator.locationManager.requestLocationUpdates("gps", 1000L, 1.0F, listener, locator.looper);
        }
    }

    // A location is sufficient when it is both recent and accurate enough.
    private static boolean isSufficient(final Location location, final long accuracy, final long freshness)
    {
        // Both limits are strict, so a fix exactly max_age_seconds old fails. With a
        // min_accuracy_meters of 0 no fix passes, since accuracy is never below zero.
        return location != null
                && LocationSource.fixAgeSeconds(location) < freshness
                && location.getAccuracy() < accuracy;
    }

    /**
     * Checks parameter validity.
     *
     * @param params a set of critical eligibility criteria for the check
     * @return a status code that indicates the result of check evaluation
     */
    private DeviceSink validateParameters(final Map<String, String> params)
    {
        // Works on a copy of the keys, so removing from it leaves params intact. Missing keys are
        // reported before unsupported ones, and unsupported ones before corrupt values. For
        // example, {min_accuracy_meters, foo} reports max_age_seconds as missing.
        final List<String> required = new ArrayList<String>(params.keySet());
        for (final String each : new String[]{"min_accuracy_meters", "max_age_seconds"})
        {
            if (!required.remove(each))
            {
                return StatusCode.buildError(StatusCode.QueryError.PARAMETER_MISSING, each);
            }
        }
        if (!required.isEmpty())
        {
            return StatusCode.buildError(StatusCode.QueryError.PARAMETER_NOT_SUPPORTED, required.get(0));
        }
        if (!NumberValidator.isNonNegativeLong(params.get("min_accuracy_meters")))
        {
            return StatusCode.buildError(StatusCode.QueryError.PARAMETER_CORRUPT, "min_accuracy_meters");
        }
        if (!NumberValidator.isNonNegativeLong(params.get("max_age_seconds")))
        {
            return StatusCode.buildError(StatusCode.QueryError.PARAMETER_CORRUPT, "max_age_seconds");
        }
        return StatusCode.toResponse(StatusCode.OK);
    }

    /**
     * Guards the caller's callback so only the first of onLocation and onTimeout reaches it.
     */
    final class GeolocationCallback implements LocationSource.LocationCallback
    {
        private final TimeoutScheduler.ResultCallback2 callback;
        private AtomicBoolean delivered = new AtomicBoolean(false);

        GeolocationCallback(TimeoutScheduler.ResultCallback2 callback)
        {
            this.callback = callback;
        }

        @Override
        public final void onLocation(final Location location)
        {
            // getAndSet makes the check and the claim one atomic step, so a fix and a timeout
            // racing on different threads still yield one result.
            if (!delivered.getAndSet(true))
            {
                final Map<String, String> results = new HashMap<String, String>(4);
                // The timestamp is the delivery time in whole seconds, not the fix time.
                results.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
                results.put("accuracy_meters", String.valueOf(location.getAccuracy()));
                results.put("longitude", String.valueOf(location.getLongitude()));
                results.put("latitude", String.valueOf(location.getLatitude()));
                callback.onResult("geolocation", results, StatusCode.toResponse(StatusCode.OK));
            }
        }

        @Override
        public final void onTimeout()
        {
            if (!delivered.getAndSet(true))
            {
                callback.onResult("geolocation", Collections.<String, String>emptyMap(),
                        StatusCode.toResponse(StatusCode.TIMEOUT));
            }
        }
    }
}
