/*
 * Checks whether the app holds the location and Bluetooth runtime permissions, and whether
 * location services and Bluetooth are switched on. Each permission check is chosen by the app's
 * target SDK, and the service checks are chosen by the device's SDK level. Every method is static
 * and keeps no state, so callers may use them in any order.
 */
package com.milalia.iot.nfclock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

@Deprecated
public class PermissionUtil {

    /**
     * Returns true only when location counts as denied. Below target Q, either a fine or a coarse
     * grant counts, so both must be denied. From Q onward only fine location is checked, so a
     * coarse-only grant still returns true.
     */
    public static boolean noLocationPermission(Context context) {
        int target = context.getApplicationInfo().targetSdkVersion;
        if (target < Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED;
        }
    }

    /**
     * BLUETOOTH_SCAN is checked only for apps targeting S or later. Older targets always get
     * false, meaning the permission is treated as present.
     */
    public static boolean noScanPermission(Context context) {
        int target = context.getApplicationInfo().targetSdkVersion;
        if (target >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED;
        } else {
            return false;
        }
    }

    /**
     * Uses the same target-S rule as noScanPermission, applied to BLUETOOTH_CONNECT.
     */
    public static boolean noConnectPermission(Context context) {
        int target = context.getApplicationInfo().targetSdkVersion;
        if (target >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED;
        } else {
            return false;
        }
    }

    public static boolean isLocationEnabled(Context context) {
        // From API 31 this returns true without querying anything. On API 28 to 30 it asks
        // LocationManager, and a null service counts as off.
        if (Build.VERSION.SDK_INT >= 31) {
            return true;
        } else if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        } else {
            int locationMode;
            try {
                // Below API 28 the secure LOCATION_MODE setting is read, and any failure while
                // reading it is reported as location off.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Throwable e) {
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    public static boolean isBtEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter reports Bluetooth as disabled.
        if (bluetoothAdapter == null) {
            return false;
        } else
            return bluetoothAdapter.isEnabled();
    }
}
