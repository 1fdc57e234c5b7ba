/*
 * Stores the TanMethod from the broadcast on the activity and starts the matching next step in
 * dkbTanManager: push TAN lists aliases first, flicker chipTAN toggles the chip method, and any
 * other defined method retrieves a TAN directly.
 */
package com.selrinix.dkbtan.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.selrinix.dkbtan.TanActivity
import com.selrinix.dkbtan.objects.TanMethod

class DefaultSignMethodReceiver : BroadcastReceiver() {

    private val TAG = "DefaultSignMethodRcv"

    lateinit var act: TanActivity


    override fun onReceive(context: Context, intent: Intent) {
        // The extra must be a TanMethod, or the cast throws.
        act.defaultSignMethod = intent.getSerializableExtra("defaultSignMethod") as TanMethod

        // UNDEFINED starts no request.
        if (TanMethod.UNDEFINED == act.defaultSignMethod) {
            return
        } else if (TanMethod.PUSHTAN == act.defaultSignMethod) {
            act.dkbTanManager!!.listTanAliases()
        } else if (TanMethod.CHIPTAN_FLICKER == act.defaultSignMethod) {
            act.dkbTanManager!!.toggleChipTanMethod(act.defaultSignMethod.value)
        } else {
            act.dkbTanManager!!.retrieveTan(act.defaultSignMethod.value)
        }
    }
}
