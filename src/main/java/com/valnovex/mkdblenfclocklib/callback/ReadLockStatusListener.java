/*
 * Result callback for a status read: success delivers the status entries as a String-to-String
 * map, and failure delivers an MkdLockResult reason.
 */
package com.valnovex.mkdblenfclocklib.callback;

import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;

import java.util.Map;

public interface ReadLockStatusListener {
    //成功 以及 Map<状态字key,状态字value>
    void onSuccess(Map<String, String> stringStringMap);

    //异常结果
    void onFailed(MkdLockResult mkdLockResult);
}
