/*
 * Reads the log from an address, FFFFFFFF for the newest (answer 080E).
 */
package com.bl.blelibrary.mode;

public class GetLockLogTxOrder extends BaseTxOrder {
    public GetLockLogTxOrder(byte[] startAddress) {
        super("080D", withLength(startAddress));
    }
}
