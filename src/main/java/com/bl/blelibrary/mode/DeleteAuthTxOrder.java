/*
 * Deletes an authorisation given by its token (answer FE08).
 */
package com.bl.blelibrary.mode;

public class DeleteAuthTxOrder extends BaseTxOrder {
    public DeleteAuthTxOrder(byte[] token) {
        super("FE07", withLength(token));
    }
}
