/*
 * Describes one lock command as an immutable value: an integer control type from the codes below,
 * plus the lock parameters and the current and new authorization codes that command may need.
 * Callers fill a Builder with chained setters and call build(), which copies the Builder's current
 * values into final fields. Nothing checks that the type is a listed code or that the fields it
 * needs are set. The result is handed to SdkSpecCreator.control.
 */
package com.ixlatix.locksdk;

import com.ixlatix.locksdk.command.LockParameter;

public class ControlBuilder {

    /**
     * These are the values for Builder.type. build() accepts any int, so a value outside this list
     * is carried through unchanged.
     */
    public static final int READ_STATUS_OPEN = 1101;//关门读取状态，用于开门
    public static final int OPEN = 1100;//开门
    public static final int CLOSE = 1110;//关门
    public static final int RESET = 1111;//重置

    public static final int READ_STATUS = 1130;//读状态
    public static final int SET_PARAMETER = 1120; //设置参数
    public static final int READ_PARAMETER = 1140;//读取参数

    public static final int SET_NEW_KEY = 1150;//设置QR码(新秘钥)
    public static final int AUTHORIZATION = 1160;//验证(旧秘钥)

    public static final int READ_LOCK_ID = 1190;//读锁id
    public static final int READ_VERSION = 1180;//读取锁的版本
    public static final int SAVE_KEY = 1170;//存秘钥
    public static final int READ_VERSION_SAVE_KEY = 1171;//开门同时读版本 存秘钥


    public static final int REFRESH_SCREEN = 1200;//刷新屏幕

    public static final int SET_LOCK_ID = 1300;//设置锁id
    public static final int READ_LOCK_CONFIG = 1320;//读锁的一些配置
    public static final int SET_LOCK_CONFIG = 1310;//设置锁的一些配置
    public static final int SET_LOCK_LOG1 = 1330;//锁日志
    public static final int READ_LOCK_LOG1 = 1340;//锁日志
    public static final int SET_LOCK_LOG2 = 1350;//锁日志
    public static final int READ_LOCK_LOG2 = 1360;//锁日志

    public static final int SET_LOCK_INIT = 1370;//设置锁的状态数据
    public static final int LOCK_WORK_MODE = 1380;//设置锁在哪个模式运行

    public static final int OTA = 1390;//发送OTA指令

    public static final int OTA_DATA_COUNT = 1400;//发送OTA数据
    public static final int OTA_DATA_DATA = 1410;//发送OTA数据

    public static final int POWER_CHECK = 1500;//检测电源状态
    public static final int POWER_CHARGE = 1510;//为电容充电


    /**
     * Final and assigned only in the private constructor, so a built instance never changes;
     * anything the Builder never set is 0 or null.
     */
    public final int controlType;//请求中的结构类型
    public final LockParameter lockParameter;//设置的锁参数等
    public final String authCode;//认证码
    public final String newAuthCode;//设置的QR码


    /**
     * Each setter returns this for chaining. Every build() call makes a new ControlBuilder from
     * the values set so far, and later setter calls leave instances already built untouched.
     */
    public static class Builder {
        private int controlType;
        private LockParameter lockParameter;
        private String authCode;
        public String newAuthCode;

        public Builder() {
        }

        /**
         * If never called, controlType stays 0, which matches none of the codes above.
         */
        public Builder type(int controlType) {
            this.controlType = controlType;
            return this;
        }

        public Builder lockParameter(LockParameter lockParameter) {
            this.lockParameter = lockParameter;
            return this;
        }

        public Builder authCode(String authCode) {
            this.authCode = authCode;
            return this;
        }

        public Builder newAuthCode(String newAuthCode) {
            this.newAuthCode = newAuthCode;
            return this;
        }

        public ControlBuilder build() {
            return new ControlBuilder(this);
        }
    }


    private ControlBuilder(Builder builder) {
        controlType = builder.controlType;
        authCode = builder.authCode;
        lockParameter = builder.lockParameter;
        newAuthCode = builder.newAuthCode;
    }
}
