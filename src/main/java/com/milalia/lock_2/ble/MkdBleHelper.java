/*
 * Wraps the DefaultBLE library as a process-wide singleton that scans for, connects to and talks
 * to one BLE device at a time, keeping the current device and connection in fields. Library events
 * arrive through the observer methods. When services are discovered, the UUID config is fixed by
 * device name, the connect listener is told, and an MTU request is sent. The MTU result sets the
 * shared Config packet size and then turns on notifications for the read characteristic, whose
 * values go to the data-receive listener. Outgoing data passes through a QueuedBleWriter and is
 * written to the config's write characteristic in packets of Config.MAX_PACKET_SIZE.
 */
package com.milalia.lock_2.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.text.TextUtils;

import com.milalia.blelibrary.ConnectionConfiguration;
import com.milalia.blelibrary.DefaultBLE;
import com.milalia.blelibrary.Poster.RunOn;
import com.milalia.blelibrary.Poster.Tag;
import com.milalia.blelibrary.Poster.ThreadMode;
import com.milalia.blelibrary.WriteCharacteristicBuilder;
import com.milalia.blelibrary.WriteOptions;
import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.bean.ScanConfiguration;
import com.milalia.blelibrary.bean.ScannerExceptionType;
import com.milalia.blelibrary.ble_callback.ScanListener;
import com.milalia.blelibrary.ble_interface.Connection;
import com.milalia.blelibrary.observer.EventObserver;
import com.milalia.blelibrary.observer.Observe;
import com.milalia.blelibrary.request.Request;
import com.milalia.blelibrary.request.RequestBuilderFactory;
import com.milalia.blelibrary.utils.StringUtils;
import com.milalia.lock_2.ble.listener.MkdBleConnectListener;
import com.milalia.lock_2.ble.listener.MkdBleDataReceiveListener;
import com.milalia.lock_2.ble.listener.MkdScanListener;
import com.milalia.lock_2.ble.util.BleObserver;
import com.milalia.lock_2.ble.util.Config;
import com.milalia.lock_2.ble.uuid.BaseUuidConfig;
import com.milalia.lock_2.lock.ble.util.BleAXLockUuidConfig;
import com.milalia.lock_2.lock.ble.util.BleOperatorLockUuidConfig;
import com.milalia.lock_2.lock.reader.electronic.ReaderElectronicKeyDeviceResolver;
import com.milalia.lock_2.lock.reader.utils.ReaderUuidConfig;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.util.ContextUtils;

import java.util.UUID;

public class MkdBleHelper implements EventObserver, BleObserver {

    /**
     * Subtracted from the negotiated MTU to get the usable payload per write packet.
     */
    private static final int BLE_ATT_HEADER_LENGTH = 3;

    /**
     * MTU asked for right after service discovery; the peer may agree to a smaller value.
     */
    private static final int DEFAULT_MTU_SIZE = 512;

    /**
     * Packet size used until an MTU result arrives, and the floor for the computed size.
     */
    private static final int DEFAULT_PACKET_SIZE = 20;

    /**
     * Devices whose name starts with this prefix get the AX lock UUID config.
     */
    private static final String BLE_AX_LOCK_NAME_PREFIX = "LOCK-";

    private MkdBleConnectListener mkdBleConnectListener;
    private Device device;
    private Connection connection;
    /**
     * Starts as ReaderUuidConfig and is replaced by adaptBleUuidConfig on each connect and service
     * discovery. Notification setup and writes read their service and characteristic UUIDs from
     * it.
     */
    private BaseUuidConfig bleUuidConfig;

    private ScanListener scanListener;
    private MkdBleDataReceiveListener bleDataReceiveObserver;
    /**
     * One queue for every connection; it is reset on connect, disconnect and release so writes for
     * one device do not carry over to the next.
     */
    private final QueuedBleWriter queuedBleWriter = new QueuedBleWriter();

    /**
     * A config set here can be replaced at the next connect or service discovery by
     * adaptBleUuidConfig.
     */
    public void setBleUuidConfig(BaseUuidConfig bleUuidConfig) {
        this.bleUuidConfig = bleUuidConfig;
    }

    private MkdBleHelper() {
        bleUuidConfig = new ReaderUuidConfig();
        init();
    }

