/*
 * Manages one Bluetooth Low Energy link to a remote device. It turns the adapter on, can scan for
 * the target address first, connects over GATT, discovers services, picks write, read and notify
 * characteristics, and reports the link state through IConnectionInterface. Progress is tracked in
 * the connectStatus field: connect steps are posted to a main-looper Handler, and GATT events
 * arrive on BluetoothGattCallbackClass. Outgoing data is cut into MTU-sized chunks by sendByteData
 * or sendByteDataPro. Incoming notifications and read replies are gathered into frames and passed
 * to the IDeviceResponseInterface given with the latest send or read. The link first counts as
 * connected only when the notify descriptor write is acknowledged, and every write or read checks
 * for that state.
 */
package com.ixvodor.ixvodor_lock_service.Bluetooth.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvodor.ixvodor_lock_service.Interface.IConnectionInterface;
import com.ixvodor.ixvodor_lock_service.Interface.IDeviceResponseInterface;
import com.ixvodor.ixvodor_lock_service.Utils.ByteHelper;
import com.ixvodor.ixvodor_lock_service.Utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Holds all state for a single link. The connect, close, send and read entry points are
 * synchronized on this instance. GATT callbacks, the scan timer task and the receive-check thread
 * read and change the same fields from their own threads.
 */
public class BluetoothBLE {

    /**
     * 连接状态枚举
     */
    private enum ConnectStatus {
        connecting, //连接中
        connected, //已连接
        disconnected,//未连接
        discovering,//正在搜索Services
        /**
         * Set only by onConnectionStateChange after a drop with status 133. doConnect accepts it
         * like disconnected, but it then neither removes nor reposts connectTimeoutRunnable, so
         * the first attempt's deadline also covers the retry.
         */
        reconnect//重连
    }

    /**
     * Chooses the transport that doConnect passes to connectGatt, where AUTO stays at 0. Every
     * call shown here asks for TRANSPORT_LE.
     */
    private enum ConnectTypeEnum {
        TRANSPORT_AUTO,
        TRANSPORT_BREDR,
        TRANSPORT_LE
    }

    private Context mContext;

    /**
     * Floor for the scan-before-connect timer. DiscoveryBLEDevice waits max(5000 ms, connection
     * timeout), so the default connection timeout of -1000 ms gives a 5000 ms scan.
     */
    private static final int BLUETOOTH_SEARCH_CONNECT_TIMEOUT = 5;//LE蓝牙搜索连接超时（s）
    /**
     * Makes ConnectionTimeout -1000 ms by default. doConnect only posts connectTimeoutRunnable
     * when the timeout is above zero, so without setConnectionTimeout or a positive timeout
     * argument a connect attempt has no deadline.
     */
    private static final int BLUETOOTH_CONNECT_TIMEOUT = -1;//蓝牙连接超时（s）
    private static final int BLUETOOTH_WRITE_TIMEOUT = 1;//写入数据超时（s）
    private static final int BLUETOOTH_READ_TIMEOUT = 2;//读取数据超时（s）

    /**
     * Set by DiscoveryBLEDevice.doDiscovery and cleared by each ISearchCallback handler. While it
     * is true, a new connect request only records the device and returns, and setStopConnection
     * stops the scan.
     */
    private boolean isSearchingDevice = false;//是否正在搜索蓝牙设备
    private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;//连接超时（ms）
    private int WriteDataTimeout = BLUETOOTH_WRITE_TIMEOUT * 1000;//写入数据超时（ms）
    private int ReadDataTimeout = BLUETOOTH_READ_TIMEOUT * 1000;//读取数据超时（ms）

    /**
     * Cancel flag checked by the GATT callbacks. It is cleared at the start of every connect
     * request and by doCloseConnect, and set by setStopConnection(true).
     */
    private boolean isStopConnection = false;//是否停止连接

    /**
     * Normally moves disconnected, connecting, discovering, connected, or goes to reconnect on a
     * status 133 drop. Every failure, cancel and drop passes through callBackDisconnected, which
     * resets it to disconnected.
     */
    private ConnectStatus connectStatus = ConnectStatus.disconnected;//连接状态

    private DiscoveryBLEDevice discoveryBLEDevice = null;//搜索BLE设备
    /**
     * When true, a connect request scans for the address first and calls connectGatt only after
     * the scan has seen it.
     */
    private boolean isDoSearchDevice = false;//连接前是否先搜索设备

    /**
     * Last thread started by readDataCheckThreadEnable. It is interrupted when a complete frame
     * arrives or when a newer check starts.
     */
    private Thread readDataCheckThread = null;//验证读取数据是否完成线程

    private BluetoothAdapter mBluetoothAdapter = null;//蓝牙协议
    private BluetoothDevice mBluetoothDevice = null;//蓝牙设备
    private BluetoothGatt mBluetoothGatt = null;//蓝牙通用点对点连接协议
    private BluetoothGattCharacteristic writeCharacteristic = null;//发送数据套接字
    private BluetoothGattCharacteristic notifyCharacteristic = null;//接收数据通知套接字
    private BluetoothGattCharacteristic readCharacteristic = null;//读取数据套接字
    /**
     * Last value given to setBleMTU, returned by getBleMtuValue. It is not the negotiated size,
     * which onMtuChanged turns into writeMTU.
     */
    private int bleMtuValue = DEFAULT_MTU;
    /**
     * Copy of the bytes being sent. writeData slices it by writeBufferArrayIndex, and
     * callSendDataOver drops it when the send ends.
     */
    private byte[] writeBufferArray = null;//待写入缓存
    private int writeBufferArrayIndex = 0;//写入缓存进度记录
    /**
     * Cleared by callSendDataOver, including when onCharacteristicWrite reports a failed write.
     * Clearing it ends the chunk loop in sendByteData and sendByteDataPro early.
     */
    private boolean isWritingBuffer = false;//是否写入缓存
    /**
     * Payload bytes per write: 20 for the default MTU of 23. onMtuChanged replaces it with mtu -
     * 3, for example 182 after an MTU of 185 is granted.
     */
    private int writeMTU = DEFAULT_MTU - 3;//3为ATT_Header

    //接收数据
    private byte[] readBufferArray = null;
    /**
     * Bytes received so far for the frame being built. After a frame is cut, bytes of the same
     * packet past the cut stay here as the start of the next frame, until sendByteData or
     * readByteData clears them for a new reply. readBufferArray holds the
     * expected-length buffer before a frame completes and the finished frame afterwards.
     */
    private final List<Byte> readBufferArrays = new ArrayList<>();//接收缓存
    /**
     * When true, onCharacteristicChanged drops every notification and no receive check starts.
     * sendByteDataPro sets it; sendByteData and readByteData clear it.
     */
    private boolean isNotReadBuffer = false;//定义不截取缓存

    /**
     * Bound to the main looper, so posted connect attempts, the delayed cancel check and
     * connectTimeoutRunnable all run on the main thread.
     */
    private final Handler mHandler;

    /**
     * Replaced on every connect request. It receives false from callBackDisconnected and true from
     * callBackConnected.
     */
    private IConnectionInterface mIConnectionInterface;//连接结果回调
    /**
     * Replaced on every sendByteData and readByteData call, so received frames go to the handler
     * of the most recent request. sendByteDataPro keeps the previous one.
     */
    private IDeviceResponseInterface mIDeviceResponseInterface;//设备向APP发指令处理回调

