/*
 * Callback for a password check: onSuccess when it passes, onFailed with an MkdLockResult
 * otherwise.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

public interface CheckPwdListener {
    //密码对
    void onSuccess();

    //异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
