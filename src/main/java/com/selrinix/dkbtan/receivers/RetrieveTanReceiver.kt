/*
 * Handles a retrieved TAN: hides the spinner, stores the Tan from the broadcast on the activity
 * and refreshes the content area.
 */
package com.selrinix.dkbtan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentManager

import com.selrinix.dkbtan.R
import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.TanFragment
import com.selrinix.dkbtan.objects.Tan

class RetrieveTanReceiver : BroadcastReceiver() {

    private val TAG = "RetrieveTanReceiver"

    lateinit var tanActivity: TanActivity
    lateinit var supportFragmentManager: FragmentManager


    override fun onReceive(context: Context, intent: Intent) {
        tanActivity.hideLoadingSpinner()
        tanActivity.tan = intent.getSerializableExtra("tan") as Tan

        // If the TAN screen is already shown, only its description is redrawn. Otherwise the
        // activity shows the TAN fragment with false, where the alias selection path passes true.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.frameLayoutContent)
        if (currentFragment is TanFragment) {
            currentFragment.renderDescription()
        } else {
            tanActivity.showTanFragment(false)
        }
    }

}
