/*
 * Fetches the pending authentication requests for this installation on the IntentService worker
 * thread. It reports back through a single local result broadcast. That broadcast carries the
 * caller's login flag and, when exactly one request is pending, that request wrapped as
 * PENDING_AUTH.
 */
package com.selrinix.dkbsca.services

import android.app.IntentService
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.dkb_utils.InstallationID
import com.selrinix.dkbsca.DkbScaManager
import com.selrinix.dkbscaclient.api.ScaServiceApi
import com.selrinix.dkbscaclient.model.PendingAuth
import com.selrinix.dkbscaclient.model.PendingAuthResponse
import java.util.HashMap

class PendingAuthService : IntentService(PendingAuthService::class.java.toString()) {
    private val TAG = "PendingAuthService"

    override fun onHandleIntent(intent: Intent?) {
        val host = intent!!.getStringExtra("host")!!
        val api = ScaServiceApi(this, "$host/dkb-api", (intent.getSerializableExtra("sessionAndServerID") as? HashMap<String, String>)!!)
        val broadcast = Intent(BROADCAST_PENDING_AUTH_RESULT)
        // Echoes the caller's login flag, defaulting to false, so the reply carries it whatever
        // happens to the request.
        broadcast.putExtra("userLoggedIn", intent.getBooleanExtra("userLoggedIn", false))
        try {
            val pendingAuthResponse = api.listPendingAuthRequests(InstallationID(applicationContext).getInstallationID())
            if (pendingAuthResponse.status == PendingAuthResponse.Status.sUCCESS) {
                val r = pendingAuthResponse.entity as Array<PendingAuth>
                // With zero or several pending requests, a non-success status or an exception, the
                // broadcast goes out without a PENDING_AUTH extra.
                if (r.size == 1)
                    broadcast.putExtra("PENDING_AUTH", DkbScaManager.PendingAuthWrapper(r[0]))
            }
        } catch (ignored: Throwable) {
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
    }
}
