/*
 * Base contract for every lock transport. Subclasses must implement unlock, lock, status and
 * electricity, unlock count, firmware, basic info and release; every other method is optional. The
 * optional defaults behave in one of three ways: they do nothing and never call back, they call
 * onFailed with UNSUPPORTED_DEVICE, or they call the listener's own error method with that
 * result's key and value. Overloads that take an extra Bluetooth address or admin key drop it and
 * forward to the shorter form, so a subclass can override just one form. The failing defaults
 * check for a null listener before calling it.
 */
package com.milalia.lock_2.base;

import com.milalia.lock_2.entity.MkdAXApnInfo;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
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

public abstract class MKdBaseLock {

    //lock action relate
    public abstract void unlockWithSecretKey(String secret,String key,MkdLockManagerProgressListener listener);
    /**
     * The key may arrive as null when a caller uses one of the deprecated overloads below.
     */
    public abstract void lockWithSecretKey(String secret,String key, MkdLockManagerProgressListener listener);
    /**
     * Forwards with a null key, so every implementation of the two-argument form must accept a
     * null key.
     */
    @Deprecated
    public void unlockWithSecretKey(String secret, MkdLockManagerProgressListener listener) {
        unlockWithSecretKey(secret, null, listener);
    }
    @Deprecated
    public void lockWithSecretKey(String secret, MkdLockManagerProgressListener listener) {
        lockWithSecretKey(secret, null, listener);
    }
    /**
     * A no-op that never calls the listener, so a caller waiting on it gets no answer unless the
     * subclass overrides it.
     */
    public void resetLock(String secretKey, MkdLockManagerProgressListener listener) {}

    //lock other operation
    public abstract void readStatusAndElectricity(MkdLockManagerListener listener);
    /**
     * These have no base fallback; each transport supplies its own behaviour.
     */
    public abstract void readUnlockTimes(MkdLockManagerListener listener);
    public abstract void release();
    public abstract void readFWVersion(MkdLockManagerListener listener);
    public abstract void readLockBasicInfoSuccess(MkdLockManagerListener listener);

    /**
     * Both defaults do nothing, so only transports that override them answer or stop anything.
     */
    public void queryBleReaderWriterStatus(MkdLockManagerListener listener) {}
    public void stopAutoSearchCard() {}

    //lock internal power and other
    public void readIdleTime(MkdLockManagerListener listener) {}
    /**
     * These defaults ignore their arguments and never call back.
     */
    public void writeIdleTime(int idleTime, MkdLockManagerListener listener) {}
    public void operateSleep(MkdLockManagerListener listener) {}
    public void operateReset(MkdLockManagerListener listener) {}

    //lock config operation
    public void setOnElectronicKeyHeartBeatListener(OnHeartBeatListener listener) {}

    /**
     * Crypto settings are dropped unless a subclass overrides these methods.
     */
    public void setElectronicKeyCrypto(int cryptoType, String key) {}
    public void setElectronicKeySmSecret(String key) {}

