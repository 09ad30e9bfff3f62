/*
 * Sets the keypad password, ASCII digits (answer 0402).
 */
package com.bl.blelibrary.mode;

public class SetKeyPasswordTxOrder extends BaseTxOrder {
    public SetKeyPasswordTxOrder(byte[] password) {
        super("0401", withLength(password));
    }
}
