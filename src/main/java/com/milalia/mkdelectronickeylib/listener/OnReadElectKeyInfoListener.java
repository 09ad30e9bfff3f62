/*
 * Delivers the ElectronicKeyInfo read from the key; the error callback with a code and message is
 * optional.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.ElectronicKeyInfo;

/**
 * 读取电子钥匙信息监听
 */
public interface OnReadElectKeyInfoListener {
    void onReadElectKeyInfo(ElectronicKeyInfo entity);
    default void onReadElectKeyInfoError(int code, String msg) {
    }
}
