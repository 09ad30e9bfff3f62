/*
 * Hears a scan start, stop, find a device (connectedBySys: the system already holds it
 * connected) or fail.
 */
package com.milalia.blelibrary.ble_callback;

import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.bean.ScannerExceptionType;

public interface ScanListener {
    void onScanStart();

    void onScanStop();

    void onScanResult(Device device, boolean connectedBySys);

    void onScanError(ScannerExceptionType type, String message);
}
