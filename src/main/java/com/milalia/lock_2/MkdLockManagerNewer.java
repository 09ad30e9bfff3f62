package com.milalia.lock_2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.milalia.blelibrary.bean.Device;
import com.milalia.lock_2.base.MKdBaseLock;
import com.milalia.lock_2.base.MkdLockFactory;
import com.milalia.lock_2.base.impl.MkdBleLockImpl;
import com.milalia.lock_2.base.impl.MkdNfcLockImpl;
import com.milalia.lock_2.base.impl.MkdReaderLockImpl;
import com.milalia.lock_2.base.impl.MkdUsbLockImpl;
import com.milalia.lock_2.ble.MkdBleHelper;
import com.milalia.lock_2.ble.listener.MkdBleConnectListener;
import com.milalia.lock_2.ble.listener.MkdScanListener;
import com.milalia.lock_2.constant.MkdLockTypeEnum;
import com.milalia.lock_2.entity.MkdAXApnInfo;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerObserver;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.listener.MkdNfcConnectStatusListener;
import com.milalia.lock_2.listener.MkdUSBConnectStatusListener;
import com.milalia.lock_2.lock.reader.constant.NFCProtocolEnum;
import com.milalia.lock_2.lock.reader.electronic.ReaderElectronicKeyDeviceResolver;
import com.milalia.lock_2.lock.usb.MkdUsbIndependentServer;
import com.milalia.lock_2.lock.usb.MkdUsbLockHelper;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.util.ContextUtils;
import com.milalia.lock_2.util.ShareUtils;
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
import com.milalia.nfclock.AlgorithmHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide facade that forwards lock operations to one active MKdBaseLock implementation (NFC,
 * BLE, USB or reader), created by MkdLockFactory. Most operations first check isInit, so nothing
 * reaches the lock until initWithAppID has verified the credentials. BLE scanning and connection
 * calls always go to the MkdBleHelper singleton, whatever the current lock type.
 */
public class MkdLockManagerNewer implements MkdLockManagerObserver {

    /**
     * The active lock. It stays null until initWithAppID succeeds or changeCurrentLockType runs.
     * Calls that check isInit depend on the first path; the ungated calls such as release and
     * setNfcProtocolEnum need one of the two to have run.
     */
    private MKdBaseLock mKdBaseLock;
    /**
     * Set only by initWithAppID. Every gated operation checks it before touching mKdBaseLock.
     */
    private boolean isInit = false;

    private MkdLockManagerNewer() {
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * volatile so that the double-checked locking in getInstance never lets a thread see a partly
     * constructed instance.
     */
    private static volatile MkdLockManagerNewer instance;

    /**
     * Lazy singleton. The outer null check avoids taking the class lock once the instance exists.
     * The inner check stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static MkdLockManagerNewer getInstance() {
        if (instance == null) {
            synchronized (MkdLockManagerNewer.class) {
                if (instance == null) {
                    instance = new MkdLockManagerNewer();
                }
            }
        }
        return instance;
    }

    /**
     * Created on every initWithAppID call, even when the credentials are rejected. This lets
     * setUSBRunningListener work whenever init has been called at least once, whatever the
     * authentication result.
     */
    private MkdUsbIndependentServer mMkdUsbIndependentServer;

    /**
     * Returns true only when AlgorithmHelper.checkSecretKey returns 0 for this app's package name
     * and the given id and secret. On success it initialises the shared context and preference
     * helpers, then makes NFC the default lock type.
     */
    public boolean initWithAppID(final String appId, final String appSecret, final Application application) {
        if (mMkdUsbIndependentServer != null) {
            mMkdUsbIndependentServer.stopUsbServiceListener();
        }
        mMkdUsbIndependentServer = new MkdUsbIndependentServer(application);
        // An empty id or secret returns false before isInit is assigned, so any result from an
        // earlier successful call stays in force.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            MkdLog.i("appID和appSecret不能为空");
            return false;
        }
        System.out.println(application.getPackageName());
        // The package name is passed together with appId and appSecret. The check therefore
        // depends on which app is calling, not only on the credential pair.
        int value = AlgorithmHelper.checkSecretKey(application.getPackageName(), appId, appSecret);
        // Any non-zero return from checkSecretKey counts as failure. A failed call on an already
        // initialised manager sets isInit back to false but leaves the previous mKdBaseLock in
        // place.
        isInit = (value == 0);
        MkdLog.i("校验结果:" + (isInit ? "MakeID鉴权成功" : "MakeID鉴权失败"));
        // ContextUtils and ShareUtils are set up before the factory creates the default NFC lock.
        // On failure none of the three runs.
        if (isInit) {
            ContextUtils.init(application);
            ShareUtils.getInstance().init(application);
            mKdBaseLock = MkdLockFactory.getInstance().create(MkdLockTypeEnum.MKD_LOCK_TYPE_NFC);
        }
        return isInit;
    }

