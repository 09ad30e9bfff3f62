/*
 * Holds the start and end marker bytes of a lock command frame and the numeric codes for open,
 * close, read, write and device-control commands; plain values with no behaviour, so they take
 * effect only where other code reads them.
 */
package com.milalia.lock_2.lock.ble.constant;

public class CMDConstant {

    public static final byte CMD_HEADER = 0x66;
    /**
     * The cast is needed because 0x86 (134) is above Byte.MAX_VALUE (127), so the stored byte is
     * -122 and any unsigned comparison must mask it with 0xFF.
     */
    public static final byte CMD_END = (byte) 0x86;

    /* 开锁指令 */
    public static final int CMD_OPEN_LOCK = 0x65;
    public static final int CMD_CLOSE_LOCK = 0x6A;

    /* 创建字典关联读的 指令 */
    public static final int CMD_READ_IDLE_TIME = 0x01; //读取空闲进入休眠时间
    /**
     * These read codes differ from the serial numbers in MkdSerialNumConstant, for example battery
     * is 0x04 here but 0x06 there, so the two tables cannot be swapped.
     */
    public static final int CMD_READ_ADV_TIME = 0x02;  //读取广播周期
    public static final int CMD_READ_LOCK_OPEN_COUNT = 0x03; //读取关锁次数
    public static final int CMD_READ_LOCK_ELECTRICITY = 0x04; //读取锁电池电量
    public static final int CMD_READ_LOCK_STATUS = 0x05; //读取锁状态
    public static final int CMD_READ_LOCK_SN = 0x41; //读取锁序列号
    public static final int CMD_READ_LOCK_OPEN_CODE = 0x42; //读取开关锁码
    public static final int CMD_READ_LOCK_MAC = 0x43; //读取锁的mac地址
    public static final int CMD_READ_LOCK_BIRTH = 0x44; //读取锁的出厂日期
    public static final int CMD_READ_LOCK_FW_VERSION = 0x45; //读取锁的固件版本
    public static final int CMD_READ_LOCK_HW_VERSION = 0x46; //读取锁的硬件版本

    /* 创建字典关联写的 指令 */
    public static final int CMD_WRITE_IDLE_TIME = -1; //写入空闲进入休眠时间
    public static final int CMD_WRITE_ADV_TIME = -1;  //写入广播周期

    /* 重置命令 */
    public static final int CMD_RESET = 0x66;
    public static final int CMD_SLEEP = 0x67;
    public static final int CMD_UPDATE = 0x68;
    public static final int CMD_TO_FACTORY = 0x69;
}
