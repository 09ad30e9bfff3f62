/*
 * Connects app-level electronic-key operations to a BLE link. Each public operation checks the
 * connection, resolves a crypto key, builds a command through the protocol chosen by device name,
 * logs it and writes it. Replies come back through onReceive, which joins chunks into
 * length-prefixed frames, verifies the checksum and dispatches on the command byte to whichever
 * listener the latest matching call stored. Heartbeats refresh heartEntity, and later lock
 * operations and key resolution depend on it. Pending-unlock and pending-threshold fields carry
 * the two-step KY53E flow: read the lock serial number, then send A3. OTA state sends queued
 * packets one at a time, each with a reply timeout.
 */
package com.milalia.lock_2.lock.reader.electronic;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.utils.StringUtils;
import com.milalia.lock_2.ble.MkdBleHelper;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyToneType;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyType;
import com.milalia.mkdelectronickeylib.entity.HeartEntity;
import com.milalia.mkdelectronickeylib.entity.LockFirmwareVersionInfo;
import com.milalia.mkdelectronickeylib.entity.LockInfo;
import com.milalia.mkdelectronickeylib.entity.LockProtocolVersionInfo;
import com.milalia.mkdelectronickeylib.entity.LockStateEntity;
import com.milalia.mkdelectronickeylib.entity.LogNode;
import com.milalia.mkdelectronickeylib.entity.ManageOfflineAuthResult;
import com.milalia.mkdelectronickeylib.entity.MkdElectronicKeyMenu;
import com.milalia.mkdelectronickeylib.entity.OtaPacketResult;
import com.milalia.mkdelectronickeylib.entity.RuleNode;
import com.milalia.mkdelectronickeylib.entity.SyncTimeResult;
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
import com.milalia.mkdelectronickeylib.protocol.ElectronicKeyProtocol;
import com.milalia.mkdelectronickeylib.protocol.ElectronicKeyProtocolFactory;
import com.milalia.mkdelectronickeylib.utils.CmdUtils;
import com.milalia.lock_2.ble.util.Config;
import com.milalia.mkdelectronickeylib.utils.ElectronicKeyCryptoResolver;
import com.milalia.mkdelectronickeylib.utils.UtilFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Keeps one listener slot per operation kind, so a second call of the same kind replaces the
 * earlier listener before the first reply arrives. All reply routing happens through
 * dispatchResponse, driven by onReceive.
 */
public class ReaderElectronicKeyAdapter {
    private static final String TAG = "ReaderElectronicKeyAdapter";
    /**
     * Response command bytes matched in dispatchResponse: A2 carries an exchanged key, and A3 or
     * A5 carries an open/close or close-threshold result.
     */
    private static final int CMD_EXCHANGE_KEY = 0xA2;
    private static final int CMD_OPEN_LOCK = 0xA3;
    private static final int CMD_OPEN_LOCK_KY53N = 0xA5;
    /**
     * Only a chunk whose first byte is one of these prefixes can start a new buffered frame in
     * onReceive; trailing bytes after a frame are also kept only if they begin with one of them.
     */
    private static final int FRAME_PREFIX_71 = 0x71;
    private static final int FRAME_PREFIX_73 = 0x73;
    /**
     * Code passed to the tone listener both for a null tone type and for an empty encrypted tone
     * command.
     */
    private static final int SYNC_TONE_ERROR_INVALID_PARAM = -1;
    /**
     * Operation codes written into byte 0 of the manage-offline-auth plaintext log payload;
     * QUERY_ALL is also compared with the operation type of replies to decide whether the pending
     * secret is kept.
     */
    private static final int MANAGE_OFFLINE_AUTH_QUERY_SINGLE = 1;
    private static final int MANAGE_OFFLINE_AUTH_QUERY_ALL = 2;
    private static final int MANAGE_OFFLINE_AUTH_DELETE_SINGLE = 3;
    private static final int MANAGE_OFFLINE_AUTH_DELETE_ALL = 4;
    /**
     * 96 bytes hold six 16-byte fields: uid, kid, lid, password, rule node and lock smSecret, laid
     * out in buildOfflineAuthPlainPayload.
     */
    private static final int OFFLINE_AUTH_PAYLOAD_LENGTH = 96;
    private static final int OFFLINE_AUTH_FIXED_FIELD_LENGTH = 16;
    private static final int MANAGE_OFFLINE_AUTH_PAYLOAD_LENGTH = 16;
    private static final int OFFLINE_AUTH_RULE_LENGTH = 16;
    /**
     * Length of the exchange id built by getExchangeId, and also the size reused for every 16-byte
     * plaintext log payload.
     */
    private static final int EXCHANGE_ID_LENGTH = 16;
    /**
     * Each OTA command, whether enter-OTA or a packet, gets its own window of this length before
     * otaTimeoutRunnable fails the upgrade.
     */
    private static final long OTA_RESPONSE_TIMEOUT_MS = 10000L;

    private OnHeartBeatListener onHeartBeatListener;
    private OnExchangeKeyListener onExchangeKeyListener;
    private OnConfigCloseThresholdListener onConfigCloseThresholdListener;
    private OnSyncTimeListener onSyncTimeListener;
    private OnReadElectKeyInfoListener onReadElectKeyInfoListener;
    private OnReadCacheLogListener onReadCacheLogListener;
    private OnClearCacheLogListener onClearCacheLogListener;
    private OnRebootKeyListener onRebootKeyListener;
    private OnReadSerialNoListener onReadSerialNoListener;
    private OnReadLockStateListener onReadLockStateListener;
    private OnReadLockProtocolVersionListener onReadLockProtocolVersionListener;
    private OnReadLockFirmwareVersionListener onReadLockFirmwareVersionListener;
    private OnOtaUpgradeListener onOtaUpgradeListener;
    private OnSendOfflineAuthListener onSendOfflineAuthListener;
    private OnManageOfflineAuthListener onManageOfflineAuthListener;
    /**
     * Bytes received but not yet parsed; null means no frame is being assembled, and onReceive
     * branches on this first.
     */
    private byte[] tempArray;
    /**
     * Key decoded from the most recent A2 reply; release sets it back to null.
     */
    private byte[] dynamicKey;
    /**
     * Latest heartbeat. isLockCylinderConnected reads it, and every crypto resolution passes it to
     * ElectronicKeyCryptoResolver, so it must be refreshed by a cmd 1 frame before lock operations
     * can pass.
     */
    private HeartEntity heartEntity;
    /**
     * Set by every A1 reply, including a null result when parsing fails; the KY53E unlock and
     * threshold steps read its lock random.
     */
    private LockInfo latestLockInfo;
    /**
     * A non-null pendingPassword marks an unlock waiting for its A1 reply; clearPendingUnlock
     * resets this group of fields.
     */
    private String pendingPassword;
    private MkdLockManagerProgressListener pendingUnlockListener;
    private String pendingUnlockUid;
    private String pendingUnlockSmSecret;
    private boolean pendingUnlockNeedsExchangeKey;
    /**
     * Requested direction, reported back as isOpen on the key-side reply path, where the reply
     * itself is not decoded for direction.
     */
    private boolean pendingIsOpen;
    /**
     * setSmSecret writes both this and electronicKeySmSecret; key-side resolution prefers
     * electronicKeySmSecret and falls back to this one.
     */
    private String smSecret;
    private String electronicKeySmSecret;
    /**
     * When configuredElectronicKeyCryptoKey is non-empty, this mode and key override both
     * smSecrets for key-side commands unless an explicit lock secret is passed.
     */
    private int configuredElectronicKeyEncryptMode = 1;
    private String configuredElectronicKeyCryptoKey;
    private String pendingConfigCloseThresholdPassword;
    private String pendingConfigCloseThresholdUid;
    private String pendingConfigCloseThresholdSmSecret;
    private boolean pendingConfigCloseThresholdNeedsExchangeKey;
    /**
     * -1 means no threshold request; hasPendingConfigCloseThreshold needs both a non-null password
     * and a value of 0 or more.
     */
    private int pendingConfigCloseThresholdMv = -1;
    /**
     * Explicit secrets remembered between sending a request and decoding its reply, so cmd 9 and
     * cmd 10 replies are decrypted with the same key source as the request.
     */
    private String pendingOfflineAuthSmSecret;
    private String pendingManageOfflineAuthSmSecret;
    /**
     * Accumulate a query-all offline-auth answer across frames; reset when a query-all starts and
     * after its finish callback.
     */
    private int queryAllOfflineAuthReceivedCount;
    private final List<AuthNode> queryAllOfflineAuthNodes = new ArrayList<>();

