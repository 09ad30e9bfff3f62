/*
 * Callbacks for a BLE scan: its start, each found device, its stop and any error.
 */
package com.milalia.lock_2.ble.listener;

import com.milalia.blelibrary.bean.Device;

public interface MkdScanListener {

    void onScanStart();

    void onScanResult(Device device, boolean isConfigWifi);

    void onScanStop();

    void onScanError(String error);
}
