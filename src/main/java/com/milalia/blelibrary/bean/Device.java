/*
 * A BLE peripheral as the library reports it: name, address, signal strength and connection
 * state. The Android device object is kept out of serialisation.
 */
package com.milalia.blelibrary.bean;

import android.bluetooth.BluetoothDevice;

public class Device {
    private final transient BluetoothDevice originDevice;
    private final String name;
    private final String address;
    private int rssi;
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public Device(BluetoothDevice originDevice) {
        this.originDevice = originDevice;
        String deviceName = null;
        try {
            deviceName = originDevice.getName();
        } catch (SecurityException ignored) {
            // without the connect permission the name stays unknown
        }
        this.name = deviceName;
        this.address = originDevice.getAddress();
    }

    public BluetoothDevice getOriginDevice() {
        return originDevice;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED
                || connectionState == ConnectionState.SERVICE_DISCOVERING
                || connectionState == ConnectionState.SERVICE_DISCOVERED;
    }
}
