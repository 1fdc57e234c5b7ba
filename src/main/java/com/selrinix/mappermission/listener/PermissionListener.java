/*
 * Receives the outcome of a permission check as a granted or denied call.
 */
package com.selrinix.mappermission.listener;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied();
}