    /**
     * Scans run in balanced mode for 15 s by default and skip devices the system already has
     * connected. Observer methods run on a background thread unless annotated otherwise, so every
     * callback here that must run on the posting thread says so. connectDevice calls this again
     * when release() has unregistered the observer.
     */
    private void init() {
        ScanConfiguration scanConfiguration = new ScanConfiguration().setScanSettings(
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build())
                .setScanPeriodMillis(15000);
        scanConfiguration.setAcceptSysConnectedDevice(false);

        DefaultBLE defaultBle = DefaultBLE.getBuilder()
                .setScanConfiguration(scanConfiguration)
                .setObserveAnnotationRequired(false)
                .setMethodDefaultThreadMode(ThreadMode.BACKGROUND)
                .build();
        defaultBle.setLogEnabled(MkdLog.DEBUG);
        defaultBle.initialize(ContextUtils.getApplication());
        defaultBle.registerObserver(this);
    }


    /**
     * The holder class is initialised on first getInstance call, so the singleton is built lazily
     * and only once.
     */
    private static class SingletonHolder {
        private static final MkdBleHelper INSTANCE = new MkdBleHelper();
    }

    public static MkdBleHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setBleDataReceiveObserver(MkdBleDataReceiveListener bleDataReceiveObserver) {
        this.bleDataReceiveObserver = bleDataReceiveObserver;
    }

    @Override
    @RunOn(ThreadMode.POSTING)
    @Tag("onCharacteristicChanged")
    @Observe
    public void onCharacteristicChanged(Device device, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        EventObserver.super.onCharacteristicChanged(device, serviceUuid, characteristicUuid, value);
        MkdLog.d("onCharacteristicChanged service uuid:" + serviceUuid.toString());
        MkdLog.d("onCharacteristicChanged characteristic uuid:" + characteristicUuid.toString());
        MkdLog.d("onCharacteristicChanged data:" + StringUtils.toHex(value, " "));
        if (bleDataReceiveObserver != null){
            bleDataReceiveObserver.onReceive(value);
        }
    }


    @Override
    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectionStateChanged")
    @Observe
    public void onConnectionStateChanged(Device device) {
        EventObserver.super.onConnectionStateChanged(device);

        MkdLog.i("BLE连接状态变化: state=" + device.getConnectionState()
                + ", device=" + buildDeviceLog(device)
                + ", hasConnectListener=" + (mkdBleConnectListener != null)
                + ", uuidConfig=" + bleUuidConfig.getClass().getSimpleName());
        // DISCONNECTED and RELEASED both end in connectClose, so the listener cannot tell a drop
        // from a release.
        switch (device.getConnectionState()) {
            case SCANNING_FOR_RECONNECTION:
                MkdLog.i("正在搜索服务...");
                break;
            case CONNECTING:
                MkdLog.i("连接中...");
                break;
            case DISCONNECTED:
                MkdLog.i("断开连接");
                if (mkdBleConnectListener != null) {
                    mkdBleConnectListener.connectClose();
                }
                break;
            case RELEASED:
                MkdLog.i("连接已释放");
                if (mkdBleConnectListener != null) {
                    mkdBleConnectListener.connectClose();
                }
                break;
            case CONNECTED:
                MkdLog.i("连接成功");
                break;
            case SERVICE_DISCOVERING:
                MkdLog.i("已连接，正在发现服务");
                break;
            case SERVICE_DISCOVERED:
                MkdLog.i("已连接，成功发现服务");
                // The device from the event replaces the stored one, and the config is adapted
                // again in case the name is known now but was not at connect time.
                this.device = device;
                adaptBleUuidConfig(device);

                if (mkdBleConnectListener != null) {
                    mkdBleConnectListener.connectSuccess(device);
                }

                // Notifications are enabled once the MTU negotiation completes
                requestMtu(DEFAULT_MTU_SIZE);
                MkdLog.i("开启通知消息！！！");
                break;
            default:
                break;
        }
    }


    @Override
    @RunOn(ThreadMode.POSTING)
    @Tag("onMtuChanged")
    @Observe
    public void onMtuChanged(Request request, int mtu) {
        EventObserver.super.onMtuChanged(request, mtu);
        Config.MTU_SIZE = mtu;
        // Write packet size is the negotiated MTU minus the ATT header
        Config.MAX_PACKET_SIZE = Math.max(DEFAULT_PACKET_SIZE, mtu - BLE_ATT_HEADER_LENGTH);
        MkdLog.i("当前协商MTU值：" + mtu + "，写入分包大小：" + Config.MAX_PACKET_SIZE);
        setNotification(true);
    }

