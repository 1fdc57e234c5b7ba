/*
 * Turns location fixes delivered to this receiver by the fused location client into country change
 * notifications. Each fix is reverse-geocoded to a country code and compared with the last code
 * kept by LocationPersistenceHandler. On a change, one notification is sent for each enabled card
 * whose country settings contain the new country, and then the new code is stored. The first known
 * country is only recorded, with no notification.
 */
package com.selrinix.dkbvisactc.countrycontrols

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Geocoder

import com.selrinix.dkb_utils.notifications.LocalNotificationHelper
import com.selrinix.dkbvisactc.R
import com.selrinix.dkbvisactc.objects.Country
import com.selrinix.dkbvisactc.utils.debug
import com.google.android.gms.location.LocationResult

import java.io.IOException

/**
 * <p>Receiver for changes to locations, i.e., when the phone enters or leaves a country. It gets the current country
 * from the {@link LocationResult} and sends a notification for every enabled card to inform the user of their new
 * location.</p>
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    /**
     * A new persistence handler is built for each broadcast, so the country settings that
     * getCountrySettings caches only last for this one call.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        debug(TAG, "Received location update")
        val locationPersistenceHandler = LocationPersistenceHandler(context)
        if (intent != null) {
            val action = intent.action
            if (ACTION_PROCESS_UPDATES == action) {
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    result.lastLocation?.let {
                        debug(TAG, "Location coordinates are: ${it.latitude}, ${it.longitude}")
                        try {
                            // Only one address is requested. An IOException here skips the rest of
                            // the update, so the stored country code stays as it was.
                            val addresses = Geocoder(context).getFromLocation(it.latitude, it.longitude, 1)
                            val address = addresses.getOrNull(0)
                            address?.let {
                                val lastKnownCountryCode = locationPersistenceHandler.getLastCountryShortcode()
                                // Notifies only when a known country changes to another one. For
                                // example, stored "DE" and geocoded "FR" sends notifications; "DE"
                                // again, or a null country code, does nothing.
                                if (lastKnownCountryCode.isNotEmpty() && it.countryCode != null && lastKnownCountryCode != it.countryCode) {
                                    debug(TAG, "Country change from $lastKnownCountryCode to ${it.countryCode}")
                                    // Ids count up from 0 for each card that is actually notified,
                                    // so the notifications sent in one broadcast get distinct ids;
                                    // the next broadcast starts again at 0.
                                    var notificationId = 0
                                    locationPersistenceHandler.getEnabledCards().forEach { cardNumber ->
                                        val countrySettings = locationPersistenceHandler.getCountrySettings(cardNumber)
                                        countrySettings.getCountry(it.countryCode)?.let { country ->
                                            sendNotification(context, country, cardNumber, notificationId)
                                            notificationId++
                                        }
                                    }
                                    // The new code is stored even when no enabled card's settings
                                    // contain the country.
                                    locationPersistenceHandler.storeLastCountryShortcode(it.countryCode)
                                } else if (lastKnownCountryCode.isEmpty() && it.countryCode != null) {
                                    // This is the first country seen, so it is only stored and no
                                    // notification is sent.
                                    locationPersistenceHandler.storeLastCountryShortcode(it.countryCode)
                                }
                            }
                        } catch (e: IOException) {
                            debug(TAG, "Country shortcode could not be determined")
                        }
                    }
                }
            }
        }
    }

    private fun sendNotification(context: Context, country: Country, cardNumber: String, notificationId: Int) {
        val channelId = context.getString(R.string.channel_id_visactc)
        // Chooses the positive or negative text by the country's enabled flag, with the card
        // number filled into the string.
        val message = if (country.enabled) {
            context.getString(R.string.cc_notification_message_positive, cardNumber)
        } else {
            context.getString(R.string.cc_notification_message_negative, cardNumber)
        }
        // The tap intent passes the country's enabled flag to
        // CountryChangeNotificationOnClickHandler under the key "isCountryEnabled".
        val intent = Intent(context, CountryChangeNotificationOnClickHandler::class.java)
            .putExtra("isCountryEnabled", country.enabled)
        LocalNotificationHelper.sendNotification(
            context,
            channelId,
            country.welcomeText,
            message,
            intent,
            notificationId
        )
    }
}

/**
 * Intent action of the location updates delivered to this receiver.
 */
const val ACTION_PROCESS_UPDATES = "com.selrinix.dkbvisactc.locationupdatespendingintent.action.PROCESS_UPDATES"

/**
 * Logging tag constant.
 */
private const val TAG = "LUBroadcastReceiver"
