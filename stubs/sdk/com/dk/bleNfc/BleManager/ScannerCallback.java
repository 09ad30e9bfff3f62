/*
 * Stand-in for the BLE-NFC reader SDK: what a reader scan reports (each advertisement, then the
 * end of the scan); the defaults do nothing.
 */
package com.dk.bleNfc.BleManager;

import android.bluetooth.BluetoothDevice;

public class ScannerCallback {
    public void onReceiveScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onScanDeviceStopped() {
    }
}
