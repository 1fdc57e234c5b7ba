package com.selrinix.dkbvisactc.countrycontrols

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.selrinix.dkbvisactc.objects.CountrySettings
import com.selrinix.dkbvisactc.utils.debug
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

/**
 * <p>Handles the registration and deregistration for location updates with the {@link FusedLocationProviderClient}.</p>
 *
 * @constructor
 * @param context a {@link Context} instance used to access the location services and the persistence
 */
class LocationServicesManager(val context: Context) {

    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Each manager has its own persistence handler and therefore its own country settings cache.
     */
    private val locationPersistenceHandler = LocationPersistenceHandler(context)

    /**
     * Marks the card as enabled and registers with the {@link FusedLocationProviderClient} for location updates, using
     * the request configured with {@link #createLocationRequest()} and the {@link PendingIntent} returned by
     * {@link #getPendingIntent()}.
     */
    fun requestLocationUpdates(cardNumber: String) {
        debug(TAG, "Starting location updates")
        // The card is marked first, so reRegisterLocationUpdates and removeLocationUpdates see it
        // as enabled.
        locationPersistenceHandler.storeCardAsEnabled(cardNumber)
        // All cards share one registration through the same PendingIntent. Registering again
        // replaces the earlier request with that PendingIntent instead of adding another.
        fusedLocationClient.requestLocationUpdates(createLocationRequest(), getPendingIntent())
    }

    /**
     * Registers for location updates again if they are currently enabled for at least one card.
     */
    fun reRegisterLocationUpdates() {
        if (locationPersistenceHandler.isAtLeastOneCardEnabled()) {
            debug(TAG, "Restarting location updates")
            fusedLocationClient.requestLocationUpdates(createLocationRequest(), getPendingIntent())
        }
    }

    /**
     * Marks the card as disabled and deregisters from the {@link FusedLocationProviderClient} location updates, using
     * the {@link PendingIntent} returned by {@link #getPendingIntent()}, once no card is enabled anymore.
     */
    fun removeLocationUpdates(cardNumber: String) {
        locationPersistenceHandler.removeCardAsEnabled(cardNumber)
        // Updates serve every enabled card, so they are removed only once the last card is
        // disabled.
        if (!locationPersistenceHandler.isAtLeastOneCardEnabled()) {
            debug(TAG, "Removing location updates")
            fusedLocationClient.removeLocationUpdates(getPendingIntent())
        }
    }

    /**
     * Returns whether country change notifications are enabled or not for the specified card.
     *
     * @param cardNumber [String] with the card number for which the notification status should be retrieved
     */
    fun areCountryChangeNotificationsEnabled(cardNumber: String): Boolean {
        return locationPersistenceHandler.isCardEnabled(cardNumber)
    }

    /**
     * @return the country settings that should be applied for the specified card
     */
    fun getCountrySettings(cardNumber: String): CountrySettings {
        return locationPersistenceHandler.getCountrySettings(cardNumber)
    }

    /**
     * Sets up the location request: updates every 5 minutes, at most once per minute, with high accuracy and only
     * after the location has changed by at least {@link #SMALLEST_DISPLACEMENT} meters.
     */
    private fun createLocationRequest(): LocationRequest {
        return LocationRequest().apply {
            // 5 * 60 * 1000 = 300000 ms normally, and no faster than 60000 ms.
            interval = UPDATE_INTERVAL
            fastestInterval = FASTEST_UPDATE_INTERVAL
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            smallestDisplacement = SMALLEST_DISPLACEMENT
        }
    }

    /**
     * Returns a {@link PendingIntent} that causes the {@link LocationUpdatesBroadcastReceiver} to be launched.
     *
     * @return [PendingIntent] with an intent that triggers the {@link LocationUpdatesBroadcastReceiver}
     */
    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = ACTION_PROCESS_UPDATES
        // The fixed request code 0 and the same action and component give an equal PendingIntent
        // on every call, which lets removeLocationUpdates find the registration.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}

/**
 * Location request update interval of 5 minutes.
 */
private const val UPDATE_INTERVAL = 5 * 60 * 1000L

/**
 * Location request update interval of 1 minute.
 */
private const val FASTEST_UPDATE_INTERVAL = 60 * 1000L

/**
 * Location requests will only return updates if the location has changed by this amount or more.
 */
private const val SMALLEST_DISPLACEMENT = 50.0f

/**
 * Logging tag constant.
 */
private const val TAG = "LocationServicesManager"
