package com.milalia.mkdelectronickeylib.entity;

/**
 * 锁固件版本（0xA6 应答）：生产日期、固件与硬件版本。
 */
public class LockFirmwareVersionInfo {
    private byte[] rawPayload;
    private String productionDate;
    private String firmwareVersion;
    private String hardwareVersion;

    public byte[] getRawPayload() {
        return rawPayload;
    }

    public void setRawPayload(byte[] rawPayload) {
        this.rawPayload = rawPayload;
    }

    public String getProductionDate() {
        return productionDate;
    }

    public void setProductionDate(String productionDate) {
        this.productionDate = productionDate;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
