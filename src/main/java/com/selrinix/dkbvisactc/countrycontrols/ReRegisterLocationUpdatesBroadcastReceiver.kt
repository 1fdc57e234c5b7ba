package com.selrinix.dkbvisactc.countrycontrols

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.selrinix.dkbvisactc.utils.debug

/**
 * This broadcast receiver is used to restart the location updates if they are enabled for at least one card.
 */
class ReRegisterLocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    /**
     * Calls {@link LocationServicesManager#reRegisterLocationUpdates()} to restart location updates if necessary.
     *
     * @param context [Context] given by the {@link BroadcastReceiver}
     */
    override fun onReceive(context: Context, intent: Intent?) {
        debug(TAG, "Received location update")
        // A new manager reads the enabled cards from persistence, so this works without an
        // existing instance. It does nothing if no card is enabled.
        LocationServicesManager(context).reRegisterLocationUpdates()
    }
}

/**
 * Logging tag constant.
 */
private const val TAG = "ReregLocUpdReceiver"
