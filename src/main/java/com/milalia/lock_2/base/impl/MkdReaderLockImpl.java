/*
 * Drives locks and electronic keys reached through a Bluetooth reader by forwarding each call to
 * the MkdReaderHelper singleton. The constructor first makes that helper the receiver of data
 * arriving on the shared MkdBleHelper. Most lock commands look up the connected Bluetooth device's
 * name: a KY53E device gets an immediate UNSUPPORTED_DEVICE failure and no command is sent, while
 * reading basic info takes a separate route for KY53N. The electronic key operations, threshold
 * configuration, card-search control and release skip that check and always reach the helper.
 * Apart from the singletons, the class keeps no state.
 */
package com.milalia.lock_2.base.impl;

import com.milalia.lock_2.base.MKdBaseLock;
import com.milalia.lock_2.ble.MkdBleHelper;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.lock.reader.MkdReaderHelper;
import com.milalia.lock_2.lock.reader.constant.NFCProtocolEnum;
import com.milalia.lock_2.lock.reader.electronic.ReaderElectronicKeyDeviceResolver;
import com.milalia.lock_2.lock.reader.utils.ReaderUuidConfig;
import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyToneType;
import com.milalia.mkdelectronickeylib.listener.OnClearCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnConfigCloseThresholdListener;
import com.milalia.mkdelectronickeylib.listener.OnExchangeKeyListener;
import com.milalia.mkdelectronickeylib.listener.OnHeartBeatListener;
import com.milalia.mkdelectronickeylib.listener.OnManageOfflineAuthListener;
import com.milalia.mkdelectronickeylib.listener.OnOtaUpgradeListener;
import com.milalia.mkdelectronickeylib.listener.OnReadCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnReadElectKeyInfoListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockFirmwareVersionListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockProtocolVersionListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockStateListener;
import com.milalia.mkdelectronickeylib.listener.OnReadSerialNoListener;
import com.milalia.mkdelectronickeylib.listener.OnRebootKeyListener;
import com.milalia.mkdelectronickeylib.listener.OnSendOfflineAuthListener;
import com.milalia.mkdelectronickeylib.listener.OnSyncElectronicKeyToneListener;
import com.milalia.mkdelectronickeylib.listener.OnSyncTimeListener;

import java.io.File;

/**
 * 读卡器对接锁实现类
 */
public class MkdReaderLockImpl extends MKdBaseLock {

    /**
     * Overwrites the observer and UUID config that MkdBleLockImpl sets on the same MkdBleHelper,
     * so responses go to MkdReaderHelper until another implementation is constructed.
     */
    public MkdReaderLockImpl() {
        MkdBleHelper.getInstance().setBleDataReceiveObserver(MkdReaderHelper.getInstance());
        MkdBleHelper.getInstance().setBleUuidConfig(new ReaderUuidConfig());
    }

    @Override
    public void readLockBasicInfoSuccess(MkdLockManagerListener mkdLockManagerListener) {
        // The KY53E check comes first, so it wins over the KY53N branch. With a KY53E connected,
        // the listener gets onFailed(UNSUPPORTED_DEVICE) and nothing is sent.
        if (notifyUnsupportedKy53E(mkdLockManagerListener)) {
            return;
        }
        // KY53N reads its basic info through the electronic-key heart lock info command. Any other
        // name, or no connected device at all, falls through to readLockInfo.
        if (isKy53NDevice()) {
            MkdReaderHelper.getInstance().readElectronicKeyHeartLockInfo(mkdLockManagerListener);
            return;
        }
        MkdReaderHelper.getInstance().readLockInfo(mkdLockManagerListener);
    }

    @Override
    public void readStatusAndElectricity(MkdLockManagerListener mkdLockManagerListener) {
        if (notifyUnsupportedKy53E(mkdLockManagerListener)) {
            return;
        }
        // Only KY53E is filtered in the plain reads; KY53N uses the same command as every other
        // reader.
        MkdReaderHelper.getInstance().readLocStatusAndElectricity(mkdLockManagerListener);
    }

    @Override
    public void readUnlockTimes(MkdLockManagerListener mkdLockManagerListener) {
        if (notifyUnsupportedKy53E(mkdLockManagerListener)) {
            return;
        }
        MkdReaderHelper.getInstance().readOpenLockCounts(mkdLockManagerListener);
    }

    @Override
    public void readFWVersion(MkdLockManagerListener mkdLockManagerListener) {
        if (notifyUnsupportedKy53E(mkdLockManagerListener)) {
            return;
        }
        MkdReaderHelper.getInstance().readLockFirmwareVersion(mkdLockManagerListener);
    }

