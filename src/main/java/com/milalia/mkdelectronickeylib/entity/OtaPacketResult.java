package com.milalia.mkdelectronickeylib.entity;

/**
 * OTA 包应答：是否成功与回显的包序号（0 表示不校验序号）。
 */
public class OtaPacketResult {
    private boolean success;
    private int packetIndex;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getPacketIndex() {
        return packetIndex;
    }

    public void setPacketIndex(int packetIndex) {
        this.packetIndex = packetIndex;
    }
}
