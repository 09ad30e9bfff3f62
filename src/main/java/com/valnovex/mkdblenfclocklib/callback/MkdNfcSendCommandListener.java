/*
 * Single-method callback that receives the raw response bytes of a sent command.
 */
package com.valnovex.mkdblenfclocklib.callback;

public interface MkdNfcSendCommandListener {
    /**
     * 基类命令
     *
     * @param bytes 结果
     */
    void onFinish(byte[] bytes);
}