    /**
     * Swaps in a new lock of the given type and re-attaches listeners stored on the manager, so
     * registrations made earlier survive the switch. It does not check isInit; gated operations
     * still fail until init has succeeded.
     */
    public void changeCurrentLockType(MkdLockTypeEnum lockType) {
        mKdBaseLock = MkdLockFactory.getInstance().create(lockType);
        // The stored reader search-card and heartbeat listeners are passed even when they were
        // never set, in which case the new lock receives null.
        mKdBaseLock.addReceiveRWSearchCardListener(mReaderSearchCardListener);
        mKdBaseLock.setOnElectronicKeyHeartBeatListener(electronicKeyHeartBeatListener);
        // The report listener is re-attached only for USB and BLE locks. Other types never receive
        // it, but it stays stored for a later switch back.
        if (mkdLockReportListener != null) {
            if (mKdBaseLock instanceof MkdUsbLockImpl) {
                ((MkdUsbLockImpl) mKdBaseLock).regisLockReportListener(mkdLockReportListener);
            } else if (mKdBaseLock instanceof MkdBleLockImpl) {
                ((MkdBleLockImpl) mKdBaseLock).regisLockReportListener(mkdLockReportListener);
            }
        }
    }

    /**
     * Needs initWithAppID to have been called first; otherwise it returns without registering
     * anything. The one IUsbConnectListener gets the server's own callbacks and also, through
     * onUsbDataConnectStatus, the data-connection status reported by MkdUsbLockHelper.
     */
    public void setUSBRunningListener(MkdUsbIndependentServer.IUsbConnectListener iUsbConnectListener) {
        if (mMkdUsbIndependentServer == null) {
            return;
        }
        mMkdUsbIndependentServer.setUsbConnectCallback(iUsbConnectListener);
        // The callback is set before the service listener starts, so events raised right after the
        // start have a receiver.
        mMkdUsbIndependentServer.startUsbServiceListener();
        MkdUsbLockHelper.getInstance().setUsbConnectStatusListener(new MkdUSBConnectStatusListener() {
            @Override
            public void connectStatus(boolean connect) {
                iUsbConnectListener.onUsbDataConnectStatus(connect);
            }
        });
    }

    /**
     * Kept on the manager so that changeCurrentLockType can hand it to a newly created USB or BLE
     * lock.
     */
    private MkdLockManagerListener mkdLockReportListener;

    /**
     * Stores the listener and, when the current lock is USB or BLE, registers it there at once.
     * For other lock types it is only stored.
     */
    public void regisMkdLockReportListener(MkdLockManagerListener listener) {
        mkdLockReportListener = listener;
        if (mKdBaseLock instanceof MkdUsbLockImpl) {
            ((MkdUsbLockImpl) mKdBaseLock).regisLockReportListener(listener);
        } else if (mKdBaseLock instanceof MkdBleLockImpl) {
            ((MkdBleLockImpl) mKdBaseLock).regisLockReportListener(listener);
        }
    }

    /**
     * Clears the stored listener and passes null to a current USB or BLE lock, so neither a later
     * type switch nor the current lock keeps the old listener.
     */
    public void unRegisMkdLockReportListener() {
        mkdLockReportListener = null;
        if (mKdBaseLock instanceof MkdUsbLockImpl) {
            ((MkdUsbLockImpl) mKdBaseLock).regisLockReportListener(null);
        } else if (mKdBaseLock instanceof MkdBleLockImpl) {
            ((MkdBleLockImpl) mKdBaseLock).regisLockReportListener(null);
        }
    }

    /**
     * Scanning goes straight to MkdBleHelper with no isInit check and no lock-type check, so it
     * works before authentication.
     */
    @Override
    public void startScan(int millisecondTime, MkdScanListener listener) {
        MkdBleHelper.getInstance().startScanDevice(listener, millisecondTime);
    }

