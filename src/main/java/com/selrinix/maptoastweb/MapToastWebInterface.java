/*
 * Bridges a web call to a toast. For the action "showToast", matched case-insensitively, exec
 * parses args as a JSON object and shows its "toastMessage" value as a short toast.
 */
package com.selrinix.maptoastweb;

import android.content.Context;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.maptoast.MapToastPlugin;
import com.selrinix.webview.web.MapCoreWebViewHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MapToastWebInterface extends MapCoreWebViewHandler {
	private static final String LOG_TAG = MapToastWebInterface.class.getSimpleName();
	private static final String JSON_TOAST_MESSAGE = "toastMessage";

	private void showToast(final Context context, final String message) {
		MapToastPlugin.instance(context).showToast(message);
	}

	@Override
	public void exec(final Context context, final String action, final String callbackId, final String args, MapEventListenerInterface listener) {
		this.setListener(listener);
		if (action.equalsIgnoreCase("showToast")) {
			try {
				// Malformed JSON or a missing "toastMessage" key throws JSONException, which is
				// swallowed, so no toast appears.
				showToast(context, (String)new JSONObject(args).get(JSON_TOAST_MESSAGE));
			} catch (JSONException e) {/*nop*/}
		}
	}
}
