/*
 * Routes web-view script calls to native code: exec checks the shared activity-state tracker and,
 * only while the native activity is not marked running, stores the listener and dispatches by
 * action name. Its one action, startCCNative, looks up the web-view plugin in the global registry
 * and passes that plugin's web view to the native plugin's startCCNative.
 */
package com.selrinix.dkbvisactcwebinterface

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import com.selrinix.dkbvisactc.DkbVisaCtcPlugin
import com.selrinix.dkbvisactc.VisaCtcActivity
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.map.core.plugins.utils.MapCoreActivityStateTracker
import com.selrinix.webview.MapCoreWebViewPlugin
import com.selrinix.webview.web.MapCoreWebViewHandler

class VisaCtcWebInterface : MapCoreWebViewHandler(){
    private var kTag: String = javaClass.simpleName
    internal var actName: String = VisaCtcActivity::class.java.toString()
    /**
     * Shared by all callers; actName with a false default is registered only if no tracker existed
     * before this call.
     */
    internal var mActivityState: MapCoreActivityStateTracker = MapCoreActivityStateTracker.getInstance(actName, false)

    private fun startCCNative(context: Context, callbackId: String?){
        // The cast throws if nothing is registered under that global name.
        val plugin: MapCoreWebViewPlugin = MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin
        val intent: Intent = Intent(context, Context::class.java)
        DkbVisaCtcPlugin.getInstance(context, context.applicationContext as Application, intent).startCCNative(plugin.webView, context)
    }

    override fun exec(context: Context, actionName: String, callbackId: String?, jsonArguments: String?, listener: MapEventListenerInterface) {
        // Ignore web calls while the native activity is already showing
        if (!mActivityState.isRunning(actName)){
            setListener(listener)
            when (actionName) {
                "startCCNative" -> startCCNative(context, callbackId)
                else -> Log.d(kTag, "unknown action " + actionName)
            }
        }
    }
}