    @Override
    public void unlockWithSecretKey(String encodeSecretKey, String timestamp, MkdLockManagerProgressListener lockManagerProgressListener) {
        // Uses the progress-listener overload of the check, chosen by the listener's static type;
        // the timestamp is forwarded to openLock.
        if (notifyUnsupportedKy53E(lockManagerProgressListener)) {
            return;
        }
        MkdReaderHelper.getInstance().openLock(encodeSecretKey,timestamp,lockManagerProgressListener);
    }

    @Override
    public void lockWithSecretKey(String encodeSecretKey,String timestamp, MkdLockManagerProgressListener lockManagerProgressListener) {
        if (notifyUnsupportedKy53E(lockManagerProgressListener)) {
            return;
        }
        // closeLock receives the same key and timestamp as openLock; only the helper method
        // differs.
        MkdReaderHelper.getInstance().closeLock(encodeSecretKey,timestamp,lockManagerProgressListener);
    }

    @Override
    public void configLockCloseThreshold(String encodeSecretKey, int threshold, String timestamp, OnConfigCloseThresholdListener call) {
        // There is no device check here, so a KY53E device also receives this command.
        MkdReaderHelper.getInstance().configLockCloseThreshold(encodeSecretKey,threshold,timestamp,call);
    }

    @Override
    public void release() {
        // Acts on the shared MkdReaderHelper singleton, not on anything held by this instance.
        MkdReaderHelper.getInstance().release();
    }

    @Override
    public void readMCUStatus(int option, MkdLockManagerListener lockManagerListener) {
        if (notifyUnsupportedKy53E(lockManagerListener)) {
            return;
        }
        MkdReaderHelper.getInstance().readMCUStatus(option,lockManagerListener);
    }

    @Override
    public void readSensorStatus(MkdLockManagerListener lockManagerListener) {
        if (notifyUnsupportedKy53E(lockManagerListener)) {
            return;
        }
        MkdReaderHelper.getInstance().readSensorStatus(lockManagerListener);
    }

    @Override
    public void resetNetwork(MkdLockManagerListener lockManagerListener) {
        if (notifyUnsupportedKy53E(lockManagerListener)) {
            return;
        }
        // For KY53E the method returns before the base-class step as well, so neither super nor
        // the helper runs. Otherwise super runs first, then the helper.
        super.resetNetwork(lockManagerListener);
        MkdReaderHelper.getInstance().resetNetwork(lockManagerListener);
    }

    @Override
    public void readNetworkStatus(MkdLockManagerListener lockManagerListener) {
        if (notifyUnsupportedKy53E(lockManagerListener)) {
            return;
        }
        super.readNetworkStatus(lockManagerListener);
        MkdReaderHelper.getInstance().readNetworkStatus(lockManagerListener);
    }

    @Override
    public void queryBleReaderWriterStatus(MkdLockManagerListener bleReaderManagerListener) {
        if (notifyUnsupportedKy53E(bleReaderManagerListener)) {
            return;
        }
        super.queryBleReaderWriterStatus(bleReaderManagerListener);
        // Starts automatic card search with an interval of 200 before querying status, so every
        // call to this method also turns searching on; stopAutoSearchCard turns it off.
        MkdReaderHelper.getInstance().startAutoSearchCardWithTimeInterval(200);
        MkdReaderHelper.getInstance().queryBleReaderWriterStatus(bleReaderManagerListener);
    }

    @Override
    public void readHallCalibrationValues(MkdLockManagerListener lockManagerListener) {
        if (notifyUnsupportedKy53E(lockManagerListener)) {
            return;
        }
        MkdReaderHelper.getInstance().readHallCalibrationValues(lockManagerListener);
    }

    /**
     * This has no device check, so a search started earlier can be stopped whichever reader is
     * connected.
     */
    @Override
    public void stopAutoSearchCard() {
        super.stopAutoSearchCard();
        MkdReaderHelper.getInstance().stopAutoSearchCard();
    }

    /**
     * Also unchecked; the listener is passed to both the base class and the helper.
     */
    @Override
    public void addReceiveRWSearchCardListener(MkdLockManagerListener lockManagerListener) {
        super.addReceiveRWSearchCardListener(lockManagerListener);
        MkdReaderHelper.getInstance().addReceiveRWSearchCardListener(lockManagerListener);
    }

    /**
     * Lets the caller choose the interval instead of the fixed 200 used by
     * queryBleReaderWriterStatus.
     */
    public void startAutoSearchCardWithTimeInterval(int time) {
        MkdReaderHelper.getInstance().startAutoSearchCardWithTimeInterval(time);
    }

    /**
     * The protocol is stored on the shared helper, not on this object.
     */
    public void setNfcProtocolEnum(NFCProtocolEnum nfcProtocolEnum) {
        MkdReaderHelper.getInstance().setNfcProtocolEnum(nfcProtocolEnum);
    }

