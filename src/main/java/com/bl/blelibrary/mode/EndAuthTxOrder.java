/*
 * Ends an authorisation (answer FE06).
 */
package com.bl.blelibrary.mode;

public class EndAuthTxOrder extends BaseTxOrder {
    public EndAuthTxOrder(byte[] data) {
        super("FE05", withLength(data));
    }
}