    /**
     * With no connection, no request is sent and so no onMtuChanged follows, which means
     * notifications are never enabled for this connection.
     */
    private void requestMtu(int mtu) {
        if (connection == null) {
            MkdLog.e("请求MTU失败: connection is null, mtu=" + mtu + ", device=" + buildDeviceLog(device));
            return;
        }

        MkdLog.i("请求MTU: mtu=" + mtu + ", device=" + buildDeviceLog(device));
        Config.MTU_SIZE = mtu;
        // The packet size falls back to 20 while the request is pending, so writes sent before the
        // result stay small.
        Config.MAX_PACKET_SIZE = DEFAULT_PACKET_SIZE;
        new RequestBuilderFactory().getChangeMtuBuilder(mtu).build().execute(connection);
    }


    /**
     * Reads the current notification state of the config's read characteristic and sends a request
     * only when it differs from the target.
     */
    private void setNotification(boolean enable) {
        if (connection == null) {
            MkdLog.e("设置通知失败: connection is null, enable=" + enable + ", device=" + buildDeviceLog(device));
            return;
        }

        boolean isEnable = connection.isNotificationEnabled(UUID.fromString(bleUuidConfig.getDefaultServiceUuid()), UUID.fromString(bleUuidConfig.getReadGattCharacteristicUuid()));
        MkdLog.i("设置通知检查: targetEnable=" + enable
                + ", currentEnabled=" + isEnable
                + ", device=" + buildDeviceLog(device)
                + ", service=" + bleUuidConfig.getDefaultServiceUuid()
                + ", readChar=" + bleUuidConfig.getReadGattCharacteristicUuid());
        if (enable != isEnable) {
            // When the states differ, !isEnable equals enable, so the request always moves toward
            // the target.
            new RequestBuilderFactory().getSetNotificationBuilder(UUID.fromString(bleUuidConfig.getDefaultServiceUuid()), UUID.fromString(bleUuidConfig.getReadGattCharacteristicUuid()), !isEnable).
                    build().execute(connection);
        } else {
            MkdLog.i("设置通知跳过: 状态已满足, enable=" + enable + ", device=" + buildDeviceLog(device));
        }
    }

    @Override
    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectFailed")
    @Observe
    public void onConnectFailed(Device device, int errorCode) {
        EventObserver.super.onConnectFailed(device, errorCode);
        MkdLog.e("BLE连接失败: failType=" + errorCode
                + ", device=" + buildDeviceLog(device)
                + ", hasConnectListener=" + (mkdBleConnectListener != null));
        if (mkdBleConnectListener != null) {
            mkdBleConnectListener.connectFailed("连接失败： " + errorCode);
        }
    }


    @Override
    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectTimeout")
    @Observe
    public void onConnectTimeout(Device device, int errorCode) {
        EventObserver.super.onConnectTimeout(device, errorCode);
        MkdLog.e("BLE连接超时: timeoutType=" + errorCode
                + ", device=" + buildDeviceLog(device)
                + ", hasConnectListener=" + (mkdBleConnectListener != null));
        if (mkdBleConnectListener != null) {
            mkdBleConnectListener.connectFailed("连接超时： " + errorCode);
        }
    }


    @Override
    @RunOn(ThreadMode.POSTING)
    @Tag("onConnectionError")
    @Observe
    public void onConnectionError(Device device, int errorCode) {
        EventObserver.super.onConnectionError(device, errorCode);
        MkdLog.e("BLE连接异常: status=" + errorCode
                + ", device=" + buildDeviceLog(device)
                + ", hasConnectListener=" + (mkdBleConnectListener != null));
        if (mkdBleConnectListener != null) {
            mkdBleConnectListener.connectFailed("连接异常：" + errorCode);
        }
    }

