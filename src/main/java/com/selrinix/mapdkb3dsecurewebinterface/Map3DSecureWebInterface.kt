/*
 * Routes named actions from a web view bridge to a 3-D Secure plugin and sends each result back
 * through handleCallbacks, keyed by the caller's callback id. exec picks a private handler by
 * action name. Each handler that does work builds a new Intent and calls
 * Map3DSecurePlugin.getInstance with the context and its application context, then calls one
 * plugin method. Replies are plain strings or the base class's success and error values. setStatus
 * sends no reply.
 */
package com.selrinix.mapdkb3dsecurewebinterface

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.mapdkb3dsecure.Map3DSecurePlugin
import com.selrinix.webview.MapCoreWebViewPlugin
import com.selrinix.webview.web.MapCoreWebViewHandler

import org.json.JSONObject

class Map3DSecureWebInterface : MapCoreWebViewHandler() {
    /**
     * Log tag for unknown actions. It holds the runtime class's simple name, so a subclass would
     * log under its own name.
     */
    private var kTag = javaClass.simpleName

    /**
     * Status values returned to the page by name. getStatus only produces Unknown, Active and
     * Inactive, never Error.
     */
    enum class SecureCardRegistrationStatus private constructor() {
        Unknown,
        Active,
        Inactive,
        Error
    }

    @Override
    override fun exec(context: Context, actionName: String, callbackId: String?, argJson: String?, listener: MapEventListenerInterface) {

        setListener(listener)

        // Action names are matched exactly and case-sensitively. An unmatched name is only logged
        // and no callback is sent. Each branch that replies asserts callbackId with !!, so a null
        // id throws NullPointerException there. The getStatus reply is the enum constant's name,
        // such as "Active".
        when (actionName) {
            "sdkVersion" -> sdkVersion(context, callbackId)
            "isRooted" -> isRooted(context, callbackId)
            "disconnect" -> disconnect(context, callbackId)
            "setStatus" -> setStatus(context, callbackId, argJson)
            "getStatus" -> handleCallbacks(callbackId!!, getStatus(context, callbackId).name)
            "connect" -> connect(context, callbackId)
            "updateUserAgent" -> updateUserAgent(context, callbackId)
            "authenticate" -> authenticate(context, callbackId, argJson)
            "authenticateDismissDialog" -> authenticateDismissDialog(context, callbackId)

            else -> Log.d(kTag, "unknown action $actionName")
        }
    }

    private fun updateUserAgent(context: Context, callbackTag: String?) {
        val intent = Intent(context, Context::class.java)
        val webViewPlugin = MapCorePluginRegistry.instance().lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin
        val plugin = Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent)
        val webView = webViewPlugin.webView
        // The plugin hands the agent string to a callback. A null or empty string replies error()
        // and leaves the web view untouched.
        plugin.updateUserAgent(webView) { agent ->
            if (!agent.isNullOrEmpty()) {
                // The settings change is posted so the write runs on the web view's thread. The
                // success reply is sent right after posting, possibly before the new agent is
                // applied.
                webView.post { webView.settings.userAgentString = agent }
                handleCallbacks(callbackTag!!, success(true))
            } else {
                handleCallbacks(callbackTag!!, error())
            }
        }

    }

    private fun connect(context: Context, callbackTag: String?) {
        val intent = Intent(context, Context::class.java)
        Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent).connect { status ->
            if (status) {
                handleCallbacks(callbackTag!!, success())
            } else {
                handleCallbacks(callbackTag!!, error())
            }
        }
        // This runs after connect returns, outside the callback, so the stored status becomes
        // Active whatever status the callback later reports.
        Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent).setStatus(Map3DSecurePlugin.MAP3DUserStatus.Active)
    }

    private fun disconnect(context: Context, callbackTag: String?) {
        val intent = Intent(context, Context::class.java)
        Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent).disconnect()
        // The empty-string reply is sent before the status is changed to Inactive.
        handleCallbacks(callbackTag!!, "")
        Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent).setStatus(Map3DSecurePlugin.MAP3DUserStatus.Inactive)


    }

    private fun isRooted(context: Context, callbackTag: String?) {
        val intent = Intent(context, Context::class.java)
        val isRooted = Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent).isRooted()
        // The Boolean is sent as the text "true" or "false".
        handleCallbacks(callbackTag!!, isRooted.toString())
    }

    private fun sdkVersion(context: Context, callbackTag: String?) {
        val intent = Intent(context, Context::class.java)
        val sdkVersion = Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent).getSDKVersion()
        handleCallbacks(callbackTag!!, sdkVersion)
    }

    private fun setStatus(context: Context, callbackTag: String?, jsonArguments: String?) {
        // Expects an object such as {"status": true}, which maps to Active, while false maps to
        // Inactive. Malformed JSON or a missing status key throws JSONException.
        val statusRequest = JSONObject(jsonArguments)
        val statusValue = statusRequest.getBoolean("status")
        val intent = Intent(context, Context::class.java)
        val plugin = Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent)
        plugin.setStatus(if (statusValue) Map3DSecurePlugin.MAP3DUserStatus.Active else Map3DSecurePlugin.MAP3DUserStatus.Inactive)
    }

    private fun getStatus(context: Context, callbackTag: String?): SecureCardRegistrationStatus {
        val intent = Intent(context, Context::class.java)
        val plugin = Map3DSecurePlugin.Companion.getInstance(context, context.applicationContext as Application, intent)
        val canonicalStatus = plugin.getStatus()


        // The when has no else, so it must cover every MAP3DUserStatus value. Adding a value there
        // stops compilation until a branch is added here.
        return when (canonicalStatus) {
            Map3DSecurePlugin.MAP3DUserStatus.Active -> {
                SecureCardRegistrationStatus.Active
            }
            Map3DSecurePlugin.MAP3DUserStatus.Inactive -> {
                SecureCardRegistrationStatus.Inactive
            }
            Map3DSecurePlugin.MAP3DUserStatus.Unknown -> {
                SecureCardRegistrationStatus.Unknown
            }
        }


    }

    private fun authenticate(context: Context, callbackTag: String?, jsonArguments: String?) {
    }

    private fun authenticateDismissDialog(context: Context, callbackTag: String?) {
    }
}
