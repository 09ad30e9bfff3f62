/*
 * Starts an authorisation: net status and version, time-out, rssi and type (answer FE02).
 */
package com.bl.blelibrary.mode;

public class StartAuthLockTxOrder extends BaseTxOrder {
    public StartAuthLockTxOrder(byte[] data) {
        super("FE01", withLength(data));
    }
}
