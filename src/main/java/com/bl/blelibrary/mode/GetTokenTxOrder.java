/*
 * Asks the lock for a session token (answer 0602: token, version, power).
 */
package com.bl.blelibrary.mode;

public class GetTokenTxOrder extends BaseTxOrder {
    public GetTokenTxOrder() {
        super("0601", withLength((byte) 1));
    }
}
