/*
 * Selects whether outgoing lock data travels over Bluetooth or USB.
 */
package com.milalia.lock_2.lock.ble.constant;

public enum MkdSendDataTypeEnum {
    SEND_DATA_TYPE_BLE, //通过蓝牙传输数据
    SEND_DATA_TYPE_USB //通过USB传输数据
}
