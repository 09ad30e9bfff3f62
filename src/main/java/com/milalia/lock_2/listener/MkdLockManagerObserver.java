/*
 * Facade contract covering every lock channel at once: Activity-scoped NFC hooks, permission
 * checks, BLE scanning and connection, electronic-key management, locking and unlocking with
 * secret keys, and many read and write commands sent to the lock. Nearly every operation returns
 * void and reports through a listener, so callers must wait for the callback rather than use a
 * return value. Electronic-key calls use listener types from the mkdelectronickeylib package. Lock
 * commands use MkdLockManagerListener, or MkdLockManagerProgressListener where onChargeProgress
 * updates may also arrive.
 */
package com.milalia.lock_2.listener;

import android.app.Activity;
import android.content.Context;
import android.nfc.Tag;

import com.milalia.blelibrary.bean.Device;
import com.milalia.lock_2.ble.listener.MkdBleConnectListener;
import com.milalia.lock_2.ble.listener.MkdScanListener;
import com.milalia.lock_2.entity.MkdAXApnInfo;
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

public interface MkdLockManagerObserver {

    //Lifecycle
    void createPendingIntent(Activity activity);

    /**
     * Paired with disableForegroundDispatch below; both act on the Activity passed in, so the same
     * instance should be given to each.
     */
    void enableForegroundDispatch(Activity activity);

    void disableForegroundDispatch(Activity activity);

    void release();

    //Permission and lifecycle
    void checkPermissionAndRequest(Context context,MkdLockManagerListener lockManagerListener);

    void releaseAllConnection();

    /**
     * isSupportNFC and isNFCOpen are separate checks, so NFC can be supported by the device and
     * still be switched off.
     */
    boolean isSupportNFC(Context context);

    boolean isNFCOpen(Context context);

    boolean isScanning();

    void stopScan();

    void removeScanListener();

    void disConnectDevice();

    //Ble
    void setDeviceScanPrefix(String... scanPrefix);

    /**
     * The argument order is the reverse of BleObserver.startScanDevice, which takes the listener
     * first and the seconds second.
     */
    void startScan(int scanTimeSeconds, MkdScanListener scanListener);

    /**
     * There are two connect overloads: one by serial number, and one by a Device object of the
     * kind handed out through MkdScanListener.onScanResult.
     */
    void connectDevice(String serialNo, MkdBleConnectListener connectListener);

    void connectDevice(Device device, MkdBleConnectListener connectListener);

