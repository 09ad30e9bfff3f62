/*
 * Has the lock store its door information (answer 0302).
 */
package com.bl.blelibrary.mode;

public class UpdateLockDoorInfoTxOrder extends BaseTxOrder {
    public UpdateLockDoorInfoTxOrder() {
        super("0301", withLength((byte) 1));
    }
}
