/*
 * Sets the lock's clock to the phone's time, seconds since 1970 (answer 0102).
 */
package com.bl.blelibrary.mode;

import com.bl.blelibrary.utils.ConvertUtils;

public class SetTimeTxOrder extends BaseTxOrder {
    public SetTimeTxOrder() {
        super("0101", withLength(ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000))));
    }
}
