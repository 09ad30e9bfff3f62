package com.milalia.mkdelectronickeylib.listener;

/**
 * OTA 升级监听
 */
public interface OnOtaUpgradeListener {
    /**
     * 进入OTA模式结果
     */
    default void onEnterOtaMode() {
    }

    /**
     * 升级进度
     * @param current 当前包索引
     * @param total 总包数
     */
    default void onProgress(int current, int total) {
    }

    /**
     * 升级成功
     */
    void onSuccess();

    /**
     * 升级失败
     */
    default void onFail(int code, String msg) {
    }
}
