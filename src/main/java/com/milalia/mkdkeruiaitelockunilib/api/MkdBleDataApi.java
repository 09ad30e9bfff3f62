/*
 * Runs one BLE lock session on top of the blelibrary DefaultBLE framework. It scans, connects one
 * device at a time, picks a lock protocol from the device name once services are discovered,
 * negotiates the MTU and then turns on notifications. Operations such as opening a lock or HNTT
 * key negotiation ask the current BleLockProtocol for a ProtocolAction. handleProtocolAction
 * writes that action's packets and, when the action is finished or has failed, hands its result to
 * the pending callback. Notifications come back through onCharacteristicChanged, which either
 * passes HNTT data straight to the protocol or first rebuilds 0xfa-prefixed frames, and feeds the
 * result into the same handler. All state lives in the singleton, and resetState clears it when
 * the session device disconnects.
 */
package com.milalia.mkdkeruiaitelockunilib.api;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanSettings;

import com.milalia.blelibrary.ConnectionConfiguration;
import com.milalia.blelibrary.DefaultBLE;
import com.milalia.blelibrary.Poster.RunOn;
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
import com.milalia.blelibrary.utils.StringUtils;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttDeviceLog;
import com.milalia.mkdkeruiaitelockunilib.entity.KeRuiAiTeLockType;
import com.milalia.mkdkeruiaitelockunilib.entity.OpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.ProtocolAction;
import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;
import com.milalia.mkdkeruiaitelockunilib.listener.HnttDeviceLogCallback;
import com.milalia.mkdkeruiaitelockunilib.listener.MkdBleConnectListener;
import com.milalia.mkdkeruiaitelockunilib.listener.MkdDataCallback;
import com.milalia.mkdkeruiaitelockunilib.protocol.BleLockProtocol;
import com.milalia.mkdkeruiaitelockunilib.protocol.BleLockProtocolFactory;
import com.milalia.mkdkeruiaitelockunilib.protocol.hntt.HnttLockProtocol;
import com.milalia.mkdkeruiaitelockunilib.utils.Config;
import com.milalia.mkdkeruiaitelockunilib.utils.FunctionUtils;
import com.milalia.mkdkeruiaitelockunilib.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * MKD BLE 数据 API — 协议调度器
 *
 * 职责：
 * 1. BLE 连接管理（扫描、连接、断开）
 * 2. 设备类型识别（通过设备名称自动判断）
 * 3. 协议路由（通过 BleLockProtocolFactory 获取对应锁的协议实现）
 * 4. MTU 协商 + 写队列驱动
 *
 * 除 MJSJG 通知帧的重组外，各锁品牌的协议细节（指令构建、解析）由各自的 BleLockProtocol 实现类处理。
 */
public class MkdBleDataApi implements EventObserver {
    /**
     * Log tag used by every LogUtils call in this class.
     */
    private final static String TAG = "MkdBleDataApi";
    /**
     * Created lazily by getInstance; the object that init registers as library observer is this
     * same instance, so all events reach the one shared state.
     */
    private static MkdBleDataApi instance;
    /**
     * Handle returned by DefaultBLE.connect in connectDevice; MTU, notification and write requests
     * all run on it. It is not cleared on disconnect, so the write methods also check
     * isDeviceConnect.
     */
    private Connection connection;
    /**
     * Device of the current session, set just before connect is called; isCurrentSessionDevice
     * compares its address with disconnect events and isDeviceConnect reads its connection state.
     */
    private Device device;

    // 扫描监听器
    private ScanListener scanListener;
    // 类型识别相关（抽取自设备名称）
    private KeRuiAiTeLockType currentLockType;
    /**
     * Filled from the device name at SERVICE_DISCOVERED and set back to null when the session
     * device disconnects.
     */
    private String currentDeviceName;     // 当前连接设备名称
    // 协议实例引用
    private BleLockProtocol currentProtocol;

    // 连接状态监听器
    private MkdBleConnectListener mkdBleConnectListener;
    /**
     * Callback for operations other than opening (key negotiation, sendHnttCommand);
     * notifyOperationResult uses it only when openLockCallback is null.
     */
    private MkdDataCallback protocolCallback;
    /**
     * Callback of the latest openLock call; it takes precedence over protocolCallback in
     * notifyOperationResult and is cleared once a result is delivered or the session device
     * disconnects.
     */
    private MkdDataCallback openLockCallback;
    // HNTT 设备日志回调
    private HnttDeviceLogCallback hnttDeviceLogCallback;
    // 当前开门请求
    private OpenLockRequest pendingOpenLockRequest;
    // 协议写队列
    private List<byte[]> pendingProtocolWrites;
    /**
     * Position of the next packet in pendingProtocolWrites; drainWriteQueue advances it and
     * clearPendingRequest puts it back to 0.
     */
    private int currentWriteIndex;
    // 缓存的门锁ID（用于后续操作）
    private String cachedHnttLockId;

    // MJSJG 分包缓冲
    private byte[] tempArray;

    // MJSJG 协议常量
    private static final byte MJSJG_PREFIX = (byte) 0xfa;

