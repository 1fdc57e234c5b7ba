/*
 * Reads the host from build config and builds a session header from that host's WebView cookie,
 * then uses the header to build a DkbVisaCtcManager and check the session. Depending on the
 * session check and the notification's "isCountryEnabled" extra, it starts either VisaCtcActivity,
 * with the session header and host as extras, or the app's launch intent. In the second case it
 * stores a flag in the companion object. Code that runs after login reads that flag once through
 * getOpenCardControlAfterLogin.
 */
package com.selrinix.dkbvisactc.countrycontrols

import android.app.IntentService
import android.content.Intent
import android.webkit.CookieManager
import com.selrinix.dkb_utils.BuildConfigUtils
import com.selrinix.dkbsessionmanager.DKBCookieManager
import com.selrinix.dkbvisactc.DkbVisaCtcManager
import com.selrinix.dkbvisactc.VisaCtcActivity

/**
 * Handles a tap on a country change notification: opens card control directly when a session is
 * available and the country is disabled, otherwise launches the app.
 */
class CountryChangeNotificationOnClickHandler : IntentService(CountryChangeNotificationOnClickHandler::class.java.toString()) {

    override fun onHandleIntent(intent: Intent?) {
        val hostName: String = BuildConfigUtils.getBuildConfigValue(this, "HOST") as String
        val sessionHeader =
            DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(this, hostName, CookieManager.getInstance().getCookie(hostName))
        val dkbVisaCtcManager = DkbVisaCtcManager(sessionHeader, hostName, this)
        // If the extra is absent, it defaults to true, which always takes the launch-app branch
        // and stores false.
        val isCountryEnabled = intent!!.getBooleanExtra("isCountryEnabled", true)

        val newIntent = if (DkbVisaCtcManager.checkSessionAvailability(dkbVisaCtcManager, hostName) && !isCountryEnabled) {
            Intent(this, VisaCtcActivity::class.java)
                .putExtra("sessionAndServerID", sessionHeader)
                .putExtra("host", hostName)
        } else {
            // The flag is set only on this path. It is true when the country is disabled but no
            // session is available, so card control can open once the user has logged in.
            openCardControlAfterLogin = !isCountryEnabled
            val context = baseContext
            val pm = context.packageManager
            pm.getLaunchIntentForPackage(context.packageName)!!
        }

        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance at the top instead of stacking a new one.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(newIntent)
    }

    companion object {
        private fun setOpenCardControlAfterLogin(value: Boolean) {
            openCardControlAfterLogin = value
        }

        private var openCardControlAfterLogin = false

        /**
         * Reading clears the flag, so only the first caller after a notification tap sees true and
         * later calls return false.
         */
        fun getOpenCardControlAfterLogin() : Boolean {
            val returnable = openCardControlAfterLogin
            openCardControlAfterLogin = false
            return returnable
        }
    }
}
