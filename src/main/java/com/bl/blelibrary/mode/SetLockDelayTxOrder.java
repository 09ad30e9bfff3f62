/*
 * Sets the delay before the lock locks again (answer 0A06).
 */
package com.bl.blelibrary.mode;

public class SetLockDelayTxOrder extends BaseTxOrder {
    public SetLockDelayTxOrder(int seconds) {
        super("0A05", withLength((byte) seconds));
    }
}
