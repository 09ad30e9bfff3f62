/*
 * Result callback for a version read, returning a string on success or an MkdLockResult reason on
 * failure.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

public interface ReadLockVersionListener {
    //版本号字符串结果
    void onSuccess(String resultStr);

    //异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
