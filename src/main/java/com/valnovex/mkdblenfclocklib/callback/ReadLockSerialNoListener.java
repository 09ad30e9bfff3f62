/*
 * Result callback for a serial-number read, with two string values on success and an MkdLockResult
 * on failure.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

public interface ReadLockSerialNoListener {
    //获取到设备序列号 返回 序列号字符串 & UID字符串
    void onSuccess(String resultStr, String uid);

    // 异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
