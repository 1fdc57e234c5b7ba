/*
 * Only works when hosted by SplashScreenActivity: onViewCreated casts the activity to that type
 * and reads its host and sessionAndServerID, so the card controls screen starts with the same host
 * and session headers the splash screen holds.
 */
package com.selrinix.dkbsplashscreen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.selrinix.dkbvisactc.VisaCtcActivity

/**
 * Teaser for the country controls: opens card controls with the session of the splash screen, or
 * closes.
 */
class SplashScreenCountryControlsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_splashscreen_country_controls, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any other host activity makes this cast throw ClassCastException.
        val act = activity as SplashScreenActivity
        view.findViewById<TextView>(R.id.close_button).setOnClickListener { act.closeActivity() }
        view.findViewById<Button>(R.id.button).setOnClickListener {
            startActivity(Intent(act, VisaCtcActivity::class.java)
                .putExtra("host", act.host)
                .putExtra("sessionAndServerID", act.sessionAndServerID))
            // Host and session were already read from act into the intent, so closing the splash
            // screen afterwards does not affect what VisaCtcActivity receives.
            act.closeActivity()
        }
    }
}