    /**
     * Packets already encrypted for the whole upgrade; the head stays queued until its reply is
     * acknowledged.
     */
    private final Queue<byte[]> otaPacketQueue = new ArrayDeque<>();
    private int otaTotalPacketCount;
    private int otaAckPacketCount;
    private int otaPendingPacketIndex;
    /**
     * Command byte of the OTA command awaiting a reply, or 0 when none; the timeout runnable acts
     * only while it is non-zero.
     */
    private int otaPendingCmd;
    private boolean otaUpgradeActive;

    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread, whichever
     * thread started the timeout.
     */
    private final Handler otaTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable otaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Both checks keep a timeout that fires after completion or reset from reporting a
            // failure.
            if (otaUpgradeActive && otaPendingCmd != 0) {
                failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(),
                        "\u5347\u7ea7\u5931\u8d25\u54cd\u5e94\u8d85\u65f6");
            }
        }
    };

    /**
     * Returns false when nothing is connected; otherwise the decision is made from the device name
     * alone.
     */
    public boolean shouldUseElectronicKeyUnlock() {
        Device device = MkdBleHelper.getInstance().getConnectedDevice();
        return device != null && ReaderElectronicKeyDeviceResolver.shouldUseElectronicKeyUnlock(device.getName());
    }

    /**
     * Same device-name test that checkElectronicKeyReady uses to reject non-key devices.
     */
    public boolean supportsElectronicKeyServices() {
        Device device = MkdBleHelper.getInstance().getConnectedDevice();
        return device != null && ReaderElectronicKeyDeviceResolver.isElectronicKeyDevice(device.getName());
    }

    /**
     * Uses the exchange id derived from the connected device as uid, and no explicit lock secret.
     */
    public void openCloseLock(String pwd, boolean isOpen, MkdLockManagerProgressListener listener) {
        openCloseLock(getExchangeId(), pwd, isOpen, null, listener);
    }

    /**
     * No explicit lock secret is given, so on the KY53E path the later A3 step can only fail
     * crypto resolution and report CheckStatusFail.
     */
    public void openCloseLock(String uid, String pwd, boolean isOpen, MkdLockManagerProgressListener listener) {
        openCloseLock(uid, pwd, isOpen, null, listener);
    }

    /**
     * Validates the BLE link, the heartbeat's cylinder state and the password, then stores the
     * request in the pending fields. KY53E sends A1 first, and dispatchResponse's A1 branch
     * continues via sendPendingOpenCloseLock. Other types send the open/close command at once with
     * key-side crypto. Either way the result reaches the listener from the A3/A5 branch of
     * dispatchResponse.
     */
    public void openCloseLock(String uid, String pwd, boolean isOpen, String lockSmSecret, MkdLockManagerProgressListener listener) {
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.BLENoConnect);
            }
            return;
        }
        // With no heartbeat received yet, heartEntity is null and this always fails.
        if (!isLockCylinderConnected()) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.ELECTRONIC_KEY_NOT_CONNECT_LOCK);
            }
            return;
        }
        ElectronicKeyProtocol protocol = getCurrentProtocol();
        if (!protocol.isLockPasswordValid(StringUtils.toByteArray(pwd, ""))) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.PasswordError);
            }
            return;
        }
        // Pending fields are filled before any write, because the reply handler reads them to find
        // the listener and the secret.
        pendingPassword = pwd;
        pendingUnlockUid = uid;
        pendingUnlockSmSecret = sanitizeSmSecret(lockSmSecret);
        pendingIsOpen = isOpen;
        pendingUnlockListener = listener;
        // Drops any earlier exchange-key listener, so an A2 reply during this unlock cannot call
        // an old exchange-key callback.
        onExchangeKeyListener = null;
        if (protocol.getKeyType() == ElectronicKeyType.KY53E) {
            // KY53E needs the lock random from the serial number response before unlocking
            pendingUnlockNeedsExchangeKey = false;
            MkdLog.i(TAG + " read lock SN before unlock, isOpen=" + isOpen);
            byte[] readLockSnCmd = protocol.getLockSerialNumberCmd(uid);
            logPlainCommand("A1-read-lock-sn-before-unlock", readLockSnCmd);
            MkdBleHelper.getInstance().writeData(readLockSnCmd);
            return;
        }
        // Non-KY53E path: the explicit lockSmSecret is not used here; the key comes from the
        // configured key or the cached smSecrets.
        ElectronicKeyCryptoResolver.Result resolved = resolveKy53NOpenCloseCryptoResult();
        if (!resolved.isValid()) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.VerifyPwdFail);
            }
            return;
        }
        MkdLog.i(TAG + " unlock with resolved crypto mode, isOpen=" + isOpen);
        // The plain payload is built only so its length can be logged; the protocol builds the
        // real encrypted command itself.
        byte[] plainPayload = buildKy53NOpenLockPlainPayload(StringUtils.toByteArray(pwd, ""), isOpen);
        byte[] openLockCmd = protocol.getOpenLockCmd(StringUtils.toByteArray(pwd, ""), isOpen, resolved);
        logEncryptedCommand("A5-open-close",
                "key-side",
                resolveKy53NOpenCloseCryptoKeySource(),
                resolved,
                plainPayload,
                openLockCmd);
        MkdBleHelper.getInstance().writeData(openLockCmd);
    }

    public void exchangeKey(String uid, OnExchangeKeyListener listener) {
        exchangeKey(uid, null, listener);
    }

    /**
     * Sends nothing over BLE: the key is resolved locally and returned synchronously through the
     * listener, or an error is reported.
     */
    public void exchangeKey(String uid, String lockSmSecret, OnExchangeKeyListener listener) {
        // Stored before the readiness check so the anonymous callback can report the error to this
        // listener.
        onExchangeKeyListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onExchangeKeyListener != null) {
                    onExchangeKeyListener.onFail(code, message);
                }
            }
        })) {
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveElectronicKeyCryptoResult(lockSmSecret);
        if (result.isValid()) {
            if (listener != null) {
                listener.onExchangeKey(result.getKeyBytes());
            }
        } else if (listener != null) {
            listener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
        }
    }

    public void configCloseThreshold(String uid,
                                     String pwd,
                                     int closeThresholdMv,
                                     OnConfigCloseThresholdListener listener) {
        configCloseThreshold(uid, pwd, closeThresholdMv, null, listener);
    }

    /**
     * Runs the same two-step KY53E path as unlocking: write A1, then on the A1 reply send the
     * threshold command via sendPendingConfigCloseThreshold. The result comes back as an A3 reply
     * and is routed here because hasPendingConfigCloseThreshold is checked before the unlock
     * state.
     */
    public void configCloseThreshold(String uid,
                                     String pwd,
                                     int closeThresholdMv,
                                     String lockSmSecret,
                                     OnConfigCloseThresholdListener listener) {
        // Every error path below goes through notifyConfigCloseThresholdError, which clears
        // pending threshold state before calling this listener.
        onConfigCloseThresholdListener = listener;
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            notifyConfigCloseThresholdError(MkdLockResult.BLENoConnect);
            return;
        }
        if (!isLockCylinderConnected()) {
            notifyConfigCloseThresholdError(MkdLockResult.ELECTRONIC_KEY_NOT_CONNECT_LOCK);
            return;
        }
        ElectronicKeyProtocol protocol = getCurrentProtocol();
        if (protocol.getKeyType() != ElectronicKeyType.KY53E) {
            notifyConfigCloseThresholdError(MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        if (!protocol.isLockPasswordValid(StringUtils.toByteArray(pwd, ""))) {
            notifyConfigCloseThresholdError(MkdLockResult.PasswordError);
            return;
        }
        // The value is written as a big-endian 16-bit field, so only 0..0xFFFF is accepted; 70000
        // would be rejected here.
        if (closeThresholdMv < 0 || closeThresholdMv > 0xFFFF) {
            notifyConfigCloseThresholdError(MkdLockResult.CheckStatusFail);
            return;
        }

        // Clears any pending unlock so the coming A1 and A3 replies are not also handled as an
        // unlock.
        clearPendingUnlock();
        pendingConfigCloseThresholdPassword = pwd;
        pendingConfigCloseThresholdUid = uid;
        pendingConfigCloseThresholdSmSecret = sanitizeSmSecret(lockSmSecret);
        pendingConfigCloseThresholdMv = closeThresholdMv;
        pendingConfigCloseThresholdNeedsExchangeKey = false;
        byte[] readLockSnCmd = protocol.getLockSerialNumberCmd(uid);
        logPlainCommand("A1-read-lock-sn-before-config-threshold", readLockSnCmd);
        MkdBleHelper.getInstance().writeData(readLockSnCmd);
    }

    /**
     * Sends nothing: heartbeats arrive unsolicited as cmd 1 frames. The call only validates the
     * link and stores the listener that dispatchResponse calls for them.
     */
    public void sendHeart(String uid, OnHeartBeatListener listener) {
        onHeartBeatListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onHeartBeatListener != null) {
                    onHeartBeatListener.onHeartBeatFail(code, message);
                }
            }
        })) {
            return;
        }
        MkdLog.i(TAG + " sendHeart ignored, heartbeat is reported by device");
    }

    public void setOnHeartBeatListener(OnHeartBeatListener onHeartBeatListener) {
        this.onHeartBeatListener = onHeartBeatListener;
    }

    /**
     * Null becomes "" and other values are trimmed; both secret slots are overwritten, so it also
     * replaces a secret set earlier by setElectronicKeySmSecret.
     */
    public void setSmSecret(String smSecret) {
        this.smSecret = smSecret == null ? "" : smSecret.trim();
        this.electronicKeySmSecret = this.smSecret;
    }

    /**
     * A non-empty key here takes priority over both smSecrets in the key-side resolution paths.
     */
    public void setElectronicKeyCrypto(int encryptMode, String cryptoKey) {
        configuredElectronicKeyEncryptMode = encryptMode;
        configuredElectronicKeyCryptoKey = cryptoKey == null ? "" : cryptoKey.trim();
    }

    public void setElectronicKeySmSecret(String smSecret) {
        this.electronicKeySmSecret = smSecret == null ? "" : smSecret.trim();
    }

    /**
     * The reply is cmd 7, decrypted in dispatchResponse with the same key-side resolution used
     * here.
     */
    public void syncTime(long timestamp, OnSyncTimeListener listener) {
        onSyncTimeListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onSyncTimeListener != null) {
                    onSyncTimeListener.onSyncTimeError(code, message);
                }
            }
        })) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult();
        if (!resolved.isValid()) {
            if (onSyncTimeListener != null) {
                onSyncTimeListener.onSyncTimeError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), resolved.getErrorMessage());
            }
            return;
        }
        // The plain payload below holds only the low 32 bits of the timestamp and is used for
        // logging only.
        byte[] syncTimeCmd = getCurrentProtocol().getSyncTimeCmd(timestamp, resolved);
        byte[] plainPayload = buildSyncTimePlainPayload(timestamp);
        logEncryptedCommand("07-sync-time",
                "key-side",
                resolveElectronicKeyCryptoKeySource(null),
                resolved,
                plainPayload,
                syncTimeCmd);
        MkdBleHelper.getInstance().writeData(syncTimeCmd);
    }

    /**
     * The listener is passed through rather than stored, because no device reply is expected for
     * this command.
     */
    public void syncTone(final ElectronicKeyToneType toneType, final OnSyncElectronicKeyToneListener listener) {
        if (toneType == null) {
            notifySyncToneError(listener, SYNC_TONE_ERROR_INVALID_PARAM, "\u97f3\u6548\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                notifySyncToneError(listener, code, message);
            }
        })) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult();
        if (!resolved.isValid()) {
            notifySyncToneError(listener,
                    MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(),
                    resolved.getErrorMessage());
            return;
        }
        // The protocol returns an empty array when it cannot build the encrypted command, which is
        // reported as an invalid-parameter error.
        byte[] syncToneCmd = getCurrentProtocol().getSyncToneCmd(toneType, resolved);
        if (syncToneCmd.length == 0) {
            notifySyncToneError(listener, SYNC_TONE_ERROR_INVALID_PARAM, "\u97f3\u6548\u6307\u4ee4\u52a0\u5bc6\u5931\u8d25");
            return;
        }
        // Log-only payload: the tone value in byte 0, the remaining 15 bytes zero.
        byte[] plainPayload = new byte[16];
        plainPayload[0] = (byte) toneType.getValue();
        logEncryptedCommand("0B-sync-tone",
                "key-side",
                resolveElectronicKeyCryptoKeySource(null),
                resolved,
                plainPayload,
                syncToneCmd);
        // The device sends no response for the tone command, so success is reported once the write is submitted
        MkdBleHelper.getInstance().writeDataWithoutResponse(syncToneCmd, new Runnable() {
            @Override
            public void run() {
                MkdLog.i("electronic_key_tone submitted, type=" + toneType
                        + ", deviceResponseExpected=false");
                if (listener != null) {
                    listener.onSyncElectronicKeyTone(true, toneType);
                }
            }
        });
    }

    /**
     * Plaintext request; the cmd 2 reply is decoded without a crypto key.
     */
    public void readElectKeyInfo(String uid, OnReadElectKeyInfoListener listener) {
        onReadElectKeyInfoListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onReadElectKeyInfoListener != null) {
                    onReadElectKeyInfoListener.onReadElectKeyInfoError(code, message);
                }
            }
        })) {
            return;
        }
        byte[] readInfoCmd = getCurrentProtocol().getElectronicKeyStateCmd(uid, null);
        logPlainCommand("02-read-electronic-key-info", readInfoCmd);
        MkdBleHelper.getInstance().writeData(readInfoCmd);
    }

    /**
     * Logs can span several cmd 5 replies. The protocol's cache is cleared first so that the final
     * reply hands over only logs from this read.
     */
    public void readCacheLog(String uid, OnReadCacheLogListener listener) {
        onReadCacheLogListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onReadCacheLogListener != null) {
                    onReadCacheLogListener.onReadCacheLogError(code, message);
                }
            }
        })) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult();
        if (!resolved.isValid()) {
            if (onReadCacheLogListener != null) {
                onReadCacheLogListener.onReadCacheLogError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), resolved.getErrorMessage());
            }
            return;
        }
        getCurrentProtocol().clearCacheLogs();
        byte[] readLogCmd = getCurrentProtocol().getReadCacheLogCmd(uid, resolved);
        byte[] plainPayload = buildFixedStringPayload(uid, EXCHANGE_ID_LENGTH);
        logEncryptedCommand("05-read-cache-log",
                "key-side",
                resolveElectronicKeyCryptoKeySource(null),
                resolved,
                plainPayload,
                readLogCmd);
        MkdBleHelper.getInstance().writeData(readLogCmd);
    }

    /**
     * The cmd 8 reply is decoded with the same key-side resolution used for the request.
     */
    public void clearCacheLog(String uid, OnClearCacheLogListener listener) {
        onClearCacheLogListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onClearCacheLogListener != null) {
                    onClearCacheLogListener.onClearCacheLogFail(code, message);
                }
            }
        })) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult();
        if (!resolved.isValid()) {
            if (onClearCacheLogListener != null) {
                onClearCacheLogListener.onClearCacheLogFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), resolved.getErrorMessage());
            }
            return;
        }
        byte[] clearLogCmd = getCurrentProtocol().getClearCacheLogCmd(uid, resolved);
        byte[] plainPayload = buildFixedStringPayload(uid, EXCHANGE_ID_LENGTH);
        logEncryptedCommand("08-clear-cache-log",
                "key-side",
                resolveElectronicKeyCryptoKeySource(null),
                resolved,
                plainPayload,
                clearLogCmd);
        MkdBleHelper.getInstance().writeData(clearLogCmd);
    }

    public void sendOfflineAuth(AuthNode authNode, OnSendOfflineAuthListener listener) {
        sendOfflineAuth(authNode, null, listener);
    }

    /**
     * An explicit lockSmSecret takes precedence over the configured and cached keys for both the
     * request and the cmd 9 reply.
     */
    public void sendOfflineAuth(AuthNode authNode, String lockSmSecret, OnSendOfflineAuthListener listener) {
        onSendOfflineAuthListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onSendOfflineAuthListener != null) {
                    onSendOfflineAuthListener.onFail(code, message);
                }
            }
        })) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult(lockSmSecret);
        if (!resolved.isValid()) {
            if (onSendOfflineAuthListener != null) {
                onSendOfflineAuthListener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), resolved.getErrorMessage());
            }
            return;
        }
        // Saved only after crypto resolution succeeds; the cmd 9 handler reads it to decrypt and
        // then sets it back to null.
        pendingOfflineAuthSmSecret = sanitizeSmSecret(lockSmSecret);
        byte[] offlineAuthCmd = getCurrentProtocol().getOfflineAuthCmd(authNode, resolved);
        byte[] plainPayload = buildOfflineAuthPlainPayload(authNode);
        logEncryptedCommand("09-send-offline-auth",
                "key-side",
                resolveElectronicKeyCryptoKeySource(lockSmSecret),
                resolved,
                plainPayload,
                offlineAuthCmd);
        MkdBleHelper.getInstance().writeData(offlineAuthCmd);
    }

    public void queryOfflineAuth(int nid, OnManageOfflineAuthListener listener) {
        queryOfflineAuth(nid, null, listener);
    }

    /**
     * Single query by nid; the reply arrives as cmd 10 and is passed through
     * notifyManageOfflineAuthProgress, which ignores single-item operations.
     */
    public void queryOfflineAuth(int nid, String lockSmSecret, OnManageOfflineAuthListener listener) {
        onManageOfflineAuthListener = listener;
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult(lockSmSecret);
        if (!resolved.isValid()) {
            notifyManageOfflineAuthCryptoError(resolved);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(lockSmSecret);
        byte[] queryCmd = getCurrentProtocol().getManageOfflineAuthQueryCmd(nid, resolved);
        byte[] plainPayload = buildManageOfflineAuthPlainPayload(MANAGE_OFFLINE_AUTH_QUERY_SINGLE, nid);
        logEncryptedCommand("0A-query-offline-auth",
                "key-side",
                resolveElectronicKeyCryptoKeySource(lockSmSecret),
                resolved,
                plainPayload,
                queryCmd);
        MkdBleHelper.getInstance().writeData(queryCmd);
    }

    public void queryAllOfflineAuth(OnManageOfflineAuthListener listener) {
        queryAllOfflineAuth(null, listener);
    }

    /**
     * Starts a multi-frame query. The cmd 10 handler keeps the pending secret until a reply
     * reports the query finished, fails, or is not a query-all reply.
     */
    public void queryAllOfflineAuth(String lockSmSecret, OnManageOfflineAuthListener listener) {
        onManageOfflineAuthListener = listener;
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult(lockSmSecret);
        if (!resolved.isValid()) {
            notifyManageOfflineAuthCryptoError(resolved);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(lockSmSecret);
        // Accumulators are reset before writing, so leftovers from an earlier, unfinished
        // query-all do not appear in this result.
        queryAllOfflineAuthReceivedCount = 0;
        queryAllOfflineAuthNodes.clear();
        byte[] queryAllCmd = getCurrentProtocol().getManageOfflineAuthQueryAllCmd(resolved);
        byte[] plainPayload = buildManageOfflineAuthPlainPayload(MANAGE_OFFLINE_AUTH_QUERY_ALL, 0);
        logEncryptedCommand("0A-query-all-offline-auth",
                "key-side",
                resolveElectronicKeyCryptoKeySource(lockSmSecret),
                resolved,
                plainPayload,
                queryAllCmd);
        MkdBleHelper.getInstance().writeData(queryAllCmd);
    }

    public void deleteOfflineAuth(int nid, OnManageOfflineAuthListener listener) {
        deleteOfflineAuth(nid, null, listener);
    }

    /**
     * Deletes one offline auth by nid; the reply is decoded with the same explicit or cached
     * secret as the request.
     */
    public void deleteOfflineAuth(int nid, String lockSmSecret, OnManageOfflineAuthListener listener) {
        onManageOfflineAuthListener = listener;
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult(lockSmSecret);
        if (!resolved.isValid()) {
            notifyManageOfflineAuthCryptoError(resolved);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(lockSmSecret);
        byte[] deleteCmd = getCurrentProtocol().getManageOfflineAuthDeleteCmd(nid, resolved);
        byte[] plainPayload = buildManageOfflineAuthPlainPayload(MANAGE_OFFLINE_AUTH_DELETE_SINGLE, nid);
        logEncryptedCommand("0A-delete-offline-auth",
                "key-side",
                resolveElectronicKeyCryptoKeySource(lockSmSecret),
                resolved,
                plainPayload,
                deleteCmd);
        MkdBleHelper.getInstance().writeData(deleteCmd);
    }

    public void deleteAllOfflineAuth(OnManageOfflineAuthListener listener) {
        deleteAllOfflineAuth(null, listener);
    }

    public void deleteAllOfflineAuth(String lockSmSecret, OnManageOfflineAuthListener listener) {
        onManageOfflineAuthListener = listener;
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        // resolveCurrentCryptoResult delegates straight to resolveElectronicKeyCryptoResult, so
        // the key source matches the other manage operations.
        ElectronicKeyCryptoResolver.Result resolved = resolveCurrentCryptoResult(lockSmSecret);
        if (!resolved.isValid()) {
            notifyManageOfflineAuthCryptoError(resolved);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(lockSmSecret);
        byte[] deleteAllCmd = getCurrentProtocol().getManageOfflineAuthDeleteAllCmd(resolved);
        byte[] plainPayload = buildManageOfflineAuthPlainPayload(MANAGE_OFFLINE_AUTH_DELETE_ALL, 0);
        logEncryptedCommand("0A-delete-all-offline-auth",
                "key-side",
                resolveElectronicKeyCryptoKeySource(lockSmSecret),
                resolved,
                plainPayload,
                deleteAllCmd);
        MkdBleHelper.getInstance().writeData(deleteAllCmd);
    }

    /**
     * Unlike lock-state reads, this requires a lock cylinder in the last heartbeat. The A1 reply
     * also reaches this listener when the A1 was sent by an unlock or threshold flow.
     */
    public void readSerialNo(String uid, OnReadSerialNoListener listener) {
        onReadSerialNoListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onReadSerialNoListener != null) {
                    onReadSerialNoListener.onReadLockSNError(code, message);
                }
            }
        })) {
            return;
        }
        if (!isLockCylinderConnected()) {
            if (onReadSerialNoListener != null) {
                onReadSerialNoListener.onReadLockSNError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(),
                        MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            }
            return;
        }
        byte[] readLockSnCmd = getCurrentProtocol().getLockSerialNumberCmd(uid);
        logPlainCommand("A1-read-lock-sn", readLockSnCmd);
        MkdBleHelper.getInstance().writeData(readLockSnCmd);
    }

    /**
     * Plaintext request with no cylinder check; the reply can arrive as A4 or A7 and both go to
     * this listener.
     */
    public void readLockState(String uid, OnReadLockStateListener listener) {
        onReadLockStateListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onReadLockStateListener != null) {
                    onReadLockStateListener.onReadLockStateError(code, message);
                }
            }
        })) {
            return;
        }
        byte[] readStateCmd = getCurrentProtocol().getLockStateCmd(uid, null);
        logPlainCommand("A4/A7-read-lock-state", readStateCmd);
        MkdBleHelper.getInstance().writeData(readStateCmd);
    }

    /**
     * Plaintext request that requires the cylinder flag from the last heartbeat; the A9 reply is
     * handed to the listener unchecked.
     */
    public void readLockProtocolVersion(OnReadLockProtocolVersionListener listener) {
        onReadLockProtocolVersionListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onReadLockProtocolVersionListener != null) {
                    onReadLockProtocolVersionListener.onReadLockProtocolVersionError(code, message);
                }
            }
        })) {
            return;
        }
        if (!isLockCylinderConnected()) {
            if (onReadLockProtocolVersionListener != null) {
                onReadLockProtocolVersionListener.onReadLockProtocolVersionError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(),
                        MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            }
            return;
        }
        byte[] readLockProtocolVersionCmd = getCurrentProtocol().getLockProtocolVersionCmd();
        logPlainCommand("A9-read-lock-protocol-version", readLockProtocolVersionCmd);
        MkdBleHelper.getInstance().writeData(readLockProtocolVersionCmd);
    }

    /**
     * The A6 reply reaches the error callback when the protocol returns null for it.
     */
    public void readLockFirmwareVersion(OnReadLockFirmwareVersionListener listener) {
        onReadLockFirmwareVersionListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onReadLockFirmwareVersionListener != null) {
                    onReadLockFirmwareVersionListener.onReadLockFirmwareVersionError(code, message);
                }
            }
        })) {
            return;
        }
        if (!isLockCylinderConnected()) {
            if (onReadLockFirmwareVersionListener != null) {
                onReadLockFirmwareVersionListener.onReadLockFirmwareVersionError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(),
                        MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            }
            return;
        }
        byte[] readLockFirmwareVersionCmd = getCurrentProtocol().getLockFirmwareVersionCmd();
        logPlainCommand("A6-read-lock-firmware-version", readLockFirmwareVersionCmd);
        MkdBleHelper.getInstance().writeData(readLockFirmwareVersionCmd);
    }

    /**
     * Encrypted with key-side crypto; the cmd 6 reply is decrypted with the same resolution.
     */
    public void rebootKey(String uid, OnRebootKeyListener listener) {
        onRebootKeyListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onRebootKeyListener != null) {
                    onRebootKeyListener.onFail(code, message);
                }
            }
        })) {
            return;
        }
        ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult();
        if (!resolved.isValid()) {
            if (onRebootKeyListener != null) {
                onRebootKeyListener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), resolved.getErrorMessage());
            }
            return;
        }
        byte[] rebootCmd = getCurrentProtocol().getRestartCmd(uid, resolved);
        byte[] plainPayload = buildFixedStringPayload(uid, EXCHANGE_ID_LENGTH);
        logEncryptedCommand("06-reboot-electronic-key",
                "key-side",
                resolveElectronicKeyCryptoKeySource(null),
                resolved,
                plainPayload,
                rebootCmd);
        MkdBleHelper.getInstance().writeData(rebootCmd);
    }

    /**
     * Passes "1.0" as both firmware and target version.
     */
    public void upgradeFirmware(File firmwareFile, OnOtaUpgradeListener listener) {
        upgradeFirmware(firmwareFile, "1.0", "1.0", listener);
    }

    /**
     * Checks the link, rejects a second upgrade while one is active and validates the file. It
     * then encrypts every packet up front, queues them and sends the enter-OTA command. The cmd
     * 0x10 reply starts the packet loop in handleEnterOtaModeResponse, and each cmd 0x11 reply
     * advances it.
     */
    public void upgradeFirmware(File firmwareFile, String firmwareVersion, String targetVersion, OnOtaUpgradeListener listener) {
        if (otaUpgradeActive) {
            if (listener != null) {
                listener.onFail(MkdElectronicKeyMenu.OTA_BUSY.getCode(), MkdElectronicKeyMenu.OTA_BUSY.getMsg());
            }
            return;
        }
        onOtaUpgradeListener = listener;
        if (!checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onOtaUpgradeListener != null) {
                    onOtaUpgradeListener.onFail(code, message);
                }
            }
        })) {
            return;
        }
        // Checked before touching any OTA state, so a running upgrade's queue and counters are
        // left intact.
        if (otaUpgradeActive) {
            if (onOtaUpgradeListener != null) {
                onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_BUSY.getCode(), MkdElectronicKeyMenu.OTA_BUSY.getMsg());
            }
            return;
        }
        if (firmwareFile == null || !firmwareFile.exists() || !firmwareFile.isFile() || firmwareFile.length() <= 0) {
            if (onOtaUpgradeListener != null) {
                onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_FILE_INVALID.getCode(), MkdElectronicKeyMenu.OTA_FILE_INVALID.getMsg());
            }
            return;
        }
        try {
            ElectronicKeyProtocol protocol = getCurrentProtocol();
            ElectronicKeyCryptoResolver.Result resolved = resolveElectronicKeyCryptoResult();
            if (!resolved.isValid()) {
                if (onOtaUpgradeListener != null) {
                    onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), resolved.getErrorMessage());
                }
                return;
            }
            // The whole file is read into memory; an IOException here is reported through
            // failOtaUpgrade as an invalid file.
            byte[] firmwareBytes = readFirmwareFile(firmwareFile);
            List<byte[]> packets = buildOtaPackets(firmwareBytes, protocol, resolved);
            if (packets.isEmpty()) {
                if (onOtaUpgradeListener != null) {
                    onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_PACKET_SIZE_INVALID.getCode(),
                            MkdElectronicKeyMenu.OTA_PACKET_SIZE_INVALID.getMsg());
                }
                return;
            }
            // State is set before the first write, because the enter-OTA reply handler ignores
            // replies while otaUpgradeActive is false.
            otaUpgradeActive = true;
            otaTotalPacketCount = packets.size();
            otaAckPacketCount = 0;
            otaPendingPacketIndex = 0;
            otaPendingCmd = 0;
            otaPacketQueue.clear();
            otaPacketQueue.addAll(packets);
            // sendOtaCommand fails and resets the upgrade if the command is null or 3 bytes or
            // shorter.
            byte[] enterOtaModeCmd = protocol.getEnterOtaModeCmd(firmwareVersion, targetVersion, resolved);
            sendOtaCommand(enterOtaModeCmd);
        } catch (IOException e) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_FILE_INVALID.getCode(), e.getMessage());
        }
    }

    /**
     * Returns true when the chunk was taken as electronic-key traffic and false so the caller can
     * route it elsewhere. A chunk is taken if it starts a new frame while nothing is buffered,
     * continues a buffered frame still short of its declared length, or starts with a frame prefix
     * while leftover bytes are buffered. Example: a 20-byte frame arriving as 12 then 8 bytes is
     * buffered by the first branch and completed by the second.
     */
    public boolean onReceive(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        int head = data[0] & 0xFF;
        if ((head == FRAME_PREFIX_71 || head == FRAME_PREFIX_73) && tempArray == null) {
            tempArray = data;
            // Fewer than 3 bytes cannot hold the length field, so such a starting chunk is
            // dropped, although the method still returns true.
            if (data.length < 3) {
                tempArray = null;
            } else {
                parseTempFrameIfComplete();
            }
            return true;
        }
        // Continuation chunks are appended whatever their first byte, because a frame split
        // mid-payload can begin with any value.
        if (tempArray != null && isWaitingForMoreElectronicKeyData()) {
            tempArray = UtilFunction.add(tempArray, data);
            parseTempFrameIfComplete();
            return true;
        }
        // Reached when the buffered bytes already hold a complete or invalid length; the new
        // prefix-led chunk is appended and parsed after them.
        if (tempArray != null && (head == FRAME_PREFIX_71 || head == FRAME_PREFIX_73)) {
            tempArray = UtilFunction.add(tempArray, data);
            parseTempFrameIfComplete();
            return true;
        }
        return false;
    }

    /**
     * Clears frame, heartbeat, lock info, pending unlock, threshold and OTA state. The other
     * listener slots, smSecrets and configured crypto key are left as they are.
     */
    public void release() {
        tempArray = null;
        dynamicKey = null;
        heartEntity = null;
        latestLockInfo = null;
        pendingPassword = null;
        pendingUnlockUid = null;
        pendingUnlockNeedsExchangeKey = false;
        pendingUnlockListener = null;
        clearPendingConfigCloseThreshold();
        onConfigCloseThresholdListener = null;
        queryAllOfflineAuthReceivedCount = 0;
        queryAllOfflineAuthNodes.clear();
        resetOtaState();
    }

    // Frame layout: [prefix][length hi][length lo][cmd][payload...][checksum]
    private void parseTempFrameIfComplete() {
        // Byte 1 and 2 give the total frame length including prefix, length, command and checksum.
        // Example: length 20 means the command at index 3, 15 payload bytes at indices 4..18 and
        // the checksum at index 19.
        if (tempArray == null || tempArray.length < 3) {
            return;
        }
        int dataLength = UtilFunction.bytesToShort(new byte[]{tempArray[1], tempArray[2]});
        // Lengths under 5 cannot hold header plus checksum; the buffer is dropped so bytes never
        // pile up behind an invalid length.
        if (dataLength < 5) {
            MkdLog.e(TAG + " invalid data length=" + dataLength);
            tempArray = null;
            return;
        }
        // Incomplete frame: keep the buffer and wait for onReceive to append more.
        if (tempArray.length < dataLength) {
            return;
        }
        byte[] data = new byte[dataLength];
        // Extra bytes after the frame are kept only if they begin with a frame prefix; otherwise
        // they are discarded with the buffer.
        if (tempArray.length > dataLength) {
            System.arraycopy(tempArray, 0, data, 0, dataLength);
            if (isElectronicKeyFramePrefix(tempArray[dataLength])) {
                byte[] remain = new byte[tempArray.length - dataLength];
                System.arraycopy(tempArray, dataLength, remain, 0, remain.length);
                tempArray = remain;
            } else {
                tempArray = null;
            }
        } else {
            data = tempArray.clone();
            tempArray = null;
        }
        // A checksum failure is reported only to a pending unlock, not to other listeners. Any
        // leftover buffered bytes are not parsed now and stay buffered until the next onReceive.
        if (!UtilFunction.checkSumData(data)) {
            MkdLog.e(TAG + " data checksum failed");
            notifyUnlockFailed(MkdLockResult.REC_ERROR_FAILED);
            MkdBleHelper.getInstance().completeQueuedWriteForCurrentDevice();
            return;
        }
        // Strips the 4-byte header and the trailing checksum, so protocol deal methods get only
        // the payload.
        byte[] realData = new byte[data.length - 5];
        System.arraycopy(data, 4, realData, 0, realData.length);
        int cmd = data[3] & 0xFF;
        dispatchResponse(cmd, realData);
        // Called once for every parsed frame, after dispatch, so writes issued during dispatch (A3
        // after A1, the next OTA packet) come before it.
        MkdBleHelper.getInstance().completeQueuedWriteForCurrentDevice();
        // Parses further frames that arrived in the same chunk, one frame per recursion.
        if (tempArray != null) {
            parseTempFrameIfComplete();
        }
    }

    /**
     * Decides whether an arbitrary chunk belongs to the buffered frame; a length under 5 returns
     * false, so garbage is not extended by non-prefix chunks.
     */
    private boolean isWaitingForMoreElectronicKeyData() {
        // Without a complete length header the frame is still considered incomplete
        if (tempArray == null || tempArray.length < 3) {
            return true;
        }
        int dataLength = UtilFunction.bytesToShort(new byte[]{tempArray[1], tempArray[2]});
        return dataLength >= 5 && tempArray.length < dataLength;
    }

    /**
     * Routes a verified payload by command byte. Encrypted replies resolve their key the same way
     * the matching request did: key-side by default, or the pending explicit secret for
     * offline-auth replies. A3 replies use the lock-side secret. Unknown commands are only logged.
     */
    private void dispatchResponse(int cmd, byte[] data) {
        ElectronicKeyProtocol protocol = getCurrentProtocol();
        // Every heartbeat replaces heartEntity, which changes the cylinder check and crypto
        // resolution for all later commands.
        if (cmd == 1) {
            heartEntity = protocol.dealHeartbeat(data);
            if (onHeartBeatListener != null) {
                onHeartBeatListener.onHeartBeat(heartEntity);
            }
        } else if (cmd == 2) {
            if (onReadElectKeyInfoListener != null) {
                onReadElectKeyInfoListener.onReadElectKeyInfo(protocol.dealElectronicKeyState(data, null));
            }
        } else if (cmd == 5) {
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult();
            logDecryptCommand("05-read-cache-log-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(null),
                    cryptoResult,
                    data);
            // A non-empty batch only reports how many logs arrived. An empty or null batch ends
            // the read, handing over everything the protocol cached since readCacheLog cleared it.
            List<LogNode> logNodes = protocol.dealReadCacheLog(data, cryptoResult);
            if (onReadCacheLogListener != null) {
                if (logNodes == null || logNodes.isEmpty()) {
                    onReadCacheLogListener.onReadCacheLog(protocol.getCacheLogs());
                    onReadCacheLogListener.onReadCacheLogFinish();
                } else {
                    onReadCacheLogListener.onReadCacheLogProgress(logNodes.size());
                }
            }
        } else if (cmd == 7) {
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult();
            logDecryptCommand("07-sync-time-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(null),
                    cryptoResult,
                    data);
            SyncTimeResult syncTimeResult = protocol.dealSyncTime(data, cryptoResult);
            if (onSyncTimeListener != null) {
                onSyncTimeListener.onSyncTime(syncTimeResult.isSuccess(), syncTimeResult.getTimeSec());
            }
        } else if (cmd == 8) {
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult();
            logDecryptCommand("08-clear-cache-log-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(null),
                    cryptoResult,
                    data);
            if (onClearCacheLogListener != null) {
                onClearCacheLogListener.onClearCacheLog(protocol.dealClearCacheLog(data, cryptoResult));
            }
        } else if (cmd == 6) {
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult();
            logDecryptCommand("06-reboot-electronic-key-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(null),
                    cryptoResult,
                    data);
            if (onRebootKeyListener != null) {
                onRebootKeyListener.onRebootKey(protocol.dealRestart(data, cryptoResult));
            }
        } else if (cmd == 9) {
            // The explicit secret saved by sendOfflineAuth is used for this one reply and then
            // cleared, even when decoding fails.
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult(pendingOfflineAuthSmSecret);
            logDecryptCommand("09-send-offline-auth-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(pendingOfflineAuthSmSecret),
                    cryptoResult,
                    data);
            if (onSendOfflineAuthListener != null) {
                onSendOfflineAuthListener.onSendResult(protocol.dealOfflineAuth(data, cryptoResult));
            }
            pendingOfflineAuthSmSecret = null;
        } else if (cmd == 10) {
            // Uses the secret saved by the last manage call. The listener gets the raw result
            // first and then progress; a null parse result gets error code -1.
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult(pendingManageOfflineAuthSmSecret);
            logDecryptCommand("0A-manage-offline-auth-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(pendingManageOfflineAuthSmSecret),
                    cryptoResult,
                    data);
            ManageOfflineAuthResult result =
                    protocol.dealManageOfflineAuth(data, cryptoResult);
            if (onManageOfflineAuthListener != null) {
                if (result == null) {
                    onManageOfflineAuthListener.onManageOfflineAuthError(-1, "\u7ba1\u7406\u79bb\u7ebf\u6388\u6743\u54cd\u5e94\u89e3\u6790\u5931\u8d25");
                } else {
                    onManageOfflineAuthListener.onManageOfflineAuthResult(result);
                    notifyManageOfflineAuthProgress(result);
                }
            }
            // Keeps the secret only for a successful, unfinished query-all, so the next frame of
            // the same answer can still be decrypted.
            if (!shouldKeepPendingManageOfflineAuthSmSecret(result)) {
                pendingManageOfflineAuthSmSecret = null;
            }
        } else if (cmd == 0xA1) {
            // The parsed result is stored even when null, so a failed parse also clears the lock
            // random that the two-step flows need.
            latestLockInfo = protocol.dealLockSerialNumber(data);
            if (onReadSerialNoListener != null) {
                if (latestLockInfo == null) {
                    onReadSerialNoListener.onReadLockSNError(-1, "\u8bfb\u53d6\u9501\u5e8f\u5217\u53f7\u5931\u8d25");
                } else {
                    onReadSerialNoListener.onReadLockSN(latestLockInfo);
                }
            }
            // Only KY53E continues a pending flow, and a threshold request takes precedence over a
            // pending unlock when both are set.
            if (latestLockInfo != null
                    && protocol.getKeyType() == ElectronicKeyType.KY53E) {
                if (hasPendingConfigCloseThreshold()) {
                    sendPendingConfigCloseThreshold();
                } else if (pendingPassword != null) {
                    sendPendingOpenCloseLock();
                }
            } else if (protocol.getKeyType() == ElectronicKeyType.KY53E) {
                if (hasPendingConfigCloseThreshold()) {
                    notifyConfigCloseThresholdError(MkdLockResult.CheckStatusFail);
                } else if (pendingPassword != null) {
                    notifyUnlockFailed(MkdLockResult.CheckStatusFail);
                }
            }
        } else if (cmd == 0xA4 || cmd == 0xA7) {
            // Both lock-state reply forms are decoded without a crypto key.
            LockStateEntity lockStateEntity = protocol.dealLockState(data, null);
            if (onReadLockStateListener != null) {
                onReadLockStateListener.onReadLockState(lockStateEntity);
            }
        } else if (cmd == 0xA9) {
            LockProtocolVersionInfo versionInfo = protocol.dealLockProtocolVersion(data);
            if (onReadLockProtocolVersionListener != null) {
                onReadLockProtocolVersionListener.onReadLockProtocolVersion(versionInfo);
            }
        } else if (cmd == 0xA6) {
            LockFirmwareVersionInfo firmwareVersionInfo = protocol.dealLockFirmwareVersion(data);
            if (onReadLockFirmwareVersionListener != null) {
                if (firmwareVersionInfo == null) {
                    onReadLockFirmwareVersionListener.onReadLockFirmwareVersionError(
                            -1, "\u9501\u82af\u7248\u672c\u54cd\u5e94\u957f\u5ea6\u4e0d\u8db348\u5b57\u8282");
                } else {
                    onReadLockFirmwareVersionListener.onReadLockFirmwareVersion(firmwareVersionInfo);
                }
            }
        } else if (cmd == CMD_EXCHANGE_KEY) {
            // An unsupported-key marker fails the exchange listener and also whichever pending
            // flow exists, threshold before unlock.
            dynamicKey = protocol.dealExchangeKey(data);
            if (CmdUtils.isUnsupportedExchangeKey(dynamicKey)) {
                if (onExchangeKeyListener != null) {
                    onExchangeKeyListener.onFail(MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getCode(),
                            MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getMsg());
                }
                if (hasPendingConfigCloseThreshold()) {
                    notifyConfigCloseThresholdError(MkdLockResult.UNSUPPORTED_DEVICE);
                } else {
                    notifyUnlockFailed(MkdLockResult.UNSUPPORTED_DEVICE);
                }
            } else {
                // The listener receives a clone, so changes it makes do not affect the stored
                // dynamicKey.
                if (onExchangeKeyListener != null && dynamicKey != null) {
                    onExchangeKeyListener.onExchangeKey(dynamicKey.clone());
                }
            }
        } else if (cmd == CMD_OPEN_LOCK || cmd == CMD_OPEN_LOCK_KY53N) {
            // True for an A5 reply or a KY53N protocol: decrypt key-side and report the stored
            // direction. Otherwise decrypt lock-side with the threshold or unlock secret and
            // decode the direction from the reply.
            boolean isKy53NOpenLockResponse = shouldUseElectronicKeyCryptoForUnlockResponse(cmd, protocol.getKeyType());
            // While a threshold request is pending, its secret decrypts the reply; otherwise the
            // unlock's secret does.
            String cryptoSmSecret = hasPendingConfigCloseThreshold()
                    ? pendingConfigCloseThresholdSmSecret
                    : pendingUnlockSmSecret;
            ElectronicKeyCryptoResolver.Result cryptoResult = isKy53NOpenLockResponse
                    ? resolveKy53NOpenCloseCryptoResult()
                    : resolveLockCryptoResult(cryptoSmSecret);
            logDecryptCommand(cmd == CMD_OPEN_LOCK_KY53N
                            ? "A5-open-close-response"
                            : "A3-open-close-response",
                    isKy53NOpenLockResponse ? "key-side" : "lock-side",
                    isKy53NOpenLockResponse
                            ? resolveKy53NOpenCloseCryptoKeySource()
                            : resolveLockCryptoKeySource(cryptoSmSecret),
                    cryptoResult,
                    data);
            int lockStatus = protocol.dealOpenLockStatus(data, cryptoResult);
            // A pending threshold consumes this reply. Status 0xFF reports unsupported, 0 reports
            // success and any other value reports failure; state is cleared before the listener
            // runs.
            if (hasPendingConfigCloseThreshold()) {
                OnConfigCloseThresholdListener listener = onConfigCloseThresholdListener;
                int closeThresholdMv = pendingConfigCloseThresholdMv;
                clearPendingConfigCloseThreshold();
                if (listener == null) {
                    return;
                }
                if (lockStatus == 0xFF) {
                    listener.onError(MkdLockResult.UNSUPPORTED_DEVICE.getKey(),
                            MkdLockResult.UNSUPPORTED_DEVICE.getValue());
                } else {
                    listener.onConfigCloseThreshold(lockStatus == 0, closeThresholdMv);
                }
                return;
            }
            boolean isOpen = isKy53NOpenLockResponse ? pendingIsOpen : protocol.dealLockCmd(data, cryptoResult);
            MkdLockManagerProgressListener listener = pendingUnlockListener;
            // Pending state is cleared before the callback, so a new openCloseLock started from
            // inside the callback is not wiped out.
            clearPendingUnlock();
            if (listener == null) {
                return;
            }
            if (lockStatus == 0xFF) {
                listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            } else if (lockStatus != 0) {
                listener.onFailed(MkdLockResult.CheckStatusFail);
            } else {
                // Success always reports progress 100 and the options "lockStatus"="1" and
                // "isOpen" as "true" or "false".
                listener.onChargeProgress(100);
                Map<String, String> options = new HashMap<>();
                options.put("lockStatus", "1");
                options.put("isOpen", String.valueOf(isOpen));
                listener.onSuccess(options);
            }
        } else if (cmd == 0x10) {
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult();
            logDecryptCommand("10-enter-ota-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(null),
                    cryptoResult,
                    data);
            handleEnterOtaModeResponse(protocol.dealEnterOtaMode(data, cryptoResult));
        } else if (cmd == 0x11) {
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult();
            logDecryptCommand("11-ota-packet-response",
                    "key-side",
                    resolveElectronicKeyCryptoKeySource(null),
                    cryptoResult,
                    data);
            handleOtaPacketResponse(protocol.dealOtaPacket(data, cryptoResult));
        } else {
            // Ignored commands still reach completeQueuedWriteForCurrentDevice in the parser.
            MkdLog.i(TAG + " ignored cmd=" + cmd);
        }
    }

    /**
     * Second step of the KY53E unlock, started by the A1 reply. It needs a valid lock-side crypto
     * result from the explicit unlock secret and a non-empty lock random; otherwise the pending
     * unlock fails with CheckStatusFail.
     */
    private void sendPendingOpenCloseLock() {
        if (pendingPassword == null) {
            notifyUnlockFailed(MkdLockResult.VerifyPwdFail);
            return;
        }
        ElectronicKeyProtocol protocol = getCurrentProtocol();
        if (protocol.getKeyType() == ElectronicKeyType.KY53E) {
            ElectronicKeyCryptoResolver.Result cryptoResult = resolveLockCryptoResult(pendingUnlockSmSecret);
            if (!cryptoResult.isValid() || latestLockInfo == null
                    || TextUtils.isEmpty(latestLockInfo.getLockRandom())) {
                notifyUnlockFailed(MkdLockResult.CheckStatusFail);
                return;
            }
            // First 4 bytes of the lock random followed by the first 4 bytes of the password
            byte[] pwdRandom = new byte[8];
            byte[] random = StringUtils.toByteArray(latestLockInfo.getLockRandom(), "");
            byte[] pwd = StringUtils.toByteArray(pendingPassword, "");
            // Short inputs leave zeros: a 2-byte password fills bytes 4 and 5, and bytes 6 and 7
            // stay 0.
            System.arraycopy(random, 0, pwdRandom, 0, Math.min(4, random.length));
            System.arraycopy(pwd, 0, pwdRandom, 4, Math.min(4, pwd.length));
            byte[] openLockCmd = protocol.getOpenLockCmd(pwdRandom, pendingIsOpen, cryptoResult);
            byte[] plainPayload = buildKy53EOpenLockPlainPayload(pwdRandom, pendingIsOpen);
            logEncryptedCommand("A3-open-close",
                    "lock-side",
                    resolveLockCryptoKeySource(pendingUnlockSmSecret),
                    cryptoResult,
                    plainPayload,
                    openLockCmd);
            MkdBleHelper.getInstance().writeData(openLockCmd);
            return;
        }
        // Used when the protocol type is not KY53E: the full password is sent with key-side crypto
        // instead of the random-plus-password block.
        ElectronicKeyCryptoResolver.Result cryptoResult = resolveKy53NOpenCloseCryptoResult();
        if (!cryptoResult.isValid()) {
            notifyUnlockFailed(MkdLockResult.VerifyPwdFail);
            return;
        }
        byte[] pwd = StringUtils.toByteArray(pendingPassword, "");
        byte[] openLockCmd = protocol.getOpenLockCmd(pwd, pendingIsOpen, cryptoResult);
        byte[] plainPayload = buildKy53NOpenLockPlainPayload(pwd, pendingIsOpen);
        logEncryptedCommand("A5-open-close",
                "key-side",
                resolveKy53NOpenCloseCryptoKeySource(),
                cryptoResult,
                plainPayload,
                openLockCmd);
        MkdBleHelper.getInstance().writeData(openLockCmd);
    }

    /**
     * Second step of the threshold flow, started by the A1 reply; it builds the same 8-byte
     * random-plus-password block as the KY53E unlock.
     */
    private void sendPendingConfigCloseThreshold() {
        if (!hasPendingConfigCloseThreshold()) {
            notifyConfigCloseThresholdError(MkdLockResult.CheckStatusFail);
            return;
        }
        ElectronicKeyProtocol protocol = getCurrentProtocol();
        ElectronicKeyCryptoResolver.Result cryptoResult = resolveLockCryptoResult(pendingConfigCloseThresholdSmSecret);
        if (!cryptoResult.isValid() || latestLockInfo == null
                || TextUtils.isEmpty(latestLockInfo.getLockRandom())) {
            notifyConfigCloseThresholdError(MkdLockResult.CheckStatusFail);
            return;
        }
        // First 4 bytes of the lock random, then the first 4 password bytes; missing bytes stay
        // zero.
        byte[] pwdRandom = new byte[8];
        byte[] random = StringUtils.toByteArray(latestLockInfo.getLockRandom(), "");
        byte[] pwd = StringUtils.toByteArray(pendingConfigCloseThresholdPassword, "");
        System.arraycopy(random, 0, pwdRandom, 0, Math.min(4, random.length));
        System.arraycopy(pwd, 0, pwdRandom, 4, Math.min(4, pwd.length));
        byte[] configCloseThresholdCmd = protocol.getConfigCloseThresholdCmd(
                pwdRandom, pendingConfigCloseThresholdMv, cryptoResult);
        byte[] plainPayload = buildKy53EConfigCloseThresholdPlainPayload(
                pwdRandom, pendingConfigCloseThresholdMv);
        logEncryptedCommand("A3-config-close-threshold",
                "lock-side",
                resolveLockCryptoKeySource(pendingConfigCloseThresholdSmSecret),
                cryptoResult,
                plainPayload,
                configCloseThresholdCmd);
        MkdBleHelper.getInstance().writeData(configCloseThresholdCmd);
    }

    /**
     * Reads the listener before clearing, because clearPendingUnlock nulls the field.
     */
    private void notifyUnlockFailed(MkdLockResult result) {
        MkdLockManagerProgressListener listener = pendingUnlockListener;
        clearPendingUnlock();
        if (listener != null) {
            listener.onFailed(result);
        }
    }

    private void clearPendingUnlock() {
        pendingPassword = null;
        pendingUnlockUid = null;
        pendingUnlockSmSecret = null;
        pendingUnlockNeedsExchangeKey = false;
        pendingUnlockListener = null;
    }

    /**
     * Logs every tone failure even when the listener is null.
     */
    private void notifySyncToneError(OnSyncElectronicKeyToneListener listener, int code, String message) {
        MkdLog.e("electronic_key_tone failed, code=" + code + ", message=" + message);
        if (listener != null) {
            listener.onSyncElectronicKeyToneError(code, message);
        }
    }

    /**
     * Restores the -1 sentinel so hasPendingConfigCloseThreshold turns false.
     */
    private void clearPendingConfigCloseThreshold() {
        pendingConfigCloseThresholdPassword = null;
        pendingConfigCloseThresholdUid = null;
        pendingConfigCloseThresholdSmSecret = null;
        pendingConfigCloseThresholdNeedsExchangeKey = false;
        pendingConfigCloseThresholdMv = -1;
    }

    private boolean hasPendingConfigCloseThreshold() {
        return pendingConfigCloseThresholdPassword != null && pendingConfigCloseThresholdMv >= 0;
    }

    /**
     * Clears before notifying, so the listener can start a new threshold request from the
     * callback.
     */
    private void notifyConfigCloseThresholdError(MkdLockResult result) {
        OnConfigCloseThresholdListener listener = onConfigCloseThresholdListener;
        clearPendingConfigCloseThreshold();
        if (listener != null) {
            listener.onError(result.getKey(), result.getValue());
        }
    }

    /**
     * Returns the stored uid when non-empty, otherwise the exchange id of the connected device.
     */
    private String resolvePendingUnlockUid() {
        if (!TextUtils.isEmpty(pendingUnlockUid)) {
            return pendingUnlockUid;
        }
        return getExchangeId();
    }

    private String resolvePendingConfigCloseThresholdUid() {
        if (!TextUtils.isEmpty(pendingConfigCloseThresholdUid)) {
            return pendingConfigCloseThresholdUid;
        }
        return getExchangeId();
    }

    /**
     * Uses the device address without colons, or the name when the address is empty, then pads
     * with '0' and cuts to 16 characters. Example: a 12-character address becomes those 12
     * characters followed by "0000"; a 20-character name keeps its first 16. With no device the
     * result is sixteen '0' characters.
     */
    private String getExchangeId() {
        Device device = MkdBleHelper.getInstance().getConnectedDevice();
        String deviceId = "";
        if (device != null) {
            deviceId = TextUtils.isEmpty(device.getAddress())
                    ? device.getName()
                    : device.getAddress().replace(":", "");
        }
        if (deviceId == null) {
            deviceId = "";
        }
        StringBuilder exchangeId = new StringBuilder(deviceId);
        while (exchangeId.length() < EXCHANGE_ID_LENGTH) {
            exchangeId.append('0');
        }
        return exchangeId.substring(0, EXCHANGE_ID_LENGTH);
    }

    /**
     * Aliases kept so callers can ask for the current key-side crypto without naming the
     * resolution path.
     */
    private ElectronicKeyCryptoResolver.Result resolveCurrentCryptoResult() {
        return resolveCurrentCryptoResult(null);
    }

    private ElectronicKeyCryptoResolver.Result resolveCurrentCryptoResult(String lockSmSecret) {
        return resolveElectronicKeyCryptoResult(lockSmSecret);
    }

    /**
     * True for an A5 reply with any key type, or for any reply when the key type is KY53N.
     */
    static boolean shouldUseElectronicKeyCryptoForUnlockResponse(int cmd, ElectronicKeyType keyType) {
        return cmd == CMD_OPEN_LOCK_KY53N || keyType == ElectronicKeyType.KY53N;
    }

    private ElectronicKeyCryptoResolver.Result resolveElectronicKeyCryptoResult() {
        return resolveElectronicKeyCryptoResult(null);
    }

    /**
     * Precedence: a non-blank explicit lock secret, then the configured mode and key, then
     * electronicKeySmSecret, then smSecret. Both secret paths pass the current heartEntity to the
     * resolver.
     */
    private ElectronicKeyCryptoResolver.Result resolveElectronicKeyCryptoResult(String lockSmSecret) {
        String sanitizedLockSmSecret = sanitizeSmSecret(lockSmSecret);
        if (sanitizedLockSmSecret != null) {
            return ElectronicKeyCryptoResolver.resolve(heartEntity, sanitizedLockSmSecret);
        }
        if (!TextUtils.isEmpty(configuredElectronicKeyCryptoKey)) {
            return ElectronicKeyCryptoResolver.resolveConfigured(
                    configuredElectronicKeyEncryptMode,
                    configuredElectronicKeyCryptoKey);
        }
        // With both secrets empty, the resolver is still called and its result decides validity.
        String cachedSmSecret = !TextUtils.isEmpty(electronicKeySmSecret)
                ? electronicKeySmSecret
                : smSecret;
        return ElectronicKeyCryptoResolver.resolve(heartEntity, cachedSmSecret);
    }

    private ElectronicKeyCryptoResolver.Result resolveKy53NOpenCloseCryptoResult() {
        return resolveKy53NOpenCloseCryptoResult(
                heartEntity,
                configuredElectronicKeyEncryptMode,
                configuredElectronicKeyCryptoKey,
                electronicKeySmSecret,
                smSecret);
    }

    /**
     * Key-side resolution for KY53N open/close. Unlike resolveElectronicKeyCryptoResult, it never
     * uses an explicit lock secret; the order is configured key, then the cached secret, then the
     * legacy secret.
     */
    static ElectronicKeyCryptoResolver.Result resolveKy53NOpenCloseCryptoResult(HeartEntity heartEntity,
                                                                                int configuredElectronicKeyEncryptMode,
                                                                                String configuredElectronicKeyCryptoKey,
                                                                                String electronicKeySmSecret,
                                                                                String legacySmSecret) {
        if (!isEmpty(configuredElectronicKeyCryptoKey)) {
            return ElectronicKeyCryptoResolver.resolveConfigured(
                    configuredElectronicKeyEncryptMode,
                    configuredElectronicKeyCryptoKey);
        }
        String cachedSmSecret = isEmpty(electronicKeySmSecret)
                ? legacySmSecret
                : electronicKeySmSecret;
        return ElectronicKeyCryptoResolver.resolve(heartEntity, cachedSmSecret);
    }

    private ElectronicKeyCryptoResolver.Result resolveLockCryptoResult() {
        return resolveLockCryptoResult(null);
    }

    /**
     * Lock-side crypto needs an explicit non-blank secret; without one it returns an error result
     * rather than falling back to cached or configured keys.
     */
    private ElectronicKeyCryptoResolver.Result resolveLockCryptoResult(String lockSmSecret) {
        String sanitized = sanitizeSmSecret(lockSmSecret);
        if (sanitized == null) {
            return ElectronicKeyCryptoResolver.Result.error("A3\u7f3a\u5c11\u9501\u4fa7smSecret");
        }
        return ElectronicKeyCryptoResolver.resolveLock(heartEntity, sanitized);
    }

    /**
     * null gives "null", blank gives "empty", under 8 characters gives only the length. Longer
     * values show the first 4 and last 4 characters around "..."; at exactly 8 characters that is
     * the whole value.
     */
    static String maskSecretForLog(String secret) {
        if (secret == null) {
            return "null";
        }
        String trimmed = secret.trim();
        if (trimmed.isEmpty()) {
            return "empty";
        }
        if (trimmed.length() < 8) {
            return "len=" + trimmed.length();
        }
        return trimmed.substring(0, 4)
                + "..."
                + trimmed.substring(trimmed.length() - 4);
    }

    /**
     * Invalid or null results log mode INVALID plus the resolver's error text. Valid results log
     * the mode name and the masked hex of the key bytes.
     */
    static String buildCryptoLogSuffix(String scope,
                                       String keySource,
                                       ElectronicKeyCryptoResolver.Result cryptoResult) {
        StringBuilder suffix = new StringBuilder()
                .append("scope=").append(scope)
                .append(", mode=");
        if (cryptoResult == null || !cryptoResult.isValid() || cryptoResult.getMode() == null) {
            suffix.append("INVALID")
                    .append(", keySource=").append(keySource)
                    .append(", error=");
            if (cryptoResult == null) {
                suffix.append("null");
            } else {
                suffix.append(cryptoResult.getErrorMessage());
            }
            return suffix.toString();
        }
        suffix.append(cryptoResult.getMode().name())
                .append(", keySource=").append(keySource)
                .append(", key=").append(maskSecretForLog(bytesToHex(cryptoResult.getKeyBytes())));
        return suffix.toString();
    }

    private void logPlainCommand(String name, byte[] sendData) {
        MkdLog.i(TAG + " send " + name
                + ", mode=PLAINTEXT"
                + ", data=" + safeHex(sendData));
    }

    /**
     * Only the plaintext length is logged, never its content, while the encrypted command is
     * logged in full as spaced hex.
     */
    static String buildEncryptedCommandLog(String name,
                                           String scope,
                                           String keySource,
                                           ElectronicKeyCryptoResolver.Result cryptoResult,
                                           byte[] plainPayload,
                                           byte[] sendData) {
        return TAG + " send " + name
                + ", " + buildCryptoLogSuffix(scope, keySource, cryptoResult)
                + ", plainPayloadLength=" + (plainPayload == null ? "null" : String.valueOf(plainPayload.length))
                + ", data=" + safeHex(sendData);
    }

    private void logEncryptedCommand(String name,
                                     String scope,
                                     String keySource,
                                     ElectronicKeyCryptoResolver.Result cryptoResult,
                                     byte[] plainPayload,
                                     byte[] sendData) {
        MkdLog.i(buildEncryptedCommandLog(
                name,
                scope,
                keySource,
                cryptoResult,
                plainPayload,
                sendData));
    }

    private void logDecryptCommand(String name,
                                   String scope,
                                   String keySource,
                                   ElectronicKeyCryptoResolver.Result cryptoResult,
                                   byte[] encryptedData) {
        MkdLog.i(TAG + " recv " + name
                + ", " + buildCryptoLogSuffix(scope, keySource, cryptoResult)
                + ", encryptedPayload=" + safeHex(encryptedData));
    }

    /**
     * Labels follow the same precedence as resolveElectronicKeyCryptoResult, so the log names the
     * source that actually produced the key.
     */
    private String resolveElectronicKeyCryptoKeySource(String lockSmSecret) {
        if (sanitizeSmSecret(lockSmSecret) != null) {
            return "explicit";
        }
        if (!TextUtils.isEmpty(configuredElectronicKeyCryptoKey)) {
            return "configured";
        }
        if (!TextUtils.isEmpty(electronicKeySmSecret)) {
            return "cachedElectronicKeySmSecret";
        }
        if (!TextUtils.isEmpty(smSecret)) {
            return "legacySmSecret";
        }
        return "missing";
    }

    private String resolveKy53NOpenCloseCryptoKeySource() {
        return resolveKy53NOpenCloseCryptoKeySource(
                configuredElectronicKeyCryptoKey,
                electronicKeySmSecret,
                smSecret);
    }

    /**
     * Labels follow the same order as resolveKy53NOpenCloseCryptoResult; an explicit lock secret
     * never appears here.
     */
    static String resolveKy53NOpenCloseCryptoKeySource(String configuredElectronicKeyCryptoKey,
                                                       String electronicKeySmSecret,
                                                       String legacySmSecret) {
        if (!isEmpty(configuredElectronicKeyCryptoKey)) {
            return "configured";
        }
        if (!isEmpty(electronicKeySmSecret)) {
            return "cachedElectronicKeySmSecret";
        }
        if (!isEmpty(legacySmSecret)) {
            return "legacySmSecret";
        }
        return "missing";
    }

    /**
     * Does not trim; the setters already store trimmed values.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Lock-side crypto has only one possible source, so the label is either explicit or missing.
     */
    private String resolveLockCryptoKeySource(String lockSmSecret) {
        return sanitizeSmSecret(lockSmSecret) != null
                ? "explicitLockSmSecret"
                : "missing";
    }

    /**
     * Maps null and whitespace-only strings to null; that null is what every resolver checks to
     * decide whether an explicit secret was given.
     */
    private String sanitizeSmSecret(String secret) {
        if (secret == null) {
            return null;
        }
        String sanitized = secret.trim();
        return sanitized.isEmpty() ? null : sanitized;
    }

    /**
     * Requires a heartbeat whose cylinder state is exactly 1; before the first heartbeat this is
     * false.
     */
    private boolean isLockCylinderConnected() {
        return heartEntity != null && heartEntity.getLockCylinderState() == 1;
    }

    public HeartEntity getHeartEntity() {
        return heartEntity;
    }

    /**
     * Chosen per call from the current device name; any name not matched as KY53N, including no
     * device at all, gets the KY53E protocol.
     */
    private ElectronicKeyProtocol getCurrentProtocol() {
        Device device = MkdBleHelper.getInstance().getConnectedDevice();
        String deviceName = device == null ? null : device.getName();
        if (ReaderElectronicKeyDeviceResolver.isKy53N(deviceName)) {
            return ElectronicKeyProtocolFactory.create(ElectronicKeyType.KY53N);
        }
        return ElectronicKeyProtocolFactory.create(ElectronicKeyType.KY53E);
    }

    /**
     * Shared readiness check for all manage-offline-auth calls, reporting through the manage
     * listener's error method.
     */
    private boolean checkManageOfflineAuthReady() {
        return checkElectronicKeyReady(new ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                if (onManageOfflineAuthListener != null) {
                    onManageOfflineAuthListener.onManageOfflineAuthError(code, message);
                }
            }
        });
    }

    /**
     * Clears the pending secret so a later reply cannot reuse the secret of a request that was
     * never sent.
     */
    private void notifyManageOfflineAuthCryptoError(ElectronicKeyCryptoResolver.Result cryptoResult) {
        pendingManageOfflineAuthSmSecret = null;
        if (onManageOfflineAuthListener != null) {
            onManageOfflineAuthListener.onManageOfflineAuthError(
                    MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(),
                    cryptoResult.getErrorMessage());
        }
    }

    // A query-all answer arrives in several frames, so the secret is kept until the last one
    private boolean shouldKeepPendingManageOfflineAuthSmSecret(ManageOfflineAuthResult result) {
        // Any failed result, other operation, or finished query-all clears the secret in the cmd
        // 10 handler.
        return result != null
                && result.isSuccess()
                && result.getOperationType() == MANAGE_OFFLINE_AUTH_QUERY_ALL
                && !result.isQueryAllFinished();
    }

    /**
     * Used by every operation except open/close and threshold, which check the link themselves and
     * report MkdLockResult codes instead. Both failures here use the CONNECT_FAIL code.
     */
    private boolean checkElectronicKeyReady(ErrorCallback errorCallback) {
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            errorCallback.onError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(),
                    MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            return false;
        }
        // A connected device whose name is not recognised as an electronic key is rejected with
        // the connect-fail code and its own message.
        if (!supportsElectronicKeyServices()) {
            errorCallback.onError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(),
                    "\u5f53\u524d\u8fde\u63a5\u8bbe\u5907\u4e0d\u662fKY53E/KY53N\u7535\u5b50\u94a5\u5319");
            return false;
        }
        return true;
    }

    /**
     * Acts only on query-all replies. Example: total 3, frames with indexes 1, 2 and 3 report
     * progress 1/3, 2/3 and 3/3, then a finished frame reports 3/3 and hands over a copy of the
     * three nodes.
     */
    private void notifyManageOfflineAuthProgress(ManageOfflineAuthResult result) {
        if (!result.isQueryAllOperation() || onManageOfflineAuthListener == null) {
            return;
        }
        int totalCount = result.getTotalCount();
        // The reported total is never below the number of nodes collected.
        if (result.isQueryAllFinished()) {
            onManageOfflineAuthListener.onManageOfflineAuthProgress(
                    queryAllOfflineAuthNodes.size(), Math.max(totalCount, queryAllOfflineAuthNodes.size()));
            onManageOfflineAuthListener.onManageOfflineAuthFinish(new ArrayList<>(queryAllOfflineAuthNodes));
            queryAllOfflineAuthReceivedCount = 0;
            queryAllOfflineAuthNodes.clear();
            return;
        }
        // Frames without a node still count, and the device's index is preferred over the running
        // count when it is positive.
        if (result.isSuccess() && totalCount > 0) {
            if (result.getAuthNode() != null) {
                queryAllOfflineAuthNodes.add(result.getAuthNode());
            }
            queryAllOfflineAuthReceivedCount++;
            int current = result.getCurrentIndex() > 0
                    ? result.getCurrentIndex()
                    : queryAllOfflineAuthReceivedCount;
            onManageOfflineAuthListener.onManageOfflineAuthProgress(current, totalCount);
            return;
        }
        // A failed frame or a zero total ends the query with whatever was collected so far.
        onManageOfflineAuthListener.onManageOfflineAuthProgress(queryAllOfflineAuthReceivedCount, Math.max(totalCount, 0));
        onManageOfflineAuthListener.onManageOfflineAuthFinish(new ArrayList<>(queryAllOfflineAuthNodes));
        queryAllOfflineAuthReceivedCount = 0;
        queryAllOfflineAuthNodes.clear();
    }

    /**
     * The command byte is read at index 3, the same frame layout as replies; the whole command is
     * logged as its own plaintext because it is already encrypted.
     */
    private void sendOtaCommand(byte[] otaCmd) {
        if (otaCmd == null || otaCmd.length <= 3) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(),
                    MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getMsg());
            return;
        }
        ElectronicKeyCryptoResolver.Result cryptoResult = resolveElectronicKeyCryptoResult();
        logEncryptedCommand(String.format("OTA-cmd-0x%02X", otaCmd[3] & 0xFF),
                "key-side",
                resolveElectronicKeyCryptoKeySource(null),
                cryptoResult,
                otaCmd,
                otaCmd);
        // The pending command byte and timer are set before the write, so a reply or a timeout
        // always finds them in place.
        otaPendingCmd = otaCmd[3] & 0xFF;
        startOtaResponseTimeout();
        MkdBleHelper.getInstance().writeData(otaCmd);
    }

    /**
     * Log-only layout: byte 0 is 0x00 to open or 0xFF to close, and bytes 1..15 hold up to 15
     * password bytes.
     */
    private static byte[] buildKy53NOpenLockPlainPayload(byte[] pwd, boolean isOpen) {
        byte[] payload = new byte[EXCHANGE_ID_LENGTH];
        payload[0] = (byte) (isOpen ? 0x00 : 0xFF);
        if (pwd != null && pwd.length > 0) {
            System.arraycopy(pwd, 0, payload, 1, Math.min(OFFLINE_AUTH_RULE_LENGTH - 1, pwd.length));
        }
        return payload;
    }

    private static byte[] buildKy53EOpenLockPlainPayload(byte[] pwdRandom, boolean isOpen) {
        return buildKy53EActionPlainPayload(pwdRandom, isOpen ? 0x03 : 0x0C, 0);
    }

    private static byte[] buildKy53EConfigCloseThresholdPlainPayload(byte[] pwdRandom, int closeThresholdMv) {
        return buildKy53EActionPlainPayload(pwdRandom, 0x11, closeThresholdMv);
    }

    /**
     * Bytes 0..7 hold the random-plus-password block, byte 8 the action and bytes 9..10 the
     * threshold in big-endian order. Example: 3000 mV is 0x0BB8, so byte 9 is 0x0B and byte 10 is
     * 0xB8. Open and close pass 0, leaving those bytes zero.
     */
    private static byte[] buildKy53EActionPlainPayload(byte[] pwdRandom, int action, int closeThresholdMv) {
        byte[] payload = new byte[EXCHANGE_ID_LENGTH];
        if (pwdRandom != null && pwdRandom.length > 0) {
            System.arraycopy(pwdRandom, 0, payload, 0, Math.min(8, pwdRandom.length));
        }
        payload[8] = (byte) action;
        byte[] thresholdBytes = UtilFunction.shortToByteBig(
                (short) (closeThresholdMv & 0xFFFF));
        payload[9] = thresholdBytes[0];
        payload[10] = thresholdBytes[1];
        return payload;
    }

    /**
     * Only the low 32 bits of the timestamp are kept, big-endian in bytes 0..3.
     */
    private static byte[] buildSyncTimePlainPayload(long timestamp) {
        byte[] payload = new byte[EXCHANGE_ID_LENGTH];
        byte[] timeBytes = UtilFunction.intToByteBig((int) timestamp);
        System.arraycopy(timeBytes, 0, payload, 0, Math.min(4, timeBytes.length));
        return payload;
    }

    private static byte[] buildFixedStringPayload(String value, int length) {
        byte[] payload = new byte[length];
        putFixedUtf8String(payload, 0, value, length);
        return payload;
    }

    /**
     * Byte 0 holds the operation. Only single query and single delete carry the index, big-endian
     * in bytes 1..4; nid 5 gives 00 00 00 05.
     */
    private static byte[] buildManageOfflineAuthPlainPayload(int operationType, int index) {
        byte[] payload = new byte[MANAGE_OFFLINE_AUTH_PAYLOAD_LENGTH];
        payload[0] = (byte) operationType;
        if (operationType == MANAGE_OFFLINE_AUTH_QUERY_SINGLE
                || operationType == MANAGE_OFFLINE_AUTH_DELETE_SINGLE) {
            byte[] indexBytes = UtilFunction.intToByteBig(index);
            System.arraycopy(indexBytes, 0, payload, 1, Math.min(4, indexBytes.length));
        }
        return payload;
    }

    /**
     * Fields start at offsets 0, 16, 32, 48, 64 and 80. uid, kid and lid are UTF-8, while password
     * and lock smSecret go through StringUtils.toByteArray. A null node or field leaves its bytes
     * zero.
     */
    private static byte[] buildOfflineAuthPlainPayload(AuthNode authNode) {
        byte[] payload = new byte[OFFLINE_AUTH_PAYLOAD_LENGTH];
        putFixedUtf8String(payload, 0, authNode == null ? null : authNode.getUid(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putFixedUtf8String(payload, OFFLINE_AUTH_FIXED_FIELD_LENGTH,
                authNode == null ? null : authNode.getKid(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putFixedUtf8String(payload, OFFLINE_AUTH_FIXED_FIELD_LENGTH * 2,
                authNode == null ? null : authNode.getLid(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putFixedHexString(payload, OFFLINE_AUTH_FIXED_FIELD_LENGTH * 3,
                authNode == null ? null : authNode.getPassword(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putBytes(payload, OFFLINE_AUTH_FIXED_FIELD_LENGTH * 4,
                buildOfflineAuthRuleNodePayload(authNode == null ? null : authNode.getRuleNode()));
        putFixedHexString(payload, OFFLINE_AUTH_FIXED_FIELD_LENGTH * 5,
                authNode == null ? null : authNode.getLockSmSecret(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        return payload;
    }

    /**
     * Start and end times are narrowed to int before encoding. Count is a little-endian short at
     * bytes 12..13, enable is byte 14 and auth mode is byte 15.
     */
    private static byte[] buildOfflineAuthRuleNodePayload(RuleNode ruleNode) {
        byte[] payload = new byte[OFFLINE_AUTH_RULE_LENGTH];
        if (ruleNode == null) {
            return payload;
        }
        putBytes(payload, 0, UtilFunction.intToByte((int) ruleNode.getStartDatetime()));
        putBytes(payload, 4, UtilFunction.intToByte((int) ruleNode.getEndDatetime()));
        putBytes(payload, 8, UtilFunction.intToByte(ruleNode.getNid()));
        putBytes(payload, 12, UtilFunction.shortToByteLittle((short) ruleNode.getCount()));
        payload[14] = (byte) ruleNode.getEnable();
        payload[15] = (byte) ruleNode.getAuthMode();
        return payload;
    }

    /**
     * A null value leaves the field zero; a longer string is cut to the field length.
     */
    private static void putFixedUtf8String(byte[] payload, int offset, String value, int fieldLength) {
        if (value == null) {
            return;
        }
        putBytes(payload, offset, value.getBytes(StandardCharsets.UTF_8), fieldLength);
    }

    /**
     * Same null and truncation rules as the UTF-8 variant, with the bytes taken from
     * StringUtils.toByteArray.
     */
    private static void putFixedHexString(byte[] payload, int offset, String value, int fieldLength) {
        if (value == null) {
            return;
        }
        putBytes(payload, offset, StringUtils.toByteArray(value, ""), fieldLength);
    }

    private static void putBytes(byte[] payload, int offset, byte[] value) {
        if (value == null) {
            return;
        }
        putBytes(payload, offset, value, value.length);
    }

    /**
     * Copies the smallest of the value length, the field limit and the room left. Example: 20
     * UTF-8 bytes into a 16-byte field at offset 80 of a 96-byte payload copies 16; an offset at
     * or beyond the end copies nothing.
     */
    private static void putBytes(byte[] payload, int offset, byte[] value, int maxLength) {
        if (payload == null || value == null || maxLength <= 0 || offset >= payload.length) {
            return;
        }
        int copyLength = Math.min(Math.min(value.length, maxLength), payload.length - offset);
        System.arraycopy(value, 0, payload, offset, copyLength);
    }

    /**
     * Replies arriving after a reset are ignored. Otherwise the timeout is cancelled before the
     * result is checked, so a failure cannot also fire the timeout.
     */
    private void handleEnterOtaModeResponse(boolean success) {
        if (!otaUpgradeActive) {
            return;
        }
        cancelOtaResponseTimeout();
        otaPendingCmd = 0;
        if (!success) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_MODE_ENTER_FAIL.getCode(),
                    MkdElectronicKeyMenu.OTA_MODE_ENTER_FAIL.getMsg());
            return;
        }
        if (onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onEnterOtaMode();
        }
        sendNextOtaPacket();
    }

    /**
     * Each acknowledged packet removes the queue head and triggers the next send. When
     * acknowledgements reach the total or the queue empties, state is reset before onSuccess is
     * reported.
     */
    private void handleOtaPacketResponse(OtaPacketResult result) {
        if (!otaUpgradeActive || result == null) {
            return;
        }
        cancelOtaResponseTimeout();
        otaPendingCmd = 0;
        if (!result.isSuccess()) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(),
                    MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getMsg());
            return;
        }
        // The index check runs only when both sides give a positive index; a reply without an
        // index is accepted as the pending packet.
        if (result.getPacketIndex() > 0
                && otaPendingPacketIndex > 0
                && result.getPacketIndex() != otaPendingPacketIndex) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(),
                    "OTA\u54cd\u5e94\u5305\u5e8f\u53f7\u4e0d\u5339\u914d\uff0cexpected="
                            + otaPendingPacketIndex + ", actual=" + result.getPacketIndex());
            return;
        }
        if (!otaPacketQueue.isEmpty()) {
            otaPacketQueue.poll();
        }
        otaAckPacketCount++;
        otaPendingPacketIndex = 0;
        if (onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onProgress(otaAckPacketCount, otaTotalPacketCount);
        }
        if (otaAckPacketCount < otaTotalPacketCount && !otaPacketQueue.isEmpty()) {
            sendNextOtaPacket();
            return;
        }
        resetOtaState();
        if (onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onSuccess();
        }
    }

    /**
     * Peeks rather than polls, so the packet stays queued until handleOtaPacketResponse
     * acknowledges it.
     */
    private void sendNextOtaPacket() {
        if (!otaUpgradeActive || otaPacketQueue.isEmpty()) {
            return;
        }
        byte[] nextPacket = otaPacketQueue.peek();
        if (nextPacket == null) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(),
                    MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getMsg());
            return;
        }
        // The expected index is 1-based, matching the numbering in buildOtaPackets: the first
        // packet is 1 while nothing has been acknowledged.
        otaPendingPacketIndex = otaAckPacketCount + 1;
        sendOtaCommand(nextPacket);
    }

    /**
     * Resets before notifying, so the listener can start a new upgrade from the failure callback.
     */
    private void failOtaUpgrade(int code, String message) {
        resetOtaState();
        if (onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onFail(code, message);
        }
    }

    /**
     * Also cancels the timer, so a reset upgrade never reports a late timeout.
     */
    private void resetOtaState() {
        cancelOtaResponseTimeout();
        otaPacketQueue.clear();
        otaUpgradeActive = false;
        otaTotalPacketCount = 0;
        otaAckPacketCount = 0;
        otaPendingPacketIndex = 0;
        otaPendingCmd = 0;
    }

    /**
     * Any earlier timer is removed first, so only the latest command's window is running.
     */
    private void startOtaResponseTimeout() {
        cancelOtaResponseTimeout();
        otaTimeoutHandler.postDelayed(otaTimeoutRunnable, OTA_RESPONSE_TIMEOUT_MS);
    }

    private void cancelOtaResponseTimeout() {
        otaTimeoutHandler.removeCallbacks(otaTimeoutRunnable);
    }

    /**
     * Reads in 4096-byte chunks; both streams are closed in the finally block even when reading
     * throws.
     */
    private byte[] readFirmwareFile(File file) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    /**
     * Splits the firmware into chunks, each wrapped by the protocol with its 1-based index and the
     * total count. An empty file or a non-positive chunk size gives an empty list, which the
     * caller reports as a packet-size error.
     */
    private List<byte[]> buildOtaPackets(byte[] firmwareBytes,
                                         ElectronicKeyProtocol protocol,
                                         ElectronicKeyCryptoResolver.Result cryptoResult) {
        int otaPacketSize = Config.MAX_PACKET_SIZE - 15;
        List<byte[]> packets = new ArrayList<>();
        if (firmwareBytes == null || firmwareBytes.length == 0 || otaPacketSize <= 0) {
            return packets;
        }
        // Ceiling division. Example: with a chunk size of 100 and a 250-byte file, three packets
        // of 100, 100 and 50 bytes are built as 1/3, 2/3 and 3/3.
        int totalPacketCount = (firmwareBytes.length + otaPacketSize - 1) / otaPacketSize;
        for (int packetIndex = 0; packetIndex < totalPacketCount; packetIndex++) {
            int start = packetIndex * otaPacketSize;
            int length = Math.min(start + otaPacketSize, firmwareBytes.length) - start;
            byte[] packetData = new byte[length];
            System.arraycopy(firmwareBytes, start, packetData, 0, length);
            packets.add(protocol.getOtaPacketCmd(packetIndex + 1, totalPacketCount, packetData, cryptoResult));
        }
        return packets;
    }

    /**
     * Continuous uppercase hex with no separators, used only to mask key bytes in logs; null and
     * empty both give "".
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Uppercase hex with single spaces, sized exactly 3n-1 characters; null gives "null", unlike
     * bytesToHex.
     */
    private static String safeHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        if (bytes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 3 - 1);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    private boolean isElectronicKeyFramePrefix(byte value) {
        int prefix = value & 0xFF;
        return prefix == FRAME_PREFIX_71 || prefix == FRAME_PREFIX_73;
    }

    /**
     * Both policy helpers return false for every key type; the parameter is not consulted.
     */
    static boolean shouldAllowPlainOpenClose(ElectronicKeyType keyType) {
        return false;
    }

    static boolean shouldAllowPlainReadLockState(ElectronicKeyType keyType) {
        return false;
    }

    /**
     * Lets the shared readiness check report through each operation's own error method and
     * listener.
     */
    private interface ErrorCallback {
        void onError(int code, String message);
    }
}
