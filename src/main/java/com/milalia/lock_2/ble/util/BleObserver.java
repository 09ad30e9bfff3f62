/*
 * Contract for a BLE transport: it sets scan prefixes, runs timed scans that report through
 * MkdScanListener, and connects by serial number or by Device. It can also disconnect and write
 * raw bytes to the connected device.
 */
package com.milalia.lock_2.ble.util;

import com.milalia.blelibrary.bean.Device;
import com.milalia.lock_2.ble.listener.MkdBleConnectListener;
import com.milalia.lock_2.ble.listener.MkdScanListener;

public interface BleObserver {

    void setDeviceScanPrefix(String... scanPrefix);

    boolean isScanning();

    void stopScan();

    void removeScanListener();

    void release();

    void startScanDevice(MkdScanListener scanListener,int scanTimeSeconds);

    boolean isDeviceConnect();

    void connectDevice(String serialNo, MkdBleConnectListener connectListener);

    void connectDevice(Device device, MkdBleConnectListener connectListener);

    void disConnectDevice();

    void writeData(byte[] data);
}
