/*
 * Failure codes delivered to MkdLockManagerListener.onFailed, each pairing a numeric key with a
 * Chinese description string. The keys run from 0 to 32 in declaration order, so they match the
 * ordinals today. Callers should still use getKey, because inserting a constant would shift the
 * ordinals but not the keys.
 */
package com.milalia.lock_2.entity;

public enum MkdLockResult {
    AuthenticationFail(0, "授权失败"), ConnectFail(1, "NFC连接失败"), WriteDataFail(2, "NFC写入数据失败"), ChargePowerFail(3, "充电失败"),
    VerifyPwdFail(4, "密码校验失败"), CheckStatusFail(5, "校验锁具状态失败"), SetModeFail(6, "模式设置失败"),
    PasswordError(7, "密码错误"), RecResponseNull(8, "接收状态断开"), BLENoConnect(9, "未连接设备"), SET_NFC_PROTOCOL_FAILED(10, "设置NFC协议失败"), SET_NFC_RES_TIME_OUT(11, "NFC模块响应超时"),
    NEED_CONNECT_NFC(12, "请靠近NFC标签"), READ_NFC_DATA_FAIL(13, "读取NFC数据失败"),SEARCH_TIME_TOO_LOW(14, "设置的寻卡时间太短"),
    VALIDATE_1443_A_PWD_FAILED(15, "1443_a_密码校验失败"),NET_RESPONSE_ERROR(16,"接口返回数据错误"),NET_FAILED(17,"接口请求失败"),NET_ERROR(18,"网络异常"),
    MCU_START_FAILED(19,"MCU启动失败"),NET_EMPTY_SN(20,"sn为空"),MCU_RESET_FAILED(21,"MCU重置失败"),READ_SENSOR_FAILED(22,"读取锁传感器状态失败"),
    REC_ERROR_FAILED(23,"读写操作失败"),READ_DEVICE_PARAMS_FAILED(24,"读取设备参数失败"),TAG_LOST(25,"TAG丢失"),
    DEV_UN_LINK(26,"设备未连接"),PERMISSION_ERROR(27,"权限申请失败"),  CheckLockStatusFail(28, "关锁校验锁具状态失败"),
    UNSUPPORTED_DEVICE(29,"不支持设备类型"),RESET_LOCK_STATUS_FAIL(30,"重置锁具状态失败"),LOCK_STATUS_NOT_SUPPORT_OPERATION(31,"锁具状态不支持操作"),
    ELECTRONIC_KEY_NOT_CONNECT_LOCK(32,"未连接锁");
    /**
     * key is the numeric code returned by getKey, and value is the description text returned by
     * getValue. Both are fixed per constant.
     */
    private final int key;
    private final String value;

    MkdLockResult(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
