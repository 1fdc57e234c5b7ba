/*
 * Fills the shared AppProviderBridge singleton with the app's name, package, version code, task id
 * and an order id, and installs a handler that relays the TAN back. When the bridge's handler gets
 * a message, BridgeTanHandler reads the TAN from the bridge and then resets the bridge. It then
 * forwards the TAN to the caller's handler in a bundle under the key "tan".
 */
package com.selrinix.mappushtan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.starfinanz.mobile.android.pushtaninterface.AppProviderBridge;

public class MapPushtanPlugin {

    private final Context context;

    public MapPushtanPlugin(Context context) {
        this.context = context;
    }

    public void createBridge(String orderId, Handler handler) throws PackageManager.NameNotFoundException {
        // The context passed to the constructor must be an Activity, since the task id is read
        // from it; otherwise this cast throws ClassCastException.
        Activity context = (Activity) this.context;
        final int taskId = context.getTaskId();
        // getPackageInfo can throw NameNotFoundException, which createBridge passes on to its
        // caller.
        final String version = String.valueOf(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode);
        AppProviderBridge bridge = AppProviderBridge.getInstance();
        bridge.setAppName(context.getString(R.string.app_name));
        bridge.setAppPackage(context.getPackageName());
        bridge.setAppVersion(version);
        bridge.setCallingTaskId(Integer.valueOf(taskId));
        bridge.setOrderId(orderId);
        // Wrapping the caller's handler lets the bridge be reset after each TAN is delivered.
        bridge.setHandler(new BridgeTanHandler(handler));

    }

    private static class BridgeTanHandler extends Handler {

        private final Handler callbackHandler;

        BridgeTanHandler(Handler callbackHandler) {
            this.callbackHandler = callbackHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is treated as a TAN notification, whatever it carries.
            Message callbackMessage = new Message();
            Bundle bundle = new Bundle();
            AppProviderBridge bridge = AppProviderBridge.getInstance();
            bundle.putString("tan", bridge.getTan());
            callbackMessage.setData(bundle);
            // The TAN is copied into the bundle before reset is called.
            bridge.reset();
            callbackHandler.sendMessage(callbackMessage);

        }
    }
}
