/*
 * Connects the banking web view's file inputs and location requests to MainActivity. A file
 * chooser stores the page's callback in MainActivity's mFilePathCallback or mUploadMessage and
 * starts a picker for a result, so MainActivity's result handling must hand the picked files back.
 * A geolocation prompt is answered only after MapPermissionPlugin has checked the fine location
 * permission.
 */
package de.dallalio;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selrinix.mappermission.MapPermissionPlugin;
import com.selrinix.mappermission.listener.PermissionListener;

/**
 * Chrome client of the banking web view: file choosers for upload forms (answered in
 * MainActivity.onActivityResult with request codes 2 and 3) and the geolocation prompt, which asks
 * for the location permission first.
 */
public class DKBMapWebChromeClient extends WebChromeClient {

    private final MainActivity act;

    public DKBMapWebChromeClient(MainActivity act) {
        this.act = act;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An earlier chooser that is still open gets null first, so that page input is released
        // before the new callback replaces it.
        if (act.mFilePathCallback != null) {
            act.mFilePathCallback.onReceiveValue(null);
        }
        act.mFilePathCallback = filePathCallback;
        try {
            // createIntent builds the picker from the accept types and capture setting of the
            // page's file input.
            act.startActivityForResult(fileChooserParams.createIntent(), act.UPLOAD_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // With no app able to pick files, the stored callback is cleared and false tells the
            // web view to cancel the request itself.
            act.mFilePathCallback = null;
            return false;
        }
        return true;
    }

    /**
     * File chooser of web views before Lollipop (called by name there).
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        act.mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        act.startActivityForResult(Intent.createChooser(intent, null), act.UPLOAD_FILE_KITKAT_REQUEST_CODE);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        MapPermissionPlugin.instance(act).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                MapPermissionPlugin.PERMISSION_REQUEST_CODE_FINE_LOCATION_DOWNLOAD, new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The last argument, retain, is false, so the answer is not kept and the
                        // next request from that origin runs the prompt and the permission check
                        // again.
                        callback.invoke(origin, true, false);
                    }

                    @Override
                    public void onPermissionDenied() {
                        callback.invoke(origin, false, false);
                    }
                });
    }
}
