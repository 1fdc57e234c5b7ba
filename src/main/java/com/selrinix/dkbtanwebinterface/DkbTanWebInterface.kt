/*
 * Routes web view calls to native code. exec registers the given event listener on every call,
 * then dispatches on the action name. startTanAuth is the only action it handles, and any other
 * name is just logged. startTanAuth takes the web view plugin from the global registry and passes
 * its web view to the TAN plugin singleton to start TAN authentication.
 */
package com.selrinix.dkbtanwebinterface

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import com.selrinix.dkbtan.DkbTanPlugin
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.webview.MapCoreWebViewPlugin
import com.selrinix.webview.web.MapCoreWebViewHandler

class DkbTanWebInterface : MapCoreWebViewHandler() {
	//----------------------------------------------------------------------------------------------
	// Constants -----------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------

	private val kTag = this.javaClass.simpleName

	//----------------------------------------------------------------------------------------------
	// Public methods ------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------

	override fun exec(context: Context, actionName: String, callbackId: String?, jsonArguments: String?,
					  listener: MapEventListenerInterface) {

		// always set the event listener
		setListener(listener)

		// Action names must match exactly, including case.
		when (actionName) {
			"startTanAuth" -> startTanAuth(context, callbackId)
			else -> Log.d(kTag, "unknown action ". plus(actionName))
		}
	}

	//----------------------------------------------------------------------------------------------
	// Private methods -----------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------

	private fun startTanAuth(c: Context, callbackId:String?) {

		val map = MapCorePluginRegistry.instance()

		val vo = map.lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME)
		// The cast throws if the global lookup returns null or an object of another type.
		val mapCoreWebViewPlugin = vo as MapCoreWebViewPlugin
		val intent = Intent(c, Context::class.java)
		// The !! turns a null plugin into a NullPointerException; the application is taken from
		// the context's application context.
		val dkbTanPlugin = DkbTanPlugin.getInstance(c, c.applicationContext as Application, intent)!!
		dkbTanPlugin.startTanAuth(mapCoreWebViewPlugin.getWebView(), c)
	}
}
