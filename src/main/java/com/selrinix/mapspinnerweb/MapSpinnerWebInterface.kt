/*
 * Turns web-view action calls for a loading spinner into app-local broadcasts. exec hands the
 * listener to setListener, then dispatches on the action name: "showSpinner" and "hideSpinner"
 * each send an intent whose action equals that name, and other names are only logged.
 */
package com.selrinix.mapspinnerweb

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface
import com.selrinix.webview.web.MapCoreWebViewHandler

class MapSpinnerWebInterface: MapCoreWebViewHandler() {
    private var kTag: String = this.javaClass.simpleName

    override fun exec(
        context: Context,
        actionName: String,
        callbackId: String?,
        jsonArguments: String?,
        listener: MapEventListenerInterface
    ) {
        setListener(listener)

        // Matching is exact and case-sensitive, so a misspelt name sends nothing.
        when (actionName) {
            "showSpinner" -> showSpinner(context, callbackId)
            "hideSpinner" -> LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("hideSpinner"))
            else -> Log.d(kTag, "unknown action $actionName")

        }
    }

    /**
     * The intent carries no extras, and LocalBroadcastManager delivers it only inside this app's
     * process.
     */
    private fun showSpinner(context: Context, callbackId: String?) {
        val broadcastManager = LocalBroadcastManager.getInstance(context)

        val intent = Intent("showSpinner")

        broadcastManager.sendBroadcast(intent)

    }
}
