/*
 * A command to the plain-code locks (types 6 and 7): its one-byte code and a 16-byte payload, sent
 * as hex text; the lock answers with its own codes (74 attributes, 7E lock result, 7B card data).
 */
package com.bl.blelibrary.mode;

import com.bl.blelibrary.utils.ConvertUtils;

public class ShangHaiTxOrder {
    private final String code;
    private final byte[] data;

    public ShangHaiTxOrder(String code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public String generateString() {
        return code + ConvertUtils.bytes2HexString(data);
    }
}
