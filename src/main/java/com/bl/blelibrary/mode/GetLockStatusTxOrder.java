/*
 * Asks the lock for its state (answer 050F).
 */
package com.bl.blelibrary.mode;

public class GetLockStatusTxOrder extends BaseTxOrder {
    public GetLockStatusTxOrder() {
        super("050E", withLength((byte) 1));
    }
}
