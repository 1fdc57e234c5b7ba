/*
 * Performs one device-binding call per intent on the IntentService worker thread. It reads the
 * host, the session map and the key and device fields from the extras. It reports the outcome in a
 * local broadcast whose action alone tells success from error.
 */
package com.selrinix.dkbsca.services

import android.app.IntentService
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrinix.dkbscaclient.api.ScaServiceApi
import com.selrinix.dkbscaclient.model.DeviceBindingRequest
import com.selrinix.dkbscaclient.model.RestStatusResponse
import java.util.HashMap

class BindDeviceService : IntentService(BindDeviceService::class.java.toString()) {
    private val TAG = "BindDeviceService"

    override fun onHandleIntent(intent: Intent?) {
        val host = intent!!.getStringExtra("host")
        val sessionAndServerID = intent.getSerializableExtra("sessionAndServerID") as HashMap<String, String>
        val api = ScaServiceApi(this, "${host!!}/dkb-api", sessionAndServerID)
        // Starts as the error action, so a non-success status or a thrown exception still sends a
        // broadcast; the action changes only on success.
        val broadcast = Intent(BROADCAST_BIND_DEVICE_ERROR)
        try {
            val deviceBindingRequest = DeviceBindingRequest(intent.getStringExtra("keyAlias"), intent.getStringExtra("publicKey"),
                    intent.getStringExtra("instId"), intent.getStringExtra("deviceName"), intent.getStringExtra("deviceId"))
            val status = api.bindDevice(deviceBindingRequest).status
            if (status == RestStatusResponse.Status.sUCCESS)
                broadcast.action = BROADCAST_BIND_DEVICE_SUCCESS
        } catch (ignored: Throwable) {
        }
        // Runs after the try whatever its outcome, so every intent that gets past extra parsing
        // produces exactly one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
    }
}