    @Override
    public void stopScan() {
        MkdBleHelper.getInstance().stopScan();
    }

    @Override
    public boolean isScanning() {
        return MkdBleHelper.getInstance().isScanning();
    }

    @Override
    public void removeScanListener() {
        MkdBleHelper.getInstance().removeScanListener();
    }

    @Override
    public void setDeviceScanPrefix(String... prefixs) {
        MkdBleHelper.getInstance().setDeviceScanPrefix(prefixs);
    }

    @Override
    public void disConnectDevice() {
        MkdBleHelper.getInstance().disConnectDevice();
    }

    /**
     * Wraps the caller's listener. Every event reaches the caller first, then reader-specific work
     * runs: auto card search starts after connect and stops on close.
     */
    @Override
    public void connectDevice(Device device, MkdBleConnectListener listener) {
        MkdBleHelper.getInstance().connectDevice(device, new MkdBleConnectListener() {
            @Override
            public void connectSuccess(Device device) {
                listener.connectSuccess(device);
                // Auto search starts only when the current lock is the reader type and the
                // connected device's name passes the resolver check. Other BLE devices connect
                // without it.
                if (shouldStartReaderAutoSearch(device)) {
                    // 发卡器连接成功后开启自动寻卡
                    ((MkdReaderLockImpl) mKdBaseLock).startAutoSearchCardWithTimeInterval(200);
                }
            }

            @Override
            public void connectFailed(String address) {
                listener.connectFailed(address);
            }

            @Override
            public void connectClose() {
                listener.connectClose();
                // Stopping here on every close, even when auto search never started for this
                // device, keeps a reader lock from searching with no BLE link.
                if (mKdBaseLock instanceof MkdReaderLockImpl) {
                    // 断开 BLE 后停止自动寻卡
                    mKdBaseLock.stopAutoSearchCard();
                }
            }
        });
    }

    /**
     * Same wrapping as the Device overload, for a connection by address. The reader auto-search
     * rule is applied to the Device object returned on success.
     */
    @Override
    public void connectDevice(String address, MkdBleConnectListener listener) {
        MkdBleHelper.getInstance().connectDevice(address, new MkdBleConnectListener() {
            @Override
            public void connectSuccess(Device device) {
                listener.connectSuccess(device);
                if (shouldStartReaderAutoSearch(device)) {
                    // 发卡器连接成功后开启自动寻卡
                    ((MkdReaderLockImpl) mKdBaseLock).startAutoSearchCardWithTimeInterval(200);
                }
            }

            @Override
            public void connectFailed(String address) {
                listener.connectFailed(address);
            }

            @Override
            public void connectClose() {
                listener.connectClose();
                if (mKdBaseLock instanceof MkdReaderLockImpl) {
                    mKdBaseLock.stopAutoSearchCard();
                }
            }
        });
    }

    // 仅在发卡器模式下且设备名匹配时才开启自动寻卡
    private boolean shouldStartReaderAutoSearch(Device device) {
        // A null device or a non-reader lock gives false before the name lookup, so the cast in
        // the connect callbacks only runs on a MkdReaderLockImpl.
        if (!(mKdBaseLock instanceof MkdReaderLockImpl) || device == null) return false;
        return ReaderElectronicKeyDeviceResolver.shouldStartReaderAutoSearch(device.getName());
    }

    /**
     * Releases only the BLE helper. release() calls this and then also releases the active lock
     * and the USB listener.
     */
    @Override
    public void releaseAllConnection() {
        MkdBleHelper.getInstance().release();
    }

    @Override
    public boolean isBleDeviceConnect() {
        return MkdBleHelper.getInstance().isDeviceConnect();
    }

    /**
     * Reports false for any lock type other than NFC, even if some other transport is connected.
     */
    @Override
    public boolean isNfcConnected() {
        if (mKdBaseLock instanceof MkdNfcLockImpl) {
            return ((MkdNfcLockImpl) mKdBaseLock).isConnected();
        } else {
            return false;
        }
    }

    @Override
    public boolean isUsbConnected() {
        // Reports false unless the active lock is the USB implementation.
        if (mKdBaseLock instanceof MkdUsbLockImpl) {
            return ((MkdUsbLockImpl) mKdBaseLock).isUsbConnected();
        } else {
            return false;
        }
    }

