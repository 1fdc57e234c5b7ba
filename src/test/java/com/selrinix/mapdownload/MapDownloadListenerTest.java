/*
 * Tests MapDownloadListener on a bare Activity. A download start must become a DownloadManager
 * request carrying the page's cookie, the user agent and an Authorization header, and it must show
 * a toast and broadcast hideSpinner. On completion, the file is opened in another app's viewer
 * through a FileProvider URI. Without storage permission the listener goes through
 * PermissionActivity, and a denial cancels the download.
 */
package com.selrinix.mapdownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrinix.mapdownload.model.BasicAuthModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadListenerTest {

    /**
     * The file name at the end of this URL reappears in the content URI checked after completion.
     */
    private static final String URL = "https://www.bank.example/banking/postbox/Kontoauszug.pdf";
    private Activity activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void device() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as on a device, the public Download folder lies on the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Installs the system downloads package, as present on a device.
        final PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(activity.getPackageManager()).installPackage(downloads);
        // Records only hideSpinner, so the list shows whether and how often the spinner is hidden.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("hideSpinner"));
    }

    /**
     * Each call builds a new listener whose supplier gives the credentials, and passes user agent
     * PortalApp, an inline disposition, mime type application/pdf and length 2048.
     */
    private void download() {
        new MapDownloadListener(activity, () -> new BasicAuthModel("kunde", "geheim"))
                .onDownloadStart(URL, "PortalApp", "inline; filename=\"Kontoauszug.pdf\"", "application/pdf", 2048);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadIsRequestedWithSessionAndOpensInAnotherAppWhenComplete() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The session cookie set for the URL is what the request must carry in its cookie header.
        CookieManager.getInstance().setCookie(URL, "DKBSESSID=s1");
        final IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("*/*"); // viewers of any type: Robolectric's download cursor has no media type column
        // Two viewers are registered, the app's own MainActivity and an outside viewer; the assert
        // below expects the outside package to be opened.
        for (ComponentName viewer : new ComponentName[]{new ComponentName(activity.getPackageName(), "de.dallalio.MainActivity"),
                new ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewerActivity")}) {
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        }

        download();

        final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The listener's only request is at index 0.
        final DownloadManager.Request request = shadowOf(manager).getRequest(0);
        final List<String> headers = new ArrayList<>();
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
            headers.add(header.first + ": " + header.second);
        }
        // Headers appear in the order they were added: cookie from CookieManager, User-Agent from
        // the onDownloadStart argument, then Authorization.
        assertEquals("[cookie: DKBSESSID=s1, User-Agent: PortalApp, Authorization: Basic a3VuZGU6Z2VoZWlt]", headers.toString());
        assertEquals(activity.getString(R.string.download_info), ShadowToast.getTextOfLatestToast());
        assertEquals("[hideSpinner]", broadcasts.toString());

        ((ShadowDownloadManager.ShadowRequest) shadowOf(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // delivered as on a device, to the context that registered the receiver (Robolectric hands over its base context)
        final Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        // Each receiver registered for download completion gets the intent with download id 0,
        // which matches the request at index 0.
        for (BroadcastReceiver registered : shadowOf(activity.getApplication()).getReceiversForIntent(complete)) {
            registered.onReceive(activity, complete);
        }

        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.pdfviewer", opened.getPackage());
        // The viewer gets a content URI under the FileProvider's downloads path, not a file path.
        assertEquals("content://de.dallalio.portalapp.fileprovider/downloads/Kontoauszug.pdf", opened.getDataString());
    }

    @Test
    public void deniedStoragePermissionCancelsTheDownload() {
        download();
        // With no permission granted, the listener starts the permission screen instead of
        // requesting the download.
        final Intent asking = shadowOf(activity).getNextStartedActivity();
        // A grant result of -1 is PERMISSION_DENIED for the storage permission.
        Robolectric.buildActivity(com.selrinix.mappermission.PermissionActivity.class, asking).setup().get()
                .onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.download_cancelled), ShadowToast.getTextOfLatestToast());
        // After the denial no request reaches DownloadManager.
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
