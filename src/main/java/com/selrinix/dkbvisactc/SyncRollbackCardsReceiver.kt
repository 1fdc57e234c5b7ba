/*
 * On broadcast, asks the activity's manager to refresh the card snapshot that rollbackCardChanges
 * later restores after a failed update.
 */
package com.selrinix.dkbvisactc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SyncRollbackCardsReceiver : BroadcastReceiver() {
    lateinit var act:VisaCtcActivity

    override fun onReceive(context: Context, intent: Intent) {
        val dkbVisaCtcManager = act.dkbVisaCtcManager
        dkbVisaCtcManager.updateRollbackCardList(act)
    }
}