    /**
     * The NFC dispatch methods are no-ops unless the active lock is the NFC type. Calling them
     * after switching to another type does nothing and raises no error.
     */
    @Override
    public void createPendingIntent(Activity activity) {
        if (mKdBaseLock instanceof MkdNfcLockImpl) {
            ((MkdNfcLockImpl) mKdBaseLock).createPendingIntent(activity);
        }
    }

    @Override
    public void enableForegroundDispatch(Activity activity) {
        if (mKdBaseLock instanceof MkdNfcLockImpl) {
            ((MkdNfcLockImpl) mKdBaseLock).enableForegroundDispatch(activity);
        }
    }

    @Override
    public void disableForegroundDispatch(Activity activity) {
        if (mKdBaseLock instanceof MkdNfcLockImpl) {
            ((MkdNfcLockImpl) mKdBaseLock).disableForegroundDispatch(activity);
        }
    }

    /**
     * The tag is handed only to an NFC lock. For other types the listener is never called.
     */
    @Override
    public void connectTag(Tag tag, MkdNfcConnectStatusListener listener) {
        if (mKdBaseLock instanceof MkdNfcLockImpl) {
            ((MkdNfcLockImpl) mKdBaseLock).connectTag(tag, listener);
        }
    }

    /**
     * Gated pattern used by the lock operations below: when isInit is false the listener gets
     * AuthenticationFail at once, and the lock is never reached. The listener is dereferenced
     * without a null check on that path.
     */
    @Override
    public void readLockBasicInfoSuccess(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readLockBasicInfoSuccess(listener);
    }

    @Override
    public void readStatusAndElectricity(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readStatusAndElectricity(listener);
    }

    @Override
    public void readUnlockTimes(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readUnlockTimes(listener);
    }

    @Override
    public void readFWVersion(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readFWVersion(listener);
    }

    @Override
    public void readAXLockPassword(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readAXLockPassword(listener);
    }

    /**
     * Forwards with a null otherPK, so the result matches calling the three-argument form with no
     * second key.
     */
    @Deprecated
    @Override
    public void unlockWithSecretKey(String publicKey, MkdLockManagerProgressListener listener) {
        unlockWithSecretKey(publicKey, null, listener);
    }

    @Override
    public void unlockWithSecretKey(String publicKey, String otherPK, MkdLockManagerProgressListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.unlockWithSecretKey(publicKey, otherPK, listener);
    }

    /**
     * Same as the deprecated unlock overload: the second key becomes null.
     */
    @Deprecated
    @Override
    public void lockWithSecretKey(String publicKey, MkdLockManagerProgressListener listener) {
        lockWithSecretKey(publicKey, null, listener);
    }

    @Override
    public void lockWithSecretKey(String publicKey, String otherPK, MkdLockManagerProgressListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.lockWithSecretKey(publicKey, otherPK, listener);
    }

    @Override
    public void configLockCloseThreshold(String userID, int value, String cmdPublickey, OnConfigCloseThresholdListener listener) {
        if (!isInit) {
            listener.onError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            return;
        }
        mKdBaseLock.configLockCloseThreshold(userID, value, cmdPublickey, listener);
    }

    @Override
    public void readMCUStatus(int openType, MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readMCUStatus(openType, listener);
    }

    @Override
    public void resetLock(String unlockPublickey, MkdLockManagerProgressListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.resetLock(unlockPublickey, listener);
    }

    @Override
    public void readSensorStatus(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readSensorStatus(listener);
    }

    @Override
    public void readNfcLockRunLog(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readNfcLockRunLog(listener);
    }

    @Override
    public void resetNetwork(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.resetNetwork(listener);
    }

    @Override
    public void readNetworkStatus(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readNetworkStatus(listener);
    }

    @Override
    public void readDeviceParameter(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readDeviceParameter(listener);
    }

    @Override
    public void readHallCalibrationValues(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readHallCalibrationValues(listener);
    }

    @Override
    public void setAXNetworkParameter(String mqttServerAddr, long mqttServerPort, MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.setAXNetworkParameter(mqttServerAddr, mqttServerPort, listener);
    }

    @Override
    public void readAXNetworkParameter(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readAXNetworkParameter(listener);
    }

