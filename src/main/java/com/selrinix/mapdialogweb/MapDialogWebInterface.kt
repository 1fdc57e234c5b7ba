/*
 * Bridges action calls from a web view to native dialogs. exec dispatches on the action name. The
 * confirm action reads optional texts from the JSON arguments, shows a MapDialog confirm prompt,
 * and passes the user's choice as JSON to handleCallbacks under the caller's callback id.
 */
package com.selrinix.mapdialogweb

import android.content.Context
import com.selrinix.dialog.MapDialog
import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface
import com.selrinix.webview.web.MapCoreWebViewHandler
import org.json.JSONException
import org.json.JSONObject

class MapDialogWebInterface : MapCoreWebViewHandler() {

  private var kTag = javaClass.simpleName

  @Override
  public override fun exec(context: Context, actionName: String, callbackId: String?, jsonArguments: String?,
                           listener: MapEventListenerInterface) {
    setListener(listener)

    // Unknown action names fall through silently and send no callback.
    when(actionName) {
      "confirm" -> confirm(context, callbackId, jsonArguments)
    }
  }

  private fun confirm(context: Context, callbackId: String?, argJson: String?) {

    // Absent keys yield null instead of throwing.
    val json = JSONObject(argJson)
    val title = if (json.has("title")) json.getString("title") else null
    val message = if (json.has("message")) json.getString("message") else null
    val cancel = if (json.has("cancel")) json.getString("cancel") else null
    val confirm = if (json.has("confirm")) json.getString("confirm") else null

    MapDialog(context).confirm(title, message, cancel, confirm) {
      handleCallbacks(callbackId!!, result(it))
    }
  }

  /**
   * Builds {"result":true} for true; on a JSONException it returns a plain message string instead.
   */
  private fun result(result: Boolean): String {
    return try {
      val successObj = JSONObject()
      successObj.put("result", result)
      successObj.toString()
    } catch (e: JSONException) {
      "JSON creation was not successful"
    }
  }
}
