/*
 * Lists the lock operations as an enum, each carrying an int from 0 to 5 in declaration order.
 * LockData turns these constants into command bytes through its own switch, not through this
 * value.
 */
package com.ixvodor.ixvodor_lock_service.Enum;

public class LockEnumParams {
    /**
     * 蓝牙锁指令
     */
    public enum OperateLockType {
        /**
         * 读取智能锁状态
         */
        ReadLockStatus(0),
        /**
         * 读取智能锁加密Key
         */
        ReadLockEncryptKey(1),
        /**
         * 开锁
         */
        OpenLock(2),
        /**
         * 更新智能锁密码
         */
        UpdateLockPassword(3),
        /**
         * 更新智能锁加密Key
         */
        UpdateLockEncryptKey(4),
        /**
         * 中控端初始化锁(唯一开机时初始化)
         */
        InitLock(5);

        private  int value = 0;
        private  OperateLockType(int val)
        {
            this.value = val;
        }
        public int getValue()
        {
            return this.value;
        }
    }

}
