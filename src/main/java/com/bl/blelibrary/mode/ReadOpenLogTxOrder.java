/*
 * Asks for the open log's size and start (answer 080C).
 */
package com.bl.blelibrary.mode;

public class ReadOpenLogTxOrder extends BaseTxOrder {
    public ReadOpenLogTxOrder() {
        super("080B", withLength((byte) 1));
    }
}
