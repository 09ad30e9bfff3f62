/*
 * Drives a BLE electronic key through one shared manager: it scans and connects through
 * DefaultBLE, negotiates the MTU, enables notifications, and turns public calls into protocol
 * frames. Outgoing frames pass through one FIFO, so only one command is in flight at a time. Each
 * notification is reassembled in dealMakeIdData, checked, and routed by command byte in
 * dispatchMakeIdResponse, which then releases the next queued command. Crypto parameters come from
 * per-call, configured or cached smSecret values. Two-step KY53E operations park their inputs in
 * pending fields until the lock serial-number reply arrives, and an OTA upgrade holds the queue
 * until it finishes or fails.
 */
package com.milalia.mkdelectronickeylib;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.milalia.blelibrary.ConnectionConfiguration;
import com.milalia.blelibrary.DefaultBLE;
import com.milalia.blelibrary.Poster.RunOn;
import com.milalia.blelibrary.Poster.Tag;
import com.milalia.blelibrary.Poster.ThreadMode;
import com.milalia.blelibrary.WriteCharacteristicBuilder;
import com.milalia.blelibrary.WriteOptions;
import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.bean.ScanConfiguration;
import com.milalia.blelibrary.ble_callback.ScanListener;
import com.milalia.blelibrary.ble_interface.Connection;
import com.milalia.blelibrary.observer.EventObserver;
import com.milalia.blelibrary.observer.Observe;
import com.milalia.blelibrary.request.Request;
import com.milalia.blelibrary.request.RequestBuilderFactory;
import com.milalia.blelibrary.request.RequestType;
import com.milalia.blelibrary.utils.StringUtils;
import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyInfo;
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
import com.milalia.mkdelectronickeylib.entity.SyncTimeResult;
import com.milalia.mkdelectronickeylib.listener.OnClearCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnConfigCloseThresholdListener;
import com.milalia.mkdelectronickeylib.listener.OnConnectDeviceListener;
import com.milalia.mkdelectronickeylib.listener.OnConnectLockListener;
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
import com.milalia.mkdelectronickeylib.listener.OnSyncTimeListener;
import com.milalia.mkdelectronickeylib.listener.OnUnlockListener;
import com.milalia.mkdelectronickeylib.nativePackage.NativeLib;
import com.milalia.mkdelectronickeylib.protocol.ElectronicKeyProtocol;
import com.milalia.mkdelectronickeylib.protocol.ElectronicKeyProtocolFactory;
import com.milalia.mkdelectronickeylib.utils.Config;
import com.milalia.mkdelectronickeylib.utils.ElectronicKeyCryptoResolver;
import com.milalia.mkdelectronickeylib.utils.ElectronicKeyTypeResolver;
import com.milalia.mkdelectronickeylib.utils.UtilFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 门锁蓝牙管理类
 */
public class MkdElectronicKeyManager implements EventObserver {

    private static final String TAG = "MkdElectronicKeyManager";

    private static final int EXCHANGE_ID_LENGTH = 16;
    /**
     * Each OTA command, whether enter-mode or packet, must be answered within this many
     * milliseconds (10 s) or otaTimeoutRunnable fails the upgrade; the timer restarts for every
     * OTA command sent.
     */
    private static final long OTA_RESPONSE_TIMEOUT_MS = 10 * 1000;
    /**
     * Created lazily by getInstance and never set back to null, so every caller shares one set of
     * listeners, queues and pending state, even after release.
     */
    private static MkdElectronicKeyManager instance = null;
    /**
     * Assigned a new NativeLib by the private constructor, which runs only once, through
     * getInstance.
     */
    private static NativeLib nativeLib = null;

    /**
     * Kept so that connectPeripheral(Device) can call initialize again after release has
     * unregistered this observer; it stays null until initialize runs once.
     */
    private Application application;
    /**
     * Target of the last connectPeripheral call. isConnected and buildCurrentDeviceId both read
     * it, and nothing here clears it on disconnection.
     */
    private Device bleDevice;
    /**
     * Connection returned by DefaultBLE.connect; the MTU request, the notification request and
     * every write run against it.
     */
    private Connection connection;
    /**
     * Last heartbeat frame (command 0x01). Lock-dependent operations refuse to run unless it
     * exists with lock cylinder state 1, and it is passed to the crypto resolvers. It is cleared
     * on service discovery and in resetTransferState, so a fresh heartbeat must arrive after each
     * connection.
     */
    private HeartEntity heartEntity;
    /**
     * 最近一次读取到的锁芯信息
     */
    private LockInfo latestLockInfo;

    /**
     * Lazy singleton with no locking; every public entry point is reached through the instance
     * returned here.
     */
    public static MkdElectronicKeyManager getInstance() {
        if (instance == null) {
            instance = new MkdElectronicKeyManager();
        }
        return instance;
    }

    /**
     * 指令发送队列
     */
    private final Queue<byte[]> dataQueue = new ArrayDeque<>();

    /**
     * Posts the OTA timeout on the main looper. Only otaTimeoutRunnable is ever posted, so
     * removeCallbacks on that runnable cancels any pending timeout.
     */
    private final Handler otaTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * UNKNOWN means no override, and applyDeviceProfile then uses the type resolved from the
     * advertised name; any other value replaces that result for every device.
     */
    private ElectronicKeyType preferredKeyType = ElectronicKeyType.UNKNOWN;
    /**
     * Type actually in force, set only by applyDeviceProfile. KY53E selects the two-step
     * A1-then-A3 path for unlock and the close threshold, and KY53N forces key-side decryption of
     * open/close replies.
     */
    private ElectronicKeyType currentKeyType = ElectronicKeyType.UNKNOWN;
    private String currentDeviceName;
    /**
     * Builds outgoing frames and parses replies. It starts as the KY53E protocol and is replaced
     * whenever applyDeviceProfile runs, which includes every connection state change.
     */
    private ElectronicKeyProtocol protocol = ElectronicKeyProtocolFactory.create(ElectronicKeyType.KY53E);

    /**
     * SDK加解密模式
     */
    private int configuredElectronicKeyEncryptMode = 1;
    /**
     * 业务侧传入的加解密Key
     */
    private String configuredElectronicKeyCryptoKey;
    /**
     * 电子钥匙smSecret，电子钥匙发起加解密时交由SDK计算Key
     */
    private String electronicKeySmSecret;
    /**
     * 当前闭锁阈值设置待发送的蓝牙设备密码
     */
    private String pendingConfigCloseThresholdPassword;
    /**
     * 当前闭锁阈值设置待发送的业务侧设备ID
     */
    private String pendingConfigCloseThresholdUid;
    /**
     * 当前闭锁阈值设置计算Key使用的smSecret
     */
    private String pendingConfigCloseThresholdSmSecret;
    /**
     * 当前待写入KY53E的闭锁阈值，范围0~65535，单位mV
     */
    private int pendingConfigCloseThresholdMv = -1;
    /**
     * 当前开关锁待发送的蓝牙设备密码
     */
    private String pendingUnlockPassword;
    /**
     * 当前开关锁待发送的业务侧设备ID
     */
    private String pendingUnlockUid;
    /**
     * 当前开关锁计算Key使用的smSecret
     */
    private String pendingUnlockSmSecret;
    /**
     * 当前待发送的开锁动作
     */
    private boolean pendingUnlockIsOpen;
    /**
     * 当前发送离线授权时使用的电子钥匙smSecret，用于解析09响应
     */
    private String pendingOfflineAuthSmSecret;
    /**
     * 当前发起管理离线授权时使用的电子钥匙smSecret，用于解析0A响应
     */
    private String pendingManageOfflineAuthSmSecret;
    /**
     * 执行queryAll管理离线授权时已收到的分片数
     */
    private int queryAllOfflineAuthReceivedCount = 0;
    /**
     * 执行queryAll管理离线授权时已收到的离线授权节点列表
     */
    private final List<AuthNode> queryAllOfflineAuthNodes = new ArrayList<>();

