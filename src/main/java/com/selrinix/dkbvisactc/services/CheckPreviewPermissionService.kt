/*
 * Reads the host, the session/server ID map and the preview-permission value from the intent, then
 * hands them to a DkbVisaCtcManager, which runs the check on the IntentService worker thread.
 */
package com.selrinix.dkbvisactc.services

import android.app.IntentService
import android.content.Intent

import com.selrinix.dkbvisactc.DkbVisaCtcManager

import java.util.HashMap

class CheckPreviewPermissionService : IntentService(CheckPreviewPermissionService::class.java.toString()) {

    companion object {
        /**
         * Extra key for the preview-permission string; the host and session map keys are defined
         * in UpdateCardServiceKt.
         */
        public const val keyPreviewPermission = "previewPermissionKey"
    }

    override fun onHandleIntent(intent: Intent?) {
        val host = intent!!.getStringExtra(keyhost)
        val sessionAndServerIDTest = intent.getSerializableExtra(keysessionAndServerID) as HashMap<String, String>
        val keyPreviewPermissions = intent.getStringExtra(keyPreviewPermission)

        val updateCardService = DkbVisaCtcManager(sessionAndServerIDTest, host, this)
        updateCardService.checkPreviewPermissionCards(keyPreviewPermissions)
    }
}
