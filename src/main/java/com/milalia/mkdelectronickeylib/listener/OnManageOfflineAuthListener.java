/*
 * Callbacks for offline authorization management: an optional current/total progress, a required
 * per-result callback, two finish forms and an optional error. Only onManageOfflineAuthResult must
 * be implemented.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ManageOfflineAuthResult;

import java.util.List;

/**
 * 授权管理监听
 */
public interface OnManageOfflineAuthListener {
    /** 每条授权返回后的进度回调 */
    default void onManageOfflineAuthProgress(int current, int total) {
    }

    /** 单条查询结果回调 */
    void onManageOfflineAuthResult(ManageOfflineAuthResult result);

    /** 所有查询结束后的监听 */
    default void onManageOfflineAuthFinish(List<AuthNode> result) {
        // Forwards to the no-argument finish, so an implementer may override either one;
        // overriding this form stops the forwarding unless it calls the other.
        onManageOfflineAuthFinish();
    }

    /** 所有查询结束后的监听 */
    default void onManageOfflineAuthFinish() {
    }

    default void onManageOfflineAuthError(int code, String msg) {
    }
}
