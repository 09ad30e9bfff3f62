/*
 * How a connection is made: transport and PHY for connectGatt, how long to wait until the
 * services are found, and whether a dropped link connects again.
 */
package com.milalia.blelibrary;

import android.bluetooth.BluetoothDevice;

public class ConnectionConfiguration {
    boolean autoReconnect = true;
    int connectTimeoutMillis = 10000;
    int transport = BluetoothDevice.TRANSPORT_LE;
    int phy = BluetoothDevice.PHY_LE_1M_MASK;

    public ConnectionConfiguration setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }

    public ConnectionConfiguration setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        return this;
    }

    public ConnectionConfiguration setTransport(int transport) {
        this.transport = transport;
        return this;
    }

    public ConnectionConfiguration setPhy(int phy) {
        this.phy = phy;
        return this;
    }
}