    @Override
    public void connectDevice(Device device, MkdBleConnectListener callback) {
        queuedBleWriter.reset();
        MkdLog.i("BLE发起连接: device=" + buildDeviceLog(device)
                + ", currentDevice=" + buildDeviceLog(this.device)
                + ", existingConnection=" + (connection != null)
                + ", scanning=" + DefaultBLE.getInstance().isScanning());
        // release() unregisters this observer; without re-initialising, no events for the new
        // connection would reach this class.
        if (!DefaultBLE.getInstance().isObserverRegistered(this)) {
            MkdLog.i("BLE观察者未注册，重新初始化");
            init();
        }

        // The config is chosen before connecting, and the new callback replaces any previous one,
        // so older callers get no more events.
        adaptBleUuidConfig(device);
        this.mkdBleConnectListener = callback;
        ConnectionConfiguration configuration = new ConnectionConfiguration();
        // Auto-reconnect is off, so a drop is reported once as disconnected and the caller must
        // connect again; the attempt times out after 15 s over LE 1M.
        configuration.setAutoReconnect(false);
        configuration.setConnectTimeoutMillis(15000);
        configuration.setTransport(BluetoothDevice.TRANSPORT_LE);
        configuration.setPhy(BluetoothDevice.PHY_LE_1M_MASK);
        configuration.setTransport(BluetoothDevice.TRANSPORT_LE);
        // The device is stored before connect returns so buildDeviceLog and the write-queue check
        // see it during the attempt.
        this.device = device;
        connection = DefaultBLE.getInstance().connect(device, configuration);
        MkdLog.i("BLE连接对象创建完成: connectionNull=" + (connection == null)
                + ", device=" + buildDeviceLog(device)
                + ", uuidConfig=" + bleUuidConfig.getClass().getSimpleName()
                + ", service=" + bleUuidConfig.getDefaultServiceUuid()
                + ", readChar=" + bleUuidConfig.getReadGattCharacteristicUuid()
                + ", writeChar=" + bleUuidConfig.getWriteGattCharacteristicUuid());
    }

    /**
     * Chooses the UUID config from the device name. Example: "LOCK-01" gives the AX config. Any
     * other name, empty or null included, turns an AX or operator config into a fresh operator
     * config, while any other config, such as the initial ReaderUuidConfig or one from
     * setBleUuidConfig, stays as it is.
     */
    private void adaptBleUuidConfig(Device device) {
        if (device == null) {
            MkdLog.e("BLE UUID配置适配失败: device is null");
            return;
        }

        String deviceName = device.getName();
        if (!TextUtils.isEmpty(deviceName) && deviceName.startsWith(BLE_AX_LOCK_NAME_PREFIX)) {
            bleUuidConfig = new BleAXLockUuidConfig();
            MkdLog.i("BLE UUID配置适配: AX锁配置, device=" + buildDeviceLog(device));
            return;
        }

        // A lock config left over from a previous AX lock falls back to the operator lock config
        if (bleUuidConfig instanceof BleAXLockUuidConfig || bleUuidConfig instanceof BleOperatorLockUuidConfig) {
            bleUuidConfig = new BleOperatorLockUuidConfig();
        }
        MkdLog.i("BLE UUID配置适配: " + bleUuidConfig.getClass().getSimpleName()
                + ", device=" + buildDeviceLog(device));
    }

    @Override
    public void connectDevice(String mac, MkdBleConnectListener callback) {
        MkdLog.i("BLE按地址发起连接: addr=" + mac);
        if (DefaultBLE.getInstance().getBluetoothAdapter() == null) {
            MkdLog.e("BluetoothAdapter is null");
            if (callback != null) {
                callback.connectFailed("连接失败：BluetoothAdapter is null");
            }
            return;
        }

        // Android's getRemoteDevice throws IllegalArgumentException for an invalid address string;
        // that is not caught here.
        BluetoothDevice bluetoothDevice = DefaultBLE.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
        if (bluetoothDevice != null) {
            Device device = new Device(bluetoothDevice);
            connectDevice(device, callback);
        } else {
            if (callback != null) {
                callback.connectFailed("连接失败：connect device is null");
            }
            MkdLog.e("connect device is null");
        }
    }

    private String buildDeviceLog(Device device) {
        if (device == null) {
            return "null";
        }
        return "name=" + device.getName()
                + ", addr=" + device.getAddress()
                + ", state=" + device.getConnectionState();
    }

    @Override
    public void startScanDevice(MkdScanListener mkdScanListener, int timeout) {
        // Only one wrapper listener is registered at a time; the previous one is removed first.
        removeScanListener();
        scanListener = new ScanListener() {
            @Override
            public void onScanStart() {
                mkdScanListener.onScanStart();
            }

            @Override
            public void onScanStop() {
                mkdScanListener.onScanStop();
            }

            @Override
            public void onScanResult(Device device, boolean isConnectedBySys) {
                mkdScanListener.onScanResult(device, isConnectedBySys);
            }

            @Override
            public void onScanError(ScannerExceptionType errorType, String reason) {
                // The error type is dropped; the caller gets only the reason text.
                mkdScanListener.onScanError(reason);
            }
        };
        DefaultBLE.getInstance().addScanListener(scanListener);
        // The timeout is written into the shared scan configuration, so it stays in effect for
        // later scans started elsewhere.
        DefaultBLE.getInstance().scanConfiguration.setScanPeriodMillis(timeout);
        // A running scan is stopped quietly first, so this call always restarts scanning with the
        // new listener and period.
        DefaultBLE.getInstance().stopScanQuietly();
        DefaultBLE.getInstance().startScan();
    }