    /**
     * Configured UUID strings. A value that is empty or does not parse makes the lookups fall back
     * to substring matching, and then to the first service or characteristic with the needed
     * properties.
     */
    private String UUID_DEVICE_SERVICE = "";//服务UUID
    private String UUID_DEVICE_WRITE = "";//发送命令UUID
    private String UUID_DEVICE_NOTIFY = "";//接收返回指令UUID
    private String UUID_DEVICE_READ = "";//读取数据UUID

    private boolean isOutputDebugMessage = false;//是否输出调试信息

    private Context getContext() {
        return mContext;
    }

    /**
     * A null context is ignored and the earlier one is kept. Otherwise
     * CommonUtil.getApplicationContext supplies the stored context.
     */
    public void setContext(Context context) {
        if (context == null) {
            return;
        }
        mContext = CommonUtil.getApplicationContext(context);
    }

    public BluetoothBLE(Context context) {
        setContext(context);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public int getBleMtuValue() {
        return bleMtuValue;
    }

    /**
     * Records the value and asks for it at once. With no open GATT connection the request is only
     * logged, and the negotiated size arrives later in onMtuChanged.
     */
    public void setBleMTU(int mtu) {
        bleMtuValue = mtu;
        setBleMtu(mtu);
    }

    private boolean isWritingBuffer() {
        return isWritingBuffer;
    }

    private void setWritingBuffer(boolean writingBuffer) {
        isWritingBuffer = writingBuffer;
    }

    private boolean isNotReadBuffer() {
        return isNotReadBuffer;
    }

    private void setNotReadBuffer(boolean notReadBuffer) {
        isNotReadBuffer = notReadBuffer;
    }

    private String getUUID_DEVICE_SERVICE() {
        return UUID_DEVICE_SERVICE;
    }

    public BluetoothBLE setUUID_DEVICE_SERVICE(String uuid) {
        UUID_DEVICE_SERVICE = uuid;
        return this;
    }

    private String getUUID_DEVICE_WRITE() {
        return UUID_DEVICE_WRITE;
    }

    public BluetoothBLE setUUID_DEVICE_WRITE(String uuid) {
        UUID_DEVICE_WRITE = uuid;
        return this;
    }

    private String getUUID_DEVICE_NOTIFY() {
        return UUID_DEVICE_NOTIFY;
    }

    public BluetoothBLE setUUID_DEVICE_NOTIFY(String uuid) {
        UUID_DEVICE_NOTIFY = uuid;
        return this;
    }

    private String getUUID_DEVICE_READ() {
        return UUID_DEVICE_READ;
    }

    public BluetoothBLE setUUID_DEVICE_READ(String uuid) {
        UUID_DEVICE_READ = uuid;
        return this;
    }

    public boolean isOutputDebugMessage() {
        return isOutputDebugMessage;
    }

    public void setOutputDebugMessage(boolean isDebug) {
        isOutputDebugMessage = isDebug;
    }

    /**
     * Resolves the adapter lazily through the system BluetoothManager and falls back to
     * BluetoothAdapter.getDefaultAdapter. doCloseConnect clears the cached adapter, so the next
     * call resolves it again.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            //初始化管理器
            if (getContext() != null) {
                BluetoothManager blueManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (blueManager != null) {
                    mBluetoothAdapter = blueManager.getAdapter();//获取蓝牙适配器，与硬件对应
                }
            }
            if (mBluetoothAdapter == null) {
                //兼容
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    public BluetoothLeScanner getBluetoothLeScanner() {
        return getBluetoothAdapter().getBluetoothLeScanner();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * Setting true stops a running scan, which reports through onFailedEvent, and arms a delayed
     * check. GATT callbacks that see the flag close their connection. Setting false only clears
     * the flag.
     */
    public void setStopConnection(boolean stopConnection) {
        isStopConnection = stopConnection;
        if (stopConnection) {
            if (isSearchingDevice) {
                if (discoveryBLEDevice != null) {
                    discoveryBLEDevice.doStopDiscovery();
                }
            }
            // Runs on the main thread one second later. It reports only if the cancel is still in
            // force and nothing else has set the status to disconnected by then, so a cancel that
            // a GATT callback already reported is not reported twice.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isStopConnection() && connectStatus != ConnectStatus.disconnected) {
                        System.out.println("连接取消！");
                        callBackDisconnected();
                    }
                }
            }, 1000);
        }
    }

    private int getConnectionTimeout() {
        return ConnectionTimeout;
    }

    /**
     * Milliseconds, stored as given. Zero or a negative value turns off the connect deadline,
     * unlike the write and read setters, which fall back to their defaults.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        ConnectionTimeout = connectionTimeout;
    }

    private int getWriteDataTimeout() {
        return WriteDataTimeout;
    }

    /**
     * Milliseconds that writeData keeps retrying a refused write. A non-positive value restores
     * 1000 ms.
     */
    public void setWriteDataTimeout(int writeDataTimeout) {
        if (writeDataTimeout > 0) {
            WriteDataTimeout = writeDataTimeout;
        } else {
            WriteDataTimeout = BLUETOOTH_WRITE_TIMEOUT * 1000;
        }
    }

    private int getReadDataTimeout() {
        return ReadDataTimeout;
    }

    /**
     * Milliseconds that the receive-check thread waits after a send or read. A non-positive value
     * restores 2000 ms.
     */
    public void setReadDataTimeout(int readDataTimeout) {
        if (readDataTimeout > 0) {
            ReadDataTimeout = readDataTimeout;
        } else {
            ReadDataTimeout = BLUETOOTH_READ_TIMEOUT * 1000;
        }
    }

    /**
     * 设置连接前是否先搜索设备
     */
    public void setDoSearchDevice(boolean doSearch) {
        isDoSearchDevice = doSearch;
    }

    /**
     * 是否连接前先搜索设备
     *
     * @return true或false
     */
    public boolean isDoSearchDevice() {
        return isDoSearchDevice;
    }

    public boolean isSupportedBLE(Context context) {
        if (context == null) {
            System.out.println("判断是否支持蓝牙BLE失败，Context为null！");
            return false;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Connecting requires either the GPS provider or the network location provider to be on; one
     * of them is enough.
     */
    public boolean isEnabledLocationService(Context context) {
        if (context == null) {
            System.out.println("判断是否启动GPS定位失败，Context为null！");
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Public entry point. Only a positive timeout replaces the stored connection timeout, so 0 or
     * a negative value keeps whatever was set before.
     */
    public synchronized void doConnectDeviceByBluetooth(Object deviceObject, int timeout, IConnectionInterface connectionInterface) {
        if (timeout > 0) {
            setConnectionTimeout(timeout);
        }
        doConnectDeviceByBluetooth(deviceObject, connectionInterface);
    }

    /**
     * 连接蓝牙BLE打印机
     *
     * @param deviceObject         设备
     * @param connectionInterface  连接结果回调
     */
    private synchronized void doConnectDeviceByBluetooth(Object deviceObject, IConnectionInterface connectionInterface) {

        // Stored before any check, so every failure below can report false through it.
        mIConnectionInterface = connectionInterface;

        // Clears any earlier cancel so that the GATT callbacks of this attempt do not abort it.
        setStopConnection(false);

        if (getContext() == null) {
            System.out.println("启动蓝牙BLE连接失败，Context为null！");
            callBackDisconnected();
            return;
        }

        //打开蓝牙
        doOpenBluetooth();

        // doOpenBluetooth runs before this check, so even a null device can wait several seconds
        // for the adapter to come on.
        if (deviceObject == null) {
            System.out.println("获取连接设备失败！");
            callBackDisconnected();
            return;
        }

        //判断设备是否支持BLE功能
        if (!isSupportedBLE(getContext())) {
            System.out.println("蓝牙设备不支持BLE模式！");
            callBackDisconnected();
            return;
        }

        // Runs after the BLE feature check and before the adapter checks; a failure here reports a
        // disconnect with no scan or connect attempt.
        if (!isEnabledLocationService(getContext())) {
            System.out.println("定位服务未开启！");
            callBackDisconnected();
            return;
        }

        if (getBluetoothAdapter() == null) {
            System.out.println("获取蓝牙设备失败！");
            callBackDisconnected();
            return;
        }

        if (!getBluetoothAdapter().isEnabled()) {
            System.out.println("蓝牙设备未启动！");
            callBackDisconnected();
            return;
        }

        //创建蓝牙连接设备
        BluetoothDevice bluetoothDevice;
        // Accepts a MAC address string, used only when BluetoothAdapter.checkBluetoothAddress
        // accepts it, or a BluetoothDevice. Any other type ends as a failed connect.
        if (deviceObject instanceof String) {
            String deviceAddress = (String) deviceObject;
            bluetoothDevice = BluetoothAdapter.checkBluetoothAddress(deviceAddress) ? getBluetoothAdapter().getRemoteDevice(deviceAddress) : null;
        } else {
            bluetoothDevice = null;
        }
        if (deviceObject instanceof BluetoothDevice) {
            bluetoothDevice = (BluetoothDevice) deviceObject;
        }
        if (bluetoothDevice == null) {
            System.out.println("连接失败，未获取到远程设备！");
            callBackDisconnected();
            return;
        }
        mBluetoothDevice = bluetoothDevice;

        // While a scan is running, the request returns without any callback, and the running
        // scan's outcome decides the result.
        if (isSearchingDevice) {
            return;
        }

        // A link that is connecting, discovering, connected or retrying is left alone, and no
        // callback is made.
        if (connectStatus != ConnectStatus.disconnected) {
            return;
        }

        // Without a scan, the connect is posted to the main-thread handler rather than run inline.
        if (!isDoSearchDevice()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doConnect(ConnectTypeEnum.TRANSPORT_LE);
                }
            });
            return;
        }

        //先搜索再连接
        discoveryBLEDevice = new DiscoveryBLEDevice(getBluetoothAdapter(), getBluetoothDevice().getAddress(), new ISearchCallback() {
            @Override
            public void onSuccessEvent() {
                isSearchingDevice = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doConnect(ConnectTypeEnum.TRANSPORT_LE);
                    }
                });
            }

            @Override
            public void onFailedEvent() {
                isSearchingDevice = false;
                String msg;
                // doStopDiscovery also ends here, so a cancelled scan is reported as cancelled
                // rather than as not found.
                if (isStopConnection()) {
                    msg = "连接取消！";
                } else {
                    msg = "连接蓝牙BLE失败，未搜索到打印机！";
                }
                System.out.println(msg);
                callBackDisconnected();
            }

            @Override
            public void onTimeoutEvent() {
                isSearchingDevice = false;
                System.out.println("连接蓝牙BLE失败，搜索待连接蓝牙BLE超时！");
                callBackDisconnected();
            }
        });
        // The scan looks only for the stored device's address. Success posts doConnect; failure or
        // the timer each report a disconnect.
        discoveryBLEDevice.doDiscovery();
    }

    /**
     * Starts one GATT connection attempt. The result arrives later in BluetoothGattCallbackClass,
     * not as a return value.
     */
    private synchronized void doConnect(ConnectTypeEnum connectTypeEnum) {

        // Only disconnected, or reconnect from the status 133 retry path, may start an attempt.
        if (connectStatus != ConnectStatus.disconnected && connectStatus != ConnectStatus.reconnect) {
            return;
        }

        if (getContext() == null) {
            System.out.println("创建蓝牙BLE连接失败，Context为null！");
            callBackDisconnected();
            return;
        }

        //创建蓝牙连接
        try {
            // A fresh attempt drops any deadline left from an earlier one before a new one is
            // posted below. A retry keeps the existing deadline.
            if (connectStatus != ConnectStatus.reconnect) {
                mHandler.removeCallbacks(connectTimeoutRunnable);
            }
            connectStatus = ConnectStatus.connecting;
            System.out.println("开始蓝牙BLE连接！");
            // Any previous GATT object is closed before connectGatt replaces the reference.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            // 0 is the value used when the transport is left automatic.
            int transport = 0;//BluetoothDevice.TRANSPORT_AUTO
            switch (connectTypeEnum) {
                case TRANSPORT_LE:
                    transport = BluetoothDevice.TRANSPORT_LE;
                    break;
                case TRANSPORT_BREDR:
                    transport = BluetoothDevice.TRANSPORT_BREDR;
                    break;
                case TRANSPORT_AUTO:
                default:
                    break;
            }
            // autoConnect is false, so the platform makes a direct attempt. A new callback object
            // is created for each attempt.
            mBluetoothGatt = getBluetoothDevice().connectGatt(getContext(), false, new BluetoothGattCallbackClass(), transport);
        } catch (Exception e) {
            // On an exception the status becomes disconnected through callBackDisconnected, so a
            // deadline posted just after this finds a finished attempt and returns.
            mHandler.removeCallbacks(connectTimeoutRunnable);
            System.out.println("连接蓝牙BLE失败，原因：" + e.getMessage());
            callBackDisconnected();
        }

        //连接超时监控
        if (getConnectionTimeout() > 0 && connectStatus != ConnectStatus.reconnect) {
            // Example: after setConnectionTimeout(8000), the runnable fires 8 s later and gives up
            // unless the status is by then connected or disconnected.
            mHandler.postDelayed(connectTimeoutRunnable, getConnectionTimeout());
        }
    }

    /**
     * 断开连接，并释放资源
     */
    public synchronized void doCloseConnect() {

        // Tears down the current link and always reports a disconnect, even when no connection
        // existed.
        mBluetoothAdapter = null;
        mBluetoothDevice = null;
        writeCharacteristic = null;
        readCharacteristic = null;

        //断开连接
        if (mBluetoothGatt != null) {
            // The cache refresh and the notification disable are requested while the GATT object
            // is still open; disconnect and close follow.
            refreshDeviceCache(mBluetoothGatt);
            if (notifyCharacteristic != null) {
                //关闭通知
                disableNotification(mBluetoothGatt, notifyCharacteristic);
                notifyCharacteristic = null;
            }
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        // Leaves the cancel flag cleared so the next connect starts normally.
        setStopConnection(false);
        callBackDisconnected();
    }

    /**
     * 打开蓝牙设备
     */
    public void doOpenBluetooth() {
        // Blocks the calling thread while it waits for the adapter to turn on. Exceptions are only
        // logged, and callers go on to check isEnabled themselves.
        try {
            if (getBluetoothAdapter().isEnabled()) {
                //已开启
                return;
            }
            System.out.println("启动蓝牙设备！");
            getBluetoothAdapter().enable();
            Date date = new Date();
            while (!getBluetoothAdapter().isEnabled()) {
                // Whole seconds by integer division. The loop stops once this exceeds 5, that is
                // after about 6 s, checking every 500 ms.
                long spendSeconds = (new Date().getTime() - date.getTime()) / 1000;
                if (spendSeconds > 5) {
                    //最多5秒
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Classic discovery is cancelled after the wait, whether or not the adapter came on.
            getBluetoothAdapter().cancelDiscovery();//暂停搜索设备
        } catch (Exception e) {
            System.out.println("启动蓝牙设备失败，原因：" + e.getMessage());
        }
    }

    /**
     * 关闭蓝牙设备
     */
    public void doCloseBluetooth() {
        getBluetoothAdapter().disable();
    }

    /**
     * 设置蓝牙的MTU最大传输单元
     *
     * @param mtu 最大传输单元
     */
    private void setBleMtu(int mtu) {
        // Clamps the request to 23..512 before asking the stack; for example, 600 becomes 512 and
        // 10 becomes 23.
        try {
            if (mBluetoothGatt == null) {
                System.out.println("蓝牙BLE设置MTU失败，未获取到BluetoothGatt协议对象！");
                return;
            }
            if (mtu < DEFAULT_MTU) {
                mtu = DEFAULT_MTU;
            }
            if (mtu > DEFAULT_MAX_MTU) {
                mtu = DEFAULT_MAX_MTU;
            }
            // A refused request resets the chunk size to 20 bytes. An accepted one changes
            // writeMTU only when onMtuChanged reports the granted size.
            if (!mBluetoothGatt.requestMtu(mtu)) {
                writeMTU = DEFAULT_MTU - 3;
                System.out.println("蓝牙BLE的MTU值设置失败，当前值为" + DEFAULT_MTU + "！");
            }
        } catch (Exception e) {
            System.out.println("设置蓝牙BLE的MTU值异常，原因：" + e.getMessage());
        }
    }

    /**
     * 获取已连接设备信号强度
     */
    public void requestRemoteRSSI() {
        // Calls readRemoteRssi through reflection. The measured value is delivered to
        // onReadRemoteRssi, which only passes it to the superclass.
        try {
            if (mBluetoothGatt == null) {
                System.out.println("蓝牙BLE设备RSSI值获取失败，未获取到BluetoothGatt协议对象！");
                return;
            }
            Object object = mBluetoothGatt.getClass().getMethod("readRemoteRssi").invoke(mBluetoothGatt);
            if (object != null ? (boolean) object : false) {
                System.out.println("蓝牙BLE设备RSSI值获取成功！");
            } else {
                System.out.println("蓝牙BLE设备RSSI值获取失败！");
            }
        } catch (Exception e) {
            System.out.println("设置蓝牙BLE的MTU值异常，原因：" + e.getMessage());
        }
    }

    /**
     * 清除蓝牙设备缓存
     *
     * @param gatt 协议
     * @return true或false
     */
    private synchronized boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Calls the hidden refresh method of BluetoothGatt through reflection. Any failure,
        // including the method not being found, yields false.
        boolean bRet = false;
        if (gatt == null) {
            return false;
        }
        try {
            Object object = BluetoothGatt.class.getMethod("refresh").invoke(gatt);
            bRet = object != null ? (boolean) object : false;
        } catch (Exception e) {
            System.out.println("刷新设备缓存异常，原因：" + e.getMessage());
        }
        return bRet;
    }

    /**
     * Debug listing of every service and characteristic with its read, write and notify
     * capabilities. Indicate-only characteristics are also labelled Notify, and WriteNoResponse is
     * shown when both write bits are set.
     */
    private void showAllCharacteristicProperties(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        for (BluetoothGattService gattService : gatt.getServices()) {
            if (gattService == null) {
                continue;
            }
            System.out.println("服务UUID：" + gattService.getUuid());
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (gattCharacteristic == null) {
                    continue;
                }
                System.out.println("\tCharacteristicUUID：" + gattCharacteristic.getUuid());
                int charaProp = gattCharacteristic.getProperties();
                String strInfo = "\tProperties：";
                //读
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {//PROPERTY_READ
                    strInfo += strInfo.isEmpty() ? "Read" : " " + "Read";
                }
                //写
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {//PROPERTY_WRITE_NO_RESPONSE
                    String str = (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ?
                            "WriteNoResponse" : "Write";
                    strInfo += strInfo.isEmpty() ? str : " " + str;
                }
                //监听
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {//PROPERTY_NOTIFY
                    strInfo += strInfo.isEmpty() ? "Notify" : " " + "Notify";
                }
                System.out.println(strInfo);
            }
        }
    }

    /**
     * Every failure, cancel and drop ends here. The status is reset before the listener is told,
     * so a new connect request made from inside the listener is accepted.
     */
    private void callBackDisconnected() {
        connectStatus = ConnectStatus.disconnected;
        if (mIConnectionInterface != null) {
            mIConnectionInterface.OnDeviceConnectionChangeListener(false);
        }
    }

    /**
     * Also removes the pending connect deadline, so a timeout cannot report a drop after success.
     */
    private void callBackConnected() {
        System.out.println("连接蓝牙BLE成功！");
        connectStatus = ConnectStatus.connected;
        mHandler.removeCallbacks(connectTimeoutRunnable);
        if (mIConnectionInterface != null) {
            mIConnectionInterface.OnDeviceConnectionChangeListener(true);
        }
    }

    /**
     * Runs on the main thread when the connect deadline passes. Connected and disconnected mean
     * the attempt already finished; only connecting, discovering or reconnect are closed and
     * reported.
     */
    private final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectStatus == ConnectStatus.disconnected || connectStatus == ConnectStatus.connected) {
                return;
            }
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            System.out.println("连接蓝牙BLE超时！");
            callBackDisconnected();
        }
    };

    /**
     * Failures are only logged. The connection outcome is decided later by onDescriptorWrite,
     * which only fires if the descriptor write was issued.
     */
    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        boolean isEnableNotify = false;
        try {
            isEnableNotify = setCharacteristicNotificationDescriptor(gatt, characteristic, true);
        } catch (Exception e) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + e.getMessage());
        }
        if (!isEnableNotify) {
            System.out.println("启动NotifyCharacteristic失败，将无法接收数据！");
        }
    }

    /**
     * Used by doCloseConnect before disconnecting; a failure is only logged, and the teardown
     * continues.
     */
    private void disableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        boolean isDisableNotify = false;
        try {
            isDisableNotify = setCharacteristicNotificationDescriptor(gatt, characteristic, false);
        } catch (Exception e) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因：" + e.getMessage());
        }
        if (!isDisableNotify) {
            System.out.println("关闭NotifyCharacteristic失败，将无法接收数据！");
        }
    }

    /**
     * Descriptor UUID looked up on the notify characteristic to switch its notifications or
     * indications on or off.
     */
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Lower clamp for MTU requests and the basis of the 20-byte default chunk; DEFAULT_MAX_MTU is
     * the upper clamp.
     */
    private static final int DEFAULT_MTU = 23;
    private static final int DEFAULT_MAX_MTU = 512;

    /**
     * Returns true only when the local subscription, the descriptor value and the descriptor write
     * request all succeed. The peer's answer arrives in onDescriptorWrite.
     */
    private boolean setCharacteristicNotificationDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnableNotify) {

        boolean isSetCharacteristicNotification = false;
        boolean isSetDescriptorNotification = false;

        if (gatt == null || characteristic == null) {
            return false;
        }

        // This only changes local delivery; the descriptor write below is what tells the peer.
        isSetCharacteristicNotification = gatt.setCharacteristicNotification(characteristic, isEnableNotify);//启用本地通知
        if (!isSetCharacteristicNotification) {
            return false;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR));
        if (clientConfig == null) {
            //BLE蓝牙设备启动通知失败，该特性不支持通知！
            return false;
        }

        // When both the notify and indicate bits are set, the second assignment wins. A
        // characteristic with neither bit leaves the result false and writes nothing.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            isSetDescriptorNotification = clientConfig.setValue(isEnableNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }// PROPERTY_INDICATE
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            isSetDescriptorNotification = clientConfig.setValue(isEnableNotify ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        if (!isSetDescriptorNotification) {
            return false;
        }

        // Asynchronous; true only means the write was queued.
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * 设置发送接收套接字
     */
    private void setBluetoothGattCharacteristic(BluetoothGatt gatt) {
        UUID uuidServer = null;
        try {
            if (!TextUtils.isEmpty(getUUID_DEVICE_SERVICE())) {
                uuidServer = UUID.fromString(getUUID_DEVICE_SERVICE());
            }
        } catch (Exception e) {
            System.out.println("全字符匹配ServiceUUID失败，原因：" + e.getMessage());
        }
        //获取服务
        BluetoothGattService service;
        // An exact service UUID is used when the configured string parses; otherwise
        // findBluetoothGattServer searches.
        if (uuidServer != null) {
            service = gatt.getService(uuidServer);
        } else {
            service = findBluetoothGattServer(gatt);
        }
        // Without a service, the GATT is closed and a failed connect is reported.
        if (service == null) {
            gatt.close();
            System.out.println("连接蓝牙BLE失败，未获取到Service！");
            callBackDisconnected();
            return;
        }
        //获取发送数据套接字
        writeCharacteristic = findWriteCharacteristic(service);//写套接字
        //获取读取数据套接字
        readCharacteristic = findReadCharacteristic(service);//读取套接字

        //获取接收数据套接字
        notifyCharacteristic = findNotifyCharacteristic(service);//监听套接字
        if (notifyCharacteristic == null) {
            gatt.close();
            System.out.println("连接蓝牙BLE失败，未获取到NotifyCharacteristic！");
            callBackDisconnected();
            return;
        }

        //开启接收套接字监听
        enableNotification(gatt, notifyCharacteristic);
    }

    /**
     * Fallback service search in discovery order. It returns a service whose UUID text contains
     * the configured string, or else the first whose characteristics together include one with
     * notify or indicate and one with write or write-without-response.
     */
    private BluetoothGattService findBluetoothGattServer(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService gattService : gatt.getServices()) {
            if (gattService == null) {
                continue;
            }
            if (getUUID_DEVICE_SERVICE() != null && gattService.getUuid() != null &&
                    gattService.getUuid().toString().contains(getUUID_DEVICE_SERVICE())) {
                return gattService;
            }
            // The flags accumulate across characteristics of the same service, so the notify and
            // write roles may come from different characteristics.
            boolean isReadEnable = false;
            boolean isWriteEnable = false;
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                int charaProp = gattCharacteristic.getProperties();
                //监听
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    isReadEnable = true;
                }
                //写
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
                        (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    isWriteEnable = true;
                }
                if (isReadEnable && isWriteEnable) {
                    return gattService;
                }
            }
        }
        return null;
    }

    /**
     * Tries an exact UUID match first. It then walks the characteristics in order and returns the
     * first whose UUID text contains the configured string or that can be written with or without
     * response.
     */
    private BluetoothGattCharacteristic findWriteCharacteristic(BluetoothGattService service) {
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic;
        //获取指定的
        characteristic = findCharacteristicByUUID(service, getUUID_DEVICE_WRITE());
        if (characteristic != null) {
            return characteristic;
        }
        //获取非指定的
        try {
            for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                if (gattCharacteristic.getUuid() != null && gattCharacteristic.getUuid().toString().contains(getUUID_DEVICE_WRITE())) {
                    return gattCharacteristic;
                }
                //写
                if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ||
                        (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    return gattCharacteristic;
                }
            }
        } catch (Exception e) {
            System.out.println("获取非指定的WriteCharacteristic失败，原因：" + e.getMessage());
        }
        return null;
    }

    /**
     * Same three-step search as the write lookup, with the read property as the last test. The
     * result may be a characteristic also chosen for another role.
     */
    private BluetoothGattCharacteristic findReadCharacteristic(BluetoothGattService service) {
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic;
        //获取指定的
        characteristic = findCharacteristicByUUID(service, getUUID_DEVICE_READ());
        if (characteristic != null) {
            return characteristic;
        }
        //获取非指定的
        try {
            for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                if (gattCharacteristic.getUuid() != null && gattCharacteristic.getUuid().toString().contains(getUUID_DEVICE_READ())) {
                    return gattCharacteristic;
                }
                //读
                if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    return gattCharacteristic;
                }
            }
        } catch (Exception e) {
            System.out.println("获取非指定的ReadCharacteristic失败，原因：" + e.getMessage());
        }
        return null;
    }

    /**
     * Same search again, accepting notify or indicate as the fallback property.
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService service) {
        if (service == null) {
            return null;
        }
        BluetoothGattCharacteristic characteristic;
        //获取指定的
        characteristic = findCharacteristicByUUID(service, getUUID_DEVICE_NOTIFY());
        if (characteristic != null) {
            return characteristic;
        }
        //获取非指定的
        try {
            for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                if (gattCharacteristic.getUuid() != null && gattCharacteristic.getUuid().toString().contains(getUUID_DEVICE_NOTIFY())) {
                    return gattCharacteristic;
                }
                //监听
                if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ||
                        (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    return gattCharacteristic;
                }
            }
        } catch (Exception e) {
            System.out.println("获取非指定的NotifyCharacteristic失败，原因：" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null for an empty UUID string or one that does not parse, so callers fall back to
     * their scans.
     */
    private BluetoothGattCharacteristic findCharacteristicByUUID(BluetoothGattService service, String uuid) {
        if (service == null || TextUtils.isEmpty(uuid)) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = null;
        try {
            characteristic = service.getCharacteristic(UUID.fromString(uuid));
        } catch (Exception e) {
            System.out.println("全字符匹配CharacteristicUUID失败，原因：" + e.getMessage());
        }
        return characteristic;
    }

    /**
     * Receives every GATT event for the attempt created in doConnect and drives the status from
     * connecting through discovering to connected.
     */
    private class BluetoothGattCallbackClass extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // A cancel closes this GATT on any event. It reports only when the attempt was still
            // connecting or discovering; the delayed check in setStopConnection covers the other
            // states.
            if (isStopConnection()) {
                gatt.close();
                if (connectStatus == ConnectStatus.connecting || connectStatus == ConnectStatus.discovering) {
                    System.out.println("连接取消！");
                    callBackDisconnected();
                }
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                System.out.println("正在连接...");
                return;
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                System.out.println("正在断开连接...");
                return;
            }
            // A drop during connecting or discovering counts as a failed attempt. A drop from any
            // other state is reported as a disconnect.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                if (connectStatus == ConnectStatus.connecting || connectStatus == ConnectStatus.discovering) {
                    System.out.println("连接蓝牙BLE失败，状态码：" + status);
                    //状态码133时自动重连
                    if (status == 133 && getConnectionTimeout() > 0) {
                        System.out.println("自动重连...");
                        // Status 133 triggers an immediate retry with the reconnect status, which
                        // doConnect accepts. Retries happen only while a connect deadline is set,
                        // and that deadline ends them.
                        connectStatus = ConnectStatus.reconnect;
                        doConnect(ConnectTypeEnum.TRANSPORT_LE);
                        return;
                    }
                    callBackDisconnected();
                } else {
                    System.out.println("断开连接...");
                    callBackDisconnected();
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A further connected event after the link is up just repeats the success
                // callback.
                if (connectStatus == ConnectStatus.connected) {
                    callBackConnected();
                    return;
                }

                System.out.println("开始搜索Services！");
                // discoverServices is asynchronous, and its result arrives in
                // onServicesDiscovered. The status moves to discovering only when the request was
                // accepted.
                boolean isDiscoveryServices = gatt.discoverServices();
                if (!isDiscoveryServices) {
                    gatt.close();
                    System.out.println("连接蓝牙BLE失败，搜索Services失败！");
                    callBackDisconnected();
                    return;
                }
                connectStatus = ConnectStatus.discovering;
            }
        }

        /**
         * Second stage of connecting. It checks cancel, discovery status, device and device name
         * in that order, and closes the GATT on any failure.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (isOutputDebugMessage()) {
                showAllCharacteristicProperties(gatt);
            }

            if (isStopConnection()) {
                gatt.close();
                System.out.println("连接取消！");
                callBackDisconnected();
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                System.out.println("连接蓝牙BLE失败，搜索Services失败！");
                callBackDisconnected();
                return;
            }

            if (getBluetoothDevice() == null) {
                gatt.close();
                System.out.println("连接失败，未获取远程设备！");
                callBackDisconnected();
                return;
            }

            // A device that reports an empty name is rejected even though its services were found.
            if (TextUtils.isEmpty(getBluetoothDevice().getName())) {
                gatt.close();
                System.out.println("连接蓝牙BLE失败，未获取到打印机名！");
                callBackDisconnected();
                return;
            }

            // Success here does not report connected yet; that waits for the notify descriptor
            // write to be acknowledged.
            setBluetoothGattCharacteristic(gatt);
        }

        /**
         * Handles the reply to readByteData the same way onCharacteristicChanged handles
         * notifications, except that isNotReadBuffer is not checked here.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (characteristic == null || characteristic.getValue() == null) {
                return;
            }
            byte[] readBytes = characteristic.getValue();
            if (readBytes.length < 1) {
                return;
            }
            if (mIDeviceResponseInterface == null) {
                if (isOutputDebugMessage()) {
                    System.out.println("未设置回调接口！");
                }
                return;
            }
            boolean isCallbackOk = false;
            int i = 0;
            // Bytes are appended one at a time. A frame closes when the bytes gathered so far
            // reach the expected length, or when CheckReceiveDataOver accepts them. Example:
            // expected length 4, an empty buffer and a 6-byte packet close a 4-byte frame at
            // position 3, leaving i at 4.
            for (byte bt : readBytes) {
                readBufferArrays.add(bt);
                if (readBufferArray != null && readBufferArray.length == readBufferArrays.size()) {
                    isCallbackOk = true;
                    i++;
                    break;
                }
                if (mIDeviceResponseInterface.CheckReceiveDataOver(readBufferArrays)) {
                    isCallbackOk = true;
                    i++;
                    break;
                }
                i++;
            }
            if (!isCallbackOk) {
                return;
            }
            // The completed frame replaces readBufferArray, and the packet's remaining bytes
            // (positions 4 and 5 in that example) start the next frame.
            readBufferArray = new byte[readBufferArrays.size()];
            for (int index = 0; index < readBufferArrays.size(); index++) {
                readBufferArray[index] = readBufferArrays.get(index);
            }
            readBufferArrays.clear();
            for (int index = i; index < readBytes.length; index++) {
                readBufferArrays.add(readBytes[index]);
            }
            // Interrupting ends the receive-check thread before it can log a timeout.
            if (readDataCheckThread != null) {
                readDataCheckThread.interrupt();
            }
            try {
                if (isOutputDebugMessage()) {
                    System.out.println("接收内容：===========>");
                    ByteHelper.printHexString(readBufferArray);
                }
                // The frame is delivered twice: as raw bytes, then decoded as ASCII text.
                // readBufferArray becomes null between the two, so later frames are cut only by
                // CheckReceiveDataOver until the next send or read sets a length.
                mIDeviceResponseInterface.ProcessData(readBufferArray);
                String readString = new String(readBufferArray, "ASCII");
                readBufferArray = null;
                if (TextUtils.isEmpty(readString)) {
                    return;
                }
                if (isOutputDebugMessage()) {
                    System.out.println("接收内容：===========>" + readString);
                }
                mIDeviceResponseInterface.ProcessData(readString);
            } catch (Exception e) {
                System.out.println("截取到的数据异常：===========>" + e.getMessage());
            }
        }

        /**
         * Only failed writes are acted on, clearing the send state and so stopping the chunk loop.
         * Successful writes need no action, because writeData does not wait for them.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                System.out.println("蓝牙BLE写入数据失败，状态码：" + status);
                callSendDataOver(false);
            }
        }

        /**
         * Main receive path for notifications and indications. Everything is ignored while the
         * no-read mode of sendByteDataPro is on.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (isNotReadBuffer()) {
                return;
            }
            if (characteristic == null || characteristic.getValue() == null) {
                return;
            }
            byte[] readBytes = characteristic.getValue();
            if (readBytes.length < 1) {
                return;
            }
            if (mIDeviceResponseInterface == null) {
                if (isOutputDebugMessage()) {
                    System.out.println("未设置回调接口！");
                }
                return;
            }
            // Same frame cut as in onCharacteristicRead: either the bytes gathered reach the
            // expected length, or CheckReceiveDataOver returns true.
            boolean isCallbackOk = false;
            int i = 0;
            for (byte bt : readBytes) {
                readBufferArrays.add(bt);
                if (readBufferArray != null && readBufferArray.length == readBufferArrays.size()) {
                    isCallbackOk = true;
                    i++;
                    break;
                }
                if (mIDeviceResponseInterface.CheckReceiveDataOver(readBufferArrays)) {
                    isCallbackOk = true;
                    i++;
                    break;
                }
                i++;
            }
            if (!isCallbackOk) {
                return;
            }
            readBufferArray = new byte[readBufferArrays.size()];
            for (int index = 0; index < readBufferArrays.size(); index++) {
                readBufferArray[index] = readBufferArrays.get(index);
            }
            readBufferArrays.clear();
            for (int index = i; index < readBytes.length; index++) {
                readBufferArrays.add(readBytes[index]);
            }
            if (readDataCheckThread != null) {
                readDataCheckThread.interrupt();
            }
            try {
                if (isOutputDebugMessage()) {
                    System.out.println("接收内容：===========>");
                    ByteHelper.printHexString(readBufferArray);
                }
                mIDeviceResponseInterface.ProcessData(readBufferArray);
                String readString = new String(readBufferArray, "ASCII");
                readBufferArray = null;
                if (TextUtils.isEmpty(readString)) {
                    return;
                }
                if (isOutputDebugMessage()) {
                    System.out.println("接收内容：===========>" + readString);
                }
                mIDeviceResponseInterface.ProcessData(readString);
            } catch (Exception e) {
                System.out.println("截取到的数据异常：===========>" + e.getMessage());
            }
        }

        /**
         * Final step of connecting: the peer acknowledging the notify subscription marks the link
         * connected. A refused write closes the GATT and reports a failure.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                System.out.println("连接蓝牙BLE失败，开启NotifyCharacteristic套接字通知失败 ！");
                callBackDisconnected();
                return;
            }
            callBackConnected();
        }

        /**
         * Handles the reply to requestMtu. writeMTU is taken from the reported mtu whatever the
         * status; the status only picks the log text, and a cancel closes the link first.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (isStopConnection()) {
                gatt.close();
                System.out.println("连接取消！");
                callBackDisconnected();
                return;
            }
            // A reported mtu of 3 or less leaves no payload and ends the connection.
            writeMTU = mtu - 3;//3为ATT_Header
            if (writeMTU <= 0) {
                gatt.close();
                System.out.println("蓝牙BLE的MTU值不可用，当前值为" + mtu + "！");
                callBackDisconnected();
                return;
            }
            String msg = "蓝牙BLE的MTU值设置失败，当前值为" + mtu + "！";
            if (status == BluetoothGatt.GATT_SUCCESS) {
                msg = "蓝牙BLE的MTU值设置成功，当前值为" + mtu + "！";
            }
            System.out.println(msg);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    /**
     * 向设备发送指令
     *
     * @param sendBytes         待发送的指令或数据
     * @param readDataMaxLength 待读取内容最大长度
     * @param responseInterface 设备向APP发指令处理回调
     */
    public synchronized void sendByteData(byte[] sendBytes, int readDataMaxLength, IDeviceResponseInterface responseInterface) {
        // Sets the handler and expected length first, then writes the data in writeMTU-sized
        // chunks on the calling thread, and on success starts the receive-check thread. While the
        // link is still connecting, the connected check in writeData rejects the first chunk, so
        // the call ends as a failed send with no callback to the caller.
        mIDeviceResponseInterface = responseInterface;//设置设备向APP发指令处理回调
        if (connectStatus != ConnectStatus.connected && connectStatus != ConnectStatus.connecting) {
            return;
        }

        setNotReadBuffer(false);//设置可读缓存
        // Before a frame arrives only the length matters: it sets where the receive callbacks cut
        // the first frame.
        readBufferArray = new byte[readDataMaxLength];//待读取内容最大长度
        readBufferArrays.clear();
        writeBufferArrayIndex = 0;//写入缓存进度记录
        // The bytes are copied, so later changes to sendBytes by the caller do not alter the
        // chunks.
        writeBufferArray = new byte[sendBytes.length];
        System.arraycopy(sendBytes, 0, writeBufferArray, 0, sendBytes.length);
        setWritingBuffer(true);

        boolean isOk = writeData();
        if (!isOk) {
            callSendDataOver(false);
            return;
        }

        //数据超出MTU最大传输单元处理
        while (isWritingBuffer()) {
            // Data that fits in one chunk was fully sent by the first writeData.
            if (sendBytes.length <= writeMTU) {
                //BLE发送数据已完成！
                break;
            }
            // Sending is done once the chunks sent so far cover the data. Example with 50 bytes
            // and writeMTU 20: index 0 sends bytes 0-19, index 1 sends 20-39, index 2 sends 40-49,
            // and then (2 + 1) * 20 = 60 >= 50 ends the loop.
            if ((writeBufferArrayIndex + 1) * writeMTU >= sendBytes.length) {
                //BLE发送数据已完成！
                break;
            }
            writeBufferArrayIndex++;
            if (!writeData()) {
                callSendDataOver(false);
                return;
            }
        }

        if (isOutputDebugMessage()) {
            System.out.println("发送内容：===========>");
            ByteHelper.printHexString(writeBufferArray);
            String sendStr;
            try {
                sendStr = new String(writeBufferArray, "ASCII");
                System.out.println("发送内容======>" + sendStr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Clears the send state and starts the receive timeout check.
        callSendDataOver(true);
    }

    /**
     * Same chunked send as sendByteData but with receiving switched off. Notifications are ignored
     * afterwards, no timeout check starts, and the response handler is left as it was.
     */
    public synchronized void sendByteDataPro(byte[] sendBytes) {
        if (connectStatus != ConnectStatus.connected && connectStatus != ConnectStatus.connecting) {
            return;
        }

        setNotReadBuffer(true);//设置不可读缓存
        // A zero-length expected frame never matches the count of gathered bytes, so it cannot
        // close a frame.
        readBufferArray = new byte[0];
        writeBufferArrayIndex = 0;//写入缓存进度记录
        writeBufferArray = new byte[sendBytes.length];
        System.arraycopy(sendBytes, 0, writeBufferArray, 0, sendBytes.length);
        setWritingBuffer(true);

        boolean isOk = writeData();
        if (!isOk) {
            callSendDataOver(false);
            return;
        }

        //数据超出MTU最大传输单元处理
        while (isWritingBuffer()) {
            if (sendBytes.length <= writeMTU) {
                //BLE发送数据已完成！
                break;
            }
            if ((writeBufferArrayIndex + 1) * writeMTU >= sendBytes.length) {
                //BLE发送数据已完成！
                break;
            }
            writeBufferArrayIndex++;
            if (!writeData()) {
                callSendDataOver(false);
                return;
            }
        }

        if (isOutputDebugMessage()) {
            System.out.println("发送内容：===========>");
            ByteHelper.printHexString(writeBufferArray);
            String sendStr;
            try {
                sendStr = new String(writeBufferArray, "ASCII");
                System.out.println("发送内容======>" + sendStr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        callSendDataOver(true);
    }

    /**
     * Writes the chunk selected by writeBufferArrayIndex and returns whether the stack accepted
     * it. Acceptance is not the peer's acknowledgement, which comes to onCharacteristicWrite.
     */
    private boolean writeData() {
        if (mBluetoothGatt == null) {
            System.out.println("蓝牙BLE发送数据失败，未获取到BluetoothGatt协议对象");
            return false;
        }
        if (connectStatus != ConnectStatus.connected) {
            System.out.println("蓝牙BLE发送数据失败，未连接！");
            return false;
        }
        //没有数据，直接跳出
        if (writeBufferArray == null || writeBufferArray.length <= 0) {
            System.out.println("蓝牙BLE发送数据失败，未获取到发送内容！");
            return false;
        }
        if (writeCharacteristic == null) {
            System.out.println("蓝牙BLE发送数据失败，未获取到UUID套接字！");
            return false;
        }
        //写入蓝牙
        int currentSendLength = writeBufferArrayIndex * writeMTU;
        // Chunk length is the remaining bytes capped at writeMTU; for 50 bytes at index 2 with
        // writeMTU 20, that is 10.
        int realWriteMTU = writeBufferArray.length - currentSendLength;
        if (realWriteMTU > writeMTU) {
            realWriteMTU = writeMTU;
        }
        byte[] realWriteBuffer = new byte[realWriteMTU];
        System.arraycopy(writeBufferArray, currentSendLength, realWriteBuffer, 0, realWriteMTU);
        writeCharacteristic.setValue(realWriteBuffer);
        long nowTime = new Date().getTime();
        boolean isWriteOk = false;
        // A refused write is retried every 10 ms until it is accepted or WriteDataTimeout passes
        // (1000 ms by default), blocking the calling thread meanwhile.
        do {
            isWriteOk = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            if (isWriteOk) {
                break;
            }
            System.out.println("蓝牙BLE写入数据失败！");
            long spendTimes = new Date().getTime() - nowTime;
            if (spendTimes > getWriteDataTimeout()) {
                System.out.println("蓝牙BLE写入数据失败，写入超时！");
                break;
            }
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (true);
        return isWriteOk;
    }

    /**
     * Ends a send in both outcomes; only a successful one starts the receive-timeout check.
     */
    private void callSendDataOver(boolean isOk) {
        setWritingBuffer(false);//写入数据结束
        writeBufferArrayIndex = 0;//写入缓存进度记录
        writeBufferArray = null;
        if (!isOk) {
            return;
        }
        readDataCheckThreadEnable();
    }

    /**
     * 开启接收数据验证
     */
    private void readDataCheckThreadEnable() {
        // Starts a thread that waits ReadDataTimeout after the send or read, unless a complete
        // frame interrupts it first. On timeout it only logs, when debug output is on, and the
        // gathered bytes are kept.
        if (isNotReadBuffer()) {
            return;
        }
        if (readDataCheckThread != null) {
            readDataCheckThread.interrupt();
        }
        final Date startDate = new Date();
        readDataCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls the clock and the interrupt flag without sleeping until one of them ends
                // the loop.
                while (true) {
                    if (Thread.interrupted()) {
                        break;
                    }
                    Date nowDate = new Date();
                    if (nowDate.getTime() - startDate.getTime() <= getReadDataTimeout()) {
                        continue;
                    }
                    if (isOutputDebugMessage()) {
                        // Before a frame completes, the count printed is the expected length held
                        // in readBufferArray.
                        System.out.println("读取数据不成功，接收数据超时！======>" + (readBufferArray != null ? readBufferArray.length : "0") + "字节");
                    }
                    break;
                }
            }
        });
        readDataCheckThread.start();
    }

    /**
     * 读取数据
     *
     * @param readDataMaxLength 待读取内容最大长度
     * @param responseInterface 设备向APP发指令处理回调
     */
    public synchronized void readByteData(int readDataMaxLength, IDeviceResponseInterface responseInterface) {
        // Asks the peer for the read characteristic's value. The data arrives in
        // onCharacteristicRead, which cuts frames and calls the handler set here.
        mIDeviceResponseInterface = responseInterface;//设置设备向APP发指令处理回调
        if (connectStatus != ConnectStatus.connected && connectStatus != ConnectStatus.connecting) {
            return;
        }

        setNotReadBuffer(false);//设置可读缓存
        readBufferArray = new byte[readDataMaxLength];//待读取内容最大长度
        readBufferArrays.clear();
        boolean isOk = readData();
        if (!isOk) {
            System.out.println("蓝牙BLE读取数据失败！");
        }
        callReadDataOver(isOk);
    }

    private boolean readData() {
        if (mBluetoothGatt == null) {
            System.out.println("蓝牙BLE读取数据失败，未获取到BluetoothGatt协议对象");
            return false;
        }
        if (connectStatus != ConnectStatus.connected) {
            System.out.println("蓝牙BLE读取数据失败，未连接！");
            return false;
        }
        if (readCharacteristic == null) {
            System.out.println("蓝牙BLE读取数据失败，未获取到UUID套接字！");
            return false;
        }
        // The result only says the request was queued.
        return mBluetoothGatt.readCharacteristic(readCharacteristic);
    }

    private void callReadDataOver(boolean isOk) {
        if (!isOk) {
            return;
        }
        readDataCheckThreadEnable();
    }

    /**
     * Scans for a single address before connecting and reports through ISearchCallback. It sets
     * the outer isSearchingDevice flag and reads the connection timeout to size its timer.
     */
    private class DiscoveryBLEDevice {

        private BluetoothAdapter bluetoothAdapter;
        private ISearchCallback iSearchCallback;
        /**
         * Set when the target is seen, so the timer task does not report a timeout after success.
         */
        private boolean discoverySuccess;
        private String deviceAddress;
        private Timer searchTimeoutTimer;

        private DiscoveryBLEDevice(BluetoothAdapter bluetoothAdapter, String deviceAddress, ISearchCallback iSearchCallback) {
            this.bluetoothAdapter = bluetoothAdapter;
            this.deviceAddress = deviceAddress;
            this.iSearchCallback = iSearchCallback;
            this.discoverySuccess = false;
        }

        private void doDiscovery() {
            isSearchingDevice = true;
            // With no scanner nothing is scanned, but the timer still runs and reports a timeout.
            if (getBluetoothLeScanner() != null) {
                getBluetoothLeScanner().startScan(scanCallback);
            }
            if (searchTimeoutTimer == null) {
                searchTimeoutTimer = new Timer();
            }
            //创建任务
            final TimerTask task = new TimerTask() {
                // Runs on the Timer thread: stops the scan and reports a timeout unless the device
                // was already found.
                @Override
                public void run() {
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                    Timer timer = searchTimeoutTimer;
                    if (timer != null) {
                        timer.cancel();
                        searchTimeoutTimer = null;
                    }
                    if (!discoverySuccess) {
                        iSearchCallback.onTimeoutEvent();
                    }
                }
            };
            //搜索连接最小5秒
            int searchConnectTimeout = Math.max(BLUETOOTH_SEARCH_CONNECT_TIMEOUT * 1000, getConnectionTimeout());
            // Example: with a connection timeout of 8000 ms the scan gets 8000 ms; with the
            // default -1000 ms it gets 5000 ms.
            searchTimeoutTimer.schedule(task, searchConnectTimeout);
        }

        /**
         * Used by setStopConnection. Stopping always reports onFailedEvent, which the connect
         * request turns into a cancelled disconnect.
         */
        private void doStopDiscovery() {
            if (getBluetoothLeScanner() != null) {
                getBluetoothLeScanner().stopScan(scanCallback);
            }
            if (searchTimeoutTimer != null) {
                searchTimeoutTimer.cancel();
                searchTimeoutTimer = null;
            }
            iSearchCallback.onFailedEvent();
        }

        private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (device == null) {
                    return;
                }
                if (!device.getAddress().equals(deviceAddress)) {
                    return;
                }
                bluetoothAdapter.stopLeScan(this);//搜索到设备后立即停止搜索
                discoverySuccess = true;
                if (searchTimeoutTimer != null) {
                    searchTimeoutTimer.cancel();
                    searchTimeoutTimer = null;
                }
                iSearchCallback.onSuccessEvent();
            }
        };

        /**
         * Matches results by exact address string. The first match stops the scan, cancels the
         * timer and reports success.
         */
        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (device == null) {
                    return;
                }
                if (!device.getAddress().equals(deviceAddress)) {
                    return;
                }
                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(this);//搜索到设备后立即停止搜索
                }
                discoverySuccess = true;
                if (searchTimeoutTimer != null) {
                    searchTimeoutTimer.cancel();
                    searchTimeoutTimer = null;
                }
                iSearchCallback.onSuccessEvent();
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                if (getBluetoothLeScanner() != null) {
                    getBluetoothLeScanner().stopScan(this);//取消监听
                }
                // A scan failure is reported only while the search is still marked active.
                if (isSearchingDevice) {
                    iSearchCallback.onFailedEvent();
                }
            }
        };
    }

    /**
     * Outcome of a pre-connect scan. The implementation in doConnectDeviceByBluetooth clears
     * isSearchingDevice in each method before acting.
     */
    interface ISearchCallback {
        void onSuccessEvent();

        void onFailedEvent();

        void onTimeoutEvent();
    }
}
