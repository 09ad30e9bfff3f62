/*
 * Lists lock operation failure reasons, each pairing a numeric code with a Chinese description;
 * the listener onFailed callbacks receive these values.
 */
package com.valnovex.mkdblenfclocklib.bean;

public enum MkdLockResult {
    AuthenticationFail(0x00, "授权失败"),
    ConnectFail(0x01, "NFC连接失败"),
    WriteDataFail(0x02, "NFC写入数据失败"),
    ChargePowerFail(0x03, "充电失败"),
    VerifyPwdFail(0x04, "密码校验失败"),
    CheckStatusFail(0x05, "密码正确但校验锁具状态失败"),
    SetModeFail(0x06, "模式设置失败"),
    PasswordError(0x07, "密码错误"),
    RecResponseNull(0x08, "接收状态断开"),
    ;

    /**
     * The codes run 0x00 to 0x08 in declaration order, so key always equals ordinal().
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