    /**
     * OTA升级包队列
     */
    private final Queue<byte[]> otaPacketQueue = new ArrayDeque<>();
    /**
     * 当前是否处于OTA升级流程
     */
    private boolean otaUpgradeActive = false;
    /**
     * 当前OTA升级总包数
     */
    private int otaTotalPacketCount = 0;
    /**
     * 当前已确认的OTA包数量
     */
    private int otaAckPacketCount = 0;
    /**
     * 当前等待ACK的OTA包序号
     */
    private int otaPendingPacketIndex = 0;
    /**
     * 当前等待响应的OTA指令
     */
    private int otaPendingCmd = 0;
    /**
     * OTA响应超时任务
     */
    private final Runnable otaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires only while an upgrade is running and an OTA command is still unanswered. Every
            // reply handler sets otaPendingCmd to 0 and cancels the timer, so a timer that fires
            // late after a reply does nothing.
            if (otaUpgradeActive && otaPendingCmd != 0) {
                failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(), "升级失败响应超时");
            }
        }
    };

    /**
     * 是否当前是接口调试状态
     */
    private boolean isDebug = false;

    /**
     * 是否发送中
     */
    private boolean isSending = false;

    /**
     * Legacy secret written by setSmSecret; both key-side resolvers use it as the last fallback
     * when electronicKeySmSecret is empty.
     */
    private String smSecret;

    /**
     * 构造函数
     */
    private MkdElectronicKeyManager() {
        // Runs once, from the first getInstance call.
        nativeLib = new NativeLib();
    }

    /**
     * 初始化方法
     *
     * @param application 应用的Application
     */
    public void initialize(Application application) {
        this.application = application;
        // Balanced scan mode, a 15 s scan period, and acceptance of devices the system already
        // holds connected; searchDevicesForTimeout can change the period later.
        ScanSettings mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        ScanConfiguration mScanConfiguration = new ScanConfiguration()
                .setScanSettings(mScanSettings)
                .setScanPeriodMillis(15000)
                .setAcceptSysConnectedDevice(true);
        // setObserveAnnotationRequired(true) goes with the @Observe mark on every callback below.
        // The default thread mode is BACKGROUND, while every callback in this class asks for
        // POSTING.
        DefaultBLE mDefaultBLE = DefaultBLE.getBuilder()
                .setScanConfiguration(mScanConfiguration)
                .setObserveAnnotationRequired(true)
                .setMethodDefaultThreadMode(ThreadMode.BACKGROUND)
                .build();
        mDefaultBLE.setLogEnabled(true);
        mDefaultBLE.initialize(application);
        // The check means calling initialize twice, or again from connectPeripheral, never
        // registers this observer a second time.
        if (!mDefaultBLE.isObserverRegistered(this)) {
            mDefaultBLE.registerObserver(this);
        }
        Log.i(TAG, "initialize complete");
    }

    /**
     * 设置接口调试状态，调试状态下数据发送会实时而不是根据队列机制
     *
     * @param debug 是否处于接口调试状态
     */
    public void setDebug(boolean debug) {
        // In debug mode sendCommand writes each frame at once and completeQueuedSend returns
        // early, so several commands can be in flight and replies are not matched to queue
        // entries.
        isDebug = debug;
        Log.i(TAG, "setDebug: " + debug);
    }

    /**
     * 获取接口调试状态
     *
     * @return 是否处于接口调试状态
     */
    public boolean isDebug() {
        return isDebug;
    }

    /**
     * 设置电子钥匙类型
     *
     * @param keyType 电子钥匙类型
     */
    public void setPreferredKeyType(ElectronicKeyType keyType) {
        // A null type is stored as UNKNOWN, which hands detection back to the advertised name; the
        // protocol is rebuilt at once for the current device name, with no reconnect needed.
        preferredKeyType = keyType == null ? ElectronicKeyType.UNKNOWN : keyType;
        refreshCurrentProtocol();
    }

    /**
     * 获取当前配置的电子钥匙类型
     *
     * @return 当前配置的电子钥匙类型
     */
    public ElectronicKeyType getPreferredKeyType() {
        return preferredKeyType;
    }

    /**
     * 获取当前电子钥匙类型
     *
     * @return 当前电子钥匙类型
     */
    public ElectronicKeyType getCurrentKeyType() {
        return currentKeyType;
    }

    /**
     * 获取当前连接的电子钥匙蓝牙广播名称
     *
     * @return 当前连接的电子钥匙蓝牙广播名称
     */
    public String getCurrentDeviceName() {
        return currentDeviceName;
    }

    /**
     * 根据蓝牙广播名称判断电子钥匙类型
     *
     * @param deviceName 蓝牙广播名称
     * @return 电子钥匙类型
     */
    public ElectronicKeyType resolveKeyType(String deviceName) {
        // Lookup only; it changes neither currentKeyType nor the protocol.
        return ElectronicKeyTypeResolver.resolve(deviceName);
    }

    /**
     * 设置smSecret，同时作为电子钥匙smSecret
     *
     * @param smSecret smSecret（用于计算加解密Key）
     */
    public void setSmSecret(String smSecret) {
        // The value is trimmed and null becomes an empty string. It writes both secrets, so it
        // overrides any earlier setElectronicKeySmSecret value.
        String normalizedSmSecret = smSecret == null ? "" : smSecret.trim();
        this.smSecret = normalizedSmSecret;
        this.electronicKeySmSecret = normalizedSmSecret;
    }

    /**
     * 获取smSecret
     *
     * @return smSecret
     */
    public String getSmSecret() {
        return smSecret;
    }

    /**
     * 配置SDK加解密模式。
     * 当SDK加解密生效时，Key由业务侧计算后传入。
     *
     * @param mode SDK加解密模式
     * @param key  加解密Key
     */
    public void setElectronicKeyCrypto(int mode, String key) {
        // A non-empty key here outranks the cached smSecrets in both key-side resolvers. Passing
        // null or a blank string turns the override off, because the resolvers test for emptiness
        // after trimming.
        configuredElectronicKeyEncryptMode = mode;
        configuredElectronicKeyCryptoKey = key == null ? "" : key.trim();
    }

    /**
     * 获取当前配置的SDK加解密模式
     *
     * @return SDK加解密模式
     */
    public int getElectronicKeyEncryptMode() {
        return configuredElectronicKeyEncryptMode;
    }

    /**
     * 获取当前传入的加解密Key
     *
     * @return 加解密Key
     */
    public String getElectronicKeyCryptoKey() {
        return configuredElectronicKeyCryptoKey;
    }

    /**
     * 设置电子钥匙smSecret
     *
     * @param electronicKeySmSecret 电子钥匙smSecret（用于计算加解密Key）
     */
    public void setElectronicKeySmSecret(String electronicKeySmSecret) {
        // Only this field changes. smSecret keeps its value and is used whenever this one is
        // empty.
        this.electronicKeySmSecret = electronicKeySmSecret == null ? "" : electronicKeySmSecret.trim();
    }

    /**
     * 获取电子钥匙smSecret
     *
     * @return 电子钥匙smSecret
     */
    public String getElectronicKeySmSecret() {
        return electronicKeySmSecret;
    }

    /**
     * 开始扫描
     * 调用之前请确保蓝牙已打开、相关权限已允许
     */
    public void startScan() {
        // A running scan is stopped quietly first, so startScan always begins a fresh scan period.
        if (DefaultBLE.getInstance().isScanning()) {
            DefaultBLE.getInstance().stopScanQuietly();
        }
        DefaultBLE.getInstance().startScan();
        Log.d(TAG, "startScan");
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        if (DefaultBLE.getInstance().isScanning()) {
            DefaultBLE.getInstance().stopScan();
            Log.d(TAG, "stopScan");
        }
    }

    /**
     * 判断是否正在扫描
     *
     * @return true：正在搜索
     */
    public boolean isScanning() {
        return DefaultBLE.getInstance().isScanning();
    }

    /**
     * 设置扫描时长与扫描监听
     *
     * @param millis       单位ms
     * @param scanListener 扫描监听
     */
    public void searchDevicesForTimeout(int millis, ScanListener scanListener) {
        // Replaces every existing scan listener with this one and changes the period on the shared
        // scan configuration. It does not start a scan, so call startScan afterwards.
        DefaultBLE.getInstance().removeAllScanListener();
        DefaultBLE.getInstance().addScanListener(scanListener);
        DefaultBLE.getInstance().scanConfiguration.setScanPeriodMillis(millis);
        Log.d(TAG, "searchDevicesForTimeout: " + millis);
    }

    /**
     * 连接设备回调
     */
    private OnConnectDeviceListener onConnectDeviceListener;

    /**
     * 设置设备连接回调
     *
     * @param l 连接结果回调
     */
    public void setConnectDeviceListener(OnConnectDeviceListener l) {
        this.onConnectDeviceListener = l;
    }

    /**
     * 获取当前连接状态
     *
     * @return true：已连接
     */
    public boolean isConnected() {
        // Needs a device from connectPeripheral and that device's own connected flag; the
        // Connection object is not checked here.
        return bleDevice != null && bleDevice.isConnected();
    }

    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectionStateChanged")
    @Observe
    @Override
    public void onConnectionStateChanged(Device device) {
        // The device profile is refreshed on every state event, so the key type and protocol
        // follow the name of the device that reports the change.
        EventObserver.super.onConnectionStateChanged(device);
        updateCurrentDeviceProfile(device);
        switch (device.getConnectionState()) {
            case SCANNING_FOR_RECONNECTION:
                Log.i(TAG, "正在搜索服务...");
                break;
            case CONNECTING:
                Log.i(TAG, "连接中...");
                break;
            case DISCONNECTED:
                Log.i(TAG, "断开连接");
                // Clears the queue, frame buffer and pending operations before telling the caller.
                // An OTA upgrade that is still running is reported as failed with this reason.
                resetTransferState("OTA升级失败，蓝牙连接已断开");
                if (onConnectDeviceListener != null) {
                    onConnectDeviceListener.onDisconnect();
                }
                break;
            case CONNECTED:
                Log.i(TAG, "连接成功");
                break;
            case SERVICE_DISCOVERING:
                Log.i(TAG, "已连接，正在发现服务");
                break;
            case SERVICE_DISCOVERED:
                Log.i(TAG, "已连接，成功发现服务");
                if (onConnectDeviceListener != null) {
                    onConnectDeviceListener.onSuccess(device);
                }
                // A new link starts with no heartbeat and no partial frame, so lock-dependent
                // calls fail until the device sends its next heartbeat.
                heartEntity = null;
                tempArray = null;
                // Asks for MTU 512; onMtuChanged then stores the negotiated value and enables
                // notifications. onSuccess above is reported before those two steps finish.
                Config.MTU_SIZE = 512;
                Request request = new RequestBuilderFactory().getChangeMtuBuilder(Config.MTU_SIZE).build();
                request.execute(connection);
                break;
            default:
                break;
        }
    }

    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectFailed")
    @Observe
    @Override
    public void onConnectFailed(Device device, int errorCode) {
        // Unlike onConnectTimeout, this path disconnects the connection before resetting state and
        // reporting onConnectFail.
        if (connection != null) {
            connection.disconnect();
        }
        resetTransferState("OTA升级失败，蓝牙连接失败");
        Log.i(TAG, "连接失败");
        if (onConnectDeviceListener != null) {
            onConnectDeviceListener.onConnectFail();
        }
    }

    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectTimeout")
    @Observe
    @Override
    public void onConnectTimeout(Device device, int errorCode) {
        EventObserver.super.onConnectTimeout(device, errorCode);
        resetTransferState("OTA升级失败，蓝牙连接超时");
        Log.i(TAG, "连接超时");
        if (onConnectDeviceListener != null) {
            onConnectDeviceListener.onConnectTimeout();
        }
    }

    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectionError")
    @Observe
    @Override
    public void onConnectionError(Device device, int errorCode) {
        // Handled like a failed connection: disconnect, reset, then report onConnectFail rather
        // than a separate error callback.
        if (connection != null) {
            connection.disconnect();
        }
        resetTransferState("OTA升级失败，蓝牙连接异常");
        Log.i(TAG, "连接错误");
        if (onConnectDeviceListener != null) {
            onConnectDeviceListener.onConnectFail();
        }
    }

    @RunOn(ThreadMode.POSTING)
    @Tag("onMtuChanged")
    @Observe
    @Override
    public void onMtuChanged(Request request, int mtu) {
        Log.d(TAG, "当前协商MTU值：" + mtu);
        // MAX_PACKET_SIZE is the MTU minus the 3-byte ATT header. For MTU 512 it is 509, which
        // sets the write chunk size in writeData and, minus 15, the OTA payload size in
        // buildOtaPackets.
        Config.MTU_SIZE = mtu;
        Config.MAX_PACKET_SIZE = Config.MTU_SIZE - 3;
        // Notifications are requested only after the MTU is known, which completes the sequence:
        // services discovered, MTU, notifications.
        setNotification(true);
    }

    /**
     * 设置notify通知
     *
     * @param enabled 是否开启
     */
    private void setNotification(boolean enabled) {
        if (connection == null) {
            Log.w(TAG, "setNotification ignored, connection is null");
            return;
        }
        // Replies arrive on the ...abf2 characteristic of this service, while writeData writes to
        // ...abf1 of the same service.
        UUID notificationUUID = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
        UUID characteristicNotificationUUID = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");
        // The request is skipped when the characteristic is already in the wanted state, so a
        // repeated MTU callback does not send a duplicate request.
        if (enabled == connection.isNotificationEnabled(notificationUUID, characteristicNotificationUUID)) {
            Log.d(TAG, "setNotification skipped, enabled=" + enabled);
            return;
        }
        RequestBuilderFactory factory = new RequestBuilderFactory();
        Request request = factory.getSetNotificationBuilder(notificationUUID, characteristicNotificationUUID, enabled).build();
        request.execute(connection);
    }

    @RunOn(ThreadMode.POSTING)
    @Observe
    @Override
    public void onNotificationChanged(Request request, boolean enabled) {
        if (request.getType() == RequestType.SET_NOTIFICATION) {
            Log.d(TAG, "通知状态变更：" + enabled);
        } else {
            Log.d(TAG, "Indication状态变更：" + enabled);
        }
    }


    /**
     * 连接设备
     *
     * @param device 设备扫描对象
     * @param l      连接设备回调
     * @return 连接对象
     */
    public Connection connectPeripheral(Device device, OnConnectDeviceListener l) {
        // Disconnects and releases every existing connection and replaces the connect listener
        // before it delegates.
        DefaultBLE.getInstance().disconnectAllConnections();
        DefaultBLE.getInstance().releaseAllConnections();
        this.onConnectDeviceListener = l;
        return connectPeripheral(device);
    }

    /**
     * 连接设备
     *
     * @param device 设备扫描对象
     * @return 连接对象
     */
    public Connection connectPeripheral(Device device) {
        DefaultBLE.getInstance().disconnectAllConnections();
        // After release the observer is unregistered. Running initialize again here restores event
        // delivery, but only if initialize has run once to record the Application.
        if (application != null && !DefaultBLE.getInstance().isObserverRegistered(this)) {
            initialize(application);
        }
        this.bleDevice = device;
        // The key type and protocol are chosen from this device's name before the connection
        // exists.
        updateCurrentDeviceProfile(bleDevice);
        Log.i(TAG, "connectPeripheral(device): " + (bleDevice == null ? "null" : bleDevice.getAddress()));
        // No auto-reconnect, a 15 s timeout, LE transport on the 1M PHY; the address overload uses
        // the same settings.
        ConnectionConfiguration configuration = new ConnectionConfiguration();
        configuration.setAutoReconnect(false);
        configuration.setConnectTimeoutMillis(15000);
        configuration.setTransport(BluetoothDevice.TRANSPORT_LE);
        configuration.setPhy(BluetoothDevice.PHY_LE_1M_MASK);
        connection = DefaultBLE.getInstance().connect(bleDevice, configuration);
        return connection;
    }

    /**
     * 连接设备
     *
     * @param address 蓝牙设备MAC地址
     * @param l       连接设备回调
     * @return 连接对象
     */
    public Connection connectPeripheral(String address, OnConnectDeviceListener l) {
        DefaultBLE.getInstance().disconnectAllConnections();
        DefaultBLE.getInstance().releaseAllConnections();
        this.onConnectDeviceListener = l;
        return connectPeripheral(address);
    }

    /**
     * 连接设备
     *
     * @param address 蓝牙设备MAC地址
     * @return 连接对象
     */
    public Connection connectPeripheral(String address) {
        Log.i(TAG, "connectPeripheral(mac): " + address);
        // Builds the Device from the adapter's BluetoothDevice for this address instead of from a
        // scan result. Unlike the Device overload, this path does not run initialize again.
        BluetoothDevice device = DefaultBLE.getInstance().getBluetoothAdapter().getRemoteDevice(address);
        if (device == null) {
            if (onConnectDeviceListener != null) {
                onConnectDeviceListener.onConnectFail();
            }
            return null;
        }
        bleDevice = new Device(device);
        updateCurrentDeviceProfile(bleDevice);
        ConnectionConfiguration configuration = new ConnectionConfiguration();
        configuration.setAutoReconnect(false);
        configuration.setConnectTimeoutMillis(15000);
        configuration.setTransport(BluetoothDevice.TRANSPORT_LE);
        configuration.setPhy(BluetoothDevice.PHY_LE_1M_MASK);
        connection = DefaultBLE.getInstance().connect(bleDevice, configuration);
        return connection;
    }

    /**
     * 断开连接
     */
    public void disConnected() {
        Log.i(TAG, "disconnect current connection");
        // Local state is reset before disconnecting. The later DISCONNECTED event resets again,
        // but no OTA is active by then, so onFail is not reported twice.
        resetTransferState();
        DefaultBLE.getInstance().disconnectAllConnections();
    }

    /**
     * 释放当前实例对象蓝牙相关所有资源
     */
    public void release() {
        Log.i(TAG, "release manager resources");
        // Resets state, then unregisters this observer, releases connections and releases
        // DefaultBLE. connectPeripheral(Device) can register again through initialize.
        resetTransferState();
        DefaultBLE.getInstance().unregisterObserver(this);
        DefaultBLE.getInstance().releaseAllConnections();
        DefaultBLE.getInstance().release();
    }

    @RunOn(ThreadMode.POSTING)
    @Observe
    @Override
    public void onCharacteristicWrite(Request request, byte[] value) {
        Log.d(TAG, "成功写入：" + StringUtils.toHex(value, " "));
    }

    @RunOn(ThreadMode.POSTING)
    @Observe
    @Override
    public void onCharacteristicChanged(Device device, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        Log.d(TAG, "onCharacteristicChanged: " + StringUtils.toHex(data, " "));
        // Every notification goes into frame reassembly; the service and characteristic UUIDs are
        // not checked.
        dealMakeIdData(data);
    }

    /**
     * 分包数据缓存
     */
    private byte[] tempArray;

    /**
     * 处理蓝牙获取到的数据
     *
     * @param data 数据
     */
    private void dealMakeIdData(byte[] data) {
        // Frame layout used below: byte 0 is a start marker (0x73 or 0x71), bytes 1 and 2 give the
        // total frame length, byte 3 is the command, then the payload; the final byte is not
        // passed on. The length counts the whole frame.
        if (data == null || data.length == 0) {
            Log.w(TAG, "dealMakeIdData ignored, empty packet");
            return;
        }
        // A new frame starts only with a notification that begins with one of the two start
        // markers; while a partial frame is buffered, every packet is appended to it.
        boolean isStartData = (data[0] & 0xFF) == 0x73 || (data[0] & 0xFF) == 0x71;

        // A new frame needs at least three bytes before its length can be read; shorter ones are
        // discarded.
        if (tempArray == null && isStartData) {
            tempArray = data;
            if (tempArray.length < 3) {
                tempArray = null;
                return;
            }
        } else if (tempArray != null) {
            //根据长度分包粘包
            tempArray = UtilFunction.add(tempArray, data);
        } else {
            return;
        }

        // Example: a frame that declares length 12 waits until 12 bytes are buffered. A declared
        // length under 5 cannot hold the marker, length, command and final byte, so the buffer is
        // dropped.
        int dataLen = UtilFunction.bytesToShort(new byte[]{tempArray[1], tempArray[2]});
        if (dataLen < 5) {
            Log.d(TAG, "invalid frame length: " + dataLen);
            tempArray = null;
            // A bad frame during OTA aborts the upgrade. Otherwise the command in flight is
            // treated as finished, so the queue keeps moving.
            if (otaUpgradeActive) {
                failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(), "OTA响应校验失败");
            } else {
                completeQueuedSend();
            }
            return;
        }
        // Partial frame: the buffer is kept until the next notification arrives.
        if (tempArray.length < dataLen) {
            Log.d(TAG, "waiting for more packets, current=" + tempArray.length + ", expected=" + dataLen);
            return;
        }

        byte[] bytes = new byte[dataLen];
        // Example of joined frames: with 20 bytes buffered and length 12, bytes 0 to 11 form this
        // frame. If byte 12 is a start marker, bytes 12 to 19 stay buffered as the start of the
        // next frame; otherwise the extra bytes are discarded.
        if (tempArray.length > dataLen) {
            System.arraycopy(tempArray, 0, bytes, 0, dataLen);
            if ((tempArray[dataLen] & 0xFF) == 0x73 || (tempArray[dataLen] & 0xFF) == 0x71) {
                byte[] tagData = tempArray;
                int dataLenTemp = bytes.length;
                tempArray = new byte[tempArray.length - dataLenTemp];
                System.arraycopy(tagData, dataLenTemp, tempArray, 0, tempArray.length);
            } else {
                tempArray = null;
            }
        } else {
            // Exact fit: the whole buffer is the frame, and the buffer is emptied.
            bytes = tempArray.clone();
            tempArray = null;
        }

        // UtilFunction.checkSumData judges the whole frame; a failure is handled the same way as a
        // bad length.
        if (!UtilFunction.checkSumData(bytes)) {
            Log.d(TAG, "数据校验未通过");
            if (otaUpgradeActive) {
                failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(), "OTA响应校验失败");
            } else {
                completeQueuedSend();
            }
            return;
        }

        // The payload is bytes 4 through length minus 2. For a 12-byte frame that is 7 bytes,
        // indexes 4 to 10.
        byte[] useData = new byte[bytes.length - 5];
        System.arraycopy(bytes, 4, useData, 0, useData.length);
        Log.d(TAG, "complete frame received, cmd=" + (bytes[3] & 0xFF));
        dispatchMakeIdResponse(bytes[3] & 0xFF, useData);
        // Runs after dispatch for every good frame except the device-initiated heartbeat, so
        // listeners see the reply before the next queued command is written.
        if ((bytes[3] & 0xFF) != 0x01) {
            completeQueuedSend();
        }
    }

    /**
     * 解析并分发电子钥匙返回指令
     *
     * @param cmd  返回指令
     * @param data 数据
     */
    private void dispatchMakeIdResponse(int cmd, byte[] data) {
        Log.d(TAG, "dispatchMakeIdResponse, cmd=" + cmd);
        switch (cmd) {
            case 0x01:
                // notifyLockConnectionChanged must compare against the previous heartbeat, so
                // heartEntity is replaced only after it returns.
                HeartEntity entity = protocol.dealHeartbeat(data);
                if (onHeartBeatListener != null) {
                    onHeartBeatListener.onHeartBeat(entity);
                }
                notifyLockConnectionChanged(entity);
                heartEntity = entity;
                break;
            case 0x02:
                // Parsed with no crypto parameters; the listener is skipped when parsing returns
                // null.
                ElectronicKeyInfo electronicKeyInfo = protocol.dealElectronicKeyState(data, null);
                if (onReadElectKeyInfoListener != null && electronicKeyInfo != null) {
                    onReadElectKeyInfoListener.onReadElectKeyInfo(electronicKeyInfo);
                }
                break;
            case 0xA1:
                // Stored even when null. On KY53E a parsed reply drives the second step of a
                // parked operation, and a pending threshold write takes priority over a pending
                // unlock.
                LockInfo a1LockInfo = protocol.dealLockSerialNumber(data);
                latestLockInfo = a1LockInfo;
                if (onReadSerialNoListener != null) {
                    if (a1LockInfo != null) {
                        onReadSerialNoListener.onReadLockSN(a1LockInfo);
                    } else {
                        onReadSerialNoListener.onReadLockSNError(-1, "");
                    }
                }
                if (a1LockInfo != null && currentKeyType == ElectronicKeyType.KY53E) {
                    if (hasPendingConfigCloseThreshold()) {
                        sendPendingKy53EConfigCloseThreshold(a1LockInfo);
                    } else if (pendingUnlockPassword != null) {
                        sendPendingKy53EUnlock(a1LockInfo);
                    }
                }
                break;
            case 0xA3:
            case 0xA5: {
                // The lock-side secret belongs to whichever two-step operation is parked.
                // Threshold wins, the same priority the A1 branch uses.
                String lockSmSecret = hasPendingConfigCloseThreshold()
                        ? pendingConfigCloseThresholdSmSecret
                        : pendingUnlockSmSecret;
                // Example: an A3 reply on KY53E is decoded lock-side with the parked secret. An A5
                // reply of any type, or an A3 reply on KY53N, uses the key-side resolver with no
                // explicit secret.
                boolean useElectronicKeyCrypto = shouldUseElectronicKeyCryptoForUnlockResponse(cmd, currentKeyType);
                ElectronicKeyCryptoResolver.Result openCloseResult = useElectronicKeyCrypto
                        ? resolveKy53NOpenCloseCryptoResult()
                        : resolveLockCryptoResult(lockSmSecret);
                logDecryptCommand(cmd == 0xA3 ? "A3-open-close-response" : "A5-open-close-response",
                        useElectronicKeyCrypto ? "key-side" : "lock-side",
                        useElectronicKeyCrypto ? resolveKy53NOpenCloseCryptoKeySource() : resolveLockCryptoKeySource(lockSmSecret),
                        openCloseResult, data);
                // Status 0x00 is success and 0xFF is reported as an unsupported device; any other
                // value reaches the listener as a failed result.
                int openCloseStatus = protocol.dealOpenLockStatus(data, openCloseResult);
                if (hasPendingConfigCloseThreshold()) {
                    // The threshold is copied before the pending state is cleared, so the callback
                    // reports the value that was sent.
                    int configuredThreshold = pendingConfigCloseThresholdMv;
                    clearPendingConfigCloseThresholdState();
                    if (onConfigCloseThresholdListener != null) {
                        if (openCloseStatus == 0xFF) {
                            onConfigCloseThresholdListener.onError(
                                    MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getCode(),
                                    MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getMsg());
                        } else {
                            onConfigCloseThresholdListener.onConfigCloseThreshold(openCloseStatus == 0x00, configuredThreshold);
                        }
                    }
                    break;
                }
                boolean isSuccess = openCloseStatus == 0x00;
                // For key-side replies the direction reported is the one the caller asked for; for
                // lock-side replies it is parsed from the frame. pendingUnlockIsOpen survives
                // clearPendingUnlockState, which does not touch that flag.
                boolean isOpen = useElectronicKeyCrypto ? pendingUnlockIsOpen : protocol.dealLockCmd(data, openCloseResult);
                clearPendingUnlockState();
                if (onUnlockListener != null) {
                    if (openCloseStatus == 0xFF) {
                        onUnlockListener.onError(MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getCode(), MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getMsg());
                    } else {
                        onUnlockListener.onUnlock(isSuccess, isOpen);
                    }
                }
                break;
            }
            case 0x09:
                // Uses the secret given to sendOfflineAuth, if any, otherwise the configured or
                // cached secrets. The parked secret is dropped after one reply.
                ElectronicKeyCryptoResolver.Result offlineAuthCryptoResult = resolveElectronicKeyCryptoResult(pendingOfflineAuthSmSecret);
                logDecryptCommand("09-send-offline-auth-response", "key-side", resolveElectronicKeyCryptoKeySource(pendingOfflineAuthSmSecret), offlineAuthCryptoResult, data);
                boolean sendSuccess = protocol.dealOfflineAuth(data, offlineAuthCryptoResult);
                pendingOfflineAuthSmSecret = null;
                if (onSendOfflineAuthListener != null) {
                    onSendOfflineAuthListener.onSendResult(sendSuccess);
                }
                break;
            case 0x0A:
                // Decoded with the secret parked by the last query or delete call, falling back to
                // the configured or cached secrets when none was parked.
                ElectronicKeyCryptoResolver.Result manageResult = resolveElectronicKeyCryptoResult(pendingManageOfflineAuthSmSecret);
                logDecryptCommand("0A-manage-offline-auth-response", "key-side", resolveElectronicKeyCryptoKeySource(pendingManageOfflineAuthSmSecret), manageResult, data);
                ManageOfflineAuthResult manageOfflineAuthResult = protocol.dealManageOfflineAuth(data, manageResult);
                if (onManageOfflineAuthListener != null) {
                    if (manageOfflineAuthResult != null) {
                        onManageOfflineAuthListener.onManageOfflineAuthResult(manageOfflineAuthResult);
                        // Progress tracking runs only when a listener is set, so query-all nodes
                        // are not collected without one.
                        notifyManageOfflineAuthProgress(manageOfflineAuthResult);
                    } else {
                        onManageOfflineAuthListener.onManageOfflineAuthError(-1, "管理离线授权响应解析失败");
                    }
                }
                // The parked secret is kept only for a successful reply that either finishes a
                // query-all or has operation type 2. Any other reply, including one that fails to
                // parse, clears it.
                if (manageOfflineAuthResult == null || !manageOfflineAuthResult.isSuccess()
                        || (!manageOfflineAuthResult.isQueryAllFinished() && manageOfflineAuthResult.getOperationType() != 2)) {
                    pendingManageOfflineAuthSmSecret = null;
                }
                break;
            case 0x05:
                // Cache logs arrive in pieces. A piece with entries only reports how many it held;
                // an empty or unparsable piece ends the read and delivers everything the protocol
                // has collected.
                ElectronicKeyCryptoResolver.Result cacheLogCryptoResult = resolveCurrentCryptoResult();
                logDecryptCommand("05-read-cache-log-response", "key-side", resolveElectronicKeyCryptoKeySource(null), cacheLogCryptoResult, data);
                List<LogNode> logs = protocol.dealReadCacheLog(data, cacheLogCryptoResult);
                if (onReadCacheLogListener != null) {
                    if (logs == null || logs.isEmpty()) {
                        onReadCacheLogListener.onReadCacheLog(protocol.getCacheLogs());
                        onReadCacheLogListener.onReadCacheLogFinish();
                    } else {
                        onReadCacheLogListener.onReadCacheLogProgress(logs.size());
                    }
                }
                break;
            case 0x10:
                ElectronicKeyCryptoResolver.Result enterOtaCryptoResult = resolveCurrentCryptoResult();
                logDecryptCommand("10-enter-ota-response", "key-side", resolveElectronicKeyCryptoKeySource(null), enterOtaCryptoResult, data);
                // The parsed result goes to the OTA state machine, which ignores it when no
                // upgrade is running.
                handleEnterOtaModeResponse(protocol.dealEnterOtaMode(data, enterOtaCryptoResult));
                break;
            case 0x11:
                ElectronicKeyCryptoResolver.Result otaPacketCryptoResult = resolveCurrentCryptoResult();
                logDecryptCommand("11-ota-packet-response", "key-side", resolveElectronicKeyCryptoKeySource(null), otaPacketCryptoResult, data);
                handleOtaPacketResponse(protocol.dealOtaPacket(data, otaPacketCryptoResult));
                break;
            case 0x06:
                ElectronicKeyCryptoResolver.Result rebootCryptoResult = resolveCurrentCryptoResult();
                logDecryptCommand("06-reboot-electronic-key-response", "key-side", resolveElectronicKeyCryptoKeySource(null), rebootCryptoResult, data);
                boolean rebootResult = protocol.dealRestart(data, rebootCryptoResult);
                if (onRebootKeyListener != null) {
                    onRebootKeyListener.onRebootKey(rebootResult);
                }
                break;
            case 0x07:
                ElectronicKeyCryptoResolver.Result syncTimeCryptoResult = resolveCurrentCryptoResult();
                logDecryptCommand("07-sync-time-response", "key-side", resolveElectronicKeyCryptoKeySource(null), syncTimeCryptoResult, data);
                SyncTimeResult syncTimeResult = protocol.dealSyncTime(data, syncTimeCryptoResult);
                if (onSyncTimeListener != null) {
                    onSyncTimeListener.onSyncTime(syncTimeResult.isSuccess(), syncTimeResult.getTimeSec());
                }
                break;
            case 0x08:
                ElectronicKeyCryptoResolver.Result clearCacheCryptoResult = resolveCurrentCryptoResult();
                logDecryptCommand("08-clear-cache-log-response", "key-side", resolveElectronicKeyCryptoKeySource(null), clearCacheCryptoResult, data);
                boolean clearCacheSuccess = protocol.dealClearCacheLog(data, clearCacheCryptoResult);
                if (onClearCacheLogListener != null) {
                    onClearCacheLogListener.onClearCacheLog(clearCacheSuccess);
                }
                break;
            case 0xA4:
            case 0xA7:
                // Both command codes are parsed the same way, with no crypto parameters.
                LockStateEntity lockStateEntity = protocol.dealLockState(data, null);
                if (onReadLockStateListener != null) {
                    onReadLockStateListener.onReadLockState(lockStateEntity);
                }
                break;
            case 0xA6:
                // A null parse result is reported to the listener as an error with code -1.
                LockFirmwareVersionInfo lockFirmwareVersionInfo = protocol.dealLockFirmwareVersion(data);
                if (onReadLockFirmwareVersionListener != null) {
                    if (lockFirmwareVersionInfo != null) {
                        onReadLockFirmwareVersionListener.onReadLockFirmwareVersion(lockFirmwareVersionInfo);
                    } else {
                        onReadLockFirmwareVersionListener.onReadLockFirmwareVersionError(-1, "锁芯版本响应长度不足48字节");
                    }
                }
                break;
            case 0xA9:
                LockProtocolVersionInfo lockProtocolVersionInfo = protocol.dealLockProtocolVersion(data);
                if (onReadLockProtocolVersionListener != null) {
                    onReadLockProtocolVersionListener.onReadLockProtocolVersion(lockProtocolVersionInfo);
                }
                break;
            default:
                // Unknown commands are only logged; dealMakeIdData still advances the queue
                // afterwards.
                Log.w(TAG, "未处理的指令响应：" + cmd);
                break;
        }
    }

    /**
     * 根据心跳判断当前门锁连接状态是否发生变化。
     * 锁芯状态为1时代表门锁已连接，为0时代表门锁未连接。
     *
     * @param currentHeartEntity 当前心跳事件对象
     */
    private void notifyLockConnectionChanged(HeartEntity currentHeartEntity) {
        // Reports changes only. The first heartbeat after a reset reports onConnected only if the
        // cylinder state is 1; later ones report only 0 to 1 and 1 to 0. Example: states 1, 1, 0
        // give onConnected, then nothing, then onDisconnected.
        if (onConnectLockListener == null) {
            return;
        }
        if (heartEntity == null) {
            if (currentHeartEntity.getLockCylinderState() == 1) {
                onConnectLockListener.onConnected(currentHeartEntity);
            }
            return;
        }
        if (currentHeartEntity.getLockCylinderState() == 1 && heartEntity.getLockCylinderState() == 0) {
            onConnectLockListener.onConnected(currentHeartEntity);
        } else if (currentHeartEntity.getLockCylinderState() == 0 && heartEntity.getLockCylinderState() == 1) {
            onConnectLockListener.onDisconnected(currentHeartEntity);
        }
    }

    /**
     * 把指令发送给队列
     *
     * @param data 数据
     */
    private void sendCommand(byte[] data) {
        // Single path for outgoing frames. During OTA only frames whose byte 3 is 0x10 or 0x11 get
        // through; other frames are dropped and their listener is not called.
        if (data == null || data.length == 0) {
            Log.w(TAG, "sendCommand ignored, empty data");
            return;
        }
        if (otaUpgradeActive && !isOtaCommand(data)) {
            Log.w(TAG, "sendCommand ignored, ota upgrade in progress");
            return;
        }
        if (isDebug) {
            Log.d(TAG, "sendCommand immediately");
            writeData(data);
            return;
        }
        // dataQueue guards both the queue and isSending. The head stays in the queue while in
        // flight and is removed only by completeQueuedSend.
        synchronized (dataQueue) {
            dataQueue.offer(data);
            Log.d(TAG, "enqueue command, queueSize=" + dataQueue.size());
            if (!isSending) {
                sendNextQueuedCommandLocked();
            }
        }
    }

    /**
     * 当前队列指令发送完成，发送下一指令
     */
    private void completeQueuedSend() {
        // Debug mode bypasses the queue, so there is nothing to complete.
        if (isDebug) {
            return;
        }
        synchronized (dataQueue) {
            // Removes the head, which is the frame just answered. With an empty queue, as when a
            // frame arrives with nothing sent, it only clears isSending.
            if (!dataQueue.isEmpty()) {
                dataQueue.poll();
            }
            isSending = false;
            Log.d(TAG, "completeQueuedSend, remain=" + dataQueue.size());
            sendNextQueuedCommandLocked();
        }
    }

    /**
     * 发送队列中的下一条指令
     */
    private void sendNextQueuedCommandLocked() {
        // Callers must hold the dataQueue lock, as both do. It peeks rather than polls, so the
        // head marks the command in flight.
        if (isSending || dataQueue.isEmpty()) {
            return;
        }
        byte[] data = dataQueue.peek();
        if (data == null) {
            return;
        }
        isSending = true;
        Log.d(TAG, "sendNextQueuedCommandLocked");
        writeData(data);
    }

    /**
     * 写入数据
     *
     * @param data 数据
     */
    private void writeData(byte[] data) {
        // With no link nothing is written. During OTA this ends the upgrade with a connection
        // failure.
        if (!isConnected() || connection == null) {
            Log.d(TAG, "设备未连接");
            if (otaUpgradeActive) {
                failOtaUpgrade(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        UUID serviceUUID = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
        UUID characteristicUUID = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
        RequestBuilderFactory factory = new RequestBuilderFactory();
        WriteCharacteristicBuilder writeCharacteristicBuilder = factory.getWriteCharacteristicBuilder(serviceUUID, characteristicUUID, data);
        // Frames longer than MAX_PACKET_SIZE are split by the library into chunks of that size, 5
        // ms apart, with 10 ms between requests, and each write waits for its result.
        writeCharacteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                .setPackageSize(Config.MAX_PACKET_SIZE)
                .setPackageWriteDelayMillis(5)
                .setRequestWriteDelayMillis(10)
                .setWaitWriteResult(true)
                .setWriteType(1)
                .build());
        Log.d(TAG, "Send data:" + StringUtils.toHex(data));
        connection.execute(writeCharacteristicBuilder.build());
    }

    /**
     * 重置事件与分包缓存
     */
    private void resetTransferState() {
        // Default reason used by disConnected and release.
        resetTransferState("OTA升级中断");
    }

    /**
     * 重置事件与分包缓存
     *
     * @param failReason OTA升级中断原因
     */
    private void resetTransferState(String failReason) {
        // Read before the OTA fields are cleared, so a failure is reported only for an upgrade
        // that was actually running.
        boolean wasOtaUpgradeActive = otaUpgradeActive;
        // Clears everything tied to the link: queue, frame buffer, heartbeat, last lock info, both
        // parked two-step operations, query-all progress and all OTA state.
        cancelOtaResponseTimeout();
        synchronized (dataQueue) {
            dataQueue.clear();
            isSending = false;
        }
        tempArray = null;
        heartEntity = null;
        latestLockInfo = null;
        clearPendingUnlockState();
        clearPendingConfigCloseThresholdState();
        queryAllOfflineAuthReceivedCount = 0;
        queryAllOfflineAuthNodes.clear();
        otaPacketQueue.clear();
        otaUpgradeActive = false;
        otaTotalPacketCount = 0;
        otaAckPacketCount = 0;
        otaPendingPacketIndex = 0;
        otaPendingCmd = 0;
        if (wasOtaUpgradeActive && onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(), failReason);
        }
        Log.d(TAG, "resetTransferState");
    }

    /**
     * Byte 3 holds the command, so frames of three bytes or fewer never count as OTA. 0x10 and
     * 0x11 are the two commands routed to the OTA handlers in dispatch.
     */
    private boolean isOtaCommand(byte[] data) {
        if (data.length <= 3) {
            return false;
        }
        int cmd = data[3] & 0xFF;
        return cmd == 0x10 || cmd == 0x11;
    }

    /**
     * Records the command byte as the awaited reply and starts the timeout before queuing, so the
     * wait includes any time the frame spends in the queue.
     */
    private void sendOtaCommand(byte[] data) {
        if (data == null || data.length <= 3) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(), MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getMsg());
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult();
        logEncryptedCommand(String.format("OTA-cmd-0x%02X", data[3] & 0xFF), "key-side", resolveElectronicKeyCryptoKeySource(null), result, data);
        otaPendingCmd = data[3] & 0xFF;
        startOtaResponseTimeout();
        sendCommand(data);
    }

    /**
     * Cancels first, so at most one timeout is pending at a time.
     */
    private void startOtaResponseTimeout() {
        cancelOtaResponseTimeout();
        otaTimeoutHandler.postDelayed(otaTimeoutRunnable, OTA_RESPONSE_TIMEOUT_MS);
    }

    private void cancelOtaResponseTimeout() {
        otaTimeoutHandler.removeCallbacks(otaTimeoutRunnable);
    }

    /**
     * Late replies after a failure or reset are ignored, because otaUpgradeActive is already
     * false.
     */
    private void handleEnterOtaModeResponse(boolean success) {
        if (!otaUpgradeActive) {
            return;
        }
        cancelOtaResponseTimeout();
        otaPendingCmd = 0;
        if (!success) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_MODE_ENTER_FAIL.getCode(), MkdElectronicKeyMenu.OTA_MODE_ENTER_FAIL.getMsg());
            return;
        }
        if (onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onEnterOtaMode();
        }
        // Starts the packet phase with the first queued packet.
        sendNextOtaPacket();
    }

    /**
     * Only the head packet is ever in flight. A good ack removes it and sends the next one, so
     * packets go out strictly in order.
     */
    private void handleOtaPacketResponse(OtaPacketResult result) {
        if (!otaUpgradeActive || result == null) {
            return;
        }
        cancelOtaResponseTimeout();
        otaPendingCmd = 0;
        if (!result.isSuccess()) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(), MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getMsg());
            return;
        }
        // The index check is skipped when either side is 0. Example: packet 3 is pending and the
        // reply says 4, so the upgrade fails; a reply that carries index 0 is accepted.
        if (result.getPacketIndex() > 0 && otaPendingPacketIndex > 0 && result.getPacketIndex() != otaPendingPacketIndex) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(),
                    "OTA响应包序号不匹配，expected=" + otaPendingPacketIndex + ", actual=" + result.getPacketIndex());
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
        // Example: with 21 packets, the 21st ack makes otaAckPacketCount equal
        // otaTotalPacketCount, so the loop stops here.
        if (otaAckPacketCount < otaTotalPacketCount && !otaPacketQueue.isEmpty()) {
            sendNextOtaPacket();
            return;
        }
        // OTA state is cleared before onSuccess, so the listener can send ordinary commands again
        // at once.
        otaPacketQueue.clear();
        otaUpgradeActive = false;
        otaTotalPacketCount = 0;
        otaAckPacketCount = 0;
        otaPendingPacketIndex = 0;
        otaPendingCmd = 0;
        if (onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onSuccess();
        }
    }

    /**
     * Unlike resetTransferState, this keeps the heartbeat and any parked unlock or threshold
     * state. It clears only the queue, the frame buffer and the OTA fields, then reports the given
     * code.
     */
    private void failOtaUpgrade(int errorCode, String errorMessage) {
        cancelOtaResponseTimeout();
        synchronized (dataQueue) {
            dataQueue.clear();
            isSending = false;
        }
        tempArray = null;
        otaPacketQueue.clear();
        otaUpgradeActive = false;
        otaTotalPacketCount = 0;
        otaAckPacketCount = 0;
        otaPendingPacketIndex = 0;
        otaPendingCmd = 0;
        if (onOtaUpgradeListener != null) {
            onOtaUpgradeListener.onFail(errorCode, errorMessage);
        }
    }

    /**
     * Packets are numbered from 1: the pending index is the number acknowledged so far plus one,
     * which matches packetIndex + 1 in buildOtaPackets.
     */
    private void sendNextOtaPacket() {
        if (!otaUpgradeActive || otaPacketQueue.isEmpty()) {
            return;
        }
        byte[] data = otaPacketQueue.peek();
        if (data == null) {
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getCode(), MkdElectronicKeyMenu.OTA_UPGRADE_FAIL.getMsg());
            return;
        }
        Log.d(TAG, "Send OTA packet size:" + data.length);
        otaPendingPacketIndex = otaAckPacketCount + 1;
        sendOtaCommand(data);
    }

    /**
     * Reads the whole file into memory in 4 KB chunks. Both streams are closed in finally, and an
     * IOException reaches the catch in upgradeFirmware.
     */
    private byte[] readFirmwareFile(File file) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        FileInputStream inputStream = new FileInputStream(file);
        try {
            int readSize;
            while ((readSize = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readSize);
            }
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    private List<byte[]> buildOtaPackets(byte[] firmwareData, ElectronicKeyCryptoResolver.Result result) {
        // Each packet keeps 15 bytes for the frame around its payload. Example: MAX_PACKET_SIZE
        // 509 gives 494-byte payloads, so 10000 bytes become (10000 + 493) / 494 = 21 packets,
        // twenty of 494 bytes and a last one of 120.
        int maxPayloadSize = Config.MAX_PACKET_SIZE - 15;
        List<byte[]> packets = new ArrayList<>();
        // Empty firmware, or a packet size of 15 or less, gives an empty list, which
        // upgradeFirmware reports as an invalid packet size.
        if (firmwareData == null || firmwareData.length == 0 || maxPayloadSize <= 0) {
            return packets;
        }
        int packetCount = (firmwareData.length + maxPayloadSize - 1) / maxPayloadSize;
        for (int packetIndex = 0; packetIndex < packetCount; packetIndex++) {
            int start = packetIndex * maxPayloadSize;
            int end = Math.min(start + maxPayloadSize, firmwareData.length);
            byte[] payload = new byte[end - start];
            System.arraycopy(firmwareData, start, payload, 0, payload.length);
            // Every packet is built with the same crypto result, resolved once when the upgrade
            // starts.
            packets.add(protocol.getOtaPacketCmd(packetIndex + 1, packetCount, payload, result));
        }
        return packets;
    }

    /**
     * Re-applies the current name, so a new preferred type takes effect without reconnecting.
     */
    private void refreshCurrentProtocol() {
        applyDeviceProfile(currentDeviceName);
    }

    private void updateCurrentDeviceProfile(Device device) {
        applyDeviceProfile(device == null ? null : device.getName());
    }

    /**
     * Detection by name runs first, and a preferredKeyType other than UNKNOWN overrides it. The
     * factory may return a protocol for a different type; currentKeyType still holds the resolved
     * type, and the logs below record the fallback.
     */
    private void applyDeviceProfile(String deviceName) {
        currentDeviceName = deviceName;
        ElectronicKeyType resolvedType = ElectronicKeyTypeResolver.resolve(deviceName);
        if (preferredKeyType != ElectronicKeyType.UNKNOWN) {
            resolvedType = preferredKeyType;
        }
        currentKeyType = resolvedType;
        protocol = ElectronicKeyProtocolFactory.create(currentKeyType);
        if (currentKeyType == ElectronicKeyType.UNKNOWN) {
            Log.i(TAG, "device type unresolved, fallback protocol=" + protocol.getKeyType()
                    + ", deviceName=" + deviceName);
        } else if (protocol.getKeyType() != currentKeyType) {
            Log.i(TAG, "device type=" + currentKeyType + ", current protocol fallback to "
                    + protocol.getKeyType() + ", deviceName=" + deviceName);
        } else {
            Log.i(TAG, "device type=" + currentKeyType + ", protocol=" + protocol.getKeyType()
                    + ", deviceName=" + deviceName);
        }
    }

    /**
     * 心跳回调函数
     */
    private OnHeartBeatListener onHeartBeatListener;

    /**
     * 设置心跳回调
     *
     * @param l 心跳回调
     */
    public void setOnHeartBeatListener(OnHeartBeatListener l) {
        this.onHeartBeatListener = l;
    }

    /**
     * 已废弃，心跳由设备主动上报
     *
     * @param uid 业务侧设备ID
     */
    @Deprecated
    public void sendHeart(String uid) {
        // Sends nothing; the listener hears only about the not-connected case.
        if (!isConnected()) {
            if (onHeartBeatListener != null) {
                onHeartBeatListener.onHeartBeatFail(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        Log.i(TAG, "sendHeart ignored, heartbeat is reported by device");
    }

    /**
     * 读取缓存记录回调
     */
    private OnReadCacheLogListener onReadCacheLogListener;

    /**
     * 设置读取缓存记录回调
     *
     * @param l 读取缓存记录回调
     */
    public void setOnReadCacheLogListener(OnReadCacheLogListener l) {
        this.onReadCacheLogListener = l;
    }

    /**
     * 读取缓存记录
     *
     * @param uid 业务侧设备ID
     */
    public void readCacheLog(String uid) {
        // Clears the protocol's collected logs before anything else, even when the call then
        // fails, so a new read never mixes with an older one.
        protocol.clearCacheLogs();
        if (!isConnected()) {
            if (onReadCacheLogListener != null) {
                onReadCacheLogListener.onReadCacheLogError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        Log.i(TAG, "readCacheLog");
        // Key-side crypto from the configured or cached secrets. An invalid result stops here with
        // DYNAMIC_KEY_ERROR and nothing is queued; rebootKey, syncTime and clearCacheLog follow
        // the same pattern.
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult();
        if (!result.isValid()) {
            if (onReadCacheLogListener != null) {
                onReadCacheLogListener.onReadCacheLogError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
            return;
        }
        byte[] bytes = protocol.getReadCacheLogCmd(uid, result);
        logEncryptedCommand("05-read-cache-log", "key-side", resolveElectronicKeyCryptoKeySource(null), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 读取缓存记录
     *
     * @param uid 业务侧设备ID
     * @param l   读取缓存记录回调
     */
    public void readCacheLog(String uid, OnReadCacheLogListener l) {
        this.onReadCacheLogListener = l;
        this.readCacheLog(uid);
    }

    /**
     * 重启电子钥匙回调
     */
    private OnRebootKeyListener onRebootKeyListener;

    /**
     * 设置重启电子钥匙回调
     *
     * @param l 重启电子钥匙回调
     */
    public void setOnRebootKeyListener(OnRebootKeyListener l) {
        this.onRebootKeyListener = l;
    }

    /**
     * 重启电子钥匙
     *
     * @param uid 业务侧设备ID
     */
    public void rebootKey(String uid) {
        if (!isConnected()) {
            if (onRebootKeyListener != null) {
                onRebootKeyListener.onFail(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        Log.i(TAG, "rebootKey");
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult();
        if (!result.isValid()) {
            if (onRebootKeyListener != null) {
                onRebootKeyListener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
            return;
        }
        // The 0x06 reply is reported through onRebootKey with the parsed result.
        byte[] bytes = protocol.getRestartCmd(uid, result);
        logEncryptedCommand("06-reboot-electronic-key", "key-side", resolveElectronicKeyCryptoKeySource(null), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 重启电子钥匙
     *
     * @param uid 业务侧设备ID
     * @param l   重启电子钥匙回调
     */
    public void rebootKey(String uid, OnRebootKeyListener l) {
        this.onRebootKeyListener = l;
        this.rebootKey(uid);
    }

    /**
     * 同步时间回调
     */
    private OnSyncTimeListener onSyncTimeListener;

    /**
     * 设置同步时间回调
     *
     * @param l 同步时间回调
     */
    public void setOnSyncTimeListener(OnSyncTimeListener l) {
        this.onSyncTimeListener = l;
    }

    /**
     * 同步时间
     *
     * @param timeSec 时间戳（单位秒）
     */
    public void syncTime(long timeSec) {
        if (!isConnected()) {
            if (onSyncTimeListener != null) {
                onSyncTimeListener.onSyncTimeError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        Log.i(TAG, "syncTime: " + timeSec);
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult();
        if (!result.isValid()) {
            if (onSyncTimeListener != null) {
                onSyncTimeListener.onSyncTimeError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
            return;
        }
        // timeSec goes to the protocol unchanged; the 0x07 reply reports success and the time
        // value it carries.
        byte[] bytes = protocol.getSyncTimeCmd(timeSec, result);
        logEncryptedCommand("07-sync-time", "key-side", resolveElectronicKeyCryptoKeySource(null), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 同步时间
     *
     * @param timeSec 时间戳（单位秒）
     * @param l       同步时间回调
     */
    public void syncTime(long timeSec, OnSyncTimeListener l) {
        this.onSyncTimeListener = l;
        this.syncTime(timeSec);
    }

    /**
     * 清空缓存记录回调
     */
    private OnClearCacheLogListener onClearCacheLogListener;

    /**
     * 设置清空缓存记录回调
     *
     * @param l 清空缓存记录回调
     */
    public void setOnClearCacheLogListener(OnClearCacheLogListener l) {
        this.onClearCacheLogListener = l;
    }

    /**
     * 清空缓存记录
     *
     * @param uid 业务侧设备ID
     */
    public void clearCacheLog(String uid) {
        if (!isConnected()) {
            if (onClearCacheLogListener != null) {
                onClearCacheLogListener.onClearCacheLogFail(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        Log.i(TAG, "clearCacheLog");
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult();
        if (!result.isValid()) {
            if (onClearCacheLogListener != null) {
                onClearCacheLogListener.onClearCacheLogFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
            return;
        }
        byte[] bytes = protocol.getClearCacheLogCmd(uid, result);
        logEncryptedCommand("08-clear-cache-log", "key-side", resolveElectronicKeyCryptoKeySource(null), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 清空缓存记录
     *
     * @param uid 业务侧设备ID
     * @param l   清空缓存记录回调
     */
    public void clearCacheLog(String uid, OnClearCacheLogListener l) {
        this.onClearCacheLogListener = l;
        this.clearCacheLog(uid);
    }

    /**
     * 信息交互回调
     */
    private OnExchangeKeyListener onExchangeKeyListener;

    /**
     * 设置信息交互回调
     *
     * @param l 信息交互回调
     */
    public void setOnExchangeKeyListener(OnExchangeKeyListener l) {
        this.onExchangeKeyListener = l;
    }

    /**
     * 信息交互，直接返回当前解析出的Key
     *
     * @param uid 业务侧设备ID
     */
    public void exchangeKey(String uid) {
        exchangeKey(uid, (String) null);
    }

    /**
     * 信息交互，直接返回当前解析出的Key
     *
     * @param uid                   业务侧设备ID
     * @param electronicKeySmSecret 电子钥匙smSecret
     */
    public void exchangeKey(String uid, String electronicKeySmSecret) {
        // No frame is written. The key is resolved locally, preferring an explicit secret, and
        // returned through the listener. It still needs a link and a heartbeat with cylinder state
        // 1, and heartEntity is passed to the resolver.
        if (!isConnected()) {
            if (onExchangeKeyListener != null) {
                onExchangeKeyListener.onFail(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
            if (onExchangeKeyListener != null) {
                onExchangeKeyListener.onFail(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            }
            return;
        }
        Log.i(TAG, "exchangeKey deprecated path");
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult(electronicKeySmSecret);
        if (onExchangeKeyListener != null) {
            if (result.isValid()) {
                onExchangeKeyListener.onExchangeKey(result.getKeyBytes());
            } else {
                onExchangeKeyListener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
        }
    }

    /**
     * 信息交互，直接返回当前解析出的Key
     *
     * @param uid 业务侧设备ID
     * @param l   信息交互回调
     */
    public void exchangeKey(String uid, OnExchangeKeyListener l) {
        this.onExchangeKeyListener = l;
        exchangeKey(uid);
    }

    /**
     * 信息交互，直接返回当前解析出的Key
     *
     * @param uid                   业务侧设备ID
     * @param electronicKeySmSecret 电子钥匙smSecret
     * @param l                     信息交互回调
     */
    public void exchangeKey(String uid, String electronicKeySmSecret, OnExchangeKeyListener l) {
        this.onExchangeKeyListener = l;
        exchangeKey(uid, electronicKeySmSecret);
    }

    /**
     * 开关锁回调
     */
    private OnUnlockListener onUnlockListener;

    /**
     * 设置闭锁阈值回调
     */
    private OnConfigCloseThresholdListener onConfigCloseThresholdListener;

    /**
     * 设置开关锁回调
     *
     * @param l 开关锁回调
     */
    public void setOnUnlockListener(OnUnlockListener l) {
        this.onUnlockListener = l;
    }

    /**
     * 设置闭锁阈值回调
     *
     * @param l 设置闭锁阈值回调
     */
    public void setOnConfigCloseThresholdListener(OnConfigCloseThresholdListener l) {
        this.onConfigCloseThresholdListener = l;
    }

    /**
     * 开关锁
     *
     * @param password 蓝牙密码
     * @param isOpen   true：开锁，false：关锁
     */
    public void unlock(String password, boolean isOpen) {
        unlock(password, isOpen, (String) null);
    }

    /**
     * 开关锁
     *
     * @param password              蓝牙密码
     * @param isOpen                true：开锁，false：关锁
     * @param electronicKeySmSecret smSecret
     */
    public void unlock(String password, boolean isOpen, String electronicKeySmSecret) {
        // Checks run in order: link, non-empty password, password format for the current protocol.
        // The KY53E branch also needs a heartbeat with the cylinder connected.
        if (!isConnected()) {
            if (onUnlockListener != null) {
                onUnlockListener.onError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        if (TextUtils.isEmpty(password)) {
            if (onUnlockListener != null) {
                onUnlockListener.onError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
            }
            return;
        }
        byte[] pwdBytes = StringUtils.toByteArray(password, "");
        if (!protocol.isLockPasswordValid(pwdBytes)) {
            if (onUnlockListener != null) {
                onUnlockListener.onError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
            }
            return;
        }
        // KY53E needs the lock's random value first. The request is parked, any parked threshold
        // write is dropped, and a plaintext A1 serial-number read is queued; its reply triggers
        // sendPendingKy53EUnlock.
        if (currentKeyType == ElectronicKeyType.KY53E) {
            clearPendingConfigCloseThresholdState();
            if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
                if (onUnlockListener != null) {
                    onUnlockListener.onError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
                }
                return;
            }
            pendingUnlockPassword = password;
            pendingUnlockIsOpen = isOpen;
            // This overload has no uid, so the ID built from the device address or name is used.
            pendingUnlockUid = buildCurrentDeviceId();
            pendingUnlockSmSecret = sanitizeSmSecret(electronicKeySmSecret);
            Log.i(TAG, "unlock after read lock SN, isOpen=" + isOpen);
            byte[] serialNumberCmd = protocol.getLockSerialNumberCmd(resolvePendingUnlockUid());
            logPlainCommand("A1-read-lock-sn-before-unlock", serialNumberCmd);
            sendCommand(serialNumberCmd);
            return;
        }
        // Other key types send one A5 frame at once, with key-side crypto and the raw password
        // bytes, and the reply is decoded with the same resolver.
        ElectronicKeyCryptoResolver.Result result = resolveKy53NOpenCloseCryptoResult();
        if (!result.isValid()) {
            if (onUnlockListener != null) {
                onUnlockListener.onError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
            return;
        }
        Log.i(TAG, "unlock with resolved crypto mode, isOpen=" + isOpen);
        // Recorded because, for key-side replies, the reply handler reports this value to onUnlock
        // rather than a parsed one.
        pendingUnlockIsOpen = isOpen;
        pendingUnlockSmSecret = sanitizeSmSecret(electronicKeySmSecret);
        byte[] bytes = protocol.getOpenLockCmd(pwdBytes, isOpen, result);
        logEncryptedCommand("A5-open-close", "key-side", resolveKy53NOpenCloseCryptoKeySource(), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 开关锁
     *
     * @param password 蓝牙密码
     * @param isOpen   true：开锁，false：关锁
     * @param l        开关锁回调
     */
    public void unlock(String password, boolean isOpen, OnUnlockListener l) {
        this.onUnlockListener = l;
        unlock(password, isOpen);
    }

    /**
     * 开关锁
     *
     * @param password              蓝牙密码
     * @param isOpen                true：开锁，false：关锁
     * @param electronicKeySmSecret smSecret
     * @param l                     开关锁回调
     */
    public void unlock(String password, boolean isOpen, String electronicKeySmSecret, OnUnlockListener l) {
        this.onUnlockListener = l;
        unlock(password, isOpen, electronicKeySmSecret);
    }

    /**
     * 开关锁
     *
     * @param uid      业务侧设备ID
     * @param password 蓝牙密码
     * @param isOpen   true：开锁，false：关锁
     * @param l        开关锁回调
     */
    public void unlock(String uid, String password, boolean isOpen, OnUnlockListener l) {
        unlock(uid, password, isOpen, null, l);
    }

    /**
     * 开关锁
     *
     * @param uid                   业务侧设备ID
     * @param password              蓝牙密码
     * @param isOpen                true：开锁，false：关锁
     * @param electronicKeySmSecret smSecret
     * @param l                     开关锁回调
     */
    public void unlock(String uid, String password, boolean isOpen, String electronicKeySmSecret, OnUnlockListener l) {
        // Same two-step flow as the shorter overload, but with the caller's uid; the listener is
        // replaced first. Other key types fall through to the overload without uid.
        this.onUnlockListener = l;
        if (currentKeyType == ElectronicKeyType.KY53E) {
            // The parked threshold is cleared before the link check, so even a call that fails
            // here cancels a parked threshold write.
            clearPendingConfigCloseThresholdState();
            if (!isConnected()) {
                if (onUnlockListener != null) {
                    onUnlockListener.onError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
                }
                return;
            }
            if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
                if (onUnlockListener != null) {
                    onUnlockListener.onError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
                }
                return;
            }
            if (TextUtils.isEmpty(password)) {
                if (onUnlockListener != null) {
                    onUnlockListener.onError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
                }
                return;
            }
            byte[] pwdBytes = StringUtils.toByteArray(password, "");
            if (!protocol.isLockPasswordValid(pwdBytes)) {
                if (onUnlockListener != null) {
                    onUnlockListener.onError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
                }
                return;
            }
            pendingUnlockPassword = password;
            pendingUnlockIsOpen = isOpen;
            // An empty uid falls back to the device-derived ID in resolvePendingUnlockUid.
            pendingUnlockUid = uid;
            pendingUnlockSmSecret = sanitizeSmSecret(electronicKeySmSecret);
            Log.i(TAG, "unlock after read lock SN, isOpen=" + isOpen);
            byte[] serialNumberCmd = protocol.getLockSerialNumberCmd(resolvePendingUnlockUid());
            logPlainCommand("A1-read-lock-sn-before-unlock", serialNumberCmd);
            sendCommand(serialNumberCmd);
            return;
        }
        unlock(password, isOpen, electronicKeySmSecret);
    }

    /**
     * 设置KY53E电子钥匙的关锁阈值。
     *
     * @param password 蓝牙密码
     * @param mv       关锁阈值，范围0~65535，单位mV
     */
    public void configCloseThreshold(String password, int mv) {
        configCloseThreshold(password, mv, (String) null);
    }

    /**
     * 设置KY53E电子钥匙的关锁阈值。
     * 锁侧加解密只使用本次传入的smSecret。
     *
     * @param password     蓝牙设备密码
     * @param mv           关锁阈值，0~65535，单位mV
     * @param lockSmSecret 锁侧smSecret
     */
    public void configCloseThreshold(String password, int mv, String lockSmSecret) {
        // KY53E only. Checks run: key type, link, heartbeat with the cylinder connected, password,
        // then range. Each failure also clears any parked threshold through
        // notifyConfigCloseThresholdError.
        if (currentKeyType != ElectronicKeyType.KY53E) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getCode(), MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getMsg());
            return;
        }
        if (!isConnected()) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            return;
        }
        if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            return;
        }
        if (TextUtils.isEmpty(password)) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
            return;
        }
        byte[] pwdBytes = StringUtils.toByteArray(password, "");
        if (!protocol.isLockPasswordValid(pwdBytes)) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
            return;
        }
        if (!isCloseThresholdValid(mv)) {
            notifyConfigCloseThresholdError(-1, "关锁阈值范围需为0-65535mV");
            return;
        }
        // Only one two-step operation is parked at a time, so a pending unlock is dropped here,
        // just as unlock drops a pending threshold.
        clearPendingUnlockState();
        pendingConfigCloseThresholdPassword = password;
        pendingConfigCloseThresholdMv = mv;
        pendingConfigCloseThresholdUid = buildCurrentDeviceId();
        // Lock-side crypto uses only this secret. If it is null or blank,
        // sendPendingKy53EConfigCloseThreshold fails with an error once the A1 reply arrives.
        pendingConfigCloseThresholdSmSecret = sanitizeSmSecret(lockSmSecret);
        byte[] serialNumberCmd = protocol.getLockSerialNumberCmd(resolvePendingConfigCloseThresholdUid());
        logPlainCommand("A1-read-lock-sn-before-config-threshold", serialNumberCmd);
        sendCommand(serialNumberCmd);
    }

    /**
     * 设置KY53E电子钥匙的关锁阈值。
     *
     * @param password 蓝牙设备密码
     * @param mv       关锁阈值，0~65535，单位mV
     * @param l        设置闭锁阈值回调
     */
    public void configCloseThreshold(String password, int mv, OnConfigCloseThresholdListener l) {
        this.onConfigCloseThresholdListener = l;
        configCloseThreshold(password, mv);
    }

    /**
     * 设置KY53E电子钥匙的关锁阈值。
     *
     * @param password     蓝牙设备密码
     * @param mv           关锁阈值，0~65535，单位mV
     * @param lockSmSecret 锁侧smSecret
     * @param l            设置闭锁阈值回调
     */
    public void configCloseThreshold(String password, int mv, String lockSmSecret, OnConfigCloseThresholdListener l) {
        this.onConfigCloseThresholdListener = l;
        configCloseThreshold(password, mv, lockSmSecret);
    }

    /**
     * 设置KY53E电子钥匙的关锁阈值。
     *
     * @param uid      业务侧设备ID
     * @param password 蓝牙设备密码
     * @param mv       关锁阈值，0~65535，单位mV
     * @param l        设置闭锁阈值回调
     */
    public void configCloseThreshold(String uid, String password, int mv, OnConfigCloseThresholdListener l) {
        configCloseThreshold(uid, password, mv, null, l);
    }

    /**
     * 设置KY53E电子钥匙的关锁阈值。
     *
     * @param uid          业务侧设备ID
     * @param password     蓝牙设备密码
     * @param mv           关锁阈值，0~65535，单位mV
     * @param lockSmSecret 锁侧smSecret
     * @param l            设置闭锁阈值回调
     */
    public void configCloseThreshold(String uid, String password, int mv, String lockSmSecret, OnConfigCloseThresholdListener l) {
        // Same flow as the overload without uid, but the caller's uid is parked instead of the
        // device-derived one; an empty uid still falls back to it later.
        this.onConfigCloseThresholdListener = l;
        if (currentKeyType != ElectronicKeyType.KY53E) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getCode(), MkdElectronicKeyMenu.UNSUPPORTED_DEVICE.getMsg());
            return;
        }
        if (!isConnected()) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            return;
        }
        if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            return;
        }
        if (TextUtils.isEmpty(password)) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
            return;
        }
        byte[] pwdBytes = StringUtils.toByteArray(password, "");
        if (!protocol.isLockPasswordValid(pwdBytes)) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getMsg());
            return;
        }
        if (!isCloseThresholdValid(mv)) {
            notifyConfigCloseThresholdError(-1, "关锁阈值范围需为0-65535mV");
            return;
        }
        clearPendingUnlockState();
        pendingConfigCloseThresholdPassword = password;
        pendingConfigCloseThresholdMv = mv;
        pendingConfigCloseThresholdUid = uid;
        pendingConfigCloseThresholdSmSecret = sanitizeSmSecret(lockSmSecret);
        byte[] serialNumberCmd = protocol.getLockSerialNumberCmd(resolvePendingConfigCloseThresholdUid());
        logPlainCommand("A1-read-lock-sn-before-config-threshold", serialNumberCmd);
        sendCommand(serialNumberCmd);
    }

    /**
     * Second step of a KY53E unlock, called from the A1 reply. A missing lock random, a missing
     * password or no lock-side secret clears the parked unlock and reports DYNAMIC_KEY_ERROR.
     */
    private void sendPendingKy53EUnlock(LockInfo lockInfo) {
        if (lockInfo == null || TextUtils.isEmpty(lockInfo.getLockRandom()) || TextUtils.isEmpty(pendingUnlockPassword)) {
            clearPendingUnlockState();
            if (onUnlockListener != null) {
                onUnlockListener.onError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), "A3缺少锁随机码");
            }
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveLockCryptoResult(pendingUnlockSmSecret);
        if (!result.isValid()) {
            clearPendingUnlockState();
            if (onUnlockListener != null) {
                onUnlockListener.onError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
            return;
        }
        // 前4字节为锁随机码，后4字节为密码
        byte[] randomData = new byte[8];
        // Each part is cut to 4 bytes, and a shorter part leaves zeros. Example: if the lock
        // random converts to 2 bytes, indexes 2 and 3 stay 0.
        byte[] lockRandomBytes = StringUtils.toByteArray(lockInfo.getLockRandom(), "");
        byte[] passwordBytes = StringUtils.toByteArray(pendingUnlockPassword, "");
        System.arraycopy(lockRandomBytes, 0, randomData, 0, Math.min(4, lockRandomBytes.length));
        System.arraycopy(passwordBytes, 0, randomData, 4, Math.min(4, passwordBytes.length));
        byte[] bytes = protocol.getOpenLockCmd(randomData, pendingUnlockIsOpen, result);
        logEncryptedCommand("A3-open-close", "lock-side", resolveLockCryptoKeySource(pendingUnlockSmSecret), result, bytes);
        // The parked state stays until the A3 reply, which reads the parked secret to decode it.
        sendCommand(bytes);
    }

    /**
     * Threshold version of sendPendingKy53EUnlock, building the same 8-byte block. Errors clear
     * the parked threshold through notifyConfigCloseThresholdError.
     */
    private void sendPendingKy53EConfigCloseThreshold(LockInfo lockInfo) {
        if (lockInfo == null || TextUtils.isEmpty(lockInfo.getLockRandom()) || TextUtils.isEmpty(pendingConfigCloseThresholdPassword)) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), "A3缺少锁随机码");
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveLockCryptoResult(pendingConfigCloseThresholdSmSecret);
        if (!result.isValid()) {
            notifyConfigCloseThresholdError(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            return;
        }
        byte[] randomData = new byte[8];
        byte[] lockRandomBytes = StringUtils.toByteArray(lockInfo.getLockRandom(), "");
        byte[] passwordBytes = StringUtils.toByteArray(pendingConfigCloseThresholdPassword, "");
        System.arraycopy(lockRandomBytes, 0, randomData, 0, Math.min(4, lockRandomBytes.length));
        System.arraycopy(passwordBytes, 0, randomData, 4, Math.min(4, passwordBytes.length));
        byte[] bytes = protocol.getConfigCloseThresholdCmd(randomData, pendingConfigCloseThresholdMv, result);
        logEncryptedCommand("A3-config-close-threshold", "lock-side", resolveLockCryptoKeySource(pendingConfigCloseThresholdSmSecret), result, bytes);
        sendCommand(bytes);
    }

    /**
     * Key-side resolution with no explicit secret.
     */
    private ElectronicKeyCryptoResolver.Result resolveCurrentCryptoResult() {
        return resolveElectronicKeyCryptoResult(null);
    }

    private ElectronicKeyCryptoResolver.Result resolveCurrentCryptoResult(String electronicKeySmSecret) {
        return resolveElectronicKeyCryptoResult(electronicKeySmSecret);
    }

    /**
     * A5响应或KY53N电子钥匙使用电子钥匙侧加解密，其余使用锁侧加解密
     */
    static boolean shouldUseElectronicKeyCryptoForUnlockResponse(int cmd, ElectronicKeyType keyType) {
        // Example: an A3 reply with a KY53E key gives false, so it is decoded lock-side. An A5
        // reply of any type, or an A3 reply with KY53N, gives true.
        return cmd == 0xA5 || keyType == ElectronicKeyType.KY53N;
    }

    private ElectronicKeyCryptoResolver.Result resolveElectronicKeyCryptoResult() {
        return resolveElectronicKeyCryptoResult(null);
    }

    /**
     * 依次使用显式传入的smSecret、业务侧配置的Key、缓存的smSecret解析加解密参数
     */
    private ElectronicKeyCryptoResolver.Result resolveElectronicKeyCryptoResult(String explicitSmSecret) {
        // Order: a non-blank explicit secret, then a non-empty configured key with its mode, then
        // electronicKeySmSecret, then smSecret. With no explicit secret and no configured key, an
        // empty electronicKeySmSecret falls through to smSecret.
        String explicitElectronicKeySmSecret = sanitizeSmSecret(explicitSmSecret);
        if (explicitElectronicKeySmSecret != null) {
            return ElectronicKeyCryptoResolver.resolve(heartEntity, explicitElectronicKeySmSecret);
        }
        if (!TextUtils.isEmpty(configuredElectronicKeyCryptoKey)) {
            return ElectronicKeyCryptoResolver.resolveConfigured(
                    configuredElectronicKeyEncryptMode,
                    configuredElectronicKeyCryptoKey);
        }
        String fallbackElectronicKeySmSecret =
                !TextUtils.isEmpty(electronicKeySmSecret) ? electronicKeySmSecret : smSecret;
        return ElectronicKeyCryptoResolver.resolve(heartEntity, fallbackElectronicKeySmSecret);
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
     * Like the key-side resolver but with no explicit secret: configured key first, then
     * electronicKeySmSecret, then the legacy smSecret. It is static, with every input passed in.
     */
    static ElectronicKeyCryptoResolver.Result resolveKy53NOpenCloseCryptoResult(
            HeartEntity heartEntity,
            int configuredEncryptMode,
            String configuredCryptoKey,
            String electronicKeySmSecret,
            String legacySmSecret) {
        if (!isEmpty(configuredCryptoKey)) {
            return ElectronicKeyCryptoResolver.resolveConfigured(
                    configuredEncryptMode,
                    configuredCryptoKey);
        }
        String keySmSecret = isEmpty(electronicKeySmSecret) ? legacySmSecret : electronicKeySmSecret;
        return ElectronicKeyCryptoResolver.resolve(heartEntity, keySmSecret);
    }

    private ElectronicKeyCryptoResolver.Result resolveLockCryptoResult() {
        return resolveLockCryptoResult(null);
    }

    /**
     * The lock side accepts only an explicit secret. With none, an error result is returned and
     * the caller reports its message.
     */
    private ElectronicKeyCryptoResolver.Result resolveLockCryptoResult(String lockSmSecret) {
        String explicitLockSmSecret = sanitizeSmSecret(lockSmSecret);
        if (explicitLockSmSecret == null) {
            return ElectronicKeyCryptoResolver.Result.error("A3缺少锁侧smSecret");
        }
        return ElectronicKeyCryptoResolver.resolveLock(heartEntity, explicitLockSmSecret);
    }

    /**
     * Names the source in the same order resolveElectronicKeyCryptoResult uses, for log lines
     * only; "missing" means every source is empty.
     */
    private String resolveElectronicKeyCryptoKeySource(String electronicKeySmSecret) {
        if (sanitizeSmSecret(electronicKeySmSecret) != null) {
            return "explicit";
        }
        if (!TextUtils.isEmpty(configuredElectronicKeyCryptoKey)) {
            return "configured";
        }
        if (!TextUtils.isEmpty(this.electronicKeySmSecret)) {
            return "cachedElectronicKeySmSecret";
        }
        if (!TextUtils.isEmpty(smSecret)) {
            return "legacySmSecret";
        }
        return "missing";
    }

    private String resolveKy53NOpenCloseCryptoKeySource() {
        return resolveKy53NOpenCloseCryptoKeySource(
                configuredElectronicKeyCryptoKey, electronicKeySmSecret, smSecret);
    }

    /**
     * Follows the order of resolveKy53NOpenCloseCryptoResult, for log labels only.
     */
    static String resolveKy53NOpenCloseCryptoKeySource(
            String configuredCryptoKey,
            String electronicKeySmSecret,
            String legacySmSecret) {
        if (!isEmpty(configuredCryptoKey)) {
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
     * A plain null or zero-length test, so whitespace counts as non-empty here, unlike
     * sanitizeSmSecret.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private String resolveLockCryptoKeySource(String lockSmSecret) {
        return sanitizeSmSecret(lockSmSecret) != null ? "explicitLockSmSecret" : "missing";
    }

    private String resolvePendingUnlockUid() {
        return !TextUtils.isEmpty(pendingUnlockUid) ? pendingUnlockUid : buildCurrentDeviceId();
    }

    private String resolvePendingConfigCloseThresholdUid() {
        return !TextUtils.isEmpty(pendingConfigCloseThresholdUid) ? pendingConfigCloseThresholdUid : buildCurrentDeviceId();
    }

    /**
     * 由蓝牙MAC地址（无地址时取设备名）生成16位设备ID，不足补'0'
     */
    private String buildCurrentDeviceId() {
        // Example: a 17-character address with colons shrinks to 12 characters, then four '0's
        // bring it to 16. A name longer than 16 is cut to its first 16 characters, and with no
        // device the result is sixteen '0's.
        String id = "";
        if (bleDevice != null) {
            if (!TextUtils.isEmpty(bleDevice.getAddress())) {
                id = bleDevice.getAddress().replace(":", "");
            } else {
                id = bleDevice.getName();
            }
        }
        if (id == null) {
            id = "";
        }
        StringBuilder uid = new StringBuilder(id);
        while (uid.length() < 16) {
            uid.append('0');
        }
        return uid.substring(0, 16);
    }

    private void logPlainCommand(String commandName, byte[] data) {
        Log.i(TAG, "send " + commandName + ", mode=PLAINTEXT, data=" + safeHex(data));
    }

    private void logEncryptedCommand(String commandName, String side, String keySource,
                                     ElectronicKeyCryptoResolver.Result result, byte[] data) {
        Log.i(TAG, "send " + commandName + ", " + buildCryptoLogSuffix(side, keySource, result)
                + ", data=" + safeHex(data));
    }

    private void logDecryptCommand(String commandName, String side, String keySource,
                                   ElectronicKeyCryptoResolver.Result result, byte[] data) {
        Log.i(TAG, "recv " + commandName + ", " + buildCryptoLogSuffix(side, keySource, result)
                + ", encryptedPayload=" + safeHex(data));
    }

    /**
     * Leaves pendingUnlockIsOpen alone. A non-null password alone marks an unlock as parked for
     * the A1 handler.
     */
    private void clearPendingUnlockState() {
        pendingUnlockPassword = null;
        pendingUnlockUid = null;
        pendingUnlockSmSecret = null;
    }

    private void clearPendingConfigCloseThresholdState() {
        // mv -1 together with a null password makes hasPendingConfigCloseThreshold false.
        pendingConfigCloseThresholdMv = -1;
        pendingConfigCloseThresholdPassword = null;
        pendingConfigCloseThresholdUid = null;
        pendingConfigCloseThresholdSmSecret = null;
    }

    /**
     * Both the password and a non-negative value are needed, so a threshold of 0 still counts as
     * pending.
     */
    private boolean hasPendingConfigCloseThreshold() {
        return pendingConfigCloseThresholdPassword != null
                && pendingConfigCloseThresholdMv >= 0;
    }

    /**
     * Turns null, empty and blank secrets into null, so callers need only one null check; other
     * values are trimmed.
     */
    private String sanitizeSmSecret(String smSecret) {
        if (smSecret == null) {
            return null;
        }
        String sanitized = smSecret.trim();
        return sanitized.isEmpty() ? null : sanitized;
    }

    /**
     * Clears the parked threshold before reporting, so no error path leaves anything for a later
     * A1 reply to act on.
     */
    private void notifyConfigCloseThresholdError(int code, String message) {
        clearPendingConfigCloseThresholdState();
        if (onConfigCloseThresholdListener != null) {
            onConfigCloseThresholdListener.onError(code, message);
        }
    }

    /**
     * A crypto failure also drops the parked manage-offline-auth secret.
     */
    private void notifyManageOfflineAuthCryptoError(ElectronicKeyCryptoResolver.Result result) {
        pendingManageOfflineAuthSmSecret = null;
        if (onManageOfflineAuthListener != null) {
            onManageOfflineAuthListener.onManageOfflineAuthError(
                    MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(),
                    result.getErrorMessage());
        }
    }

    /**
     * 发送离线授权回调
     */
    private OnSendOfflineAuthListener onSendOfflineAuthListener;

    /**
     * 设置发送离线授权回调
     *
     * @param l 发送离线授权回调
     */
    public void setOnSendOfflineAuthListener(OnSendOfflineAuthListener l) {
        this.onSendOfflineAuthListener = l;
    }

    /**
     * 发送离线授权
     *
     * @param authNode 离线授权节点
     */
    public void sendOfflineAuth(AuthNode authNode) {
        sendOfflineAuth(authNode, (String) null);
    }

    /**
     * 发送离线授权
     *
     * @param authNode              离线授权节点
     * @param electronicKeySmSecret 电子钥匙smSecret
     */
    public void sendOfflineAuth(AuthNode authNode, String electronicKeySmSecret) {
        if (!isConnected()) {
            if (onSendOfflineAuthListener != null) {
                onSendOfflineAuthListener.onFail(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult(electronicKeySmSecret);
        if (!result.isValid()) {
            if (onSendOfflineAuthListener != null) {
                onSendOfflineAuthListener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
            }
            return;
        }
        // Parked only after the crypto check passes, and only if non-blank; the 0x09 reply handler
        // resolves with it.
        pendingOfflineAuthSmSecret = sanitizeSmSecret(electronicKeySmSecret);
        Log.i(TAG, "sendOfflineAuth");
        byte[] bytes = protocol.getOfflineAuthCmd(authNode, result);
        logEncryptedCommand("09-send-offline-auth", "key-side", resolveElectronicKeyCryptoKeySource(electronicKeySmSecret), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 发送离线授权
     *
     * @param authNode 离线授权节点
     * @param l        发送离线授权回调
     */
    public void sendOfflineAuth(AuthNode authNode, OnSendOfflineAuthListener l) {
        this.onSendOfflineAuthListener = l;
        sendOfflineAuth(authNode);
    }

    /**
     * 发送离线授权
     *
     * @param authNode              离线授权节点
     * @param electronicKeySmSecret 电子钥匙smSecret
     * @param l                     发送离线授权回调
     */
    public void sendOfflineAuth(AuthNode authNode, String electronicKeySmSecret, OnSendOfflineAuthListener l) {
        this.onSendOfflineAuthListener = l;
        sendOfflineAuth(authNode, electronicKeySmSecret);
    }

    /**
     * 管理离线授权回调
     */
    private OnManageOfflineAuthListener onManageOfflineAuthListener;

    /**
     * 设置管理离线授权回调
     *
     * @param l 管理离线授权回调
     */
    public void setOnManageOfflineAuthListener(OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
    }

    /**
     * 查询指定的离线授权
     *
     * @param nid 离线授权位置
     */
    public void queryOfflineAuth(int nid) {
        queryOfflineAuth(nid, (String) null);
    }

    /**
     * 查询指定的离线授权
     *
     * @param nid                   离线授权位置
     * @param electronicKeySmSecret 电子钥匙smSecret
     */
    public void queryOfflineAuth(int nid, String electronicKeySmSecret) {
        // All manage operations share one listener and one parked secret, so starting a new one
        // replaces the secret of any reply still outstanding.
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult(electronicKeySmSecret);
        if (!result.isValid()) {
            notifyManageOfflineAuthCryptoError(result);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(electronicKeySmSecret);
        Log.i(TAG, "queryOfflineAuth, nid=" + nid);
        byte[] bytes = protocol.getManageOfflineAuthQueryCmd(nid, result);
        logEncryptedCommand("0A-query-offline-auth", "key-side", resolveElectronicKeyCryptoKeySource(electronicKeySmSecret), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 查询指定的离线授权
     *
     * @param nid 离线授权位置
     * @param l   管理离线授权回调
     */
    public void queryOfflineAuth(int nid, OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        queryOfflineAuth(nid);
    }

    /**
     * 查询指定的离线授权
     *
     * @param nid                   离线授权位置
     * @param electronicKeySmSecret 电子钥匙smSecret
     * @param l                     管理离线授权回调
     */
    public void queryOfflineAuth(int nid, String electronicKeySmSecret, OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        queryOfflineAuth(nid, electronicKeySmSecret);
    }

    /**
     * 查询全部离线授权
     */
    public void queryAllOfflineAuth() {
        queryAllOfflineAuth((String) null);
    }

    /**
     * 查询全部离线授权
     *
     * @param electronicKeySmSecret 电子钥匙smSecret
     */
    public void queryAllOfflineAuth(String electronicKeySmSecret) {
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult(electronicKeySmSecret);
        if (!result.isValid()) {
            notifyManageOfflineAuthCryptoError(result);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(electronicKeySmSecret);
        // Query-all progress starts from zero for every new query-all.
        queryAllOfflineAuthReceivedCount = 0;
        queryAllOfflineAuthNodes.clear();
        Log.i(TAG, "queryAllOfflineAuth");
        byte[] bytes = protocol.getManageOfflineAuthQueryAllCmd(result);
        logEncryptedCommand("0A-query-all-offline-auth", "key-side", resolveElectronicKeyCryptoKeySource(electronicKeySmSecret), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 查询全部离线授权
     *
     * @param l 管理离线授权回调
     */
    public void queryAllOfflineAuth(OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        queryAllOfflineAuth();
    }

    /**
     * 查询全部离线授权
     *
     * @param electronicKeySmSecret 电子钥匙smSecret
     * @param l                     管理离线授权回调
     */
    public void queryAllOfflineAuth(String electronicKeySmSecret, OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        queryAllOfflineAuth(electronicKeySmSecret);
    }

    /**
     * 删除指定的离线授权
     *
     * @param nid 离线授权位置
     */
    public void deleteOfflineAuth(int nid) {
        deleteOfflineAuth(nid, (String) null);
    }

    /**
     * 删除指定的离线授权
     *
     * @param nid                   离线授权位置
     * @param electronicKeySmSecret 电子钥匙smSecret
     */
    public void deleteOfflineAuth(int nid, String electronicKeySmSecret) {
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult(electronicKeySmSecret);
        if (!result.isValid()) {
            notifyManageOfflineAuthCryptoError(result);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(electronicKeySmSecret);
        Log.i(TAG, "deleteOfflineAuth, nid=" + nid);
        byte[] bytes = protocol.getManageOfflineAuthDeleteCmd(nid, result);
        logEncryptedCommand("0A-delete-offline-auth", "key-side", resolveElectronicKeyCryptoKeySource(electronicKeySmSecret), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 删除指定的离线授权
     *
     * @param nid 离线授权位置
     * @param l   管理离线授权回调
     */
    public void deleteOfflineAuth(int nid, OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        deleteOfflineAuth(nid);
    }

    /**
     * 删除指定的离线授权
     *
     * @param nid                   离线授权位置
     * @param electronicKeySmSecret 电子钥匙smSecret
     * @param l                     管理离线授权回调
     */
    public void deleteOfflineAuth(int nid, String electronicKeySmSecret, OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        deleteOfflineAuth(nid, electronicKeySmSecret);
    }

    /**
     * 删除所有离线授权
     */
    public void deleteAllOfflineAuth() {
        deleteAllOfflineAuth((String) null);
    }

    /**
     * 删除所有离线授权
     *
     * @param electronicKeySmSecret 电子钥匙smSecret
     */
    public void deleteAllOfflineAuth(String electronicKeySmSecret) {
        if (!checkManageOfflineAuthReady()) {
            return;
        }
        ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult(electronicKeySmSecret);
        if (!result.isValid()) {
            notifyManageOfflineAuthCryptoError(result);
            return;
        }
        pendingManageOfflineAuthSmSecret = sanitizeSmSecret(electronicKeySmSecret);
        Log.i(TAG, "deleteAllOfflineAuth");
        byte[] bytes = protocol.getManageOfflineAuthDeleteAllCmd(result);
        logEncryptedCommand("0A-delete-all-offline-auth", "key-side", resolveElectronicKeyCryptoKeySource(electronicKeySmSecret), result, bytes);
        sendCommand(bytes);
    }

    /**
     * 删除所有离线授权
     *
     * @param l 管理离线授权回调
     */
    public void deleteAllOfflineAuth(OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        deleteAllOfflineAuth();
    }

    /**
     * 删除所有离线授权
     *
     * @param electronicKeySmSecret 电子钥匙smSecret
     * @param l                     管理离线授权回调
     */
    public void deleteAllOfflineAuth(String electronicKeySmSecret, OnManageOfflineAuthListener l) {
        this.onManageOfflineAuthListener = l;
        deleteAllOfflineAuth(electronicKeySmSecret);
    }

    /**
     * Only the link is checked; unlike the lock reads, no heartbeat is needed.
     */
    private boolean checkManageOfflineAuthReady() {
        if (isConnected()) {
            return true;
        }
        if (onManageOfflineAuthListener != null) {
            onManageOfflineAuthListener.onManageOfflineAuthError(
                    MkdElectronicKeyMenu.CONNECT_FAIL.getCode(),
                    MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
        }
        return false;
    }

    /**
     * Only query-all replies count. Example with total 3: replies with indexes 1, 2, 3 report 1/3,
     * 2/3, 3/3 and collect three nodes; the finishing reply then reports 3/3 and delivers a copy
     * of the list. A failed reply or a total of 0 ends the query with what was collected.
     */
    private void notifyManageOfflineAuthProgress(ManageOfflineAuthResult result) {
        if (!result.isQueryAllOperation()) {
            return;
        }
        int total = result.getTotalCount();
        if (result.isQueryAllFinished()) {
            // The total is raised to the number of nodes collected, so progress never shows more
            // received than the total.
            onManageOfflineAuthListener.onManageOfflineAuthProgress(
                    queryAllOfflineAuthNodes.size(),
                    Math.max(total, queryAllOfflineAuthNodes.size()));
            onManageOfflineAuthListener.onManageOfflineAuthFinish(new ArrayList<>(queryAllOfflineAuthNodes));
            queryAllOfflineAuthReceivedCount = 0;
            queryAllOfflineAuthNodes.clear();
            return;
        }
        if (result.isSuccess() && total > 0) {
            if (result.getAuthNode() != null) {
                queryAllOfflineAuthNodes.add(result.getAuthNode());
            }
            queryAllOfflineAuthReceivedCount++;
            // The device's index is preferred; an index of 0 falls back to the local count of
            // replies.
            int current = result.getCurrentIndex() > 0
                    ? result.getCurrentIndex()
                    : queryAllOfflineAuthReceivedCount;
            onManageOfflineAuthListener.onManageOfflineAuthProgress(current, total);
            return;
        }
        onManageOfflineAuthListener.onManageOfflineAuthProgress(
                queryAllOfflineAuthReceivedCount,
                Math.max(total, 0));
        onManageOfflineAuthListener.onManageOfflineAuthFinish(new ArrayList<>(queryAllOfflineAuthNodes));
        queryAllOfflineAuthReceivedCount = 0;
        queryAllOfflineAuthNodes.clear();
    }

    /**
     * 读取锁芯SN回调
     */
    private OnReadSerialNoListener onReadSerialNoListener;

    /**
     * 设置读取锁芯SN回调
     *
     * @param l 读取锁芯SN回调
     */
    public void setOnReadSerialNoListener(OnReadSerialNoListener l) {
        this.onReadSerialNoListener = l;
    }

    /**
     * 读取锁芯SN
     *
     * @param uid 业务侧设备ID
     */
    public void readSerialNo(String uid) {
        // Plaintext A1 request that needs a heartbeat with the cylinder connected. Its reply also
        // feeds any parked KY53E operation, so a manual read while one is parked triggers that
        // second step.
        if (!isConnected()) {
            if (onReadSerialNoListener != null) {
                onReadSerialNoListener.onReadLockSNError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
            if (onReadSerialNoListener != null) {
                onReadSerialNoListener.onReadLockSNError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            }
            return;
        }
        Log.i(TAG, "readSerialNo");
        byte[] bytes = protocol.getLockSerialNumberCmd(uid);
        logPlainCommand("A1-read-lock-sn", bytes);
        sendCommand(bytes);
    }

    /**
     * 读取锁芯SN
     *
     * @param uid 业务侧设备ID
     * @param l   读取锁芯SN回调
     */
    public void readSerialNo(String uid, OnReadSerialNoListener l) {
        this.onReadSerialNoListener = l;
        readSerialNo(uid);
    }

    /**
     * 读电子钥匙信息回调
     */
    private OnReadElectKeyInfoListener onReadElectKeyInfoListener;

    /**
     * 设置读电子钥匙信息回调
     *
     * @param l 读电子钥匙信息回调
     */
    public void setOnReadElectKeyInfoListener(OnReadElectKeyInfoListener l) {
        this.onReadElectKeyInfoListener = l;
    }

    /**
     * 读电子钥匙信息
     *
     * @param uid 业务侧设备ID
     */
    public void readElectKeyInfo(String uid) {
        if (!isConnected()) {
            if (onReadElectKeyInfoListener != null) {
                onReadElectKeyInfoListener.onReadElectKeyInfoError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        Log.i(TAG, "readElectKeyInfo");
        // Plaintext request built with no crypto parameters; unlike the lock reads, no heartbeat
        // is needed.
        byte[] bytes = protocol.getElectronicKeyStateCmd(uid, null);
        logPlainCommand("02-read-electronic-key-info", bytes);
        sendCommand(bytes);
    }

    /**
     * 读电子钥匙信息
     *
     * @param uid 业务侧设备ID
     * @param l   读电子钥匙信息回调
     */
    public void readElectKeyInfo(String uid, OnReadElectKeyInfoListener l) {
        this.onReadElectKeyInfoListener = l;
        readElectKeyInfo(uid);
    }

    /**
     * 读取门锁状态回调
     */
    private OnReadLockStateListener onReadLockStateListener;
    /**
     * 读取锁芯协议版本回调
     */
    private OnReadLockProtocolVersionListener onReadLockProtocolVersionListener;
    /**
     * 读取锁芯版本回调
     */
    private OnReadLockFirmwareVersionListener onReadLockFirmwareVersionListener;

    /**
     * 设置读取门锁状态回调
     *
     * @param l 读取门锁状态回调
     */
    public void setOnReadLockStateListener(OnReadLockStateListener l) {
        this.onReadLockStateListener = l;
    }

    /**
     * 设置读取锁芯协议版本回调
     *
     * @param l 读取锁芯协议版本回调
     */
    public void setOnReadLockProtocolVersionListener(OnReadLockProtocolVersionListener l) {
        this.onReadLockProtocolVersionListener = l;
    }

    /**
     * 设置读取锁芯版本回调
     *
     * @param l 读取锁芯版本回调
     */
    public void setOnReadLockFirmwareVersionListener(OnReadLockFirmwareVersionListener l) {
        this.onReadLockFirmwareVersionListener = l;
    }

    /**
     * 读取门锁状态
     *
     * @param uid 业务侧设备ID
     */
    public void readLockState(String uid) {
        if (!isConnected()) {
            if (onReadLockStateListener != null) {
                onReadLockStateListener.onReadLockStateError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        Log.i(TAG, "readLockState");
        // Does not check the heartbeat; replies arrive as command 0xA4 or 0xA7.
        byte[] bytes = protocol.getLockStateCmd(uid, null);
        logPlainCommand("A4/A7-read-lock-state", bytes);
        sendCommand(bytes);
    }

    /**
     * 读取门锁状态
     *
     * @param uid 业务侧设备ID
     * @param l   读取门锁状态回调
     */
    public void readLockState(String uid, OnReadLockStateListener l) {
        this.onReadLockStateListener = l;
        readLockState(uid);
    }

    /**
     * 读取锁芯协议版本
     */
    public void readLockProtocolVersion() {
        if (!isConnected()) {
            if (onReadLockProtocolVersionListener != null) {
                onReadLockProtocolVersionListener.onReadLockProtocolVersionError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
            if (onReadLockProtocolVersionListener != null) {
                onReadLockProtocolVersionListener.onReadLockProtocolVersionError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            }
            return;
        }
        Log.i(TAG, "readLockProtocolVersion");
        byte[] bytes = protocol.getLockProtocolVersionCmd();
        logPlainCommand("A9-read-lock-protocol-version", bytes);
        sendCommand(bytes);
    }

    /**
     * 读取锁芯协议版本
     *
     * @param l 读取锁芯协议版本回调
     */
    public void readLockProtocolVersion(OnReadLockProtocolVersionListener l) {
        this.onReadLockProtocolVersionListener = l;
        readLockProtocolVersion();
    }

    /**
     * 读取锁芯版本
     */
    public void readLockFirmwareVersion() {
        if (!isConnected()) {
            if (onReadLockFirmwareVersionListener != null) {
                onReadLockFirmwareVersionListener.onReadLockFirmwareVersionError(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        if (heartEntity == null || heartEntity.getLockCylinderState() == 0) {
            if (onReadLockFirmwareVersionListener != null) {
                onReadLockFirmwareVersionListener.onReadLockFirmwareVersionError(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getMsg());
            }
            return;
        }
        byte[] bytes = protocol.getLockFirmwareVersionCmd();
        logPlainCommand("A6-read-lock-firmware-version", bytes);
        sendCommand(bytes);
    }

    /**
     * 读取锁芯版本
     *
     * @param l 读取锁芯版本回调
     */
    public void readLockFirmwareVersion(OnReadLockFirmwareVersionListener l) {
        this.onReadLockFirmwareVersionListener = l;
        readLockFirmwareVersion();
    }

    /**
     * 锁连接状态回调（锁芯状态为1时为已连接，为0时为未连接）
     */
    private OnConnectLockListener onConnectLockListener;

    /**
     * 设置锁连接状态回调
     *
     * @param l 锁连接状态回调
     */
    public void setOnConnectLockListener(OnConnectLockListener l) {
        this.onConnectLockListener = l;
    }

    /**
     * OTA升级回调
     */
    private OnOtaUpgradeListener onOtaUpgradeListener;

    /**
     * 设置OTA升级回调
     *
     * @param l OTA升级回调
     */
    public void setOnOtaUpgradeListener(OnOtaUpgradeListener l) {
        this.onOtaUpgradeListener = l;
    }

    /**
     * 以默认固件版本信息执行OTA固件升级
     *
     * @param firmwareFile OTA固件文件
     */
    public void upgradeFirmware(File firmwareFile) {
        upgradeFirmware(firmwareFile, "1.0", "1.0");
    }

    /**
     * 执行OTA固件升级
     *
     * @param firmwareFile    OTA固件文件
     * @param hardwareVersion 硬件版本号
     * @param appVersion      APP版本号
     */
    public void upgradeFirmware(File firmwareFile, String hardwareVersion, String appVersion) {
        // Refuses to start if there is no link, an upgrade is running, a queued command is still
        // in flight, or the file is missing, is not a regular file or is empty. Each refusal goes
        // to onFail and changes no state.
        if (!isConnected()) {
            if (onOtaUpgradeListener != null) {
                onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.CONNECT_FAIL.getCode(), MkdElectronicKeyMenu.CONNECT_FAIL.getMsg());
            }
            return;
        }
        if (otaUpgradeActive) {
            if (onOtaUpgradeListener != null) {
                onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_BUSY.getCode(), MkdElectronicKeyMenu.OTA_BUSY.getMsg());
            }
            return;
        }
        synchronized (dataQueue) {
            if (isSending || !dataQueue.isEmpty()) {
                if (onOtaUpgradeListener != null) {
                    onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_BUSY.getCode(), "当前存在未完成指令，请稍后重试OTA升级");
                }
                return;
            }
        }
        if (firmwareFile == null || !firmwareFile.exists() || !firmwareFile.isFile() || firmwareFile.length() <= 0) {
            if (onOtaUpgradeListener != null) {
                onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_FILE_INVALID.getCode(), MkdElectronicKeyMenu.OTA_FILE_INVALID.getMsg());
            }
            return;
        }
        try {
            // The firmware is read, and crypto resolved, before any OTA state is set, so a failure
            // here leaves no upgrade running.
            byte[] firmwareData = readFirmwareFile(firmwareFile);
            ElectronicKeyCryptoResolver.Result result = resolveCurrentCryptoResult();
            if (!result.isValid()) {
                if (onOtaUpgradeListener != null) {
                    onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.DYNAMIC_KEY_ERROR.getCode(), result.getErrorMessage());
                }
                return;
            }
            List<byte[]> packets = buildOtaPackets(firmwareData, result);
            if (packets.isEmpty()) {
                if (onOtaUpgradeListener != null) {
                    onOtaUpgradeListener.onFail(MkdElectronicKeyMenu.OTA_PACKET_SIZE_INVALID.getCode(),
                            MkdElectronicKeyMenu.OTA_PACKET_SIZE_INVALID.getMsg());
                }
                return;
            }
            // State is set before the enter command is queued: sendCommand drops non-OTA frames
            // only while otaUpgradeActive is true, and the reply handlers ignore replies while it
            // is false.
            otaUpgradeActive = true;
            otaTotalPacketCount = packets.size();
            otaAckPacketCount = 0;
            otaPendingPacketIndex = 0;
            otaPendingCmd = 0;
            otaPacketQueue.clear();
            otaPacketQueue.addAll(packets);
            // First phase: command 0x10 with the version strings. Its reply starts the packet
            // phase.
            sendOtaCommand(protocol.getEnterOtaModeCmd(hardwareVersion, appVersion, result));
        } catch (IOException e) {
            // Uses failOtaUpgrade, so onFail is reported even though no upgrade state was set yet.
            failOtaUpgrade(MkdElectronicKeyMenu.OTA_FILE_INVALID.getCode(), e.getMessage());
        }
    }

    /**
     * 以默认固件版本信息执行OTA固件升级
     *
     * @param firmwarePath OTA固件文件路径
     */
    public void upgradeFirmware(String firmwarePath) {
        // An empty path becomes a null file, which the file check reports as OTA_FILE_INVALID.
        upgradeFirmware(TextUtils.isEmpty(firmwarePath) ? null : new File(firmwarePath));
    }

    /**
     * 执行OTA固件升级
     *
     * @param firmwarePath    OTA固件文件路径
     * @param hardwareVersion 硬件版本号
     * @param appVersion      APP版本号
     */
    public void upgradeFirmware(String firmwarePath, String hardwareVersion, String appVersion) {
        upgradeFirmware(TextUtils.isEmpty(firmwarePath) ? null : new File(firmwarePath), hardwareVersion, appVersion);
    }

    /**
     * 以默认固件版本信息执行OTA固件升级
     *
     * @param firmwareFile OTA固件文件
     * @param l            OTA升级回调
     */
    public void upgradeFirmware(File firmwareFile, OnOtaUpgradeListener l) {
        this.onOtaUpgradeListener = l;
        upgradeFirmware(firmwareFile);
    }

    /**
     * 执行OTA固件升级
     *
     * @param firmwareFile    OTA固件文件
     * @param hardwareVersion 硬件版本号
     * @param appVersion      APP版本号
     * @param l               OTA升级回调
     */
    public void upgradeFirmware(File firmwareFile, String hardwareVersion, String appVersion, OnOtaUpgradeListener l) {
        this.onOtaUpgradeListener = l;
        upgradeFirmware(firmwareFile, hardwareVersion, appVersion);
    }

    /**
     * 以默认固件版本信息执行OTA固件升级
     *
     * @param firmwarePath OTA固件文件路径
     * @param l            OTA升级回调
     */
    public void upgradeFirmware(String firmwarePath, OnOtaUpgradeListener l) {
        this.onOtaUpgradeListener = l;
        upgradeFirmware(firmwarePath);
    }

    /**
     * 执行OTA固件升级
     *
     * @param firmwarePath    OTA固件文件路径
     * @param hardwareVersion 硬件版本号
     * @param appVersion      APP版本号
     * @param l               OTA升级回调
     */
    public void upgradeFirmware(String firmwarePath, String hardwareVersion, String appVersion, OnOtaUpgradeListener l) {
        this.onOtaUpgradeListener = l;
        upgradeFirmware(firmwarePath, hardwareVersion, appVersion);
    }

    /**
     * Upper-case hex with no separators, used only to build the masked key string; empty input
     * gives an empty string.
     */
    private static String bytesToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Prints "null" for a missing frame instead of passing null to StringUtils.toHex.
     */
    private static String safeHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        return StringUtils.toHex(data, " ");
    }

    /**
     * Shows at most the first and last four characters. Example: a 32-character hex key prints as
     * its first four, "...", and its last four. Values shorter than 8 print only their length, and
     * blank ones print "empty".
     */
    static String maskSecretForLog(String value) {
        if (value == null) {
            return "null";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "empty";
        }
        if (trimmed.length() < 8) {
            return "len=" + trimmed.length();
        }
        return trimmed.substring(0, 4) + "..." + trimmed.substring(trimmed.length() - 4);
    }

    /**
     * Example: "scope=key-side, mode=<mode name>, keySource=configured, key=<masked>". A null or
     * invalid result, or one with no mode, prints mode=INVALID and the error message instead of
     * the key.
     */
    static String buildCryptoLogSuffix(
            String side,
            String keySource,
            ElectronicKeyCryptoResolver.Result result) {
        StringBuilder builder = new StringBuilder();
        builder.append("scope=").append(side).append(", mode=");
        if (result == null || !result.isValid() || result.getMode() == null) {
            builder.append("INVALID, keySource=").append(keySource)
                    .append(", error=").append(result == null ? "null" : result.getErrorMessage());
            return builder.toString();
        }
        builder.append(result.getMode().name())
                .append(", keySource=").append(keySource)
                .append(", key=").append(maskSecretForLog(bytesToHex(result.getKeyBytes())));
        return builder.toString();
    }

    /**
     * 校验关锁阈值范围
     *
     * @param mv 关锁阈值（mV）
     * @return true-取值合法，false-取值非法
     */
    private boolean isCloseThresholdValid(int mv) {
        // 0 to 65535 is the unsigned 16-bit range.
        return mv >= 0 && mv <= 65535;
    }


}
