/*
 * Result callback for an unlock attempt: success without data, failure with an MkdLockResult.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

public interface DeviceUnlockListener {
    //开锁成功
    void onSuccess();

    //异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