    @Override
    public void stopScan() {
        if (DefaultBLE.getInstance().isScanning()) {
            DefaultBLE.getInstance().stopScan();
        }
    }

    @Override
    public boolean isScanning() {
        return DefaultBLE.getInstance().isScanning();
    }

    @Override
    public void disConnectDevice() {
        // Unlike release(), this keeps the observer registered and the connect listener set, so a
        // later connectDevice needs no re-initialisation.
        queuedBleWriter.reset();
        MkdLog.i("BLE主动断开并释放连接: device=" + buildDeviceLog(device)
                + ", connectionNull=" + (connection == null));
        DefaultBLE.getInstance().releaseAllConnections();
        connection = null;
        device = null;
    }

    @Override
    public boolean isDeviceConnect() {
        // Reports false once the device is cleared by disconnect or release; otherwise it asks the
        // library's device object.
        if (device == null) return false;
        return device.isConnected();
    }

    public Device getConnectedDevice() {
        return device;
    }

    @Override
    public void removeScanListener() {
        if (scanListener != null) {
            DefaultBLE.getInstance().removeScanListener(scanListener);
        }
    }

    @Override
    public void release() {
        queuedBleWriter.reset();
        // After this the observer is unregistered and the connect listener cleared, so no later
        // events reach callers until connectDevice re-initialises.
        DefaultBLE.getInstance().unregisterObserver(this);
        DefaultBLE.getInstance().disconnectAllConnections();
        DefaultBLE.getInstance().releaseAllConnections();
        DefaultBLE.getInstance().release();
        connection = null;
        device = null;
        mkdBleConnectListener = null;
    }

    @Override
    public synchronized void writeData(byte[] data) {
        queuedBleWriter.send(data, shouldQueueWritesForCurrentDevice(), this::executeWriteData);
    }

    /**
     * The callback is handed to the queue together with the data; when it runs is decided by
     * QueuedBleWriter.
     */
    public synchronized void writeDataWithoutResponse(byte[] data, Runnable writeRequestedCallback) {
        queuedBleWriter.sendWithoutResponse(
                data,
                shouldQueueWritesForCurrentDevice(),
                this::executeWriteData,
                writeRequestedCallback
        );
    }

    /**
     * A no-op for devices that are not queued; otherwise it lets the queue finish one entry and
     * pass the next one to executeWriteData.
     */
    public void completeQueuedWriteForCurrentDevice() {
        if (!shouldQueueWritesForCurrentDevice()) {
            return;
        }
        queuedBleWriter.completeOne(this::executeWriteData);
    }

    // Only electronic key devices get their writes queued one at a time
    private boolean shouldQueueWritesForCurrentDevice() {
        // False when no device is set, so writes are not queued before a connect.
        return device != null && ReaderElectronicKeyDeviceResolver.isElectronicKeyDevice(device.getName());
    }

    private void executeWriteData(byte[] data) {
        // With no connection the data is dropped without any error.
        if (connection == null) {
            return;
        }

        WriteCharacteristicBuilder writeCharacteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(UUID.fromString(bleUuidConfig.getDefaultServiceUuid()), UUID.fromString(bleUuidConfig.getWriteGattCharacteristicUuid()), data);
        // The packet size is read from Config at each write, so it follows the latest MTU result
        // or the 20-byte fallback.
        WriteOptions writeOptions = new WriteOptions.Builder()
                .setPackageSize(Config.MAX_PACKET_SIZE)
                .setPackageWriteDelayMillis(5)
                .setRequestWriteDelayMillis(10)
                .setWaitWriteResult(true)
                .setWriteType(1)
                .build();
        writeCharacteristicBuilder.setWriteOptions(writeOptions);
        connection.execute(writeCharacteristicBuilder.build());

    }

    @Override
    public void setDeviceScanPrefix(String... scanPrefix) {
        // Filters go into the shared scan configuration and apply to scans started after this
        // call.
        DefaultBLE.getInstance().scanConfiguration.setDeviceNamePrefixFilters(scanPrefix);
    }
}