    @Override
    public void resetLock(String secretKey, MkdLockManagerProgressListener lockManagerProgressListener) {
        if (notifyUnsupportedKy53E(lockManagerProgressListener)) {
            return;
        }
        // Same order as resetNetwork: device check, base-class step, then the helper with the
        // secret key.
        super.resetLock(secretKey, lockManagerProgressListener);
        MkdReaderHelper.getInstance().resetLock(secretKey,lockManagerProgressListener);
    }

    /**
     * From here down, the electronic key methods perform no KY53E check and pass their arguments
     * to the helper unchanged.
     */
    @Override
    public void syncElectronicKeyTime(long unixTimestamp, OnSyncTimeListener listener) {
        MkdReaderHelper.getInstance().syncElectronicKeyTime(unixTimestamp, listener);
    }

    @Override
    public void syncElectronicKeyTone(ElectronicKeyToneType type, OnSyncElectronicKeyToneListener listener) {
        MkdReaderHelper.getInstance().syncElectronicKeyTone(type, listener);
    }

    @Override
    public void exchangeElectronicKey(String appId, OnExchangeKeyListener listener) {
        MkdReaderHelper.getInstance().exchangeElectronicKey(appId, listener);
    }

    /**
     * This variant also passes a clientType; which overload runs is fixed by the caller's argument
     * list.
     */
    @Override
    public void exchangeElectronicKey(String appId, String clientType, OnExchangeKeyListener listener) {
        MkdReaderHelper.getInstance().exchangeElectronicKey(appId, clientType, listener);
    }

    /**
     * This and setElectronicKeyCrypto take no listener, so no result is reported to the caller
     * from here.
     */
    @Override
    public void setElectronicKeySmSecret(String keySecret) {
        MkdReaderHelper.getInstance().setElectronicKeySmSecret(keySecret);
    }

    @Override
    public void setElectronicKeyCrypto(int cryptoType, String content) {
        MkdReaderHelper.getInstance().setElectronicKeyCrypto(cryptoType, content);
    }

    @Override
    public void sendElectronicKeyHeart(String keySecret, OnHeartBeatListener listener) {
        MkdReaderHelper.getInstance().sendElectronicKeyHeart(keySecret, listener);
    }

    /**
     * Hands a heartbeat listener to the helper without sending anything, whereas
     * sendElectronicKeyHeart sends with a key secret and its own listener.
     */
    @Override
    public void setOnElectronicKeyHeartBeatListener(OnHeartBeatListener listener) {
        MkdReaderHelper.getInstance().setOnElectronicKeyHeartBeatListener(listener);
    }

    @Override
    public void readElectronicKeyInfo(String keySecret, OnReadElectKeyInfoListener listener) {
        MkdReaderHelper.getInstance().readElectronicKeyInfo(keySecret, listener);
    }

    @Override
    public void readElectronicKeyCacheLog(String keySecret, OnReadCacheLogListener listener) {
        MkdReaderHelper.getInstance().readElectronicKeyCacheLog(keySecret, listener);
    }

    @Override
    public void clearElectronicKeyCacheLog(String keySecret, OnClearCacheLogListener listener) {
        MkdReaderHelper.getInstance().clearElectronicKeyCacheLog(keySecret, listener);
    }

    @Override
    public void sendElectronicKeyOfflineAuth(AuthNode node, OnSendOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().sendElectronicKeyOfflineAuth(node, listener);
    }

    /**
     * Each offline-auth operation comes in two overloads, with and without a keySecret. The
     * keySecret variants pass the secret on each call.
     */
    @Override
    public void sendElectronicKeyOfflineAuth(AuthNode node, String keySecret, OnSendOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().sendElectronicKeyOfflineAuth(node, keySecret, listener);
    }

    @Override
    public void queryElectronicKeyOfflineAuth(int index, OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().queryElectronicKeyOfflineAuth(index, listener);
    }

    @Override
    public void queryElectronicKeyOfflineAuth(int index, String keySecret, OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().queryElectronicKeyOfflineAuth(index, keySecret, listener);
    }

