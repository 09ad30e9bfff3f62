/*
 * Callback for checking that a lock is present: success without data, failure with an
 * MkdLockResult reason.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

public interface DeviceCheckLockListener {
    //校验锁具存在成功
    void onSuccess();

    //异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