    @Override
    public void setAXApnParameter(MkdAXApnInfo apnInfo, MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.setAXApnParameter(apnInfo, listener);
    }

    @Override
    public void readAXApnParameter(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readAXApnParameter(listener);
    }

    @Override
    public void readMQTTPassword(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readMQTTPassword(listener);
    }

    @Override
    public void readSimCardNumber(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readSimCardNumber(listener);
    }

    //-----------------------------------Reader Add start-------------------------------------------

    @Override
    public void queryBleReaderWriterStatus(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.queryBleReaderWriterStatus(listener);
    }

    /**
     * Stored so that changeCurrentLockType can re-attach it to a newly created lock.
     */
    private MkdLockManagerListener mReaderSearchCardListener;

    @Override
    public void addReceiveRWSearchCardListener(MkdLockManagerListener listener) {
        // Saved before the isInit check, so a listener given before authentication is still
        // attached by a later changeCurrentLockType, even though this call reports
        // AuthenticationFail.
        mReaderSearchCardListener = listener;
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.addReceiveRWSearchCardListener(listener);
    }

    /**
     * Maps the integer key to an NFCProtocolEnum by comparing it with each constant's value. A key
     * that matches none of the four leaves the reader's protocol unchanged. It casts without a
     * type check and does not check isInit, so the active lock is expected to be the reader
     * implementation.
     */
    @Override
    public void setNfcProtocolEnum(int nfcProtocolKey) {
        if (nfcProtocolKey == NFCProtocolEnum.DEFAULT.getValue()) {
            ((MkdReaderLockImpl) mKdBaseLock).setNfcProtocolEnum(NFCProtocolEnum.DEFAULT);
        }
        if (nfcProtocolKey == NFCProtocolEnum.ISO_14443_A.getValue()) {
            ((MkdReaderLockImpl) mKdBaseLock).setNfcProtocolEnum(NFCProtocolEnum.ISO_14443_A);
        }
        if (nfcProtocolKey == NFCProtocolEnum.ISO_14443_B.getValue()) {
            ((MkdReaderLockImpl) mKdBaseLock).setNfcProtocolEnum(NFCProtocolEnum.ISO_14443_B);
        }
        if (nfcProtocolKey == NFCProtocolEnum.ISO_15693.getValue()) {
            ((MkdReaderLockImpl) mKdBaseLock).setNfcProtocolEnum(NFCProtocolEnum.ISO_15693);
        }
    }

    @Override
    public void readIdleTime(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.readIdleTime(listener);
    }

    @Override
    public void writeIdleTime(int mins, MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.writeIdleTime(mins, listener);
    }

    @Override
    public void operateReset(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.operateReset(listener);
    }

    @Override
    public void operateSleep(MkdLockManagerListener listener) {
        if (!isInit) {
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }
        mKdBaseLock.operateSleep(listener);
    }

    //-----------------------------------Reader Add stop--------------------------------------------

    //-----------------------------------Electronic Key Add start-------------------------------------------

    @Override
    public void syncElectronicKeyTime(long timestampSeconds, OnSyncTimeListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onSyncTimeError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.syncElectronicKeyTime(timestampSeconds, listener);
    }

    @Override
    public void syncElectronicKeyTone(ElectronicKeyToneType toneType, OnSyncElectronicKeyToneListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onSyncElectronicKeyToneError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.syncElectronicKeyTone(toneType, listener);
    }

    @Override
    public void exchangeElectronicKey(String password, OnExchangeKeyListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.exchangeElectronicKey(password, listener);
    }

    @Override
    public void exchangeElectronicKey(String bleName, String password, OnExchangeKeyListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.exchangeElectronicKey(bleName, password, listener);
    }

    @Override
    public void setElectronicKeySmSecret(String password) {
        if (!isInit) {
            return;
        }
        mKdBaseLock.setElectronicKeySmSecret(password);
    }

    @Override
    public void setElectronicKeyCrypto(int cryptoMode, String request) {
        if (!isInit) {
            return;
        }
        mKdBaseLock.setElectronicKeyCrypto(cryptoMode, request);
    }

    @Override
    public void sendElectronicKeyHeart(String raw, OnHeartBeatListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onHeartBeatFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.sendElectronicKeyHeart(raw, listener);
    }

