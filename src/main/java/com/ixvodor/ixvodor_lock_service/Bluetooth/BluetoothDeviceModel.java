/*
 * A Bluetooth device found by a search, with its signal strength and advertisement record; two
 * models of the same address are equal, so a result list holds each device once.
 */
package com.ixvodor.ixvodor_lock_service.Bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceModel {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;
    private final byte[] scanRecord;

    public BluetoothDeviceModel(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BluetoothDeviceModel
                && ((BluetoothDeviceModel) other).bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress());
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.getAddress().hashCode();
    }

    @Override
    public String toString() {
        return bluetoothDevice.getAddress();
    }
}
