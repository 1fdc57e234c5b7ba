/*
 * Handles web-view action calls for the splash screen. exec records the listener and dispatches by
 * action name. The only recognised action, startSplashScreen, looks up the web-view plugin in the
 * global plugin registry and asks DkbSplashScreenPlugin to start its splash screen on that
 * plugin's web view. Any other action name is only logged.
 */
package com.selrinix.dkbsplashscreenwebinterface

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.selrinix.dkbsplashscreen.DkbSplashScreenPlugin
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.webview.MapCoreWebViewPlugin
import com.selrinix.webview.web.MapCoreWebViewHandler

class DkbSplashScreenWebInterface : MapCoreWebViewHandler() {

    private var kTag = javaClass.simpleName

    override fun exec(
        context: Context,
        actionName: String,
        callbackId: String?,
        jsonArguments: String?,
        listener: MapEventListenerInterface
    ) {

        setListener(listener)

        when (actionName) {
            "startSplashScreen" -> startSplashScreen(context, callbackId)
            else -> Log.d(kTag, "unknown action $actionName")
        }
    }


    private fun startSplashScreen(context: Context, callbackId: String?) {

        // The cast throws if the registry entry is absent or of another type.
        val plugin = MapCorePluginRegistry.instance()
            .lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin

        val intent = Intent(context, Context::class.java)
        DkbSplashScreenPlugin
            .getInstance(context, context.applicationContext  as Application, intent)
            .startSplashScreen(plugin.webView, context)

    }


}
