/*
 * Result callback for setting a mode, passing the mode string back on success or an MkdLockResult
 * on failure.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

public interface MkdLockSetModeListener {
    //设置模式成功 模式
    void onSuccess(String mode);

    // 异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
