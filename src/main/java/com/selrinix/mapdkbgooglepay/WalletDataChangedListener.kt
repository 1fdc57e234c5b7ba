/*
 * Reacts to wallet data changes by asking for the active wallet id and comparing it with
 * manager.walletID. First sightings, changes and failed lookups are announced through local
 * broadcasts.
 */
package com.selrinix.mapdkbgooglepay

import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.tapandpay.TapAndPay

internal class WalletDataChangedListener(private val manager: GooglePayManager) : TapAndPay.DataChangedListener {
    override fun onDataChanged() {
        manager.tapAndPay.getActiveWalletId(manager.googleApiClient)
                .setResultCallback(object : ResultCallback<TapAndPay.GetActiveWalletIdResult> {
                    override fun onResult(walletIdResult: TapAndPay.GetActiveWalletIdResult) {
                        val status = walletIdResult.status
                        if (status.isSuccess) {
                            // first time
                            if (manager.walletID.isNullOrEmpty()) {
                                Log.d("activeWalletId_1", "Success")
                                manager.walletID = walletIdResult.activeWalletId
                                if (!manager.ephemeralCardID.isNullOrEmpty()) {
                                    LocalBroadcastManager.getInstance(manager.context!!).sendBroadcast(Intent("startPushProvisioning").apply {
                                        putExtra("displayCardName", manager.displayCardName)
                                        putExtra("lastFourDigits", manager.lastFourDigits)
                                        putExtra("ephemeralCardId", manager.ephemeralCardID)
                                    })
                                }
                            } else if (manager.walletID != walletIdResult.activeWalletId) {
                                Log.d("activeWalletId_2", "Success")
                                manager.walletID = walletIdResult.activeWalletId
                                LocalBroadcastManager.getInstance(manager.context!!).sendBroadcast(Intent("walletListener"))
                            }
                        } else {
                            Log.d("activeWalletId_1", "Failed")
                            // Clearing the id makes the next successful lookup take the first-time
                            // branch again.
                            manager.walletID = ""
                            LocalBroadcastManager.getInstance(manager.context!!).sendBroadcast(Intent("walletListener"))
                        }
                    }
                })
    }
}