    /**
     * Stored so that changeCurrentLockType can re-register it with a newly created lock.
     */
    private OnHeartBeatListener electronicKeyHeartBeatListener;

    @Override
    public void setOnElectronicKeyHeartBeatListener(OnHeartBeatListener listener) {
        // Saved before the isInit check, as with the search-card listener. A listener registered
        // while unauthenticated gets one onHeartBeatFail now and is re-attached on a later type
        // switch.
        electronicKeyHeartBeatListener = listener;
        if (!isInit) {
            if (listener != null) {
                listener.onHeartBeatFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.setOnElectronicKeyHeartBeatListener(listener);
    }

    @Override
    public void readElectronicKeyInfo(String publicKey, OnReadElectKeyInfoListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onReadElectKeyInfoError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.readElectronicKeyInfo(publicKey, listener);
    }

    @Override
    public void readElectronicKeyCacheLog(String publicKey, OnReadCacheLogListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onReadCacheLogError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.readElectronicKeyCacheLog(publicKey, listener);
    }

    @Override
    public void clearElectronicKeyCacheLog(String publicKey, OnClearCacheLogListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onClearCacheLogFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.clearElectronicKeyCacheLog(publicKey, listener);
    }

    @Override
    public void sendElectronicKeyOfflineAuth(AuthNode node, OnSendOfflineAuthListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.sendElectronicKeyOfflineAuth(node, listener);
    }

    @Override
    public void sendElectronicKeyOfflineAuth(AuthNode node, String publicKey, OnSendOfflineAuthListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.sendElectronicKeyOfflineAuth(node, publicKey, listener);
    }

    @Override
    public void queryElectronicKeyOfflineAuth(int authID, OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.queryElectronicKeyOfflineAuth(authID, listener);
    }

    @Override
    public void queryElectronicKeyOfflineAuth(int authID, String publicKey, OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.queryElectronicKeyOfflineAuth(authID, publicKey, listener);
    }

    @Override
    public void queryAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.queryAllElectronicKeyOfflineAuth(listener);
    }

    @Override
    public void queryAllElectronicKeyOfflineAuth(String publicKey, OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.queryAllElectronicKeyOfflineAuth(publicKey, listener);
    }

    @Override
    public void deleteElectronicKeyOfflineAuth(int authID, OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.deleteElectronicKeyOfflineAuth(authID, listener);
    }

    @Override
    public void deleteElectronicKeyOfflineAuth(int authID, String publicKey, OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.deleteElectronicKeyOfflineAuth(authID, publicKey, listener);
    }

    @Override
    public void deleteAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.deleteAllElectronicKeyOfflineAuth(listener);
    }

    @Override
    public void deleteAllElectronicKeyOfflineAuth(String publicKey, OnManageOfflineAuthListener listener) {
        if (!checkElectronicKeyManagerInit(listener)) {
            return;
        }
        mKdBaseLock.deleteAllElectronicKeyOfflineAuth(publicKey, listener);
    }

    @Override
    public void readElectronicKeyLockSN(String password, OnReadSerialNoListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onReadLockSNError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.readElectronicKeyLockSN(password, listener);
    }

    @Override
    public void readElectronicKeyLockState(String publicKey, OnReadLockStateListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onReadLockStateError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.readElectronicKeyLockState(publicKey, listener);
    }

    @Override
    public void readElectronicKeyLockProtocolVersion(OnReadLockProtocolVersionListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onReadLockProtocolVersionError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.readElectronicKeyLockProtocolVersion(listener);
    }

    @Override
    public void readElectronicKeyLockFirmwareVersion(OnReadLockFirmwareVersionListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onReadLockFirmwareVersionError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.readElectronicKeyLockFirmwareVersion(listener);
    }

    @Override
    public void rebootElectronicKey(String publicKey, OnRebootKeyListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.rebootElectronicKey(publicKey, listener);
    }

