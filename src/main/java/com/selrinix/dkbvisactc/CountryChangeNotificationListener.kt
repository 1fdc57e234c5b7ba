package com.selrinix.dkbvisactc

import android.widget.CompoundButton

import com.selrinix.mapcorepersistence.MapCorePersistenceManager

/**
 * Listener for changes in the 'Notify when entering countries' switch
 */
internal class CountryChangeNotificationListener(private val fragment: VisaCtcNotificationFragment) :
        CompoundButton.OnCheckedChangeListener {

    /**
     * Starts or stops location updates for the current card. As long as the location dependent notifications
     * hint has not been stored as shown, the hint dialog is displayed first and the change is applied on confirm.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Kept in a Runnable so it can run at once or later, when the hint dialog is confirmed.
        val runnable = Runnable {
            if (!isChecked) {
                fragment.act.locationServicesManager.removeLocationUpdates(fragment.act.getCurrentCardNumber())

            } else if (!fragment.act.locationPermissionHandler.requestLocationPermission()) {
                // Updates start here only when requestLocationPermission() returns false;
                // otherwise this call starts nothing.
                fragment.act.locationServicesManager.requestLocationUpdates(fragment.act.getCurrentCardNumber())
            }
        }

        // Until the hint flag is stored as true, every toggle goes through the hint dialog first.
        if (!MapCorePersistenceManager.instance(fragment.context)
                        .lookupBoolean("LOCATION_DEPENDENT_NOTIFICATIONS_HINT")) {
            fragment.showLocationDependentNotificationsHint(runnable)
        } else {
            runnable.run()
        }
    }

}
