package com.selrinix.dkbsplashscreen

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkbsessionmanager.DKBCookieManager
import com.selrinix.map.networkmanager.NetworkManager
import com.selrinix.mappaymenttokenserviceclient.de.dkb.paymenttokenservice.client.model.ListCardsResponse

import java.net.URL

/**
 * Starts the after-login splash screens: lists the user's cards at the bank, keeps those not yet in
 * the wallet (MainActivity's GooglePayManager filters them) and opens SplashScreenActivity with them.
 * Created only through getInstance, so one instance exists per process.
 */
class DkbSplashScreenPlugin private constructor(context: Context, application: Application, notificationIntent: Intent?) {

    /** Card art values of the payment token service. */
    enum class CardArt(val value: String) {
        dkb("dkb"),
        hilton("hilton")
    }

    /** Opens the splash screen from the starting context once the filtered cards arrive; each start handles one answer. */
    private class CardServiceReceiver(private val context: Context) : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            val cards = intent.getSerializableExtra("resultCardServiceSplashScreen") as Array<*>?
            if (intent.getSerializableExtra("statusCardService") == ListCardsResponse.Status.sUCCESS && !cards.isNullOrEmpty()) {
                context.startActivity(Intent(context, SplashScreenActivity::class.java).putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    fun startSplashScreen(webView: WebView?, context: Context) {
        if (!NetworkManager(context).isInternetAvailable()) return
        // WebView methods must run on the main thread.
        Handler(context.mainLooper).post {
            val url = URL(webView!!.url)
            val host = url.protocol + "://" + url.host + if (url.port != -1) ":" + url.port else ""
            val headers = DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context, host, CookieManager.getInstance().getCookie(webView.url))
            LocalBroadcastManager.getInstance(context).registerReceiver(CardServiceReceiver(context),
                IntentFilter("com.selrinix.dkbsplashscreen.cardservice.BROADCAST"))
            DkbSplashScreenManager(headers, host, context).getListedCards()
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: DkbSplashScreenPlugin? = null

        /** Arguments passed after the first call are ignored. */
        @JvmOverloads
        @Synchronized
        fun getInstance(context: Context, application: Application, notificationIntent: Intent? = null): DkbSplashScreenPlugin =
            INSTANCE ?: DkbSplashScreenPlugin(context, application, notificationIntent).also { INSTANCE = it }
    }
}
