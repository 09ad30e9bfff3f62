/*
 * Gives each lock operation its own one-byte serial number, unique across all reads, writes and
 * control actions and running from 0x01 to 0x16. Each write takes the number just after its read,
 * so idle time is 0x01 for the read and 0x02 for the write, and advertising period is 0x03 and
 * 0x04. The numbers are separate from the command codes in CMDConstant.
 */
package com.milalia.lock_2.lock.ble.constant;

public class MkdSerialNumConstant {

    /* 读取操作 */
    public static final byte SERIAL_NUM_READ_IDLE_TIME = 0x01; //读取空闲时间标识
    public static final byte SERIAL_NUM_READ_ADV_TIME = 0x03; //读取广播周期标识
    public static final byte SERIAL_NUM_READ_OPEN_COUNT = 0x05; //读取开关锁次数标识
    public static final byte SERIAL_NUM_READ_BATTERY = 0x06; //读取锁电量标识
    public static final byte SERIAL_NUM_READ_LOCK_STATUS = 0x07; //读取锁状态标识
    public static final byte SERIAL_NUM_READ_LOCK_SN = 0x0b; //读取锁序列号标识
    public static final byte SERIAL_NUM_READ_LOCK_OPEN_CODE = 0x0c; //读取开关锁码标识
    public static final byte SERIAL_NUM_READ_LOCK_MAC = 0x0d; //读取mac地址标识
    public static final byte SERIAL_NUM_READ_LOCK_BIRTH = 0x0e; //读取出厂日期标识
    public static final byte SERIAL_NUM_READ_LOCK_FW_VERSION = 0x0f; //读取固件版本标识
    public static final byte SERIAL_NUM_READ_LOCK_HW_VERSION = 0x10; //读取硬件版本标识


    /* 写入操作 */
    public static final byte SERIAL_NUM_WRITE_IDLE_TIME = 0x02; //写入空闲时间标识
    public static final byte SERIAL_NUM_WRITE_ADV_TIME = 0x04; //写入广播周期标识


    /*操作锁的行为 */
    public static final byte SERIAL_NUM_OPERATE_OPEN_LOCK = 0x11; //开锁标识
    public static final byte SERIAL_NUM_OPERATE_RESET = 0x12; //锁重置
    public static final byte SERIAL_NUM_OPERATE_SLEEP = 0x13; //锁休眠
    public static final byte SERIAL_NUM_OPERATE_UPDATE = 0x14; //锁进入升级状态
    public static final byte SERIAL_NUM_OPERATE_BACK_TO_FACTORY = 0x15; //锁还原出厂设置
    /**
     * Closing the lock has a serial number but no matching entry in MkdDataCallbackEnum.
     */
    public static final byte SERIAL_NUM_OPERATE_SET_CLOSE_LOCK = 0x16; //关锁
}
