/*
 * Builds the Bluetooth permission list for the running Android version and uses XXPermissions to
 * check or request it. Both public methods rebuild the shared array first, so neither works from a
 * list left over from another API level.
 */
package com.milalia.lock.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

public class BlePermission {
    /**
     * Null until one of the methods runs. On API 31 (Android 12) and later it holds the three
     * Bluetooth runtime permissions; on earlier versions it holds the two location permissions.
     */
    public static String[] permissionBle;

    private static void buildPermissionArray(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionBle = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            permissionBle = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }
    public static boolean havePermission(Context context) {
        buildPermissionArray();
        return XXPermissions.isGranted(context, permissionBle);
    }

    public static void requestPermission(Context context, OnPermissionCallback permissionCallback) {
        buildPermissionArray();
        XXPermissions.with(context).permission(permissionBle).request(permissionCallback);
    }
}
