/*
 * Key strings for preferences that hide splash-screen country and wallet controls.
 */
package com.selrinix.mapcorepersistence

const val hideSplashScreenCountryControlsPrefKey = "hideSplashScreenCountryControls"

const val hideSplashScreenGooglePayPrefKey = "hideSplashScreenWallet"
