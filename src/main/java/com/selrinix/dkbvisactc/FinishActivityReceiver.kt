/*
 * Closes VisaCtcActivity when its broadcast arrives; act must be assigned before registration, as
 * onCreate does.
 */
package com.selrinix.dkbvisactc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FinishActivityReceiver : BroadcastReceiver() {
    lateinit var act:VisaCtcActivity
    override fun onReceive(context: Context, intent: Intent) {
        act.finish()
    }
}
