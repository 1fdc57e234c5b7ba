/*
 * Hands a WebView download to the system DownloadManager. onDownloadStart first checks that the
 * platform downloads provider is enabled; if it is not, it shows a dialog whose positive button
 * calls openAppSettings. If it is enabled, it asks MapPermissionPlugin for storage write
 * permission. Once permission is granted, it builds a request carrying cookies, the user agent and
 * optional basic auth, prepares the shared DownloadBroadcastReceiver through
 * handleBroadcastReceiver, and enqueues the request. That receiver later opens the finished file,
 * unless the content disposition marked the download as an attachment.
 */
package com.selrinix.mapdownload;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.mapdownload.listener.BasicAuthListener;
import com.selrinix.mapdownload.model.BasicAuthModel;
import com.selrinix.mapdownload.receiver.DownloadBroadcastReceiver;
import com.selrinix.mappermission.MapPermissionPlugin;
import com.selrinix.mappermission.listener.PermissionListener;

import java.util.StringTokenizer;

/**
 * Like an download listener, which checks whether the download manager is enabled and if not
 * shows the user an dialog to give them the possibility to re-enable the download manager to be
 * able to download files. If the download manager is enabled the listener fires up an download
 * request to save the file in the directory for downloads.
 */
public class MapDownloadListener implements DownloadListener {

    // Separator characters used to tokenize the content disposition.
    private static final String MIME_SEPARATOR = "()<>@,;:\\\"\t []/?=";
    /**
     * Used for system services, resource strings, toasts, dialogs and the permission check.
     */
    private final Context context;
    /**
     * One receiver is created per listener and reused for every download. Its own registered flag
     * keeps repeated register calls from registering it twice.
     */
    private DownloadBroadcastReceiver downloadBroadcastReceiver;
    /**
     * May be null; the grant path then adds no Authorization header.
     */
    private BasicAuthListener basicAuthListener;

    /**
     * Constructor for the download manager with given basic auth listener.
     *
     * @param context           The {@link Context}.
     * @param basicAuthListener A basic auth listener to get the information if basic auth is set.
     */
    public MapDownloadListener(Context context, BasicAuthListener basicAuthListener) {
        this.context = context;
        this.downloadBroadcastReceiver = new DownloadBroadcastReceiver();
        this.basicAuthListener = basicAuthListener;
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent,
            final String contentDisposition,
            final String mimetype, long contentLength) {
        // Provider states disabled, disabled-by-user and disabled-until-used lead to the dialog
        // branch. Any other state goes on to the permission check.
        if (this.isDownloadManagerEnabled(this.context)) {
            // Setup the permission listener to download the file.
            final PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // Create the Uri to download the file.
                    String fileName = URLUtil.guessFileName(url, contentDisposition,
                            mimetype);
                    // The request targets the raw page URL. The guessed file name only sets the
                    // notification title and the file name in the public Downloads directory.
                    final Uri file = Uri.parse(url);
                    final DownloadManager.Request request = new DownloadManager.Request(file);
                    request.setMimeType(mimetype);
                    // The WebView's cookies for this URL are forwarded, so the download manager's
                    // separate connection sends the same session as the page.
                    final String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(context.getString(R.string.download_info));
                    request.setTitle(fileName);
                    // The model is fetched for each download, so the caller decides per download
                    // whether auth is sent. Its toString result is used verbatim as the header
                    // value.
                    if (basicAuthListener != null) {
                        BasicAuthModel basicAuthModel = basicAuthListener.fetchBasichAuthModel();
                        if (basicAuthModel != null) {
                            request.addRequestHeader(
                                    "Authorization",
                                    basicAuthModel.toString()
                            );
                        }
                    }
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request
                            .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            fileName);
                    // Runs before enqueue so the completion receiver is in place before the
                    // download can finish.
                    handleBroadcastReceiver(contentDisposition);

                    final DownloadManager downloadManager = (DownloadManager) context
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);
                    Toast.makeText(context.getApplicationContext(), context.getString(R
                            .string.download_info), Toast.LENGTH_LONG).show();
                    // Tells local listeners to hide their spinner. This broadcast is sent only
                    // after a granted download, not on denial and not from the dialog branch.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("hideSpinner"));
                }

                @Override
                public void onPermissionDenied() {
                    Toast.makeText(context.getApplicationContext(),
                            context.getString(R.string.download_cancelled),
                            Toast.LENGTH_LONG
                    ).show();
                }
            };

            // The request code 100 is passed to the plugin unchanged; the listener above handles
            // both grant and denial.
            final MapPermissionPlugin mapPermissionPlugin =
                    MapPermissionPlugin.instance(this.context);
            // Check permission to write external storage.
            mapPermissionPlugin.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    100, permissionListener
            );
        } else {
            // Shown instead of starting the download. Nothing is retried after the user returns
            // from settings, so the download has to be started again.
            final AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle(
                    context.getString(R.string.download_dialog_no_downloadmanager_present_title));
            alertDialog.setMessage(context.getString(
                    R.string.download_dialog_no_downloadmanager_present_content));
            alertDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    context.getString(R.string
                            .download_dialog_no_downloadmanager_present_positive_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Settings are opened before the dialog is dismissed; the dialog does
                            // not wait for the user's choice there.
                            openAppSettings();
                            dialog.dismiss();
                        }
                    });
            alertDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string
                            .download_dialog_no_downloadmanager_present_negative_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Prefers the app details page of the downloads provider package so the user can re-enable it.
     * If no activity resolves that intent, it falls back to the general list of installed
     * applications.
     */
    private void openAppSettings() {
        final Intent downloaderIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        );
        final Uri downloadMgrPackageName = Uri.parse("package:com.android.providers.downloads");
        downloaderIntent.setData(downloadMgrPackageName);

        if (this.context.getPackageManager()
                .queryIntentActivities(downloaderIntent,
                        PackageManager.MATCH_DEFAULT_ONLY
                ).size() > 0) {
            this.context.startActivity(downloaderIntent);
        } else {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            this.context.startActivity(intent);
        }
    }

    private boolean isDownloadManagerEnabled(final Context context) {
        final int state = context.getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");
        // The default and enabled states both count as enabled.
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    /**
     * Registers the completion receiver, then unregisters it again when the first
     * content-disposition token is attachment. Example: attachment; filename="a.pdf" splits on
     * ';', space, '=' and quotes into attachment, filename and a.pdf, so the receiver is removed
     * and the file is not opened automatically. inline; filename=a.pdf leaves the receiver
     * registered. A null header is tokenized as an empty string, which yields no tokens and keeps
     * the receiver registered.
     */
    private void handleBroadcastReceiver(final String contentDisposition) {
        // Register the broadcast receiver to listen to the download manager.
        downloadBroadcastReceiver.register(this.context,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );
        final StringTokenizer stringTokenizer = new StringTokenizer(
                contentDisposition != null ? contentDisposition : "", MIME_SEPARATOR);

        if (stringTokenizer.hasMoreTokens()) {
            final String type = stringTokenizer.nextToken();
            if (type.equals("attachment")) {
                this.downloadBroadcastReceiver.unregister(this.context);
            }
        }
    }
}
