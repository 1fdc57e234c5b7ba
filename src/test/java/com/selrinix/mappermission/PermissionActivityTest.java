/*
 * Checks that a fine-location request made through the permission plugin opens PermissionActivity,
 * and that the request's result reaches the caller's listener. ask makes the request, takes the
 * activity intent the caller started and builds PermissionActivity from it. The test grants the
 * first request and denies the second, and expects the listener calls in that order.
 */
package com.selrinix.mappermission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selrinix.mappermission.listener.PermissionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private final List<String> results = new ArrayList<>();

    private PermissionActivity ask(Activity caller) {
        // The listener only records which of its callbacks ran, so the order of results is the
        // order of the answers.
        MapPermissionPlugin.instance(caller).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                MapPermissionPlugin.PERMISSION_REQUEST_CODE_FINE_LOCATION_DOWNLOAD, new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        results.add("granted");
                    }

                    @Override
                    public void onPermissionDenied() {
                        results.add("denied");
                    }
                });
        final Intent started = shadowOf(caller).getNextStartedActivity();
        // The plugin does not start this activity under Robolectric, so it is built here from the
        // intent the caller recorded.
        return Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
    }

    @Test
    public void permissionActivityAsksAndReportsGrantedAndDenied() {
        final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionActivity asking = ask(caller);
        // The activity must have asked the system for exactly the permission the plugin was given.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // The result is fed straight to the activity with request code 110, as if the system
        // dialog had answered.
        asking.onRequestPermissionsResult(110, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        asking = ask(caller);
        asking.onRequestPermissionsResult(110, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Idled so that any listener call posted to the main thread has run before the check.
        ShadowLooper.idleMainLooper();

        assertEquals("[granted, denied]", results.toString());
    }
}
