/*
 * Collects a location fix from Android's LocationManager under a time limit. The constructor
 * checks once whether the GPS and network providers are enabled, so those flags do not follow
 * later changes. TimedLocationListener keeps the most accurate fix it sees. As soon as a fix is
 * both fresh and accurate enough, it cancels the timer, stops updates and reports that fix through
 * LocationCallback. The shared done flag lets only the first reporter among holders of that flag
 * call the callback.
 */
package com.fensatia.sdk.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class LocationSource
{

	final Context context;
	final Looper looper;
	final LocationManager locationManager;
	final boolean gpsEnabled, networkEnabled;

	LocationSource(Context context, Looper looper)
	{
		this.context = context;
		this.looper = looper;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Returns the fix's age in whole seconds. On API 17 and above it uses the monotonic
	 * elapsed-realtime clock; below that it uses wall-clock time, which a clock change can skew.
	 * Each side is truncated before subtracting, so now at 10.9 s and a fix at 9.1 s gives 10 - 9
	 * = 1.
	 */
	static long fixAgeSeconds(Location location)
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
				TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos())
						- TimeUnit.NANOSECONDS.toSeconds(location.getElapsedRealtimeNanos()) :
				TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
				- TimeUnit.MILLISECONDS.toSeconds(location.getTime()));
	}

	final class TimedLocationListener implements LocationListener
	{

		private final LocationManager locationManager;
		private final Timer timer;
		private final long maxAgeMs, accuracyThreshold;
		private final LocationCallback callback;
		private final AtomicReference<Location> bestLocation;
		private final AtomicBoolean done;

		TimedLocationListener(LocationManager locationManager,
							  Timer timer,
							  long accuracyThreshold,
							  long maxAgeMs,
							  LocationCallback callback,
							  AtomicBoolean done,
							  AtomicReference<Location> bestLocation)
		{
			this.callback = callback;
			this.locationManager = locationManager;
			this.timer = timer;
			this.accuracyThreshold = accuracyThreshold;
			this.maxAgeMs = maxAgeMs;
			this.done = done;
			this.bestLocation = bestLocation;
		}

		@Override
		public final void onLocationChanged(Location location)
		{
			// keep a reference to the most accurate fix
			Location currentBestLocation = bestLocation.get();
			// A lower getAccuracy value is a smaller error radius, so only a strictly smaller
			// value replaces the stored fix, and ties keep the earlier one.
			if (currentBestLocation == null || location.getAccuracy() < currentBestLocation.getAccuracy())
				bestLocation.set(location);

			// if the fix is recent and accurate enough, cancel the scheduled task and
			// report the result
			if (location != null && TimeUnit.SECONDS.toMillis(fixAgeSeconds(location)) < maxAgeMs &&
					location.getAccuracy() < accuracyThreshold)
			{
				// The age test is strict: an age of one second becomes 1000 ms and passes only if
				// maxAgeMs exceeds 1000. Cancelling the timer drops a pending timeout task, and
				// done still guards the case where that task is already running.
				timer.cancel();
				locationManager.removeUpdates(this);
				if (!done.getAndSet(true))
					callback.onLocation(location);
			}
		}

		@Override public final void onStatusChanged(String provider, int status, Bundle extras)
		{
			// no event triggered on updates for this provider
		}

		@Override public final void onProviderEnabled(String provider)
		{
			// no event triggered on updates for this provider
		}

		@Override public final void onProviderDisabled(String provider)
		{
			// no event triggered on updates for this provider
		}

	}

	interface LocationCallback
	{
		void onLocation(Location location);
		void onTimeout();
	}

}
