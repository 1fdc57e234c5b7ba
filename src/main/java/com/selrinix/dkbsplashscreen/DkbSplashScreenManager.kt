/*
 * Fetches the current user's token cards on a background AsyncTask and reports them through local
 * broadcasts with the action "com.selrinix.dkbsplashscreen.cardservice.BROADCAST". getListedCards
 * starts GetListedCards, which builds the API client from the constructor's host, cookie and
 * context and requests the card list. A successful response with cards goes out as a
 * "filterCardsAccordingWalletState" broadcast, and filteredCardsReceiver later sends the final
 * result. Any other outcome is broadcast at once as an empty array with a status. The task and the
 * receiver read the same three fields.
 */
package com.selrinix.dkbsplashscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbvisactcclient.io.swagger.client.infrastructure.ApiClient
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.api.PaymentTokenServiceApi
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.ListCardsResponse
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.TokenCard

import java.util.HashMap

public class DkbSplashScreenManager
{
    private val LOG_TAG: String = DkbSplashScreenManager::class.java.simpleName

    // Used both to build the API and as the argument of each list call, and forwarded in every
    // result broadcast as "sessionAndServerID".
    private var sessionCookie: HashMap<String, String>? = null
    private var hostUrl: String? = null
    private var context: Context? = null

    constructor(sessionCookie: HashMap<String, String>?, hostUrl: String?, context: Context?) {
        this.sessionCookie = sessionCookie
        this.hostUrl = hostUrl
        this.context = context
    }

    fun getListedCards() {
        // An AsyncTask instance can run only once, so each call creates a new task.
        this.GetListedCards().execute()
    }

    inner class GetListedCards() : AsyncTask<Void, Void, Void>()
    {
        lateinit var result: ListCardsResponse
        private var exception: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): Void?
        {
            val intent = Intent("com.selrinix.dkbsplashscreen.cardservice.BROADCAST")

            try {
                // The base path adds "/dkb-api" to the host, so "host" becomes "host/dkb-api". A
                // null host, cookie or context throws here and ends in the eRROR branch below.
                val api = PaymentTokenServiceApi(
                    context = context!!,
                    basePath = "${hostUrl!!}/dkb-api",
                    sessionCookies = sessionCookie!!
                )

                ApiClient.builder = ApiClient.modifiedOkHttpClient(context!!).newBuilder()
                val defaultHeader = HashMap<String,String>()
                defaultHeader["Content-Type"] = "application/json; charset=UTF-8"
                ApiClient.defaultHeaders = defaultHeader

                intent.putExtra("host", hostUrl)
                intent.putExtra("sessionAndServerID", sessionCookie)

                result = api.listCardsForCurrentUser(sessionCookie!!)

                // A null entity or any status other than sUCCESS yields an empty card array with
                // that status. A null status throws at the !! and is reported as eRROR instead.
                if ((result.entity != null) && (result.status == ListCardsResponse.Status.sUCCESS)) {
                    // The final broadcast is sent by filteredCardsReceiver once the cards are filtered
                    filterCardsAccordingWalletState(result.entity!!)
                    // Returning here skips the broadcast at the end, so this path sends no result
                    // itself.
                    return null
                } else {
                    intent.putExtra("resultCardServiceSplashScreen", listOf<TokenCard>().toTypedArray())
                    intent.putExtra("statusCardService", result.status!!)
                }
            } catch (e: Exception) {
                exception = e
                // Every exception from the try block gets the same reply: an empty array with
                // status eRROR.
                intent.putExtra("resultCardServiceSplashScreen", listOf<TokenCard>().toTypedArray())
                intent.putExtra("statusCardService", ListCardsResponse.Status.eRROR)
            }

            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
            return null
        }

        override fun onPostExecute(response: Void?) {
            super.onPostExecute(response)
        }

        override fun onCancelled()
        {
            super.onCancelled()
        }
    }

    // One shared instance. It unregisters itself on its first delivery, so each registration
    // yields exactly one result broadcast.
    private val filteredCardsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(context)
            localBroadcastManager.unregisterReceiver(this)

            // Broadcast intent
            val intentBroadcast = Intent("com.selrinix.dkbsplashscreen.cardservice.BROADCAST")
            intentBroadcast.putExtra("host", hostUrl)
            intentBroadcast.putExtra("sessionAndServerID", sessionCookie)
            // Takes the filtered cards from the "cardList" extra of the incoming reply and always
            // reports them as sUCCESS.
            intentBroadcast.putExtra("resultCardServiceSplashScreen", intent.getSerializableExtra("cardList") as Array<TokenCard>)
            intentBroadcast.putExtra("statusCardService", ListCardsResponse.Status.sUCCESS)
            localBroadcastManager.sendBroadcast(intentBroadcast)
        }
    }

    private fun filterCardsAccordingWalletState(cardList: Array<TokenCard>)
    {
        val localBroadcastManager = LocalBroadcastManager.getInstance(context!!)
        // The receiver is registered before the request is sent, so it is already listening when a
        // reply to "filteredCardsReceiver" arrives.
        localBroadcastManager.registerReceiver(filteredCardsReceiver, IntentFilter("filteredCardsReceiver"))

        // Broadcast intent
        val intent = Intent("filterCardsAccordingWalletState")
        intent.putExtra("cardList", cardList)
        localBroadcastManager.sendBroadcast(intent)
    }

    companion object {
        val NETWORK_ERROR : String = "NetworkError"
        val TECHNICAL_ERROR : String = "TechnicalError"
    }
}
