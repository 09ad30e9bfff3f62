package com.milalia.mkdelectronickeylib.entity;

/**
 * 电子钥匙操作失败的错误码与说明（与 lock_2 MkdLockResult 中相同含义的码一致）。
 */
public enum MkdElectronicKeyMenu {
    CONNECT_FAIL(9, "未连接设备"),
    PASSWORD_FORMAT_ERROR(7, "密码错误"),
    DYNAMIC_KEY_ERROR(40, "动态密钥错误"),
    UNSUPPORTED_DEVICE(29, "不支持设备类型"),
    NOT_CONNECT_LOCK(32, "未连接锁"),
    OTA_UPGRADE_FAIL(41, "OTA升级失败"),
    OTA_MODE_ENTER_FAIL(42, "进入OTA模式失败"),
    OTA_BUSY(43, "OTA升级进行中"),
    OTA_FILE_INVALID(44, "OTA升级文件无效"),
    OTA_PACKET_SIZE_INVALID(45, "OTA分包大小无效");

    private final int code;
    private final String msg;

    MkdElectronicKeyMenu(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
