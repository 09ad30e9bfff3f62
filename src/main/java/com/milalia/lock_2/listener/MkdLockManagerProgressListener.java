/*
 * Lock listener that also receives integer onChargeProgress updates besides success or failure.
 */
package com.milalia.lock_2.listener;

public interface MkdLockManagerProgressListener extends MkdLockManagerListener {

    void onChargeProgress(int progress);
}