    /**
     * Each offline-auth operation has an overload with a serialNo and one without. Query and
     * delete both report through OnManageOfflineAuthListener.
     */
    void queryAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener authListener);

    void queryAllElectronicKeyOfflineAuth(String serialNo, OnManageOfflineAuthListener authListener);

    /**
     * authId picks one authorization, whereas the query-all and delete-all variants act on every
     * one.
     */
    void queryElectronicKeyOfflineAuth(int authId, OnManageOfflineAuthListener authListener);

    void queryElectronicKeyOfflineAuth(int authId, String serialNo, OnManageOfflineAuthListener authListener);

    void deleteElectronicKeyOfflineAuth(int authId, OnManageOfflineAuthListener authListener);

    void deleteElectronicKeyOfflineAuth(int authId, String serialNo, OnManageOfflineAuthListener authListener);

    void deleteAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener authListener);

    void deleteAllElectronicKeyOfflineAuth(String serialNo, OnManageOfflineAuthListener authListener);

    /**
     * AuthNode carries the authorization to send. The result goes to OnSendOfflineAuthListener
     * rather than to the manage listener used above.
     */
    void sendElectronicKeyOfflineAuth(AuthNode authNode, OnSendOfflineAuthListener authListener);

    void sendElectronicKeyOfflineAuth(AuthNode authNode, String serialNo, OnSendOfflineAuthListener authListener);

    /**
     * timeMillis is a long count of milliseconds, e.g. a System.currentTimeMillis() value, not
     * seconds.
     */
    void syncElectronicKeyTime(long timeMillis, OnSyncTimeListener onSyncTimeListener);

    /**
     * The listener parameter is named onSyncTimeListener, but its type is
     * OnSyncElectronicKeyToneListener.
     */
    void syncElectronicKeyTone(ElectronicKeyToneType type, OnSyncElectronicKeyToneListener onSyncTimeListener);

    /**
     * Takes both the key's serialNo and a lockSerialNo, plus an int adjustment and a secretKey.
     * configLockCloseThreshold below drops lockSerialNo.
     */
    void configElectronicKeyCloseThreshold(String serialNo,String lockSerialNo,int adjustment,String secretKey,OnConfigCloseThresholdListener onConfigCloseThresholdListener);

    void configLockCloseThreshold(String serialNo,int adjustment,String secretKey,OnConfigCloseThresholdListener onConfigCloseThresholdListener);

    void readElectronicKeyLockState(String serialNo,OnReadLockStateListener listener);

    void readElectronicKeyInfo(String serialNo,OnReadElectKeyInfoListener listener);

    /**
     * Registers a heartbeat listener without any serialNo, unlike sendElectronicKeyHeart, which
     * targets one key and takes its own listener.
     */
    void setOnElectronicKeyHeartBeatListener(OnHeartBeatListener listener);

    void sendElectronicKeyHeart(String serialNo,OnHeartBeatListener listener);

    void rebootElectronicKey(String serialNo, OnRebootKeyListener listener);

    void readElectronicKeyLockSN(String serialNo,OnReadSerialNoListener listener);

    void readElectronicKeyCacheLog(String serialNo,OnReadCacheLogListener listener);

    void clearElectronicKeyCacheLog(String serialNo,OnClearCacheLogListener listener);

    /**
     * The two exchangeElectronicKey overloads differ only in the extra secretKey argument.
     */
    void exchangeElectronicKey(String serialNo, OnExchangeKeyListener listener);

    void exchangeElectronicKey(String serialNo, String secretKey, OnExchangeKeyListener listener);

    /**
     * The firmware and protocol version reads take no serialNo, unlike most electronic-key calls
     * around them.
     */
    void readElectronicKeyLockFirmwareVersion(OnReadLockFirmwareVersionListener listener);

    void readElectronicKeyLockProtocolVersion(OnReadLockProtocolVersionListener listener);

    /**
     * The firmware arrives as a File, and the upgrade outcome is reported through
     * OnOtaUpgradeListener.
     */
    void upgradeElectronicKeyFirmware(File firmwareFile , OnOtaUpgradeListener listener);

    /**
     * The deprecated lock and unlock forms omit serialNo; the overloads below add it as their
     * first parameter.
     */
    @Deprecated
    void lockWithSecretKey(String secretKey,MkdLockManagerProgressListener lockManagerProgressListener);

    @Deprecated
    void unlockWithSecretKey(String secretKey,MkdLockManagerProgressListener lockManagerProgressListener);

    void lockWithSecretKey(String serialNo, String secretKey, MkdLockManagerProgressListener lockManagerProgressListener);

    void unlockWithSecretKey(String serialNo, String secretKey, MkdLockManagerProgressListener lockManagerProgressListener);

    /**
     * The electronic-key variants name both the key by serialNo and the lock by lockSerialNo.
     */
    void lockElectronicKeyWithSecretKey(String serialNo, String lockSerialNo, String secretKey, MkdLockManagerProgressListener lockManagerProgressListener);

    void unlockElectronicKeyWithSecretKey(String serialNo, String lockSerialNo, String secretKey, MkdLockManagerProgressListener lockManagerProgressListener);

    void setElectronicKeySmSecret(String secretKey);

    void setElectronicKeyCrypto(int type,String secretKey);

    /**
     * resetLock takes the progress listener type like lock and unlock, so it can also receive
     * onChargeProgress calls.
     */
    void resetLock(String serialNo,MkdLockManagerProgressListener lockManagerProgressListener);

    /**
     * From here on, commands report through MkdLockManagerListener: data comes in the onSuccess
     * string map and failures come as MkdLockResult.
     */
    void operateSleep(MkdLockManagerListener lockManagerListener);

    void operateReset(MkdLockManagerListener lockManagerListener);

    /**
     * writeIdleTime sends an int idle time, and readIdleTime hands the value back through
     * onSuccess.
     */
    void writeIdleTime(int idleTime,MkdLockManagerListener lockManagerListener);

    void readIdleTime(MkdLockManagerListener lockManagerListener);

    void resetNetwork(MkdLockManagerListener lockManagerListener);

    void readNfcLockRunLog(MkdLockManagerListener lockManagerListener);

    void readUnlockTimes(MkdLockManagerListener lockManagerListener);

    void readMQTTPassword(MkdLockManagerListener lockManagerListener);

    void readStatusAndElectricity(MkdLockManagerListener lockManagerListener);

    void readAXApnParameter(MkdLockManagerListener lockManagerListener);

    /**
     * setAXApnParameter takes an MkdAXApnInfo, while setAXNetworkParameter below takes a host
     * string and a long port.
     */
    void setAXApnParameter(MkdAXApnInfo mkdAXApnInfo, MkdLockManagerListener lockManagerListener);

    void readAXNetworkParameter(MkdLockManagerListener lockManagerListener);

    void setAXNetworkParameter(String host, long port, MkdLockManagerListener lockManagerListener);

    void readSensorStatus(MkdLockManagerListener lockManagerListener);

    void readHallCalibrationValues(MkdLockManagerListener lockManagerListener);

    void readDeviceParameter(MkdLockManagerListener lockManagerListener);

    /**
     * A plain boolean query, unlike the listener-based commands around it.
     */
    boolean isBleDeviceConnect();

    /**
     * index chooses which MCU status to read; this interface places no bound on it.
     */
    void readMCUStatus(int index,MkdLockManagerListener lockManagerListener);

    void readFWVersion(MkdLockManagerListener lockManagerListener);

    void readSimCardNumber(MkdLockManagerListener lockManagerListener);

    void readLockBasicInfoSuccess(MkdLockManagerListener lockManagerListener);

    void readAXLockPassword(MkdLockManagerListener lockManagerListener);

    void queryBleReaderWriterStatus(MkdLockManagerListener lockManagerListener);

    void readNetworkStatus(MkdLockManagerListener lockManagerListener);

    /**
     * nfcProtocolType is a plain int rather than an enum value, despite the method name.
     */
    void setNfcProtocolEnum(int nfcProtocolType);

    /**
     * connectTag takes an android.nfc.Tag and reports the connection state through
     * MkdNfcConnectStatusListener.
     */
    void connectTag(Tag tag, MkdNfcConnectStatusListener nfcConnectStatusListener);

    boolean isNfcConnected();

    boolean isUsbConnected();

    void addReceiveRWSearchCardListener(MkdLockManagerListener lockManagerListener);
}
