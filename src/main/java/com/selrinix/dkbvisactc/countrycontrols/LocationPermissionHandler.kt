package com.selrinix.dkbvisactc.countrycontrols

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.selrinix.dkbvisactc.R
import com.selrinix.dkbvisactc.VisaCtcActivity
import com.selrinix.dkbvisactc.VisaCtcNotificationFragment
import com.selrinix.mapcorepersistence.MapCorePersistenceManager

/**
 * Handles the location permission request process.
 */
class LocationPermissionHandler(
    val activity: VisaCtcActivity,
    val locationServicesManager: LocationServicesManager
) {

    /**
     * Set only when a denial was stored earlier and the system will no longer show the dialog; the
     * next denied result reads and clears it, so the settings hint appears once per such request.
     */
    private var pointUserToSettings: Boolean = false

    /**
     * Requests the location permissions that have not been granted yet.
     *
     * @return whether a new permission request has been initiated or not
     */
    fun requestLocationPermission(): Boolean {
        val fineLocationPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val backgroundLocationPermission =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val permissions = arrayListOf<String>()
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Background location is a separate permission only from Android 10 (Q), so it is never
        // requested on older versions; from Android 11 on it must be asked for after fine location
        // is granted, never in the same request.
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && backgroundLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        if (permissions.isNotEmpty()) {
            val persistenceManager = MapCorePersistenceManager.instance(activity)
            val permissionHasBeenDenied = persistenceManager.lookupBoolean(PERMISSION_HAS_BEEN_DENIED_PREF_KEY)
            // Only the first missing permission is checked. After a stored denial, false here
            // means the system suppresses the dialog and the request is denied at once.
            if (permissionHasBeenDenied
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])
            ) {
                pointUserToSettings = true
            }
            // Sent even when the dialog is suppressed; the immediate denial then shows the
            // settings hint in handlePermissionRequestResult.
            ActivityCompat.requestPermissions(
                activity,
                permissions.toTypedArray(),
                LOCATION_UPDATES_PERMISSION_REQUEST_CODE
            )
            return true
        }
        return false
    }

    /**
     * Tells the location manager to start location updates if the permission has been granted. Otherwise, the denial
     * is stored, the country change switch is turned off and, if the system no longer shows the permission request,
     * the user is pointed to the app settings with an information dialog.
     *
     * @param requestCode [Int] with the request code of the permission request
     * @param grantResults [IntArray] with the result(s) of the permission request
     */
    fun handlePermissionRequestResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == LOCATION_UPDATES_PERMISSION_REQUEST_CODE) {
            // An empty result array, as returned for an interrupted request, counts as a denial.
            // All requested permissions must be granted.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                locationServicesManager.requestLocationUpdates(activity.getCurrentCardNumber())
            } else {
                val persistenceManager = MapCorePersistenceManager.instance(activity)
                persistenceManager.store(PERMISSION_HAS_BEEN_DENIED_PREF_KEY, true)
                // The tag is the fragment class's toString(), so it must match the tag used when
                // the fragment was added.
                val fragment = activity.supportFragmentManager.findFragmentByTag(
                    VisaCtcNotificationFragment::class.java.toString()
                )
                if (fragment is VisaCtcNotificationFragment) {
                    fragment.setNotificationCountryChangeSwitch(false)
                }
                if (pointUserToSettings) {
                    pointUserToSettings = false
                    val builder = AlertDialog.Builder(activity)
                    builder
                        .setTitle(R.string.cc_permissions_hint_title)
                        .setMessage(R.string.cc_permissions_hint_message)
                        .setPositiveButton(R.string.cc_permissions_hint_positive_btn) { _, _ ->
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            // A "package:<packageName>" URI opens this app's own details page.
                            val uri = Uri.fromParts("package", activity.packageName, null)
                            intent.data = uri
                            activity.startActivity(intent)
                        }
                        .setNegativeButton(R.string.cc_permissions_hint_negative_btn) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .show()
                }
            }
        }
    }
}

/**
 * The code to use when requesting permission for location updates.
 */
private const val LOCATION_UPDATES_PERMISSION_REQUEST_CODE: Int = 55

/**
 * The key to use to store the information whether location permission has been denied before or not.
 */
private const val PERMISSION_HAS_BEEN_DENIED_PREF_KEY = "PERMISSION_HAS_BEEN_DENIED"
