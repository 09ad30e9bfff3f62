/*
 * Mutable holder for four integer lock readings, filled through setters and read through getters.
 * There is no validation, and each value is zero until set.
 */
package com.valnovex.mkdblenfclocklib.bean;

public class MkdLockStatus {
    /**
     * 锁具nfc电量
     */
    private int nfcElectricity;

    /**
     * 锁具状态
     */
    private int lockStatus;


    /**
     * Like the other readings, it is a plain int, and the setters accept any value, including
     * negatives.
     */
    private int solarEnergyElectricity;

    private int batteryElectricity;

    public int getNfcElectricity() {
        return nfcElectricity;
    }

    public void setNfcElectricity(int nfcElectricity) {
        this.nfcElectricity = nfcElectricity;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public int getSolarEnergyElectricity() {
        return solarEnergyElectricity;
    }

    public void setSolarEnergyElectricity(int solarEnergyElectricity) {
        this.solarEnergyElectricity = solarEnergyElectricity;
    }

    public int getBatteryElectricity() {
        return batteryElectricity;
    }

    public void setBatteryElectricity(int batteryElectricity) {
        this.batteryElectricity = batteryElectricity;
    }
}
