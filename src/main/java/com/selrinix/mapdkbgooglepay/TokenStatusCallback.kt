/*
 * Counts getTokenStatus results for a batch of tokens and, once the count reaches the batch size,
 * sends one local broadcast with the collected extras. Each result increments the shared
 * resultCounter and writes cardWalletState and ephemeralCardID into the shared localIntent. The
 * Ref holders are changed in place, so callbacks given the same holders see each other's progress.
 * Because extras are overwritten, the broadcast carries the values written by the last result to
 * arrive.
 */
package com.selrinix.mapdkbgooglepay

import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenDetails
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.tapandpay.TapAndPay

import java.io.Serializable

import kotlin.jvm.internal.Ref

/**
 * token status callback
 * */
internal class TokenStatusCallback<R : Result>(private val task: GooglePayManager.GetCardWalletStateAccordingEphemeralCardID,
                                               private val
                                               successCallBackReceived: Ref.BooleanRef,
                                               private val
                                               resultCounter: Ref.IntRef,
                                               private val
                                               localIntent: Intent,
                                               private val
                                               tokenDetail: TokenDetails,
                                               private val
                                               tokenDetailSize: Ref.IntRef,
                                               private val
                                               params: Array<String>) : ResultCallback<TapAndPay.GetTokenStatusResult> {
    override fun onResult(tokenStatusResult: TapAndPay.GetTokenStatusResult) {
        var status = tokenStatusResult.status
        if (status.isSuccess) {
            // Marks that some result in the batch succeeded, so later failures still write state
            // 1.
            successCallBackReceived.element = true
            resultCounter.element++
            var tokenState = tokenStatusResult.tokenStatus.tokenState
            var isSelected = tokenStatusResult.tokenStatus.isSelected
            localIntent.putExtra("cardWalletState", 1)
            localIntent.putExtra("ephemeralCardID",
                    task.manager.tokenReferenceID_EphemeralCardId_Map[tokenDetail.tokenReferenceID!!])

            Log.d(task.manager.TAG, "getTokenStatus is selected: $isSelected")
        } else {
            // Failures are counted too, so the batch still completes when some lookups fail.
            resultCounter.element++
            if (successCallBackReceived.element) {
                localIntent.putExtra("cardWalletState", 1)
            } else {
                // Only reached while no success has arrived yet. A null answer from the install
                // check falls through to -9, the same as false.
                if (task.manager.isGoogleWalletAppInstalledOrNot(task.manager.context!!) == true) {
                    localIntent.putExtra("cardWalletState", 0)
                } else {
                    localIntent.putExtra("cardWalletState", -9)
                }
            }
            localIntent.putExtra("ephemeralCardID",
                    task.manager.tokenReferenceID_EphemeralCardId_Map[tokenDetail.tokenReferenceID!!])

            Log.d(task.manager.TAG, "getTokenStatus: Could not get token status")


        }

        // Example with tokenDetailSize 3: the results fail, succeed and fail, which writes states
        // 0 or -9, then 1, then 1. The third result triggers the broadcast with state 1. A size of
        // 0 never matches, so nothing is sent.
        if (resultCounter.element == tokenDetailSize.element) {
            Log.d(task.manager.TAG, "token status will update now")
            localIntent.putExtra("tokenReferenceID", tokenDetail.tokenReferenceID!!)
            // params must hold at least three entries. The third entry is sent as host.
            localIntent.putExtra("host", params[2])
            localIntent.putExtra("sessionAndServerID", task.manager.sessionCookie as Serializable)
            localIntent.putExtra("statusCardWalletStateAccordingEphemeralCardID", task.result.status!! as Serializable)
            LocalBroadcastManager.getInstance(task.manager.context!!).sendBroadcast(localIntent)
        }
    }
}
