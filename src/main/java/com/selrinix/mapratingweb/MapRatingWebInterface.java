/*
 * Bridges a web call to the rating plugin. exec stores the listener, and only the action "rate",
 * matched case-insensitively, opens the rating dialog. Any other action does nothing.
 */
package com.selrinix.mapratingweb;

import android.content.Context;

import com.selrinix.map.core.plugins.interfaces.MapEventListenerInterface;
import com.selrinix.maprating.MapRatingPlugin;
import com.selrinix.webview.web.MapCoreWebViewHandler;

public class MapRatingWebInterface extends MapCoreWebViewHandler {



    private void rate(Context context) {

        MapRatingPlugin.instance(context).utilizeRatingDialog();
    }

    @Override
    public void exec(final Context context, final String action, final String callbackId, final String args, MapEventListenerInterface listener) {
        this.setListener(listener);
        // "Rate", "RATE" and "rate" all match here.
        if (action.equalsIgnoreCase("rate")) {
            rate(context);
        }
    }
}
