/*
 * Reports whether the tone sync succeeded, together with the ElectronicKeyToneType involved; the
 * error callback with a code and message is optional.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.ElectronicKeyToneType;

/**
 * 音调监听
 */
public interface OnSyncElectronicKeyToneListener {
    void onSyncElectronicKeyTone(boolean success, ElectronicKeyToneType entity);
    default void onSyncElectronicKeyToneError(int code, String msg) {
    }
}