    @Override
    public void upgradeElectronicKeyFirmware(File file, OnOtaUpgradeListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFail(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.upgradeElectronicKeyFirmware(file, listener);
    }

    @Override
    public void configElectronicKeyCloseThreshold(String lockPassword, String subCmd, int value, String openPassword, OnConfigCloseThresholdListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
            }
            return;
        }
        mKdBaseLock.configElectronicKeyCloseThreshold(lockPassword, subCmd, value, openPassword, listener);
    }

    @Override
    public void unlockElectronicKeyWithSecretKey(String notify, String password, String otherPassword, MkdLockManagerProgressListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.AuthenticationFail);
            }
            return;
        }
        mKdBaseLock.unlockElectronicKeyWithSecretKey(notify, password, otherPassword, listener);
    }

    @Override
    public void lockElectronicKeyWithSecretKey(String notify, String password, String otherPassword, MkdLockManagerProgressListener listener) {
        if (!isInit) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.AuthenticationFail);
            }
            return;
        }
        mKdBaseLock.lockElectronicKeyWithSecretKey(notify, password, otherPassword, listener);
    }

    /**
     * Returns true when initialised. Otherwise it reports AuthenticationFail to a non-null
     * listener and returns false, and the caller must return at once.
     */
    private boolean checkElectronicKeyManagerInit(OnManageOfflineAuthListener listener) {
        if (isInit) {
            return true;
        }
        if (listener != null) {
            listener.onManageOfflineAuthError(MkdLockResult.AuthenticationFail.getKey(), MkdLockResult.AuthenticationFail.getValue());
        }
        return false;
    }

    //-----------------------------------Electronic Key Add stop--------------------------------------------

    @Override
    public void release() {
        releaseAllConnection();
        mKdBaseLock.release();
        if (mMkdUsbIndependentServer != null) {
            mMkdUsbIndependentServer.stopUsbServiceListener();
        }
    }

    @Override
    public boolean isSupportNFC(Context context) {
        // Only reports whether the device has NFC hardware. Whether NFC is switched on is answered
        // by isNFCOpen.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    @Override
    public boolean isNFCOpen(Context context) {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        // The default adapter is null on devices without NFC, so the null check makes this false
        // instead of throwing.
        NfcAdapter adapter = manager.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void checkPermissionAndRequest(Context context, MkdLockManagerListener listener) {
        Log.e("check", "checkPermissionAndRequest   " + Build.VERSION.SDK_INT);
        // Chooses the permission set by both the OS version and the app's target SDK. Only when
        // both are below Android 13 are the legacy read and write storage permissions requested;
        // otherwise all-files access is requested instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU// 如果 Android 版本低于 13
                && context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {  // 且 App 的目标版本低于 13
            XXPermissions.with(context)
                    // 申请拍摄权限
                    .permission(Manifest.permission.CAMERA)
                    // 申请定位权限
                    .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .permission(Manifest.permission.BLUETOOTH_CONNECT)
                    .permission(Manifest.permission.BLUETOOTH_SCAN)
                    .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    // 申请存储权限
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // Success is reported only when every requested permission was
                            // granted. A partial grant does nothing in this callback.
                            if (all) {
                                if (listener != null) {
                                    listener.onSuccess(null);
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            // Reports PERMISSION_ERROR whatever the never flag is, so the caller
                            // cannot tell a one-time denial from a permanent one.
                            if (listener != null) {
                                listener.onFailed(MkdLockResult.PERMISSION_ERROR);
                            }
                        }
                    });
        } else {// Android 版本或 App 的目标版本不低于 13
            // Same callbacks as the legacy branch. Only the storage permission differs, being
            // MANAGE_EXTERNAL_STORAGE instead of the read and write pair.
            XXPermissions.with(context)
                    // 申请拍摄权限
                    .permission(Manifest.permission.CAMERA)
                    // 申请定位权限
                    .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .permission(Manifest.permission.BLUETOOTH_CONNECT)
                    .permission(Manifest.permission.BLUETOOTH_SCAN)
                    .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                if (listener != null) {
                                    listener.onSuccess(null);
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            if (listener != null) {
                                listener.onFailed(MkdLockResult.PERMISSION_ERROR);
                            }
                        }
                    });
        }
    }

    /**
     * Not gated by isInit. A null listener makes the call a no-op.
     */
    public void getSystemClockTime(MkdLockManagerListener listener) {
        if (listener != null) {
            Map<String, String> map = new HashMap<>();
            // elapsedRealtime is milliseconds since boot, including deep sleep, so it stays
            // monotonic even if the wall clock is changed. For example, a phone up for 90 seconds
            // yields "time" mapped to about "90000".
            map.put("time", String.valueOf(SystemClock.elapsedRealtime()));
            listener.onSuccess(map);
        }
    }
}
