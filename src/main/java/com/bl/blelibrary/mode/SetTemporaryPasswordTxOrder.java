/*
 * Sets a temporary keypad password: 6 ASCII digits, its type, its start (seconds since 1970) and
 * how long it holds in seconds, 0 for no end (answer 0404).
 */
package com.bl.blelibrary.mode;

import com.bl.blelibrary.utils.ConvertUtils;

public class SetTemporaryPasswordTxOrder extends BaseTxOrder {
    public SetTemporaryPasswordTxOrder(byte[] password, int type, long start, long duration) {
        super("0403", withLength(join(password, type, start, duration)));
    }

    private static byte[] join(byte[] password, int type, long start, long duration) {
        byte[] data = new byte[password.length + 9];
        System.arraycopy(password, 0, data, 0, password.length);
        data[password.length] = (byte) type;
        System.arraycopy(ConvertUtils.integerTo4Bytes((int) start), 0, data, password.length + 1, 4);
        System.arraycopy(ConvertUtils.integerTo4Bytes((int) duration), 0, data, password.length + 5, 4);
        return data;
    }
}
