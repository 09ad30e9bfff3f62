/*
 * Result callback for lock operations: a string map of data on success, or an MkdLockResult
 * failure code.
 */
package com.milalia.lock_2.listener;

import com.milalia.lock_2.entity.MkdLockResult;

import java.util.Map;

public interface MkdLockManagerListener {

    void onSuccess(Map<String,String> dataMap);

    void onFailed(MkdLockResult lockResult);
}
