package com.selrinix.maptoast;

import android.content.Context;
import android.widget.Toast;

/**
 * Plugin that implements a Toast Notification Service.
 */
public class MapToastPlugin {
	private final Context context;

	private MapToastPlugin(final Context contextP) {
		this.context = contextP;
	}

	/**
     * Returns an instance of the MapToast plugin.
     * @param context
     * @return instance
     */
	public static MapToastPlugin instance(final Context context) {
		// Builds a new instance on every call that holds the given context; nothing is cached.
		return new MapToastPlugin(context);
	}

	/**
	 * Displays a short Toast Notification.
	 * @param message that will be shown
	 */
	public void showToast(final String message) {
		// Always uses the short duration.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	
}
