/*
 * Reports the close-threshold result with its threshold value; onError does nothing unless
 * overridden.
 */
package com.milalia.mkdelectronickeylib.listener;

/**
 * 配置门关阈值监听
 */
public interface OnConfigCloseThresholdListener {
    /** 配置结果 */
    void onConfigCloseThreshold(boolean success, int threshold);

    default void onError(int code, String msg) {
    }
}
