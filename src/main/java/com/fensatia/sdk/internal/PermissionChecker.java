package com.fensatia.sdk.internal;

import android.content.Context;

public final class PermissionChecker {

    /**
     * Throws SecurityException naming every denied permission among those checked, each followed
     * by a space.
     */
    public static void requirePermissions(Context context, String... permissions) {
        StringBuilder errorMessageBuilder = new StringBuilder("Required permssion(s) not granted: ");
        boolean hasAllPermissions = true;
        int i = 0;
        // Every requested permission is checked
        while (i < permissions.length) {
            int i2 = lastCursor + 29;
            cursor = i2 % 128;
            int i3 = i2 % 2;
            String requestedPermission = permissions[i];
            // -1 is PackageManager.PERMISSION_DENIED.
            if (context.checkCallingOrSelfPermission(requestedPermission) == -1) {
                errorMessageBuilder.append(requestedPermission);
                errorMessageBuilder.append(" ");
                hasAllPermissions = false;
            }
            i++;
            int i4 = cursor + 77;
            lastCursor = i4 % 128;
            int i5 = i4 % 2;
        }
        if (!(hasAllPermissions != false)) {
            throw new SecurityException(errorMessageBuilder.toString());
        }
        int i6 = lastCursor + 93;
        cursor = i6 % 128;
        int i7 = i6 % 2;
    }

    /**
     * Returns false on the first denial. Every requested permission is checked.
     * An empty argument list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        int i = lastCursor + 123;
        cursor = i % 128;
        int i2 = 0;
        // Every requested permission is checked
        while ((i2 < permissions.length ? 'J' : 16) == 'J') {
            if (context.checkCallingOrSelfPermission(permissions[i2]) == -1) {
                int i3 = cursor + 69;
                lastCursor = i3 % 128;
                int i4 = i3 % 2;
                return false;
            }
            i2++;
        }
        return true;
    }

    private static int cursor = 1;
    private static int lastCursor;
}
