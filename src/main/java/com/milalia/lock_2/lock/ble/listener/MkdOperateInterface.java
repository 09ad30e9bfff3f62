/*
 * Declares the operations a lock connection offers: reading configuration and identity values,
 * writing idle time and advertising period, and sending open, close, reset, sleep, update and
 * factory-reset actions. Open and close take the instruction as a String rather than building it
 * from a code.
 */
package com.milalia.lock_2.lock.ble.listener;

import com.milalia.lock_2.listener.MkdLockManagerListener;

/**
 * Only readIdleTime, writeIdleTime, operateReset and operateSleep accept a MkdLockManagerListener;
 * every other method returns void and takes none, so its result cannot come back through a
 * parameter.
 */
public interface MkdOperateInterface {
    /**
     * 读取空闲时间
     */
    void readIdleTime(MkdLockManagerListener mkdLockManagerListener);

    /**
     * 写入空闲时间
     */
    void writeIdleTime(int idleTime, MkdLockManagerListener mkdLockManagerListener);

    /**
     * 读取广播周期
     */
    void readAdvTime();

    /**
     * 写入广播周期
     */
    void writeAdvTime(int advTime);

    /**
     * 读取锁序列号
     */
    void readLockSn();

    /**
     * 读取开关锁码
     */
    void readLockOpenCode();

    /**
     * 读取锁的MAC地址
     */
    void readLockMac();

    /**
     * 读取锁的出厂日期
     */
    void readLockBirth();

    /**
     * 读取锁的固件版本
     */
    void readLockFirmwareVersion();

    /**
     * 读取锁的硬件版本
     */
    void readLockHardwareVersion();

    /**
     * @param lockInstructions 开锁指令
     */
    void operateOpenLock(String lockInstructions);

    /**
     * @param closeLockInstructions 关锁指令
     */
    void operateCloseLock(String closeLockInstructions);

    /**
     * 锁重置
     */
    void operateReset(MkdLockManagerListener mkdLockManagerListener);

    /**
     * 锁休眠
     */
    void operateSleep(MkdLockManagerListener mkdLockManagerListener);

    /**
     * 锁还原出厂设置
     */
    void operateBackToFactory();

    /**
     * 锁升级
     */
    void operateUpdate();


    /**
     * 读取锁的开关锁次数
     */
    void readOpenCount();

    /**
     * 读取锁的状态
     */
    void readLockStatus();

    /**
     * 读取电量
     */
    void readBattery();
}
