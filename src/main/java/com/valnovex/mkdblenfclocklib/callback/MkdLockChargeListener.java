/*
 * Result callback for a charge operation: success without data, or failure with an MkdLockResult.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

public interface MkdLockChargeListener {
    //设备充电完成
    void onSuccess();

    //异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
