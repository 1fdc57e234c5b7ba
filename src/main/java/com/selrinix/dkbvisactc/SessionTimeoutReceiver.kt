/*
 * Shows the session-timeout dialog; confirming or cancelling it broadcasts
 * "sessionTimeOutTriggered" and finishes the activity.
 */
package com.selrinix.dkbvisactc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SessionTimeoutReceiver : BroadcastReceiver() {
    lateinit var visaCtcActivity:VisaCtcActivity

    override fun onReceive(context: Context, intent: Intent) {
        val extra = intent.getStringExtra("accordingActivity")

        // Reacts only when the extra equals the class string that VisaCtcActivity sends when no
        // session is available. The extra must be present.
        if (extra!! == VisaCtcActivity::class.toString()){
            val sessionTimeoutException = visaCtcActivity.resources.getString(R.string.session_timeout_exception)
            visaCtcActivity.showErrorDialog(visaCtcActivity, sessionTimeoutException,
                DkbVisaCtcManager.SESSION_TIMEOUT_EXCEPTION)
        }
    }
}
