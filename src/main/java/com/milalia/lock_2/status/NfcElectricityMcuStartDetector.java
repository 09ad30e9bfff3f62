/*
 * Tracks successive nfcElectricity readings and reports a start once a reading differs from the
 * first one seen, with a read limit that marks a timeout.
 */
package com.milalia.lock_2.status;

/**
 * desc : 基于 nfcElectricity 相对首次读数的变化判断 MCU 是否启动。
 */
public class NfcElectricityMcuStartDetector {

    private final int maxReadCount;

    private boolean hasBaseline;
    private String baselineNfcElectricity;
    private int readCount;

    public NfcElectricityMcuStartDetector(int maxReadCount) {
        this.maxReadCount = maxReadCount;
    }

    /**
     * The first call only records the baseline and returns false. Later calls return true when the
     * value differs, and a null baseline matches only null; every call, including the first,
     * counts toward maxReadCount.
     */
    public boolean onStatusRead(String nfcElectricity) {
        readCount++;
        if (!hasBaseline) {
            hasBaseline = true;
            baselineNfcElectricity = nfcElectricity;
            return false;
        }
        if (baselineNfcElectricity == null) {
            return nfcElectricity != null;
        }
        return !baselineNfcElectricity.equals(nfcElectricity);
    }

    public boolean isTimedOut() {
        return readCount >= maxReadCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public String getBaselineNfcElectricity() {
        return baselineNfcElectricity;
    }
}
