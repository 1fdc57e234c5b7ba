/*
 * Sends the user's confirmation or rejection of an authentication request, with its signed OTP, to
 * the server on the IntentService worker thread. It then broadcasts success or error locally.
 */
package com.selrinix.dkbsca.services

import android.app.IntentService
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.dkbscaclient.api.ScaServiceApi
import com.selrinix.dkbscaclient.model.ConfirmAuthRequest
import com.selrinix.dkbscaclient.model.RestStatusResponse
import java.io.Serializable
import java.util.HashMap

class VerifyLoginService : IntentService(VerifyLoginService::class.java.toString()) {
    private val TAG = "VerifyLoginService"

    override fun onHandleIntent(intent: Intent?) {
        val host = intent!!.getStringExtra("host")
        val api = ScaServiceApi(this, "${host!!}/dkb-api", intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>)
        // Defaults to the error action, so an exception or a non-success status still yields an
        // error broadcast.
        val broadcast = Intent(BROADCAST_VERIFY_LOGIN_ERROR)
        val confirmAuthRequest = ConfirmAuthRequest(intent.getStringExtra("signedOtp"), intent.getBooleanExtra("authConfirmed", false))
        val authId = intent.getStringExtra("authId")
        // Added before the call, so the reply says whether the user confirmed or rejected,
        // whichever action is finally sent.
        broadcast.putExtra("authConfirmed", confirmAuthRequest.authConfirmed as Serializable)
        try {
            val status = api.confirmAuthentication(authId!!, confirmAuthRequest).status
            if (status == RestStatusResponse.Status.sUCCESS)
                broadcast.action = BROADCAST_VERIFY_LOGIN_SUCCESS
        } catch (ignored: Throwable) {
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
    }
}
