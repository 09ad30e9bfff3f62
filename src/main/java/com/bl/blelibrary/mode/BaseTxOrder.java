/*
 * One command to the lock: its 2-byte code as hex text and its parameters, which start with their
 * own length. The subclasses fix the code and lay out the parameters: the lock answers each code
 * with the code plus one (0601 with 0602, and so on).
 */
package com.bl.blelibrary.mode;

import com.bl.blelibrary.utils.ConvertUtils;

public class BaseTxOrder {
    private final String cmd;
    private final byte[] params;

    public BaseTxOrder(String cmd, byte[] params) {
        this.cmd = cmd;
        this.params = params;
    }

    /** The parameters with their length in front. */
    static byte[] withLength(byte... data) {
        byte[] params = new byte[data.length + 1];
        params[0] = (byte) data.length;
        System.arraycopy(data, 0, params, 1, data.length);
        return params;
    }

    public byte[] toBytes() {
        byte[] code = ConvertUtils.hexString2Bytes(cmd);
        byte[] bytes = new byte[code.length + params.length];
        System.arraycopy(code, 0, bytes, 0, code.length);
        System.arraycopy(params, 0, bytes, code.length, params.length);
        return bytes;
    }
}
