/*
 * Shared BLE constants: the packet and MTU sizes, plus the service UUID and the write and read
 * characteristic UUIDs.
 */
package com.milalia.lock_2.ble.util;

public class Config {

    /**
     * 每次传输数据的最大长度
     */
    public static int MAX_PACKET_SIZE = 20;

    // MTU最大长度
    public static int MTU_SIZE=512;

    /**
     * Each UUID follows the Bluetooth base UUID pattern, so each one is a 16-bit short UUID in its
     * full form.
     */
    public static final String DEFAULT_SERVICE_UUID = "0000abf0-0000-1000-8000-00805f9b34fb";

    //写数据到蓝牙模块的uuid
    public static final String WRITE_GATT_CHARACTERISTIC_UUID = "0000abf1-0000-1000-8000-00805f9b34fb";
    //从蓝牙模块读取数据的uuid
    public static final String READ_GATT_CHARACTERISTIC_UUID = "0000abf2-0000-1000-8000-00805f9b34fb";
}
