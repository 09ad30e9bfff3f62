/*
 * Resets the closing of the lock (answer 050D).
 */
package com.bl.blelibrary.mode;

public class ResetLockTxOrder extends BaseTxOrder {
    public ResetLockTxOrder() {
        super("050C", withLength((byte) 1));
    }
}
