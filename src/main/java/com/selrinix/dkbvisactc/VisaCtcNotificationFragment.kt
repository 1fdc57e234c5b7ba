package com.selrinix.dkbvisactc

/**
 * Preference key for the location-dependent notifications hint.
 */
private const val LOCATION_DEPENDENT_NOTIFICATIONS_HINT_PREF_KEY = "LOCATION_DEPENDENT_NOTIFICATIONS_HINT"
private const val ENABLE_COUNTRY_CHANGE_NOTIFICATIONS = "enableCountryChangeNotifications"
private const val TAG = "VisaCtcNotifsFragment"
