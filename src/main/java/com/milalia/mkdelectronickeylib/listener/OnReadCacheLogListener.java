package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.LogNode;

import java.util.List;

/**
 * 读取缓存日志监听
 */
public interface OnReadCacheLogListener {
    /** 每条日志返回后的进度回调 */
    default void onReadCacheLogProgress(int size) {
    }

    /** 查询结果回调 */
    void onReadCacheLog(List<LogNode> result);

    /** 查询结束后的监听 */
    default void onReadCacheLogFinish() {
    }

    /** 查询失败回调 */
    default void onReadCacheLogError(int code, String msg) {
    }
}
