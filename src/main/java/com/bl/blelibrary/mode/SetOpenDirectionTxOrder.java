/*
 * Sets the side the lock is mounted on (answer 0A02).
 */
package com.bl.blelibrary.mode;

public class SetOpenDirectionTxOrder extends BaseTxOrder {
    public SetOpenDirectionTxOrder(int direction) {
        super("0A01", withLength((byte) direction));
    }
}
