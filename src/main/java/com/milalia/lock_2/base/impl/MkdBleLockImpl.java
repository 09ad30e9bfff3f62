/*
 * Adapts the base lock operations to a Bluetooth lock by handing each call to the MkdBleLockHelper
 * singleton, which sends the command and answers through the listener passed in. The constructor
 * points the shared MkdBleHelper at MkdBleLockHelper as its receiver of incoming data and installs
 * BleOperatorLockUuidConfig, so responses to every forwarded command arrive at that helper.
 * Because both settings live on singletons, MkdReaderLockImpl's constructor overwrites them, and
 * whichever implementation was built last decides where Bluetooth data goes. Nothing is stored on
 * the instance itself.
 */
package com.milalia.lock_2.base.impl;

import com.milalia.lock_2.base.MKdBaseLock;
import com.milalia.lock_2.ble.MkdBleHelper;
import com.milalia.lock_2.entity.MkdAXApnInfo;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.lock.ble.MkdBleLockHelper;
import com.milalia.lock_2.lock.ble.util.BleOperatorLockUuidConfig;

public class MkdBleLockImpl extends MKdBaseLock {

    /**
     * Both setters act on the same MkdBleHelper instance that MkdReaderLockImpl also configures.
     * Creating one of those after this object redirects incoming Bluetooth data away from
     * MkdBleLockHelper.
     */
    public MkdBleLockImpl() {
        MkdBleHelper.getInstance().setBleDataReceiveObserver(MkdBleLockHelper.getInstance());
        MkdBleHelper.getInstance().setBleUuidConfig(new BleOperatorLockUuidConfig());
    }


    @Override
    public void readLockBasicInfoSuccess(MkdLockManagerListener mkdLockManagerListener) {
        MkdBleLockHelper.getInstance().readLockInfo(mkdLockManagerListener);
    }

    @Override
    public void readStatusAndElectricity(MkdLockManagerListener mkdLockManagerListener) {
        MkdBleLockHelper.getInstance().readLocStatusAndElectricity(mkdLockManagerListener);
    }

    @Override
    public void readUnlockTimes(MkdLockManagerListener mkdLockManagerListener) {
        MkdBleLockHelper.getInstance().readOpenLockCounts(mkdLockManagerListener);
    }

    @Override
    public void readFWVersion(MkdLockManagerListener mkdLockManagerListener) {
        MkdBleLockHelper.getInstance().readLockFirmwareVersion(mkdLockManagerListener);
    }

    @Override
    public void readAXLockPassword(MkdLockManagerListener mkdLockManagerListener) {
        MkdBleLockHelper.getInstance().readAXLockPassword(mkdLockManagerListener);
    }

    @Override
    public void setAXNetworkParameter(String host, long port, MkdLockManagerListener listener) {
        MkdBleLockHelper.getInstance().setAXNetworkParameter(host, port, listener);
    }

    @Override
    public void readAXNetworkParameter(MkdLockManagerListener listener) {
        MkdBleLockHelper.getInstance().readAXNetworkParameter(listener);
    }

    @Override
    public void setAXApnParameter(MkdAXApnInfo apnInfo, MkdLockManagerListener listener) {
        MkdBleLockHelper.getInstance().setAXApnParameter(apnInfo, listener);
    }

    @Override
    public void readAXApnParameter(MkdLockManagerListener listener) {
        MkdBleLockHelper.getInstance().readAXApnParameter(listener);
    }

    @Override
    public void unlockWithSecretKey(String encodeSecretKey, String timestamp, MkdLockManagerProgressListener lockManagerProgressListener) {
        // Only the encoded key and the progress listener reach openLock; the timestamp parameter
        // is not passed on.
        MkdBleLockHelper.getInstance().openLock(encodeSecretKey,lockManagerProgressListener);
    }

    @Override
    public void lockWithSecretKey(String encodeSecretKey, String timestamp, MkdLockManagerProgressListener lockManagerProgressListener) {
        MkdBleLockHelper.getInstance().closeLock(encodeSecretKey, lockManagerProgressListener);
    }

    @Override
    public void readIdleTime(MkdLockManagerListener mkdLockManagerListener) {
        // The base-class version runs first with the same listener, then the helper sends the
        // read; writeIdleTime, operateReset and operateSleep below follow the same two-step order.
        super.readIdleTime(mkdLockManagerListener);
        MkdBleLockHelper.getInstance().readIdleTime(mkdLockManagerListener);
    }

    @Override
    public void writeIdleTime(int idleTime, MkdLockManagerListener mkdLockManagerListener) {
        super.writeIdleTime(idleTime, mkdLockManagerListener);
        MkdBleLockHelper.getInstance().writeIdleTime(idleTime, mkdLockManagerListener);
    }

    @Override
    public void operateReset(MkdLockManagerListener mkdLockManagerListener) {
        super.operateReset(mkdLockManagerListener);
        MkdBleLockHelper.getInstance().operateReset(mkdLockManagerListener);
    }

    @Override
    public void operateSleep(MkdLockManagerListener mkdLockManagerListener) {
        super.operateSleep(mkdLockManagerListener);
        MkdBleLockHelper.getInstance().operateSleep(mkdLockManagerListener);
    }

    /**
     * This is not part of the base contract. The listener is handed to MkdBleLockHelper's setter,
     * so it is held by that shared singleton rather than by this object.
     */
    public void regisLockReportListener(MkdLockManagerListener mkdLockManagerListener) {
        MkdBleLockHelper.getInstance().setMkdLockReportListener(mkdLockManagerListener);
    }

    @Override
    public void release() {

    }
}