    /**
     * Shared by the four offline-auth query and delete defaults. It reports through
     * onManageOfflineAuthError with the unsupported result's key and value, and skips a null
     * listener.
     */
    private void notifyElectronicKeyUnsupported(OnManageOfflineAuthListener listener) {
        if (listener != null) {
            listener.onManageOfflineAuthError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(), MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    /**
     * Fails through onError with a key and message pair, because this listener type has no
     * onFailed taking the result object.
     */
    public void configLockCloseThreshold(String cmd,int threshold, String password,OnConfigCloseThresholdListener listener) {
        if (listener != null) {
            listener.onError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(), MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    /**
     * This method and the AX network and APN defaults below fail at once, passing the
     * UNSUPPORTED_DEVICE result object itself to onFailed.
     */
    public void readHallCalibrationValues(MkdLockManagerListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    public void readAXLockPassword(MkdLockManagerListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    public void setAXNetworkParameter(String host, long port, MkdLockManagerListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    public void readAXNetworkParameter(MkdLockManagerListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    public void setAXApnParameter(MkdAXApnInfo apnInfo, MkdLockManagerListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    public void readAXApnParameter(MkdLockManagerListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    /**
     * Registers nothing by default, so no search-card events arrive.
     */
    public void addReceiveRWSearchCardListener(MkdLockManagerListener listener) {}

    //----------------------------electron key---------------------

    public void syncElectronicKeyTime(long time,OnSyncTimeListener listener) {
        if (listener != null) {
            listener.onSyncTimeError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    /**
     * The tone type is ignored, and the failure goes through the tone listener's own error method.
     */
    public void syncElectronicKeyTone(ElectronicKeyToneType toneType, OnSyncElectronicKeyToneListener listener) {
        if (listener != null) {
            listener.onSyncElectronicKeyToneError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    /**
     * A subclass that overrides only this form also serves the three-argument overload below.
     */
    public void exchangeElectronicKey(String bluetoothAddress,OnExchangeKeyListener listener) {
        if (listener != null) {
            listener.onFail(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    /**
     * Drops newAdminKey and delegates, so unless this form is overridden the key never reaches the
     * device.
     */
    public void exchangeElectronicKey(String bluetoothAddress, String newAdminKey,OnExchangeKeyListener listener) {
        exchangeElectronicKey(bluetoothAddress, listener);
    }

    /**
     * Heartbeat, key info and cache-log defaults each fail through their listener's specific error
     * method and return no data.
     */
    public void sendElectronicKeyHeart(String bluetoothAddress,OnHeartBeatListener listener) {
        if (listener != null) {
            listener.onHeartBeatFail(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    public void readElectronicKeyInfo(String bluetoothAddress, OnReadElectKeyInfoListener listener) {
        if (listener != null) {
            listener.onReadElectKeyInfoError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    public void readElectronicKeyCacheLog(String bluetoothAddress, OnReadCacheLogListener listener) {
        if (listener != null) {
            listener.onReadCacheLogError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    public void clearElectronicKeyCacheLog(String bluetoothAddress, OnClearCacheLogListener listener) {
        if (listener != null) {
            listener.onClearCacheLogFail(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    public void sendElectronicKeyOfflineAuth(AuthNode mAuthSection, OnSendOfflineAuthListener listener) {
        if (listener != null) {
            listener.onFail(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    /**
     * Drops the Bluetooth address and delegates to the two-argument form. The query and delete
     * overloads below follow the same pattern.
     */
    public void sendElectronicKeyOfflineAuth(AuthNode mAuthSection, String bluetoothAddress, OnSendOfflineAuthListener listener) {
        sendElectronicKeyOfflineAuth(mAuthSection, listener);
    }

    /**
     * Reports unsupported through the shared helper, as do the other three offline-auth management
     * defaults.
     */
    public void queryElectronicKeyOfflineAuth(int authType, OnManageOfflineAuthListener listener) {
        notifyElectronicKeyUnsupported(listener);
    }

    public void queryElectronicKeyOfflineAuth(int authType, String bluetoothAddress, OnManageOfflineAuthListener listener) {
        queryElectronicKeyOfflineAuth(authType, listener);
    }


    public void queryAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener listener) {
        notifyElectronicKeyUnsupported(listener);
    }

    public void queryAllElectronicKeyOfflineAuth(String bluetoothAddress, OnManageOfflineAuthListener listener) {
        queryAllElectronicKeyOfflineAuth(listener);
    }

    public void deleteElectronicKeyOfflineAuth(int authType, OnManageOfflineAuthListener listener) {
        notifyElectronicKeyUnsupported(listener);
    }


    public void deleteElectronicKeyOfflineAuth(int authType, String bluetoothAddress, OnManageOfflineAuthListener listener) {
        deleteElectronicKeyOfflineAuth(authType, listener);
    }

    public void deleteAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener listener) {
        notifyElectronicKeyUnsupported(listener);
    }

    public void deleteAllElectronicKeyOfflineAuth(String bluetoothAddress, OnManageOfflineAuthListener listener) {
        deleteAllElectronicKeyOfflineAuth(listener);
    }

    /**
     * The lock SN, lock state and version reads for the key all fail with key and value; the
     * protocol and firmware reads take no address at all.
     */
    public void readElectronicKeyLockSN(String bluetoothAddress,OnReadSerialNoListener listener) {
        if (listener != null) {
            listener.onReadLockSNError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    public void readElectronicKeyLockState(String bluetoothAddress, OnReadLockStateListener listener) {
        if (listener != null) {
            listener.onReadLockStateError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    public void readElectronicKeyLockProtocolVersion(OnReadLockProtocolVersionListener listener) {
        if (listener != null) {
            listener.onReadLockProtocolVersionError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    public void readElectronicKeyLockFirmwareVersion(OnReadLockFirmwareVersionListener listener) {
        if (listener != null) {
            listener.onReadLockFirmwareVersionError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    public void rebootElectronicKey(String bluetoothAddress,OnRebootKeyListener listener) {
        if (listener != null) {
            listener.onFail(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


    /**
     * The firmware file is never opened; the listener fails at once.
     */
    public void upgradeElectronicKeyFirmware(File otaFirmwareFile,OnOtaUpgradeListener listener) {
        if (listener != null) {
            listener.onFail(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                    MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }

    /**
     * Unlike the failing defaults above, these eight do nothing and never call the listener. A
     * caller must not wait for a result from a transport that leaves them as they are.
     */
    public void readSimCardNumber(MkdLockManagerListener listener) {}
    public void readMQTTPassword(MkdLockManagerListener listener) {}
    public void readSensorStatus(MkdLockManagerListener listener) {}
    public void readNfcLockRunLog(MkdLockManagerListener listener) {}
    public void readDeviceParameter(MkdLockManagerListener listener) {}
    public void readMCUStatus(int address,MkdLockManagerListener listener) {}
    public void resetNetwork(MkdLockManagerListener listener) {}
    public void readNetworkStatus(MkdLockManagerListener listener) {}


    /**
     * Fails through onFailed with the result object, so the progress listener receives no progress
     * before the failure.
     */
    public void unlockElectronicKeyWithSecretKey(String bluetoothAddress, String lockSecret, String adminKey, MkdLockManagerProgressListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    public void lockElectronicKeyWithSecretKey(String bluetoothAddress, String lockSecret, String adminKey, MkdLockManagerProgressListener listener) {
        if (listener != null) {
            listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    /**
     * Uses the same key-and-value error path as configLockCloseThreshold, for the variant that
     * goes through an electronic key.
     */
    public void configElectronicKeyCloseThreshold(String bluetoothAddress,String cmd,int threshold,String adminKey, OnConfigCloseThresholdListener listener) {
        if (listener != null) {
            listener.onError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(), MkdLockResult.UNSUPPORTED_DEVICE.getValue());
        }
    }


}
