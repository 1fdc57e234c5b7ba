/*
 * Listens for the DownloadManager completion broadcast and opens the finished file in another app.
 * register and unregister guard their Context calls with the isRegistered flag. onReceive looks up
 * the completed download by its id. Only for a successful row with a local URI does it pass the
 * file path and media type to openFile. openFile wraps the file in a FileProvider content URI and
 * collects the viewer activities other than this app. It then starts one directly, shows a
 * chooser, or shows a dialog when there is none.
 */
package com.selrinix.mapdownload.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.selrinix.mapdownload.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

    /**
     * Records only whether this instance is registered, not with which Context, so unregister uses
     * whichever Context it is given.
     */
    private boolean isRegistered = false;

    /**
     * Registers the {@link BroadcastReceiver}.
     *
     * @param context The {@link Context}.
     * @param filter The {@link IntentFilter} for registering.
     * @return true, if successful or false.
     */
    public boolean register(final Context context, final IntentFilter filter) {
        // Calling register again while already registered does nothing and still returns true; the
        // new filter is ignored.
        if (!isRegistered()) {
            context.registerReceiver(this, filter);
            this.isRegistered = true;
        }

        return this.isRegistered;
    }

    /**
     * Unregisters the {@link BroadcastReceiver}.
     *
     * @param context The {@link Context}.
     * @return true, if successful or false.
     */
    public boolean unregister(final Context context) {
        // When not registered, returns false without touching the Context, so unregisterReceiver
        // is never called for a receiver it does not know.
        if (isRegistered()) {
            context.unregisterReceiver(this);
            this.isRegistered = false;
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Defaults to 0 when the extra is missing; that value is still used as the query filter.
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        // Other actions are ignored, even though the id has already been read.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            final DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            final Cursor cursor = downloadManager.query(query);

            try {
                // moveToFirst is false when no row matches the id. Only a successful status goes
                // on, so failed or pending downloads open nothing.
                if (cursor.moveToFirst() &&
                        DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        )) {
                    // Get the uri for the downloaded file.
                    final String downloadedFileUri = cursor
                            .getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    // A null local URI is skipped and nothing is opened.
                    if (downloadedFileUri != null) {
                        final String mimeType = cursor
                                .getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        openFile(context, Uri.parse(downloadedFileUri), mimeType);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a column throws.
                cursor.close();
            }
        }
    }

    private void openFile(final Context context, final Uri fileUri,
            final String mimeType) {
        final Intent mainIntent = new Intent(Intent.ACTION_VIEW);

        // The path must lie in a directory covered by the FileProvider paths for the
        // file_provider_authority string; otherwise getUriForFile throws IllegalArgumentException.
        final File file = new File(fileUri.getPath());
        // mainIntent is only used to find the activities that can view this content URI and type;
        // it is never started.
        mainIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mainIntent.setDataAndType(
                FileProvider.getUriForFile(context, context.getString(R
                        .string.file_provider_authority), file
                ),
                mimeType
        );
        final List<ResolveInfo> resInfosList = context.getPackageManager()
                .queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

        List<Intent> targetIntents = new ArrayList<>();
        // Example: apps A, B and C resolve, and B is the default. A is added first, then B clears
        // the list and becomes the only entry, so B starts directly. With no default, all three
        // are kept and a chooser is shown.
        for (final ResolveInfo resInfo : resInfosList) {
            final String packageName = resInfo.activityInfo.packageName;
            // Skip the host app itself.
            if (context.getPackageName().equals(packageName)) {
                continue;
            }
            // setDataAndType replaces the file URI passed to the constructor with the content URI,
            // and read permission is granted to each target package.
            final Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(
                    FileProvider.getUriForFile(context,
                            context.getString(R
                                    .string.file_provider_authority), file
                    ),
                    mimeType);
            if (resInfo.isDefault) {
                targetIntents.clear();
                targetIntents.add(0, intent);
                break;
            } else {
                targetIntents.add(intent);
            }
        }

        // Reached when no activity resolves, or when the only one that resolves is this app.
        if (targetIntents.isEmpty()) {
            // Show a dialog saying, there is no activity to open the document.
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(
                    context.getString(R.string.download_dialog_no_activity_title));
            alertDialog.setMessage(context.getString(
                    R.string.download_dialog_no_activity_content));
            alertDialog
                    .setButton(
                            DialogInterface.BUTTON_NEUTRAL,
                            context.getString(R.string.download_dialog_no_activity_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
            alertDialog.show();
        } else if (targetIntents.size() == 1) {
            final Intent intent = targetIntents.get(0);
            context.startActivity(intent);
        } else {
            // Create the chooser to choose the correct app.
            final Intent chooserIntent = targetIntents.remove(0);
            final Intent chooser = Intent.createChooser(chooserIntent, null);
            chooser.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    targetIntents.toArray(new Parcelable[]{})
            );

            context.startActivity(chooser);
        }
    }

    private boolean isFileActivityPresent(final Context context, final Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public boolean isRegistered() {
        return this.isRegistered;
    }

    /**
     * Changes only the flag, without calling the Context. register and unregister then act on the
     * new value.
     */
    public void setRegistered(final boolean registered) {
        this.isRegistered = registered;
    }
}
