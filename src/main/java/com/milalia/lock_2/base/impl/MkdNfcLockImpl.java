/*
 * Exposes an NFC lock through the base lock contract by forwarding every call to the MkdNfcHelper
 * singleton, looked up each time with the application context from ContextUtils. The
 * Activity-facing methods let a screen set up a pending intent and turn foreground dispatch on and
 * off. connectTag attaches a Tag supplied by the caller, and the connection this creates lives in
 * the helper and is what isConnected reports. Lock reads, unlock, lock and configuration commands
 * then run through that same helper and answer through their listeners. The class keeps no fields
 * of its own.
 */
package com.milalia.lock_2.base.impl;

import android.app.Activity;
import android.nfc.Tag;

import com.milalia.lock_2.base.MKdBaseLock;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.listener.MkdNfcConnectStatusListener;
import com.milalia.lock_2.lock.nfc.MkdNfcHelper;
import com.milalia.lock_2.util.ContextUtils;
import com.milalia.mkdelectronickeylib.listener.OnConfigCloseThresholdListener;

public class MkdNfcLockImpl extends MKdBaseLock {

    /**
     * Every MkdNfcLockImpl instance reports the same value, since the state belongs to the shared
     * helper.
     */
    public boolean isConnected() {
        return MkdNfcHelper.getInstance(ContextUtils.getContext()).isConnected();
    }

    /**
     * The Activity is passed through on each call rather than kept here, as in the two dispatch
     * methods below.
     */
    public void createPendingIntent(Activity activity) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).createPendingIntent(activity);
    }

    /**
     * Pairing enable and disable correctly across the Activity's lifecycle is left to the caller;
     * nothing here tracks which one ran last.
     */
    public void enableForegroundDispatch(Activity activity) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).enableForegroundDispatch(activity);
    }

    public void disableForegroundDispatch(Activity activity) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).disableForegroundDispatch(activity);
    }

    /**
     * The outcome of attaching the tag comes back through the status listener, not as a return
     * value.
     */
    public void connectTag(Tag tag, MkdNfcConnectStatusListener nfcConnectStatusListener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).connectTag(tag,nfcConnectStatusListener);
    }

    @Override
    public void readLockBasicInfoSuccess(MkdLockManagerListener listener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).readLockBasicInfoSuccess(listener);
    }

    @Override
    public void readStatusAndElectricity(MkdLockManagerListener listener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).readStatusAndElectricity(listener);
    }

    @Override
    public void readUnlockTimes(MkdLockManagerListener listener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).readUnlockTimes(listener);
    }

    @Override
    public void readFWVersion(MkdLockManagerListener listener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).readFWVersion(listener);
    }

    @Override
    public void unlockWithSecretKey(String encodeSecretKey, String timestamp, MkdLockManagerProgressListener listener) {
        // Here the timestamp is forwarded together with the encoded key, unlike MkdBleLockImpl,
        // which passes only the key to its helper.
        MkdNfcHelper.getInstance(ContextUtils.getContext()).unlockWithSecretKey(encodeSecretKey,timestamp,listener);
    }

    @Override
    public void lockWithSecretKey(String encodeSecretKey, String timestamp, MkdLockManagerProgressListener lockManagerProgressListener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()).lockWithSecretKey(encodeSecretKey,timestamp,lockManagerProgressListener);
    }

    @Override
    public void configLockCloseThreshold(String encodeSecretKey, int threshold, String timestamp, OnConfigCloseThresholdListener config) {
        // The result arrives through OnConfigCloseThresholdListener from the electronic key
        // library rather than through a lock manager listener. Arguments keep the order key,
        // threshold, timestamp.
        MkdNfcHelper.getInstance(ContextUtils.getContext()).configLockCloseThreshold(encodeSecretKey,threshold,timestamp, config);
    }

    @Override
    public void readMCUStatus(int option, MkdLockManagerListener lockManagerListener) {
        // The base-class version runs before the helper with the same listener. readSensorStatus,
        // readNfcLockRunLog and readHallCalibrationValues skip that step and call the helper
        // directly.
        super.readMCUStatus(option, lockManagerListener);
        MkdNfcHelper.getInstance(ContextUtils.getContext()).readMCUStatus(option, lockManagerListener);
    }

    @Override
    public void readSensorStatus(MkdLockManagerListener lockManagerListener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .readSensorStatus(lockManagerListener);
    }

    @Override
    public void readNfcLockRunLog(MkdLockManagerListener lockManagerListener) {
        // The public name readNfcLockRunLog maps onto the helper's readRunLog.
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .readRunLog(lockManagerListener);
    }

    @Override
    public void resetNetwork(MkdLockManagerListener lockManagerListener) {
        super.resetNetwork(lockManagerListener);
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .resetNetwork(lockManagerListener);
    }

    @Override
    public void readNetworkStatus(MkdLockManagerListener lockManagerListener) {
        super.readNetworkStatus(lockManagerListener);
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .readNetworkStatus(lockManagerListener);
    }

    @Override
    public void readDeviceParameter(MkdLockManagerListener lockManagerListener) {
        super.readDeviceParameter(lockManagerListener);
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .readDeviceParameter(lockManagerListener);
    }

    @Override
    public void readHallCalibrationValues(MkdLockManagerListener lockManagerListener) {
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .readHallCalibrationValues(lockManagerListener);
    }

    @Override
    public void readMQTTPassword(MkdLockManagerListener lockManagerListener) {
        super.readMQTTPassword(lockManagerListener);
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .readMQTTPassword(lockManagerListener);
    }

    @Override
    public void readSimCardNumber(MkdLockManagerListener lockManagerListener) {
        super.readSimCardNumber(lockManagerListener);
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .readSimCardNumber(lockManagerListener);
    }

    @Override
    public void resetLock(String secretKey, MkdLockManagerProgressListener lockManagerProgressListener) {
        // Unlike unlock and lock, this takes a single secretKey and no timestamp. It reports
        // through a progress listener after the base-class step.
        super.resetLock(secretKey, lockManagerProgressListener);
        MkdNfcHelper.getInstance(ContextUtils.getContext()) .resetLock(secretKey,lockManagerProgressListener);
    }

    @Override
    public void release() {
    }
}
