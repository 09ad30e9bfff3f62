/*
 * Names every kind of result a lock data callback can report, with one constant per read, write or
 * control operation and READ_ERROR_MSG for failures.
 */
package com.milalia.lock_2.lock.ble.constant;

public enum MkdDataCallbackEnum {
    READ_IDLE_TIME, // 读取空闲时间
    WRITE_IDLE_TIME, // 写入空闲时间
    READ_ADV_TIME, // 读取广播周期
    WRITE_ADV_TIME, //写入广播周期
    READ_OPEN_COUNT, //读取关锁次数
    READ_BATTERY, //读取电量
    READ_LOCK_STATUS, //读取锁状态
    /**
     * The beam-status and pipe entries have no matching code in CMDConstant or
     * MkdSerialNumConstant.
     */
    READ_LOCK_BEAM_STATUS, //读取横梁状态
    READ_PIPE_TYPEC, //读取usb管道
    READ_PIPE_BLE, //读取ble管道
    READ_LOCK_SN, //读取序列号
    READ_LOCK_OPEN_CODE, //读取开关锁码
    READ_LOCK_MAC, //读取mac address
    READ_LOCK_BIRTH, //读取出厂日期
    READ_LOCK_FW_VERSION, //读取固件版本
    READ_LOCK_HW_VERSION, //读取硬件版本
    /* 控制锁的行为指令 */
    OPERATE_OPEN_LOCK, //打开锁
    OPERATE_RESET, //重置锁
    OPERATE_SLEEP, //进入休眠
    OPERATE_UPDATE, //升级锁
    OPERATE_BACK_TO_FACTORY, //还原成出厂设置

    READ_ERROR_MSG, //读取异常信息
}
