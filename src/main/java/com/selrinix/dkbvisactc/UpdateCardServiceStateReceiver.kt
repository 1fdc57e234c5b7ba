/*
 * After a card update, reads card state back into every open card screen. Each screen is found by
 * its class-name tag, which is the tag the activity uses when adding it, and is synced after 500
 * ms. The settings, notification and country screens are re-enabled first, undoing the
 * disableControls call made when the change was sent. The start page only resyncs its current
 * view.
 */
package com.selrinix.dkbvisactc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.fragment.app.Fragment
import com.selrinix.dkbvisactc.countrycontrols.VisaCtcCountrySettingsFragment

class UpdateCardServiceStateReceiver : BroadcastReceiver() {
    lateinit var act:VisaCtcActivity

    override fun onReceive(context: Context, intent: Intent) {
        // A Handler created here binds to the main looper that delivers local broadcasts, so the
        // lookups and syncs run after the current dispatch has returned.
        Handler().post {
            //sync Start page controls
            val startPageFragment =
                act.supportFragmentManager.findFragmentByTag(VisaCtcStartPageFragment::class.java.toString())

            if (startPageFragment is VisaCtcStartPageFragment) {
                startPageFragment.syncCurrentViewStateControls(500)
            }

            // sync Settings controls
            val settingsFragment =
                act.supportFragmentManager.findFragmentByTag(VisaCtcSettingsFragment::class.java.toString())

            if (settingsFragment is VisaCtcSettingsFragment) {
                settingsFragment.enableControls()
                settingsFragment.syncControls(500)
            }

            // sync Notification controls
            val notifFragment =
                act.supportFragmentManager.findFragmentByTag(VisaCtcNotificationFragment::class.java.toString())

            if (notifFragment is VisaCtcNotificationFragment) {
                notifFragment.enableControls()
                notifFragment.syncControls(500)
            }

            // sync Country Settings controls
            val countrySettingsFragment = act.supportFragmentManager.findFragmentByTag(
                VisaCtcCountrySettingsFragment::class.java.toString()
            )

            if (countrySettingsFragment is VisaCtcCountrySettingsFragment) {
                countrySettingsFragment.enableControls()
                countrySettingsFragment.syncControls(500)
            }
        }
    }
}
