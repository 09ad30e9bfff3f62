package com.milalia.mkdkeruiaitelockunilib.listener;

import com.milalia.mkdkeruiaitelockunilib.entity.HnttDeviceLog;

/**
 * HNTT 设备日志上报回调。
 */
public interface HnttDeviceLogCallback {

    /**
     * 收到设备日志上报后回调。
     *
     * @param type 设备上报的日志
     */
    void onDeviceLog(HnttDeviceLog type);
}
