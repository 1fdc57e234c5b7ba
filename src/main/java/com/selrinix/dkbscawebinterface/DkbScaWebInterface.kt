/*
 * Gives the web view's JavaScript four native actions, chosen by name in exec: device binding, OTP
 * decryption, installation ID lookup and a pending-auth check. Each action parses its JSON
 * argument string with org.json and calls into DkbScaPlugin, MapCoreCryptoManager or
 * InstallationID. Actions that answer do so through the inherited handleCallbacks with the
 * caller's callbackId. Two actions hand the registry's shared MapCoreWebViewPlugin web view to
 * DkbScaPlugin instead of answering with a value. setListener runs before dispatch on every exec
 * call.
 */
package com.selrinix.dkbscawebinterface

import android.app.Application
import android.content.Context
import android.util.Log

import com.selrinix.dkb_utils.InstallationID
import com.selrinix.dkbsca.DkbScaPlugin
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface
import com.selrinix.map.core.plugins.registry.MapCorePluginRegistry
import com.selrinix.mapcorecryptography.MapCoreCryptoManager
import com.selrinix.webview.MapCoreWebViewPlugin
import com.selrinix.webview.web.MapCoreWebViewHandler

import org.json.JSONException
import org.json.JSONObject

class DkbScaWebInterface : MapCoreWebViewHandler() {

    /**
     * Log tag; it holds the runtime class's simple name, so a subclass logs under its own name.
     */
    private var kTag: String = javaClass.simpleName

    /**
     * Wraps a value as a one-field JSON object, e.g. "1234" becomes {"result":"1234"}, which is
     * the payload format used for every value-returning callback here.
     */
    private fun result(result: String): String {
        return try {
            JSONObject().apply {
                put("result", result)
            }.toString()
        } catch (e: JSONException) {
            // On failure the caller gets this plain sentence rather than a JSON object, so
            // JavaScript parsing the payload must expect non-JSON text.
            Log.e(kTag, "[result] An error occured.")
            "JSON creation was not successful"
        }
    }

    private fun triggerDeviceBinding(
            context: Context,
            callbackId: String?,
            argJson: String?
    ) {
        // "optional" and "preallocateBinding" are required: getBoolean throws JSONException when
        // either is missing or not a boolean, and nothing here catches it.
        val jsonObject = JSONObject(argJson)
        val optional = jsonObject.getBoolean("optional")
        val preallocateBinding = jsonObject.getBoolean("preallocateBinding")
        // "hasBinding" is optional and defaults to false when the key is absent.
        val hasBinding =
                if (jsonObject.has("hasBinding")) jsonObject.getBoolean("hasBinding") else false
        // Looks the web view plugin up by its global registry name; the cast throws if the lookup
        // yields null or another type.
        val webViewPlugin = MapCorePluginRegistry.instance()
                .lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin
        // The !! makes a null plugin instance throw NullPointerException before binding starts.
        DkbScaPlugin.getInstance(context, context.applicationContext as Application)!!
                .triggerDeviceBinding(
                        webViewPlugin.webView,
                        context,
                        optional,
                        preallocateBinding,
                        hasBinding,
                object : DkbScaPlugin.Listener<Boolean> {
                    // The Boolean result is ignored: JavaScript is always resumed with an empty
                    // object, whatever the outcome, and callbackId must be non-null by this point.
                    override fun on(arg: Boolean) {
                        // tell JavaScript to continue
                        this@DkbScaWebInterface.handleCallbacks(callbackId!!, "{}")
                    }
                })
    }

    private fun triggerVerification(
            context: Context,
            callbackId: String?,
            argJson: String?
    ) {
        // Both "encOtp" and "keyAlias" are required string fields; a missing one throws
        // JSONException.
        val jsonObject = JSONObject(argJson)
        val encryptedOTP = jsonObject.getString("encOtp")
        val keyAlias = jsonObject.getString("keyAlias")
        val rsaCryptoManager = MapCoreCryptoManager.rsaCryptoInstance()

        // Decrypt OTP
        val key = rsaCryptoManager.loadKey(keyAlias)
        // Decrypts with the RSA key stored under the given alias; the plaintext OTP goes back to
        // JavaScript inside {"result": ...}.
        val decryptedOTP = rsaCryptoManager.decrypt(encryptedOTP, key, true)
        handleCallbacks(callbackId!!, result(decryptedOTP))
    }

    private fun getInstallationId(
            context: Context,
            callbackId: String?
    ) {
        // Builds a fresh InstallationID helper on every call and returns its ID in the result
        // wrapper.
        val installationId = InstallationID(context).getInstallationID()
        handleCallbacks(callbackId!!, result(installationId))
    }

    private fun checkPendingAuthRequests(
            context: Context,
            argJson: String?
    ) {
        val jsonObject = JSONObject(argJson)
        // Defaults to false, so a missing or non-boolean "userLoggedIn" is treated as logged out
        // rather than failing the action.
        var userLoggedIn = false
        try {
            userLoggedIn = jsonObject.getBoolean("userLoggedIn")
        } catch (e: JSONException) {
            // catch exception but assume user not logged in
            Log.w(kTag, "JSONException detected")
        }
        val webViewPlugin = MapCorePluginRegistry.instance()
                .lookupObjectInGlobalSpace(MapCoreWebViewPlugin.CLX_MAP_GLOBAL_NAME) as MapCoreWebViewPlugin
        val dkbScaPlugin = DkbScaPlugin.getInstance(context, context.applicationContext as Application)!!
        // Answers nothing through handleCallbacks; any follow-up goes through the web view handed
        // to the plugin.
        dkbScaPlugin.checkPendingAuthRequests(webViewPlugin.webView, context, userLoggedIn)
    }

    override fun exec(
            context: Context,
            actionName: String,
            callbackId: String?,
            jsonArguments: String?,
            listener: MapEventListenerInterface
    ) {
        // Stores the listener on every call, even for action names that do not match.
        setListener(listener)
        // Unrecognised action names fall to the empty else branch and are dropped, with no
        // callback and no log.
        when (actionName) {
            "triggerDeviceBinding" -> {
                triggerDeviceBinding(context, callbackId, jsonArguments)
            }
            "triggerVerification" -> {
                triggerVerification(context, callbackId, jsonArguments)
            }
            "getInstallationId" -> {
                getInstallationId(context, callbackId)
            }
            "checkPendingAuthRequests" -> {
                checkPendingAuthRequests(context, jsonArguments)
            }
            else -> {}
        }
    }

}
