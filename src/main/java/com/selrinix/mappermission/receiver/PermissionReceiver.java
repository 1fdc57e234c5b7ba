package com.selrinix.mappermission.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.selrinix.mappermission.listener.PermissionListener;

/**
 * A {@link ResultReceiver} that is informed on the result of the current
 * permission request. If the request has been accepted, the onPermissionGranted function
 * in the {@link PermissionListener} is called, otherwise the onPermissionDenied is called.
 */
public class PermissionReceiver extends ResultReceiver {
    /**
     * These codes must match the values PermissionActivity sends.
     */
    public static final int RESULT_CODE_PERMISSION_GRANTED = 1;
    public static final int RESULT_CODE_PERMISSION_DENIED = 2;

    private final PermissionListener permissionListener;

    public PermissionReceiver(Handler handler, PermissionListener permissionListener) {
        // The handler sets the thread on which onReceiveResult, and so the listener, runs.
        super(handler);
        this.permissionListener = permissionListener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        switch (resultCode) {
            case RESULT_CODE_PERMISSION_GRANTED:
                permissionListener.onPermissionGranted();
                break;
            case RESULT_CODE_PERMISSION_DENIED:
                permissionListener.onPermissionDenied();
                break;
            // Any unrecognised result code is treated as a denial.
            default:
                permissionListener.onPermissionDenied();
        }
    }
}
