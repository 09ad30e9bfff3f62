/*
 * Exposes a USB-connected lock through the same lock-manager interface as the BLE implementation
 * it extends, handing each lock operation to the shared MkdUsbLockHelper singleton. The helper
 * does the reading, unlocking and locking and reports back through the listeners passed in. Some
 * operations (idle time, reset, sleep, release) run the inherited BLE path first and then the USB
 * helper with the same listener. Construction releases any existing state before the USB side is
 * initialised.
 */
package com.milalia.lock_2.base.impl;

import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.lock.usb.MkdUsbLockHelper;

public class MkdUsbLockImpl extends MkdBleLockImpl {


    /**
     * Release runs before initUsb, so the helper is set up from a released state. The overridden
     * release() also runs the superclass release, so BLE state is torn down too.
     */
    public MkdUsbLockImpl() {
        release();
        MkdUsbLockHelper.getInstance().initUsb();
    }

    @Override
    public void readLockBasicInfoSuccess(MkdLockManagerListener listener) {
        MkdUsbLockHelper.getInstance().readLockInfo(listener);
    }

    @Override
    public void readStatusAndElectricity(MkdLockManagerListener listener) {
        MkdUsbLockHelper.getInstance().readLocStatusAndElectricity(listener);
    }

    @Override
    public void readUnlockTimes(MkdLockManagerListener listener) {
        MkdUsbLockHelper.getInstance().readOpenLockCounts(listener);
    }

    @Override
    public void readFWVersion(MkdLockManagerListener listener) {
        MkdUsbLockHelper.getInstance().readLockFirmwareVersion(listener);
    }

    @Override
    public void unlockWithSecretKey(String secretKey, String secretKeyExtra, MkdLockManagerProgressListener listener) {
        // secretKeyExtra is not passed on; only secretKey reaches the helper.
        MkdUsbLockHelper.getInstance().openLock(secretKey, listener);
    }

    @Override
    public void lockWithSecretKey(String openLockSecretKey, String closeLockSecretKey, MkdLockManagerProgressListener listener) {
        MkdUsbLockHelper.getInstance().closeLock(openLockSecretKey, listener);
    }

    @Override
    public void readIdleTime(MkdLockManagerListener listener) {
        // The superclass call comes first, then the USB helper gets the same listener, so both
        // paths may report to it.
        super.readIdleTime(listener);
        MkdUsbLockHelper.getInstance().readIdleTime(listener);
    }

    @Override
    public void writeIdleTime(int idleTime, MkdLockManagerListener listener) {
        super.writeIdleTime(idleTime, listener);
        MkdUsbLockHelper.getInstance().writeIdleTime(idleTime, listener);
    }

    @Override
    public void operateReset(MkdLockManagerListener listener) {
        super.operateReset(listener);
        MkdUsbLockHelper.getInstance().operateReset(listener);
    }

    @Override
    public void operateSleep(MkdLockManagerListener listener) {
        super.operateSleep(listener);
        MkdUsbLockHelper.getInstance().operateSleep(listener);
    }

    @Override
    public void release() {
        // Order matters for the constructor: the superclass state is released before the USB
        // helper's.
        super.release();
        MkdUsbLockHelper.getInstance().release();
    }

    @Override
    public void regisLockReportListener(MkdLockManagerListener listener) {
        // The report listener is kept only by the USB helper; nothing here keeps a reference to
        // it.
        MkdUsbLockHelper.getInstance().setMkdLockReportListener(listener);
    }

    public boolean isUsbConnected() {
        return MkdUsbLockHelper.getInstance().isUsbConnected();
    }
}
