/*
 * Callbacks for a Bluetooth device search: interim results with every device found so far, a final
 * list when the search ends, and a failure that carries a BluetoothErrorType.
 */
package com.ixvodor.ixvodor_lock_service.Interface;

import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothDeviceModel;

import java.util.List;

/**
 * 搜索蓝牙的回调
 */
public interface ISearchInterface {


    /**
     * 搜索蓝牙的回调
     * @param deviceList  当前搜到的所有蓝牙设备列表
     */
    void onSearchBluetoothSuccess(List<BluetoothDeviceModel> deviceList);
    /**
     * 搜索蓝牙结束返回
     * @param deviceList
     */
   void onSearchBluetoothOver(List<BluetoothDeviceModel> deviceList);
    /**
     * 搜索蓝牙失败
     * @param bluetoothErrorType  蓝牙错误类型
     */
   void onSearchBluetoothFailed(BluetoothErrorType bluetoothErrorType);

    /**
     * Reasons a search can fail: a missing context, a timeout or cancellation, Bluetooth switched
     * off, no BLE support, adapter or scan errors, and location services disabled.
     */
    enum BluetoothErrorType {
        /**
         * 无上下文
         */
        NO_CONTEXT,
        /**
         * 搜索蓝牙超时
         */
        SEARCH_BLUETOOTH_TIMEOUT,
        /**
         * 取消搜索蓝牙
         */
        SEARCH_BLUETOOTH_CANCEL,
        /**
         * 蓝牙未开启
         */
        BLUETOOTH_ENABLE_ERROR,
        /**
         * 不支持BLE蓝牙
         */
        BLUETOOTH_UNSUPPORT_BLE,
        /**
         * 获取蓝牙管理器错误
         */
        BLUETOOTH_ADAPTER_ERROR,
        /**
         * 蓝牙扫描周围蓝牙异常
         */
        BLUETOOTH_SCAN_ERROR,
        /**
         * 未开启位置服务
         */
        LOCATION_SERVICE_UNENABLE,
    }
}
