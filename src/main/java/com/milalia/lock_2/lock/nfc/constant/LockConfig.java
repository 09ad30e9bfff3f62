/*
 * Holds shared, mutable lock settings and classifies locks by serial-number prefix; every check
 * returns false for a null serial.
 */
package com.milalia.lock_2.lock.nfc.constant;

/**
 * 锁的类型和配置工具
 */
public class LockConfig {
    public static String LOCK_MAC = "";
    public static String LOCK_SN = "";
    public static int timeInterval = 200;
    public static int deviceMV = 12000;
    public static final String NFC_SN_PREFIX_CL01 = "CL01";
    public static final String NFC_SN_PREFIX_EL01 = "EL01";
    public static final String NFC_SN_PREFIX_EL02 = "EL02";
    public static final String NFC_SN_PREFIX_PL56N = "PL56N";
    public static final String NFC_SN_PREFIX_FL23N = "FL23N";
    public static final String NFC_SN_PREFIX_LK01 = "LK01";
    public static final String NFC_SN_PREFIX_LK02 = "LK02";
    public static final String NFC_SN_PREFIX_LK02N = "LK02N";

    /**
     * True when the serial starts with EL01, LK01 or EL02. LK02 and LK02N are not included here.
     */
    public static boolean shouldReadStatusDirectly(String sn) {
        return sn != null && (sn.startsWith(NFC_SN_PREFIX_EL01) || sn.startsWith(NFC_SN_PREFIX_LK01) || sn.startsWith(NFC_SN_PREFIX_EL02));
    }

    /**
     * True for serials starting with CL01, FL23N (through isFlSeries) or PL56N. A serial starting
     * "PL56" without the trailing N does not match.
     */
    public static boolean isNewProtocolLock(String serialNo) {
        return serialNo != null && (serialNo.startsWith(NFC_SN_PREFIX_CL01) || isFlSeries(serialNo) || serialNo.startsWith(NFC_SN_PREFIX_PL56N));
    }

    public static boolean isFlSeries(String serialNo) {
        return serialNo != null && serialNo.startsWith(NFC_SN_PREFIX_FL23N);
    }
}
