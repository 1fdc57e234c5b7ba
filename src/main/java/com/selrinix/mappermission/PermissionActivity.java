/*
 * Runs one runtime permission request for the plugin. The launching intent supplies a parcelled
 * result receiver, the permission name and the request code, and onCreate asks the system for that
 * single permission. onRequestPermissionsResult then sends a granted or denied code to the
 * receiver and closes the activity, treating both known request codes the same way.
 */
package com.selrinix.mappermission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.selrinix.mappermission.receiver.PermissionReceiver;

/**
 * This Activity is used to request the needed permission from the user
 * and send the result to the {@link com.selrinix.mappermission.receiver.PermissionReceiver} that is called by
 * the {@link MapPermissionPlugin}
 */
public class PermissionActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used once in the result callback to report the outcome to the listener
     * the plugin registered.
     */
    private ResultReceiver permissionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        permissionReceiver = i.getParcelableExtra("permissionReceiver");

        String permission = i.getStringExtra("permission");
        // Defaults to 0 when absent; 0 matches neither plugin code, so the result falls to the
        // default branch and is reported as denied.
        int requestCode = i.getIntExtra("requestCode", 0);

        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        try {
            switch (requestCode) {
                case MapPermissionPlugin.PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE_DOWNLOAD:
                    // An empty result array, which the system gives when the request is cancelled,
                    // counts as denied.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        permissionReceiver.send(PermissionReceiver.RESULT_CODE_PERMISSION_GRANTED, Bundle.EMPTY);
                    } else {
                        permissionReceiver.send(PermissionReceiver.RESULT_CODE_PERMISSION_DENIED, Bundle.EMPTY);
                    }
                    break;
                case MapPermissionPlugin.PERMISSION_REQUEST_CODE_FINE_LOCATION_DOWNLOAD:
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        permissionReceiver.send(PermissionReceiver.RESULT_CODE_PERMISSION_GRANTED, Bundle.EMPTY);
                    } else {
                        permissionReceiver.send(PermissionReceiver.RESULT_CODE_PERMISSION_DENIED, Bundle.EMPTY);
                    }
                    break;
                default:
                    permissionReceiver.send(PermissionReceiver.RESULT_CODE_PERMISSION_DENIED, Bundle.EMPTY);
                    break;
            }
        } finally {
            // Because this sits in finally, the activity closes even if sending the result throws.
            finish();
        }
    }
}
