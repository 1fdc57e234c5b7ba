/*
 * Fetches card rules by reading the host and session/server ID map from the intent and calling
 * DkbVisaCtcManager.getRules on the IntentService worker thread.
 */
package com.selrinix.dkbvisactc.services

import android.app.IntentService
import android.content.Intent

import com.selrinix.dkbvisactc.DkbVisaCtcManager

import java.util.HashMap

class GetCardService : IntentService(GetCardService::class.java.toString()) {

    override fun onHandleIntent(intent: Intent?) {
        // These literal keys match the values of keyhost and keysessionAndServerID.
        val host = intent?.getStringExtra("host")
        val sessionAndServerID = intent?.getSerializableExtra("sessionAndServerID") as HashMap<String, String>
        val dkbVisaCtcManager = DkbVisaCtcManager(sessionAndServerID, host, this)
        dkbVisaCtcManager.getRules()
    }
}
