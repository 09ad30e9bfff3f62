/*
 * Stand-in for the BLE-NFC reader SDK: an LE scan of SCAN_PERIOD_MS over android.bluetooth; each
 * advertisement and the end of the scan reach the ScannerCallback on the main thread.
 */
package com.dk.bleNfc.BleManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

public class Scanner {
    static final long SCAN_PERIOD_MS = 10000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ScannerCallback callback = new ScannerCallback();
    private volatile boolean scanning;

    private final ScanCallback scan = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            main.post(() -> callback.onReceiveScanDevice(result.getDevice(), result.getRssi(), record));
        }
    };

    public void setCallback(ScannerCallback callback) {
        this.callback = callback;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        scanning = true;
        scanner.startScan(scan);
        main.postDelayed(this::stopScan, SCAN_PERIOD_MS);
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        main.removeCallbacksAndMessages(null);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scan);
        }
        main.post(() -> callback.onScanDeviceStopped());
    }
}
