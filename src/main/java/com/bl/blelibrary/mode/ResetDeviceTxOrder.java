/*
 * Resets the lock to its factory state (answer E802).
 */
package com.bl.blelibrary.mode;

public class ResetDeviceTxOrder extends BaseTxOrder {
    public ResetDeviceTxOrder(int mode) {
        super("E801", withLength((byte) mode));
    }
}
