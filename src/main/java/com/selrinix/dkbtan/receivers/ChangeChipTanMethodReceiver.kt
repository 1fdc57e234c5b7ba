/*
 * Restarts the host TanActivity through recreate on every broadcast received; act must be assigned
 * before the first broadcast arrives.
 */
package com.selrinix.dkbtan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.selrinix.dkbtan.TanActivity

class ChangeChipTanMethodReceiver : BroadcastReceiver() {

    private val TAG = "ChangeChipTanMethod"

    lateinit var act: TanActivity


    override fun onReceive(context: Context, intent: Intent) {
        act.recreate()
    }
}
