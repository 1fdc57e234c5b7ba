/*
 * Starts strong-customer-authentication work from the page shown in a WebView:
 * checkPendingAuthRequests starts PendingAuthService, and triggerDeviceBinding starts
 * ScaBindingActivity. Each intent carries the page's origin, session headers built from the page's
 * cookies, and caller flags. Both methods post their work to the main looper, where the WebView's
 * url is read. The binding result comes back as a local broadcast with
 * BROADCAST_SCA_BINDING_FINISHED, which BindDeviceProcessFinished turns into one Listener call
 * with true.
 */
package com.selrinix.dkbsca

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.dkb_utils.InstallationID
import com.selrinix.dkbsca.binding.ScaBindingActivity
import com.selrinix.dkbsca.services.PendingAuthService
import com.selrinix.dkbsessionmanager.DKBCookieManager

import java.net.URL

/**
 * The receiver registered in triggerDeviceBinding filters on this exact action, so a broadcast
 * with any other string never completes a binding.
 */
const val BROADCAST_SCA_BINDING_FINISHED = "com.selrinix.dkbsca.scaBindingFinished.BROADCAST"
class DkbScaPlugin private constructor(context: Context, application: Application){
    private val LOG_TAG = DkbScaPlugin::class.java.simpleName
    private var pluginInstance: DkbScaPlugin? = null
    var webView: WebView? = null
    private var bindingFinished: BindDeviceProcessFinished? = null

    companion object {
        @Volatile
        private var INSTANCE: DkbScaPlugin? = null

        /**
         * Uses double-checked locking: the volatile field is read without a lock first, then read
         * again inside synchronized. Two threads calling at the same time on first use therefore
         * still create only one plugin, and later calls skip the lock.
         */
        fun getInstance(context: Context, application: Application): DkbScaPlugin? =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: instantiate(context, application).also { INSTANCE = it }
            }

        private fun instantiate(context: Context, application: Application) = DkbScaPlugin(context, application)
    }

    @Synchronized
    fun instance(): DkbScaPlugin? {

        if (pluginInstance == null) {
            DkbScaPlugin()
        }
        return pluginInstance
    }

    private fun DkbScaPlugin() {}

    fun getHost(webView: WebView?): String {
        val url = webView!!.url
        val aURL = URL(url)
        return if (aURL.port != -1) {
            aURL.protocol + "://" + aURL.host + ":" + aURL.port
        } else {
            aURL.protocol + "://" + aURL.host
        }
    }
    fun checkPendingAuthRequests(
        webView: WebView?, context: Context, userLoggedIn: Boolean
    ) {
        // Runs later on the main thread. At that time both webView and its cookie string must be
        // non-null, or the !! operators throw inside the posted task.
        val runnable = Runnable {
            val host = getHost(webView)
            val cookieManager = CookieManager.getInstance()
            val cookie = cookieManager.getCookie(webView!!.url)

            // Derives the custom session headers from the page origin and its cookie string. They
            // reach the service only through the "sessionAndServerID" extra.
            val sessionIdAndServerIdForCustomHeaders =
                DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context, host, cookie!!)
            //start intent to get our service to check for pending requests
            val intent = Intent(context, PendingAuthService::class.java)
            intent.putExtra("host", host)
            intent.putExtra("instId", InstallationID(context).getInstallationID())
            intent.putExtra("sessionAndServerID", sessionIdAndServerIdForCustomHeaders)
            intent.putExtra("userLoggedIn", userLoggedIn)
            context.startService(intent)
        }

        // post queues the task even when the caller is already on the main thread, so the service
        // starts after the current message finishes and not during this call.
        Handler(context.mainLooper).post(runnable)
    }
    fun triggerDeviceBinding(
        webView: WebView?,
        context: Context,
        optional: Boolean,
        preallocateBinding: Boolean,
        hasBinding: Boolean,
        callback: Listener<Boolean>
    ) {
        // A new receiver is registered on each call; it unregisters itself when it fires, and a
        // binding left unfinished is dropped here, so no earlier callback fires again.
        bindingFinished?.let { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }
        // setOnCompleteListener returns the same receiver, so the new receiver and its callback
        // are built and stored in one step before registration.
        bindingFinished = BindDeviceProcessFinished().setOnCompleteListener(callback)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(
                bindingFinished!!,
                IntentFilter(BROADCAST_SCA_BINDING_FINISHED)
            )

        val runnable = Runnable {
            val host = getHost(webView)
            val cookieManager = CookieManager.getInstance()
            val cookie = cookieManager.getCookie(webView!!.url)
            val intent = Intent(
                context,
                ScaBindingActivity::class.java
            )
            val sessionIdAndServerIdForCustomHeaders =
                DKBCookieManager.getSessionIdAndServerIdForCustomHeaders(context, host, cookie!!)
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            // Starting an activity from a non-activity context without it throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("optional", optional)
            intent.putExtra("preallocateBinding", preallocateBinding)
            intent.putExtra("hasBinding", hasBinding)
            intent.putExtra("sessionAndServerID", sessionIdAndServerIdForCustomHeaders)
            intent.putExtra("host", host)
            context.startActivity(intent)
        }

        Handler(context.mainLooper).post(runnable)
    }

    class BindDeviceProcessFinished : BroadcastReceiver() {
        /**
         * This must be set before a broadcast arrives. onReceive reads it, and reading it unset
         * throws UninitializedPropertyAccessException.
         */
        lateinit var listener: Listener<Boolean>

        fun setOnCompleteListener(onCompleteListener: Listener<Boolean>): BindDeviceProcessFinished {
            listener = onCompleteListener
            return this
        }

        /**
         * The first broadcast with the binding-finished action reports true and unregisters this
         * receiver, so each binding answers its own callback once. The intent's contents are
         * never read.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(this)
            listener.on(true)
        }
    }

    /**
     * A single-method callback. The binding flow only ever passes true to it.
     */
    interface Listener<T> {
        fun on(arg: T)
    }
}
