package com.selrinix.mappermission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.selrinix.mappermission.listener.PermissionListener;
import com.selrinix.mappermission.receiver.PermissionReceiver;

/**
 * MapPermission Plugin.
 * <p>
 * This plugin is used to request the necessary Android permissions before the interaction with certain native Android features
 */

public class MapPermissionPlugin {
    /**
     * Must be an Activity whenever checkPermission shows the rationale dialog, because it is cast
     * to Activity there; it is also the context used to start PermissionActivity.
     */
    private final Context context;

    // unique request code used to request write access to storage
    public final static int PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE_DOWNLOAD = 100;
    /**
     * These codes select the dialog texts here and the result branch in PermissionActivity. Any
     * other code gets an empty dialog title and text and is always reported as denied.
     */
    public final static int PERMISSION_REQUEST_CODE_FINE_LOCATION_DOWNLOAD = 110;

    private MapPermissionPlugin(Context context) {
        this.context = context;
    }

    /**
     * Creates a new instance on every call; nothing is cached, so the context is held only as long
     * as the caller keeps the instance.
     */
    public static MapPermissionPlugin instance(Context context) {
        return new MapPermissionPlugin(context);
    }

    /**
     * Checks if the desired use of the feature is allowed by the user or not. If allowed, the <b>onPermissionGranted</b> function from the <b>permissionListener</b> is called,
     * else the <b>onPermissionDenied</b> is called and by that the function caller not only knows that further actions cannot be performed
     * because of the missing permission but also know why
     *
     * @param permission        A <b>Manifest</b> specified permission. This specifies if the app has the permission to use a given feature.
     * @param requestCode       The unique request code based on what feature the app wants to use
     * @param permissionListener A <b>PermissionListener</b> that gets its functions called based on the result of the pop-up
     */
    public void checkPermission(final String permission, final int requestCode, final PermissionListener permissionListener) {

        // Below API 23, or when the permission is already granted, onPermissionGranted runs
        // synchronously before this method returns.
        if (isPermissionRequestRequired(permission)) {

            // True only after an earlier denial without "don't ask again", so the explanation is
            // shown before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {

                // show why access is needed
                AlertDialog requestPermissionDialog = new AlertDialog.Builder(context).create();
                requestPermissionDialog.setTitle(getPermissionDialogTitle(requestCode));
                requestPermissionDialog.setMessage(getPermissionDialogContent(requestCode));
                requestPermissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_permission_button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The system prompt starts only after the positive tap. The listener is
                        // called later through PermissionReceiver, not from this click handler.
                        runPermissionRequestActivity(permission, requestCode, permissionListener);
                        dialog.dismiss();
                    }
                });
                requestPermissionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_permission_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing the negative button reports a denial without the system prompt
                        // ever being shown.
                        permissionListener.onPermissionDenied();
                        dialog.dismiss();
                    }
                });
                requestPermissionDialog.show();
            } else {

                // request the permission
                // CALLBACK: onRequestPermissionsResult
                runPermissionRequestActivity(permission, requestCode, permissionListener);
            }
        } else {

            // we already have the permission
            permissionListener.onPermissionGranted();
        }
    }

    /**
     * Request a permission
     *
     * @param permission        A <b>Manifest</b> specified permission. This specifies if the app has the permission to use a given feature.
     * @param requestCode       The unique request code based on what feature the app wants to use
     * @param permissionListener A <b>PermissionListener</b> that gets its functions called based on the result of the pop-up
     */
    private void runPermissionRequestActivity(String permission, int requestCode,
                                              PermissionListener permissionListener) {
        // The request runs in a separate activity, so the grant result reaches that activity's
        // onRequestPermissionsResult and not the caller's activity.
        Intent intent = new Intent(context, PermissionActivity.class);

        // new Handler() binds to the current thread's Looper, so this method must run on a thread
        // with a Looper. The listener callbacks are then posted back to that thread.
        PermissionReceiver permissionReceiver = new PermissionReceiver(new Handler(), permissionListener);

        // These extra keys must match the ones PermissionActivity.onCreate reads.
        intent.putExtra("permissionReceiver", permissionReceiver);
        intent.putExtra("permission", permission);
        intent.putExtra("requestCode", requestCode);

        // start activity
        context.startActivity(intent);
    }

    /**
     * Check if the permission that we are requesting still has to be requested.
     *
     * @param permission The input permission from the caller
     * @return <code>true</code> if the permission should be requested or <code>false</code> if it shouldn't be requested because it is already granted
     */
    private boolean isPermissionRequestRequired(String permission) {

        // Check if we have API version 23 or newer (API level 23 introduced runtime permissions)
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                // check if the permission is already granted
                ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Get the title for the pop-up giving more information on the permission for the user to read when asking for the users permission.
     * The title is based on the request code.
     *
     * @param requestCode The unique request code based on what feature the app wants to use
     * @return The desired title of the pop-up dialog
     */
    private String getPermissionDialogTitle(int requestCode) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE_DOWNLOAD:
                // The storage texts take the downloads directory name as their format argument,
                // for example "Download".
                return String.format(
                        context.getString(R.string.dialog_permission_external_storage_download_title), Environment.DIRECTORY_DOWNLOADS);
            case PERMISSION_REQUEST_CODE_FINE_LOCATION_DOWNLOAD:
                return context.getString(R.string.dialog_permission_fine_location_title);
            default:
                // Unknown codes give an empty title, and the rationale dialog is still shown.
                return "";
        }
    }


    /**
     * Get the content for the pop-up giving more information on the permission for the user to read when asking for the users permission
     * The content is based on the request code.
     *
     * @param requestCode The unique request code based on what feature the app wants to use
     * @return The desired content of the pop-up dialog
     */
    private String getPermissionDialogContent(int requestCode) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE_DOWNLOAD:
                return String.format(
                        context.getString(R.string.dialog_permission_external_storage_download_content), Environment.DIRECTORY_DOWNLOADS);
            case PERMISSION_REQUEST_CODE_FINE_LOCATION_DOWNLOAD:
                return context.getString(R.string.dialog_permission_fine_location_content);
            default:
                return "";
        }
    }
}