    /**
     * The lock type starts as UNKNOWN, so openLock and the HNTT entry points reject calls until a
     * connected device has been resolved; currentProtocol stays null until the first
     * SERVICE_DISCOVERED.
     */
    private MkdBleDataApi() {
        // 初始状态为未知
        currentLockType = KeRuiAiTeLockType.UNKNOWN;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two first callers from both constructing one.
     */
    public static MkdBleDataApi getInstance() {
        if (instance == null) {
            synchronized (MkdBleDataApi.class) {
                if (instance == null) {
                    instance = new MkdBleDataApi();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 BLE 框架
     */
    public void init(Application application) {
        // Must run before the other API calls, because they use DefaultBLE.getInstance() and
        // events only reach this object after registerObserver below.
        LogUtils.LOG_I(TAG, "init start");
        // Balanced scan mode with a 15000 ms default scan period; startScanDevice later overwrites
        // the period for each scan it starts.
        ScanConfiguration builder = new ScanConfiguration()
                .setScanSettings(new ScanSettings
                        .Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .build())
                .setScanPeriodMillis(15000)
                .setAcceptSysConnectedDevice(false);
        // The builder is told that the @Observe annotation is not required and that observer
        // methods default to ThreadMode.BACKGROUND; the callbacks below that carry
        // @RunOn(ThreadMode.POSTING) ask for the posting thread instead.
        DefaultBLE ble = DefaultBLE.getBuilder()
                .setScanConfiguration(builder)
                .setObserveAnnotationRequired(false)
                .setMethodDefaultThreadMode(ThreadMode.BACKGROUND)
                .build();
        ble.setLogEnabled(LogUtils.DEBUG);
        ble.initialize(application);
        // From here on, connection, MTU and characteristic events arrive in the overridden methods
        // below; release() unregisters again.
        ble.registerObserver(this);
        LogUtils.LOG_I(TAG, "init complete, debugLog=" + LogUtils.DEBUG);
    }

    /**
     * 获取当前锁类型（识别后的结果）
     */
    public KeRuiAiTeLockType getCurrentLockType() {
        return currentLockType;
    }

    /**
     * 获取缓存的 HNTT 门锁 ID
     */
    public String getCachedHnttLockId() {
        return cachedHnttLockId;
    }

    /**
     * 获取当前锁的协议实现实例
     * <p>
     * 连接后由 resolveProtocolFromDevice() 自动赋值。
     *
     * @return 当前锁的协议实现实例；断开后为通用协议实例，首次连接前为 null
     */
    public BleLockProtocol getCurrentProtocol() {
        return currentProtocol;
    }

    /**
     * 获取当前连接设备的名称
     *
     * @return 当前连接设备的 BLE 名称，未连接时为 null
     */
    public String getCurrentDeviceName() {
        return currentDeviceName;
    }

    /**
     * 根据设备名称识别锁类型并创建对应的协议实现实例
     */
    private void resolveProtocolFromDevice(Device device) {
        // A null device yields a null name, and KeRuiAiTeLockType.resolve and the factory then
        // decide type and protocol from that null.
        String deviceName = (device != null) ? device.getName() : null;
        this.currentDeviceName = deviceName;
        // The earlier type is kept only for the log line.
        KeRuiAiTeLockType previousType = this.currentLockType;
        this.currentLockType = KeRuiAiTeLockType.resolve(deviceName);
        // The protocol is created from the name on its own, not from currentLockType; the log line
        // below calls getClass on it, so a null result would throw there.
        this.currentProtocol = BleLockProtocolFactory.create(currentDeviceName);
        LogUtils.LOG_I(TAG, "resolveProtocol: deviceName=" + currentDeviceName
                + ", lockType=" + currentLockType + " (previous=" + previousType + ")"
                + ", protocol=" + currentProtocol.getClass().getSimpleName());
    }

    /**
     * 特征值回调（通知数据）
     */
    @Override
    @RunOn(ThreadMode.POSTING)
    @Observe
    public void onCharacteristicChanged(Device device, UUID serviceUuid, UUID characterUuid, byte[] value) {
        // The interface default runs first, before any filtering.
        EventObserver.super.onCharacteristicChanged(device, serviceUuid, characterUuid, value);
        // Null or empty notifications are dropped before value[0] is read, which would otherwise
        // throw.
        if (value == null || value.length == 0) {
            LogUtils.LOG_D(TAG, "onCharacteristicChanged: empty data, ignored");
            return;
        }
        LogUtils.LOG_D(TAG, "onCharacteristicChanged: len=" + value.length + ", hex=" + StringUtils.toHex(value, " "));

        // 识别 HNTT 和 MJSJG 帧格式
        boolean isHnttFrame = (currentLockType == KeRuiAiTeLockType.HNTT && currentProtocol != null);
        // Only the first byte decides whether an MJSJG frame starts; HNTT is decided by the
        // resolved lock type, not by content.
        boolean isMjsjgFrame = ((value[0] & 0xff) == 0xfa);

        // HNTT is tested first, so on an HNTT session even a notification starting with 0xfa goes
        // whole to the protocol and never touches tempArray.
        if (isHnttFrame) {
            // HNTT 帧：整包路由到协议层解析
            LogUtils.LOG_D(TAG, "onCharacteristicChanged: route to HNTT protocol, rawLen=" + value.length);
            // Each HNTT notification is passed as it is; any joining of pieces across
            // notifications is left to the protocol's onNotify.
            ProtocolAction action = currentProtocol.onNotify(value);
            handleProtocolAction(action);
            return;
        }

        // Any notification starting with 0xfa restarts the buffer, throwing away a partly
        // collected frame.
        if (isMjsjgFrame) {
            // MJSJG 新帧起始字节识别，重置缓冲区
            LogUtils.LOG_D(TAG, "onCharacteristicChanged: MJSJG new frame start, len=" + value.length);
            // The notification array itself becomes the buffer; later chunks replace tempArray
            // with the result of FunctionUtils.add.
            tempArray = value;
            // 头部不足 5 字节时无法读长度，等待后续分片
            if (value.length < 5) {
                // Bytes 3 and 4 hold the length, so with fewer than 5 bytes nothing can be checked
                // yet and the next chunk is appended.
                LogUtils.LOG_D(TAG, "onCharacteristicChanged: MJSJG header incomplete, waiting");
                return;
            }
        } else if (tempArray != null && (tempArray[0] & 0xff) == 0xfa) {
            // MJSJG 分片追加（头部已确认为 0xfa）
            tempArray = FunctionUtils.add(tempArray, value);
            // A continuation chunk is accepted only while a buffer started with 0xfa exists; after
            // a completed or dropped frame the buffer is null and such chunks fall to the else
            // branch.
            LogUtils.LOG_D(TAG, "onCharacteristicChanged: MJSJG append, total=" + tempArray.length);
            if (tempArray.length < 5) {
                return;
            }
        } else {
            // 首字节既非 0xfa 也非已缓存 0xfa，未识别的数据忽略
            LogUtils.LOG_D(TAG, "onCharacteristicChanged: unrecognized data, ignored, firstByte=0x" +
                    Integer.toHexString(value[0] & 0xff));
            // Ignored chunks leave tempArray as it was.
            return;
        }

        // MJSJG 帧完整性检查：第 3、4 字节为长度，总帧长度 = 5(头部) + dataLen
        byte[] pkgLen = new byte[]{tempArray[3], tempArray[4]};
        // Length taken from bytes 3–4 through FunctionUtils.bytesToShort; it counts the payload
        // plus the two trailing bytes but not the 5-byte header.
        int dataLen = FunctionUtils.bytesToShort(pkgLen);
        // A value below 2 could not hold the trailing two bytes and would give the payload array a
        // negative size, so the buffer is discarded instead.
        if (dataLen < 2) {
            // 长度字段不足以容纳尾部 2 字节，丢弃该帧
            LogUtils.LOG_E(TAG, "onCharacteristicChanged: MJSJG invalid length=" + dataLen + ", frame dropped");
            tempArray = null;
            return;
        }
        // Example: if dataLen reads 10 the frame needs 15 bytes; with 12 bytes buffered the method
        // returns and waits for the next chunk.
        if (tempArray.length < (5 + dataLen)) {
            LogUtils.LOG_D(TAG, "onCharacteristicChanged: MJSJG waiting more, have=" + tempArray.length +
                    ", need=" + (5 + dataLen));
            return;
        }

        // 提取数据载荷：偏移 5 起，长度 dataLen - 2（去除尾部 2 字节）
        byte[] sendData = new byte[dataLen - 2];
        // Continuing the example, bytes 5 to 12 (8 bytes) are copied; bytes 13 and 14 are the
        // trailing two, and anything past byte 14 is discarded along with the buffer.
        System.arraycopy(tempArray, 5, sendData, 0, sendData.length);
        LogUtils.LOG_E(TAG, "onCharacteristicChanged: MJSJG frame complete, contentLen=" + sendData.length +
                ", hex=" + StringUtils.toHex(sendData, " "));
        // With the buffer cleared, a following chunk without 0xfa is ignored until a new frame
        // starts.
        tempArray = null;

        // 解析为标准化协议动作并路由处理
        if (currentProtocol != null) {
            // Only the payload, not the whole frame, reaches the protocol, whatever its lock type;
            // the resulting action goes through the same handler as HNTT data.
            ProtocolAction action = currentProtocol.onNotify(sendData);
            handleProtocolAction(action);
        } else {
            LogUtils.LOG_E(TAG, "onCharacteristicChanged: MJSJG no protocol, ignored");
        }
    }

    /**
     * 设备连接状态改变
     */
    @Override
    @RunOn(ThreadMode.POSTING)
    @Observe
    public void onConnectionStateChanged(Device device) {
        EventObserver.super.onConnectionStateChanged(device);
        // Only DISCONNECTED and SERVICE_DISCOVERED change state; the other states are just logged.
        switch (device.getConnectionState()) {
            case SCANNING_FOR_RECONNECTION:
                LogUtils.LOG_I(TAG, "onConnectionStateChanged: SCANNING_FOR_RECONNECTION");
                break;
            case CONNECTING:
                LogUtils.LOG_I(TAG, "onConnectionStateChanged: CONNECTING, mac=" + device.getAddress());
                break;
            case DISCONNECTED:
                // connectDevice points this.device at the new device right after disconnecting all
                // connections, so a late DISCONNECTED for the old device compares unequal here and
                // neither resets the new session nor fires connectClose.
                boolean isCurrentSessionDevice = isCurrentSessionDevice(device);
                // 当前会话设备断开时重置所有状态
                LogUtils.LOG_I(TAG, "onConnectionStateChanged: DISCONNECTED, mac=" + device.getAddress()
                        + ", wasLockType=" + currentLockType);
                if (isCurrentSessionDevice) {
                    // Wipes type, protocol, buffer, callbacks and the HNTT session; pending
                    // callbacks are dropped without being called.
                    resetState();
                } else {
                    LogUtils.LOG_I(TAG, "onConnectionStateChanged: ignore stale disconnect for mac="
                            + device.getAddress() + ", currentDevice=" + (this.device != null ? this.device.getAddress() : "null"));
                }
                // The listener hears only about the current session's disconnect.
                if (mkdBleConnectListener != null && isCurrentSessionDevice) {
                    mkdBleConnectListener.connectClose();
                }
                break;
            case CONNECTED:
                // GATT 已连接，等待服务发现
                LogUtils.LOG_I(TAG, "onConnectionStateChanged: CONNECTED, mac=" + device.getAddress()
                        + ", name=" + device.getName());
                break;
            case SERVICE_DISCOVERING:
                LogUtils.LOG_I(TAG, "onConnectionStateChanged: SERVICE_DISCOVERING");
                break;
            case SERVICE_DISCOVERED:
                // 服务发现完成，设备可正常使用
                LogUtils.LOG_I(TAG, "onConnectionStateChanged: SERVICE_DISCOVERED, mac=" + device.getAddress()
                        + ", name=" + device.getName());
                // The protocol is picked only once services are found, from the name carried by
                // this event's device.
                resolveProtocolFromDevice(device);
                // The listener gets connectSuccess before the 512-byte MTU request below goes out;
                // notifications are turned on only later, from onMtuChanged, once that request
                // completes.
                if (mkdBleConnectListener != null) {
                    mkdBleConnectListener.connectSuccess(device);
                }
                // 发起 MTU 协商，协商完成后 onMtuChanged() → setNotification()
                new RequestBuilderFactory().getChangeMtuBuilder(512).build().execute(connection);
                break;
            default:
                break;
        }
    }

    /**
     * MTU 变化回调
     */
    @Override
    @RunOn(ThreadMode.POSTING)
    @Observe
    public void onMtuChanged(Request request, int mtu) {
        // The 3-byte ATT header leaves mtu − 3 bytes for data: a granted 512 gives 509 bytes per
        // packet, and 23 would give 20.
        int packetSize = mtu - 3;
        LogUtils.LOG_I(TAG, "onMtuChanged: mtu=" + mtu + " → MAX_PACKET_SIZE=" + packetSize);
        // These are static Config fields and nothing in this class resets them on disconnect;
        // writeProtocolPacket reads MAX_PACKET_SIZE when splitting HNTT packets.
        Config.MTU_SIZE = mtu;
        Config.MAX_PACKET_SIZE = packetSize;
        // 设置特征值通知开关
        setNotification(true);
    }

    /**
     * Connection failure, timeout and error all end in connectFailed with a message prefix and the
     * numeric code; none of them resets state, which only happens on a DISCONNECTED event for the
     * session device.
     */
    @Override
    public void onConnectFailed(Device device, int errorCode) {
        EventObserver.super.onConnectFailed(device, errorCode);
        LogUtils.LOG_E(TAG, "onConnectFailed: mac=" + device.getAddress() + ", failType=" + errorCode);
        if (mkdBleConnectListener != null) {
            mkdBleConnectListener.connectFailed("连接失败： " + errorCode);
        }
    }

    /**
     * The timeout type is passed on in the message text only.
     */
    @Override
    public void onConnectTimeout(Device device, int timeoutType) {
        EventObserver.super.onConnectTimeout(device, timeoutType);
        LogUtils.LOG_E(TAG, "onConnectTimeout: mac=" + device.getAddress() + ", type=" + timeoutType);
        if (mkdBleConnectListener != null) {
            mkdBleConnectListener.connectFailed("连接超时： " + timeoutType);
        }
    }

    /**
     * The GATT status is passed on in the message text only.
     */
    @Override
    public void onConnectionError(Device device, int errorCode) {
        EventObserver.super.onConnectionError(device, errorCode);
        LogUtils.LOG_E(TAG, "onConnectionError: mac=" + device.getAddress() + ", status=" + errorCode);
        if (mkdBleConnectListener != null) {
            mkdBleConnectListener.connectFailed("连接异常：" + errorCode);
        }
    }

    /**
     * 设置 BLE 特征值通知开关
     *
     * @param enable true=开启通知，false=关闭通知
     */
    private void setNotification(boolean enable) {
        // Called from onMtuChanged; returns quietly when no connectDevice call has set a
        // connection yet.
        if (connection == null) {
            LogUtils.LOG_E(TAG, "setNotification: connection is null, ignored");
            return;
        }
        // Reads the library's record for the ff00/ff02 UUID pair, so a repeated MTU change does
        // not queue a second identical request.
        boolean current = connection.isNotificationEnabled(
                UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        );
        // Also means setNotification(false) does nothing when notifications are already off.
        if (enable == current) {
            LogUtils.LOG_D(TAG, "setNotification: already " + current + ", skip");
            return;
        }
        LogUtils.LOG_I(TAG, "setNotification: enabling=" + enable);
        // Same UUID pair as the check above; once enabled, the data arrives in
        // onCharacteristicChanged.
        new RequestBuilderFactory()
                .getSetNotificationBuilder(
                        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                        UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
                        enable
                )
                .build()
                .execute(connection);
    }

    // ==================== BLE 连接管理 ====================

    /**
     * 连接设备
     *
     * @param device   BLE 设备
     * @param listener 连接状态监听器
     */
    public void connectDevice(Device device, MkdBleConnectListener listener) {
        // The result arrives later through onConnectionStateChanged, onConnectFailed,
        // onConnectTimeout or onConnectionError.
        LogUtils.LOG_I(TAG, "connectDevice: mac=" + (device != null ? device.getAddress() : "null")
                + ", name=" + (device != null ? device.getName() : "null"));
        // 先断开并释放所有连接
        DefaultBLE.getInstance().disconnectAllConnections();
        // Disconnecting and releasing every connection first keeps exactly one session, matching
        // the single device and connection fields.
        DefaultBLE.getInstance().releaseAllConnections();
        // The new listener replaces any earlier one, so an earlier caller gets no connectClose or
        // connectFailed for the new device.
        this.mkdBleConnectListener = listener;
        ConnectionConfiguration builder = new ConnectionConfiguration();
        // No auto-reconnect and a 15000 ms timeout: a dropped link ends in DISCONNECTED and
        // resetState rather than a retry by the library.
        builder.setAutoReconnect(false);
        builder.setConnectTimeoutMillis(15000);
        builder.setTransport(BluetoothDevice.TRANSPORT_LE);
        builder.setPhy(BluetoothDevice.PHY_LE_1M_MASK);
        // Set before connect so that events for this device already match isCurrentSessionDevice.
        this.device = device;
        connection = DefaultBLE.getInstance().connect(device, builder);
    }

    /**
     * 连接设备（通过 MAC 地址）
     *
     * @param mac      MAC 地址
     * @param listener 连接状态监听器
     */
    public void connectDevice(String mac, MkdBleConnectListener listener) {
        LogUtils.LOG_E(TAG, "connectDevice: mac=" + mac);
        // With no adapter the listener gets connectFailed at once and existing connections are
        // left alone.
        if (DefaultBLE.getInstance().getBluetoothAdapter() == null) {
            LogUtils.LOG_E(TAG, "connectDevice: BluetoothAdapter is null");
            if (listener != null) {
                listener.connectFailed("连接失败：BluetoothAdapter is null");
            }
            return;
        }
        // Android's getRemoteDevice throws IllegalArgumentException for a malformed address rather
        // than returning null, so the null branch below does not cover that case.
        BluetoothDevice remoteDevice = DefaultBLE.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        if (remoteDevice != null) {
            connectDevice(new Device(remoteDevice), listener);
        } else {
            LogUtils.LOG_E(TAG, "connectDevice: remoteDevice is null for mac=" + mac);
            if (listener != null) {
                listener.connectFailed("连接失败：connect device is null");
            }
        }
    }

    /**
     * 开始扫描设备
     *
     * @param scanListener 扫描监听器
     * @param time         扫描时长（ms）
     */
    public void startScanDevice(ScanListener scanListener, int time) {
        LogUtils.LOG_I(TAG, "startScanDevice: timeout=" + time + "ms");
        // The previous listener is removed before the field is replaced, which also keeps the same
        // listener from being registered twice when it is passed again.
        removeScanListener();
        this.scanListener = scanListener;
        DefaultBLE.getInstance().addScanListener(this.scanListener);
        // The per-call period is written into the shared configuration, overriding the 15000 ms
        // from init for this and later scans.
        DefaultBLE.getInstance().scanConfiguration.setScanPeriodMillis(time);
        // Stopping a running scan first makes the new period apply from a fresh start.
        DefaultBLE.getInstance().stopScanQuietly();
        DefaultBLE.getInstance().startScan();
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // Does nothing when no scan is running.
        if (DefaultBLE.getInstance().isScanning()) {
            LogUtils.LOG_I(TAG, "stopScan");
            DefaultBLE.getInstance().stopScan();
        }
    }

    public boolean isScanning() {
        return DefaultBLE.getInstance().isScanning();
    }

    /**
     * 断开当前连接
     */
    public void disConnectDevice() {
        // Only asks the library to disconnect; state is reset later, when DISCONNECTED arrives for
        // the session device.
        LogUtils.LOG_I(TAG, "disConnectDevice, currentLockType=" + currentLockType);
        DefaultBLE.getInstance().disconnectAllConnections();
    }

    /**
     * 当前是否已连接
     */
    public boolean isDeviceConnect() {
        // False before any connectDevice call because device is null; after that it follows the
        // library's Device state.
        boolean connected = device != null && device.isConnected();
        LogUtils.LOG_D(TAG, "isDeviceConnect: " + connected);
        return connected;
    }

    /**
     * 移除扫描监听器
     */
    public void removeScanListener() {
        if (this.scanListener != null) {
            DefaultBLE.getInstance().removeScanListener(this.scanListener);
        }
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // Unregistering first means events caused by the releases below no longer reach this
        // object, so this path does not run resetState and the fields keep their values.
        LogUtils.LOG_I(TAG, "release: full cleanup, wasLockType=" + currentLockType);
        DefaultBLE.getInstance().unregisterObserver(this);
        DefaultBLE.getInstance().releaseAllConnections();
        DefaultBLE.getInstance().release();
    }

    // ==================== BLE 数据写入 ====================

    /**
     * 写入数据到 BLE 门锁（通过 ff00/ff01 特征值，按 MTU 分包）
     *
     * @param data 已构建好的指令字节数组
     */
    private synchronized void writeData(byte[] data) {
        // When not connected the packet is dropped quietly; the caller gets no error and its
        // callback keeps waiting.
        if (!isDeviceConnect() || connection == null) {
            LogUtils.LOG_E(TAG, "writeData: device not connected, ignored");
            return;
        }
        LogUtils.LOG_E(TAG, "writeData: len=" + data.length + ", hex=" + FunctionUtils.bytes2HexString(data));
        WriteCharacteristicBuilder writeCharacteristicBuilder = new RequestBuilderFactory()
                .getWriteCharacteristicBuilder(
                        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                        UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                        data);
        // The library splits the data to MTU size, waits 5 ms between packages and 10 ms between
        // requests, and writes without GATT response while still waiting for each write result;
        // this path serves every lock type except HNTT.
        writeCharacteristicBuilder.setWriteOptions(
                new WriteOptions.Builder()
                        .setMtuAsPackageSize()
                        .setPackageWriteDelayMillis(5)
                        .setRequestWriteDelayMillis(10)
                        .setWaitWriteResult(true)
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        .build());
        connection.execute(writeCharacteristicBuilder.build());
    }

    /**
     * 写入协议数据包（按 Config.MAX_PACKET_SIZE 分包）
     */
    private synchronized void writeProtocolPacket(byte[] data) {
        // Same guard as writeData: a disconnected write is dropped without a callback.
        if (!isDeviceConnect() || connection == null) {
            LogUtils.LOG_E(TAG, "writeProtocolPacket: device not connected, ignored");
            return;
        }
        LogUtils.LOG_E(TAG, "writeProtocolPacket: len=" + data.length + ", hex=" + FunctionUtils.bytes2HexString(data));
        WriteCharacteristicBuilder writeCharacteristicBuilder = new RequestBuilderFactory()
                .getWriteCharacteristicBuilder(
                        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
                        UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                        data);
        // Unlike writeData, the package size is Config.MAX_PACKET_SIZE (mtu − 3 from
        // onMtuChanged); this path serves HNTT packets.
        writeCharacteristicBuilder.setWriteOptions(
                new WriteOptions.Builder()
                        .setPackageSize(Config.MAX_PACKET_SIZE)
                        .setPackageWriteDelayMillis(5)
                        .setRequestWriteDelayMillis(10)
                        .setWaitWriteResult(true)
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        .build()
        );
        // Queued on the connection; this method does not wait for the write to complete.
        connection.execute(writeCharacteristicBuilder.build());
    }

    // ==================== 开锁 ====================

    /**
     * 开锁（MJSJG 兼容模式）
     * <p>
     * 委托至统一开锁入口（{@link #openLock(OpenLockRequest, MkdDataCallback)}），内部构造 MJSJG 格式的 OpenLockRequest。
     *
     * @param callback 开锁结果回调
     */
    public void openLock(MkdDataCallback callback) {
        LogUtils.LOG_I(TAG, "openLock (MJSJG compat): start");
        // Stored before the checks; the unified openLock below stores it again.
        this.openLockCallback = callback;
        if (!isDeviceConnect()) {
            LogUtils.LOG_E(TAG, "openLock (MJSJG compat): device not connected");
            this.openLockCallback = null;
            if (callback != null) {
                callback.data(new ResultEntity(3, "请先连接设备"));
            }
            return;
        }
        // UNKNOWN means no name matched at service discovery, so no protocol can take the request.
        if (currentLockType == KeRuiAiTeLockType.UNKNOWN) {
            LogUtils.LOG_E(TAG, "openLock (MJSJG compat): unknown device type, deviceName=" + currentDeviceName);
            this.openLockCallback = null;
            if (callback != null) {
                callback.data(new ResultEntity(8, "不支持的设备类型"));
            }
            return;
        }
        // The MAC is sent without colons, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        String deviceMac = "";
        if (device.getAddress() != null) {
            deviceMac = device.getAddress().replace(":", "");
        }
        // 构造 MJSJG OpenLockRequest 并委托统一入口
        OpenLockRequest request = OpenLockRequest.forMjsjg(deviceMac);
        LogUtils.LOG_I(TAG, "openLock (MJSJG compat): routing to unified openLock, mac=" + deviceMac);
        // The unified entry repeats the connection check and routes to whatever protocol was
        // resolved; forMjsjg only shapes the request.
        openLock(request, callback);
    }

    /**
     * 统一开锁入口（多品牌统一路由）
     * <p>
     * 通过 {@code currentProtocol.startOpenLock(request)} 使用多态分发到各协议实现类，
     * 由各自的 BleLockProtocol 实现类构建字节数组，经 handleProtocolAction() 写入 BLE 特征值。
     *
     * @param request  开锁请求（差异化开锁参数通过此对象携带，可为 null）
     * @param callback 开锁结果回调
     */
    public void openLock(OpenLockRequest request, MkdDataCallback callback) {
        LogUtils.LOG_I(TAG, "openLock (unified): lockType=" + currentLockType
                + ", operation=" + (request != null ? request.getOperation() : "null"));

        // Both are stored before validation so that a finish inside handleProtocolAction, which
        // can happen during this call, finds openLockCallback.
        this.openLockCallback = callback;
        this.pendingOpenLockRequest = request;

        if (!isDeviceConnect()) {
            LogUtils.LOG_E(TAG, "openLock (unified): device not connected");
            this.openLockCallback = null;
            if (callback != null) {
                callback.data(new ResultEntity(3, "请先连接设备"));
            }
            // Drops the stored request and any queued writes.
            clearPendingRequest();
            return;
        }

        // Both must hold: after a disconnect currentProtocol is a generic instance rather than
        // null, so the UNKNOWN test is what rejects it.
        if (currentProtocol != null && currentLockType != KeRuiAiTeLockType.UNKNOWN) {
            // 使用 BleLockProtocol 接口统一开锁入口
            LogUtils.LOG_I(TAG, "openLock (unified): delegating to " + currentProtocol.getClass().getSimpleName());
            // The protocol builds the packets and handleProtocolAction writes them; the final
            // result comes either at once, if the action is finished, or later from a
            // notification.
            ProtocolAction action = currentProtocol.startOpenLock(request);
            handleProtocolAction(action);
            return;
        }

        // 未识别的设备类型或未设置协议，返回错误
        LogUtils.LOG_E(TAG, "openLock (unified): unsupported device, lockType=" + currentLockType
                + ", protocol=" + currentProtocol);
        this.openLockCallback = null;
        // Status 8 is the unsupported-type result, the same as in the compatibility path.
        if (callback != null) {
            callback.data(new ResultEntity(8, "不支持的设备类型"));
        }
        clearPendingRequest();
    }

    /**
     * 开始 HNTT 密钥协商流程
     * <p>
     * 此方法委托 HnttLockProtocol.negotiateKey() 处理，
     * MkdBleDataApi 仅负责将 ProtocolAction 转译为 BLE 写入（分包、ff01 写入）。
     *
     * @param initialKey 初始密钥
     * @param rootKey    根密钥（可为 null 使用默认值）
     * @param callback   协商结果回调
     */
    public void startHnttKeyNegotiation(String initialKey, String rootKey, MkdDataCallback callback) {
        // Keys are logged only as set, null or default, never their values.
        LogUtils.LOG_I(TAG, "startHnttKeyNegotiation: initialKey="
                + (initialKey != null ? "set" : "null")
                + ", rootKey=" + (rootKey != null ? "set" : "default"));

        // Checks run in the order connected, HNTT type, non-empty key, and each answers with its
        // own status: 3, 8, 9.
        if (!isDeviceConnect()) {
            LogUtils.LOG_E(TAG, "startHnttKeyNegotiation: device not connected");
            if (callback != null) {
                callback.data(new ResultEntity(3, "请先连接设备"));
            }
            return;
        }

        if (currentLockType != KeRuiAiTeLockType.HNTT) {
            LogUtils.LOG_E(TAG, "startHnttKeyNegotiation: not HNTT device, type=" + currentLockType);
            if (callback != null) {
                callback.data(new ResultEntity(8, "当前设备不是HNTT类型"));
            }
            return;
        }

        if (initialKey == null || initialKey.isEmpty()) {
            LogUtils.LOG_E(TAG, "startHnttKeyNegotiation: initialKey is empty");
            if (callback != null) {
                callback.data(new ResultEntity(9, "参数错误：initialKey 不能为空"));
            }
            return;
        }

        // 如果协商密钥已就绪，直接回调成功（跳过重复协商）
        if (HnttLockProtocol.INSTANCE.hasReadySession()) {
            // Answers status 0 without touching the lock; resetState clears the protocol session
            // on disconnect, so each new connection negotiates again.
            LogUtils.LOG_I(TAG, "startHnttKeyNegotiation: key already ready, skip");
            if (callback != null) {
                callback.data(new ResultEntity(0, "通信密钥已就绪"));
            }
            return;
        }

        // Stored before handleProtocolAction because the action may already be finished or failed
        // and notifyOperationResult looks the callback up; if openLockCallback is still set, that
        // one gets the result instead.
        this.protocolCallback = callback;
        // 委托 HnttLockProtocol 处理密钥协商，MkdBleDataApi 仅机械转译 ProtocolAction → BLE 指令
        ProtocolAction action = HnttLockProtocol.INSTANCE.negotiateKey(initialKey, rootKey);
        handleProtocolAction(action);
    }

    /**
     * Same connection and HNTT-type checks, with the same statuses 3 and 8, as the other HNTT
     * entry points.
     */
    public void initHnttLock(MkdDataCallback callback) {
        LogUtils.LOG_I(TAG, "initHnttLock(aggregate)");
        if (!isDeviceConnect()) {
            if (callback != null) {
                callback.data(new ResultEntity(3, "请先连接设备"));
            }
            return;
        }
        if (currentLockType != KeRuiAiTeLockType.HNTT) {
            if (callback != null) {
                callback.data(new ResultEntity(8, "当前设备不是HNTT类型"));
            }
            return;
        }
        // The coordinator decides the order and the data of each step; these adapters only map
        // each step to a BLE command on this instance, so each step's result reaches its callback
        // through protocolCallback.
        new HnttInitCoordinator(
                new HnttInitCoordinator.Executor() {
                    @Override
                    public void readLockInfo(MkdDataCallback callback) {
                        // readLockInfo and initLock pass the same fixed string that negotiateKey
                        // below passes as rootKey.
                        MkdBleDataApi.this.sendHnttCommand(HnttLockProtocol.INSTANCE.readLockInfo("TTMJ_123"), callback);
                    }

                    @Override
                    public void readLockDetail(MkdDataCallback callback) {
                        MkdBleDataApi.this.sendHnttCommand(HnttLockProtocol.INSTANCE.readLockDetail(), callback);
                    }

                    @Override
                    public void initLock(String lockId, byte[] initData, MkdDataCallback callback) {
                        MkdBleDataApi.this.sendHnttCommand(HnttLockProtocol.INSTANCE.initLock("TTMJ_123", lockId, initData), callback);
                    }

                    @Override
                    public void negotiateKey(String initialKey, MkdDataCallback callback) {
                        // Goes through startHnttKeyNegotiation, so a ready session answers at once
                        // with status 0 and no write.
                        MkdBleDataApi.this.startHnttKeyNegotiation(initialKey, "TTMJ_123", callback);
                    }

                    @Override
                    public void syncTime(String timestamp, MkdDataCallback callback) {
                        MkdBleDataApi.this.sendHnttCommand(HnttLockProtocol.INSTANCE.syncTime(timestamp), callback);
                    }
                },
                new HnttInitCoordinator.StateStore() {
                    @Override
                    public void setCachedLockId(String lockId) {
                        // Besides resetState this is the only place that writes cachedHnttLockId;
                        // quickUnlockHntt reads it back.
                        MkdBleDataApi.this.cachedHnttLockId = lockId;
                    }
                },
                new HnttInitCoordinator.TimeProvider() {
                    @Override
                    public String now() {
                        // Current local time as 14 digits, from year down to seconds, built with a
                        // new formatter on each call.
                        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    }
                }
        ).start(callback);
    }

    public void quickUnlockHntt(MkdDataCallback callback) {
        LogUtils.LOG_I(TAG, "quickUnlockHntt(aggregate)");
        if (!isDeviceConnect()) {
            if (callback != null) {
                callback.data(new ResultEntity(3, "请先连接设备"));
            }
            return;
        }
        if (currentLockType != KeRuiAiTeLockType.HNTT) {
            if (callback != null) {
                callback.data(new ResultEntity(8, "当前设备不是HNTT类型"));
            }
            return;
        }
        // Depends on cachedHnttLockId, which in this class only initHnttLock sets and any
        // disconnect clears; the coordinator decides what to do when it is null.
        new HnttQuickUnlockCoordinator(
                new HnttQuickUnlockCoordinator.StateStore() {
                    @Override
                    public String getCachedLockId() {
                        return MkdBleDataApi.this.cachedHnttLockId;
                    }
                },
                new HnttQuickUnlockCoordinator.TimeProvider() {
                    @Override
                    public long nowMs() {
                        // Current wall-clock time in milliseconds.
                        return System.currentTimeMillis();
                    }
                },
                new HnttQuickUnlockCoordinator.KeyGenerator() {
                    @Override
                    public String generate(int userId, String lockId, String start, String end, String now, String rootKey) {
                        // Forwards the six values in the order received.
                        return MkdBleDataApi.this.generateHnttDigitalKey(userId, lockId, start, end, now, rootKey);
                    }
                },
                new HnttQuickUnlockCoordinator.Opener() {
                    @Override
                    public void open(OpenLockRequest request, MkdDataCallback callback) {
                        // Opening goes through the unified openLock, so the final result arrives
                        // through openLockCallback.
                        MkdBleDataApi.this.openLock(request, callback);
                    }
                }
        ).start(callback);
    }

    public byte[] getHnttCommunicationKey() {
        // Only whether a key is present is logged, never its bytes.
        byte[] key = HnttLockProtocol.INSTANCE.getCommunicationKey();
        LogUtils.LOG_D(TAG, "getHnttCommunicationKey: " + (key != null ? "present" : "null"));
        return key;
    }

    public String generateHnttDigitalKey(int userId, String lockId, String authStartTime, String authEndTime, String addTime, String initialKey) {
        // Delegates with the arguments in the order received.
        return HnttLockProtocol.INSTANCE.generateDigitalKey(userId, lockId, authStartTime, authEndTime, addTime, initialKey);
    }

    public boolean isHnttKeyReady() {
        // Same test that lets startHnttKeyNegotiation skip negotiation.
        boolean ready = HnttLockProtocol.INSTANCE.hasReadySession();
        LogUtils.LOG_D(TAG, "isHnttKeyReady: " + ready);
        return ready;
    }

    public void sendHnttCommand(ProtocolAction action, MkdDataCallback callback) {
        // Unlike the other HNTT entry points, this method checks only the connection and the
        // action, not the lock type.
        LogUtils.LOG_I(TAG, "sendHnttCommand: writes=" + (action != null ? action.getPendingWrites().size() : 0));
        if (!isDeviceConnect()) {
            LogUtils.LOG_E(TAG, "sendHnttCommand: device not connected");
            if (callback != null) {
                callback.data(new ResultEntity(3, "请先连接设备"));
            }
            return;
        }
        if (action == null) {
            LogUtils.LOG_E(TAG, "sendHnttCommand: action is null");
            if (callback != null) {
                callback.data(new ResultEntity(9, "参数错误"));
            }
            return;
        }
        // A failed action is answered with its own result and nothing is written.
        if (action.hasError()) {
            LogUtils.LOG_E(TAG, "sendHnttCommand: action has error");
            if (callback != null) {
                callback.data(action.getResult());
            }
            return;
        }
        // Replaces any earlier protocolCallback, so an operation still waiting loses its callback.
        this.protocolCallback = callback;
        handleProtocolAction(action);
    }

    // ==================== 协议写入辅助方法 ====================

    /**
     * 统一协议动作处理
     * <p>
     * 处理流程：
     * 1. 分发设备日志（如有）
     * 2. 检查错误 → 通知回调
     * 3. 发送写入数据包
     * 4. 检查是否完成 → 通知回调
     * 5. 否则继续等待通知数据（onCharacteristicChanged 会继续分发）
     */
    private void handleProtocolAction(ProtocolAction action) {
        // A null action ends here without any callback.
        if (action == null) {
            LogUtils.LOG_D(TAG, "handleProtocolAction: null action, ignored");
            return;
        }
        LogUtils.LOG_D(TAG, "handleProtocolAction: writes=" + action.getPendingWrites().size()
                + ", finished=" + action.isFinished()
                + ", keepWaiting=" + action.isKeepWaiting()
                + ", hasError=" + action.hasError()
                + ", hasDeviceLog=" + action.hasDeviceLog());

        // Device logs are dispatched first, even when the action also carries an error.
        if (action.hasDeviceLog()) {
            dispatchHnttDeviceLog(action.getDeviceLog());
        }

        // An error returns before any packet is written.
        if (action.hasError()) {
            LogUtils.LOG_E(TAG, "handleProtocolAction: error, result="
                    + (action.getResult() != null ? action.getResult().getMessage() : "null")
                    + ", exception=" + (action.getError() != null ? action.getError().getMessage() : "null"));
            notifyOperationResult(action.getResult());
            return;
        }

        List<byte[]> writes = action.getPendingWrites();
        if (writes != null && !writes.isEmpty()) {
            LogUtils.LOG_I(TAG, "handleProtocolAction: queuing " + writes.size() + " packets for write");
            // The new list replaces any unsent rest of an earlier queue.
            pendingProtocolWrites = writes;
            currentWriteIndex = 0;
            // Packets are queued before the finished check, so a finished action still sends its
            // packets before its callback fires.
            drainWriteQueue();
        }

        if (action.isFinished()) {
            LogUtils.LOG_I(TAG, "handleProtocolAction: finished, result="
                    + (action.getResult() != null
                    ? action.getResult().getStatus() + "/" + action.getResult().getMessage() : "null"));
            // The result is delivered on the thread that called this method.
            notifyOperationResult(action.getResult());
            return;
        }

        // There is no timeout here: the callback stays pending until a later action finishes or
        // fails, or until a disconnect drops it without calling it.
        LogUtils.LOG_D(TAG, "handleProtocolAction: waiting for more notifications");
    }

    /**
     * 驱动写队列输出，全部数据一次性写出，无串行等待
     */
    private void drainWriteQueue() {
        // The total is counted once for the log lines.
        int totalPackets = (pendingProtocolWrites != null) ? pendingProtocolWrites.size() : 0;
        LogUtils.LOG_I(TAG, "drainWriteQueue: writing all " + totalPackets + " packets");
        // Example: with 3 packets the loop writes indexes 0, 1 and 2 and stops with
        // currentWriteIndex at 3.
        while (pendingProtocolWrites != null && currentWriteIndex < pendingProtocolWrites.size()) {
            byte[] value = pendingProtocolWrites.get(currentWriteIndex);
            LogUtils.LOG_I(TAG, "drainWriteQueue: packet " + (currentWriteIndex + 1) + "/" + totalPackets
                    + ", len=" + value.length);
            // Advanced before the write, so the count includes packets the write methods dropped
            // because the device was disconnected.
            currentWriteIndex++;
            // HNTT packets are split by Config.MAX_PACKET_SIZE; all other types use the library's
            // MTU-based splitting.
            if (currentLockType == KeRuiAiTeLockType.HNTT) {
                writeProtocolPacket(value);
            } else {
                writeData(value);
            }
        }
        LogUtils.LOG_I(TAG, "drainWriteQueue: done, wrote " + currentWriteIndex + " packets");
    }

    /**
     * 通知操作结果给正确的回调
     * <p>
     * 根据当前操作类型路由到对应的回调：
     * <ul>
     *   <li>openLockCallback — 开锁操作回调（通过 openLockCallback 字段跟踪）</li>
     *   <li>protocolCallback — 其他协议操作回调（通过 protocolCallback 字段跟踪）</li>
     * </ul>
     */
    private void notifyOperationResult(ResultEntity result) {
        LogUtils.LOG_I(TAG, "notifyOperationResult: status=" + (result != null ? result.getStatus() : -1)
                + ", msg=" + (result != null ? result.getMessage() : "null"));
        // When both callbacks are set, openLockCallback wins and protocolCallback stays for a
        // later result.
        if (openLockCallback != null) {
            LogUtils.LOG_I(TAG, "notifyOperationResult: routing to openLockCallback");
            // The callback is taken and nulled before it is called, so a callback that starts
            // another operation can register a new callback without it being wiped afterwards.
            MkdDataCallback callback = openLockCallback;
            openLockCallback = null;
            // Also drops the stored request and the write queue.
            clearPendingRequest();
            // A null result uses up the callback without calling it.
            if (result != null) {
                callback.data(result);
            }
            return;
        }
        if (protocolCallback != null) {
            LogUtils.LOG_I(TAG, "notifyOperationResult: routing to protocolCallback");
            MkdDataCallback callback = protocolCallback;
            protocolCallback = null;
            clearPendingRequest();
            if (result != null) {
                callback.data(result);
            }
            return;
        }
        // For example, a notification that arrives after its operation has already reported.
        LogUtils.LOG_D(TAG, "notifyOperationResult: no callback registered, result dropped");
    }

    private void dispatchHnttDeviceLog(HnttDeviceLog deviceLog) {
        if (deviceLog == null) {
            return;
        }
        LogUtils.LOG_I(TAG, "dispatchHnttDeviceLog: logId=" + deviceLog.getLogId()
                + ", logTime=" + deviceLog.getLogTime()
                + ", opType=" + deviceLog.getOperationType()
                + ", opResult=" + deviceLog.getOperationResult()
                + ", userId=" + deviceLog.getUserId()
                + ", lockId=" + deviceLog.getLockId());
        // Read once into a local so the null check and the call use the same value even if the
        // setter runs in between.
        HnttDeviceLogCallback callback = hnttDeviceLogCallback;
        if (callback != null) {
            callback.onDeviceLog(deviceLog);
        }
    }

    /**
     * 清除当前待处理请求的所有引用和缓冲数据
     */
    private void clearPendingRequest() {
        LogUtils.LOG_D(TAG, "clearPendingRequest");
        // Callbacks are not touched here; notifyOperationResult and resetState clear them.
        pendingOpenLockRequest = null;
        pendingProtocolWrites = null;
        currentWriteIndex = 0;
    }

    private boolean isCurrentSessionDevice(Device candidate) {
        // Both null gives true; exactly one null gives false.
        if (candidate == null || this.device == null) {
            return candidate == this.device;
        }
        String candidateAddress = candidate.getAddress();
        String currentAddress = this.device.getAddress();
        // Only the address decides; a candidate without an address never matches.
        return candidateAddress != null && candidateAddress.equals(currentAddress);
    }

    /**
     * Receives every device log attached to a ProtocolAction; null stops delivery, and resetState
     * leaves this setting in place.
     */
    public void setHnttDeviceLogCallback(HnttDeviceLogCallback callback) {
        this.hnttDeviceLogCallback = callback;
    }

    /**
     * 断开连接时完整重置所有状态
     * <p>
     * 重置项：
     * <ul>
     *   <li>currentLockType → UNKNOWN</li>
     *   <li>currentProtocol → 通用空壳协议实例</li>
     *   <li>currentDeviceName → null</li>
     *   <li>tempArray → null</li>
     *   <li>所有待处理请求引用和缓冲数据</li>
     *   <li>缓存的 HNTT 门锁 ID</li>
     *   <li>HNTT 密钥协商状态（reset）</li>
     * </ul>
     */
    private void resetState() {
        // Also calls HnttLockProtocol.INSTANCE.reset(), so the next startHnttKeyNegotiation cannot
        // skip on an old session.
        LogUtils.LOG_I(TAG, "resetState: clearing all runtime state, wasLockType=" + currentLockType
                + ", wasDevice=" + currentDeviceName);
        // 重置类型识别状态
        tempArray = null;
        // With UNKNOWN, openLock and the HNTT entry points reject calls until the next
        // SERVICE_DISCOVERED.
        currentLockType = KeRuiAiTeLockType.UNKNOWN;
        // A generic protocol instance, not null, so after the first connection getCurrentProtocol
        // stays non-null and rebuilt 0xfa frames still reach an onNotify.
        currentProtocol = BleLockProtocolFactory.createByType(KeRuiAiTeLockType.UNKNOWN);
        currentDeviceName = null;

        // 重置业务数据
        cachedHnttLockId = null;

        // 重置回调和协议数据
        openLockCallback = null;
        // Callbacks are dropped without being called, so callers waiting on them get no result.
        protocolCallback = null;
        // Also empties the write queue, so no packet from the old session remains.
        clearPendingRequest();

        // 重置 HNTT 密钥协商状态，下次连接需重新协商
        HnttLockProtocol.INSTANCE.reset();
    }

}