    @Override
    public void queryAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().queryAllElectronicKeyOfflineAuth(listener);
    }

    @Override
    public void queryAllElectronicKeyOfflineAuth(String keySecret, OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().queryAllElectronicKeyOfflineAuth(keySecret, listener);
    }

    @Override
    public void deleteElectronicKeyOfflineAuth(int index, OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().deleteElectronicKeyOfflineAuth(index, listener);
    }

    @Override
    public void deleteElectronicKeyOfflineAuth(int index, String keySecret, OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().deleteElectronicKeyOfflineAuth(index, keySecret, listener);
    }

    @Override
    public void deleteAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().deleteAllElectronicKeyOfflineAuth(listener);
    }

    @Override
    public void deleteAllElectronicKeyOfflineAuth(String keySecret, OnManageOfflineAuthListener listener) {
        MkdReaderHelper.getInstance().deleteAllElectronicKeyOfflineAuth(keySecret, listener);
    }

    @Override
    public void readElectronicKeyLockSN(String keySecret, OnReadSerialNoListener listener) {
        // The lock serial number and lock state reads both need the keySecret and answer through
        // the electronic key library's listeners.
        MkdReaderHelper.getInstance().readElectronicKeyLockSN(keySecret, listener);
    }

    @Override
    public void readElectronicKeyLockState(String keySecret, OnReadLockStateListener listener) {
        MkdReaderHelper.getInstance().readElectronicKeyLockState(keySecret, listener);
    }

    /**
     * This and the firmware-version read take no keySecret, unlike the other electronic key reads.
     */
    @Override
    public void readElectronicKeyLockProtocolVersion(OnReadLockProtocolVersionListener listener) {
        MkdReaderHelper.getInstance().readElectronicKeyLockProtocolVersion(listener);
    }

    @Override
    public void readElectronicKeyLockFirmwareVersion(OnReadLockFirmwareVersionListener listener) {
        MkdReaderHelper.getInstance().readElectronicKeyLockFirmwareVersion(listener);
    }

    @Override
    public void rebootElectronicKey(String keySecret, OnRebootKeyListener listener) {
        MkdReaderHelper.getInstance().rebootElectronicKey(keySecret, listener);
    }

    /**
     * The File is passed as given; upgrade progress and result come back through the OTA listener.
     */
    @Override
    public void upgradeElectronicKeyFirmware(File file, OnOtaUpgradeListener listener) {
        MkdReaderHelper.getInstance().upgradeElectronicKeyFirmware(file, listener);
    }

    @Override
    public void unlockElectronicKeyWithSecretKey(String encodeSecretKey, String timestamp, String lockId, MkdLockManagerProgressListener lockManagerProgressListener) {
        // Opening and closing share openCloseElectronicKeyLock: this method passes true, and
        // lockElectronicKeyWithSecretKey passes false.
        MkdReaderHelper.getInstance().openCloseElectronicKeyLock(encodeSecretKey, timestamp, true, lockId, lockManagerProgressListener);
    }

    @Override
    public void lockElectronicKeyWithSecretKey(String encodeSecretKey, String timestamp, String lockId, MkdLockManagerProgressListener lockManagerProgressListener) {
        MkdReaderHelper.getInstance().openCloseElectronicKeyLock(encodeSecretKey, timestamp, false, lockId, lockManagerProgressListener);
    }

    /**
     * Argument order differs from configLockCloseThreshold: timestamp comes before threshold, and
     * an extra callback string is passed through.
     */
    @Override
    public void configElectronicKeyCloseThreshold(String encodeSecretKey, String timestamp, int threshold, String callback, OnConfigCloseThresholdListener listener) {
        MkdReaderHelper.getInstance().configElectronicKeyCloseThreshold(encodeSecretKey, timestamp, threshold, callback, listener);
    }

    /**
     * KY53E 设备：锁实现层提前返回不支持结果，不再下发命令
     */
    private boolean notifyUnsupportedKy53E(MkdLockManagerListener listener) {
        // Any other device, or no connected device, returns false so the caller goes on and sends
        // its command.
        if (!isKy53EDevice()) {
            return false;
        }
        // A null listener is skipped, yet the method still returns true, so the command is
        // suppressed without any callback.
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
        return true;
    }

    /**
     * KY53E 进度命令：通过进度回调返回不支持结果
     */
    private boolean notifyUnsupportedKy53E(MkdLockManagerProgressListener listener) {
        // Duplicated for the progress listener type, which has its own onFailed; the result and
        // return value match the overload above.
        if (!isKy53EDevice()) {
            return false;
        }
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
        return true;
    }

    /**
     * 根据连接设备名称识别 KY53E
     */
    private boolean isKy53EDevice() {
        // Null when nothing is connected, which makes the check false; the name matching itself
        // lives in ReaderElectronicKeyDeviceResolver.
        com.milalia.blelibrary.bean.Device connectedDevice = MkdBleHelper.getInstance().getConnectedDevice();
        return connectedDevice != null && ReaderElectronicKeyDeviceResolver.isKy53E(connectedDevice.getName());
    }

    /**
     * 根据连接设备名称识别 KY53N。
     */
    private boolean isKy53NDevice() {
        // Same lookup as isKy53EDevice, testing the name with isKy53N instead.
        com.milalia.blelibrary.bean.Device connectedDevice = MkdBleHelper.getInstance().getConnectedDevice();
        return connectedDevice != null && ReaderElectronicKeyDeviceResolver.isKy53N(connectedDevice.getName());
    }
}
