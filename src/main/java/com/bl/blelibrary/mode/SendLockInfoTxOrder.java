/*
 * Authorisation step: type, TID and key of the authorised device (answer FE04).
 */
package com.bl.blelibrary.mode;

public class SendLockInfoTxOrder extends BaseTxOrder {
    public SendLockInfoTxOrder(byte[] info) {
        super("FE03", withLength(info));
    }
}
