/*
 * On each broadcast, hides the activity's loading spinner and has its TAN manager retrieve a TAN
 * for the intent's defaultSignMethod extra.
 */
package com.selrinix.dkbtan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.selrinix.dkbtan.TanActivity

class ToggleChipTanMethodReceiver : BroadcastReceiver() {
    private val TAG = "ToggleChipTanMethodRcv"
	/**
	 * Must be assigned before the first broadcast arrives, or onReceive throws.
	 */
	lateinit var act: TanActivity

    override fun onReceive(context: Context, intent: Intent) {
        act.hideLoadingSpinner() // hide loading animation
        val dkbTanManager = act.dkbTanManager
        dkbTanManager!!.retrieveTan(intent.getStringExtra("defaultSignMethod"))
    }

}
