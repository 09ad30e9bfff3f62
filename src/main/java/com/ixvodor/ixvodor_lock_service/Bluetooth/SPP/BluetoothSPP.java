/*
 * Manages a single classic Bluetooth serial (RFCOMM) link to a remote device and exchanges request
 * and reply bytes over it. doConnectBluetooth turns the adapter on and resolves the device from an
 * address string or a BluetoothDevice. It then runs initSocket on a worker thread, which bonds the
 * device if needed, connects a socket, opens its streams and reports the result through
 * IConnectionInterface. sendByteData writes a request in chunks of up to 1024 bytes and starts a
 * reader thread that passes the reply to IDeviceResponseInterface, first as bytes and then as
 * ASCII text. The socket, streams, device and adapter are fields shared by all of these threads;
 * doCloseConnect clears them and is also triggered by an ACL disconnect broadcast. setContext must
 * be called first on any path that registers a receiver.
 */
package com.ixvodor.ixvodor_lock_service.Bluetooth.SPP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.ixvodor.ixvodor_lock_service.Interface.IConnectionInterface;
import com.ixvodor.ixvodor_lock_service.Interface.IDeviceResponseInterface;
import com.ixvodor.ixvodor_lock_service.Utils.ByteHelper;
import com.ixvodor.ixvodor_lock_service.Utils.CommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Holds at most one connection at a time; each doConnectBluetooth call overwrites the shared
 * device and listener fields, and initSocket is synchronized, so overlapping connect threads run
 * one after another.
 */
public class BluetoothSPP {
    /**
     * SPP的UUID<br>
     */
    private final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * In seconds; multiplied by 1000 to give the default ConnectionTimeout in milliseconds, which
     * bounds both the pairing wait and the socket-connect watchdog.
     */
    private final static int BLUETOOTH_CONNECT_TIMEOUT = 10;// 蓝牙连接超时时间（默认：10秒）
    /**
     * In seconds; gives the default ReadDataTimeout of 2000 ms, which ReceiveData applies
     * separately to waiting for the first byte and to reading the rest.
     */
    private final static int READ_SOCKET_DATA_TIMEOUT = 2;// 通信超时时间（默认：2秒）

    /**
     * Set true just before the socket connect starts and cleared by the watchdog, by a detected
     * power-off or cancel, or when the attempt ends; once the watchdog has cleared it, the failing
     * connect paths return without reporting a second time.
     */
    private boolean isCheckingConnectionTimeout = false;//通知连接超时
    /**
     * Watchdog for one connect attempt; any previous timer is cancelled before a new one is
     * scheduled, so only the latest attempt can report a timeout.
     */
    private Timer connectTimeoutTimer;

    /**
     * Raised by the pairing receiver when the system issues a pairing request; while it is true
     * and the bond is in progress, the pairing wait keeps restarting its timeout window.
     */
    private boolean isRequestDevicePairing = false;//请求配对

    /***** 蓝牙变量 *****/
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Fetched lazily by getBluetoothAdapter and set back to null by doCloseConnect, so the next
     * call fetches the default adapter again.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The socket and both streams are written by initSocket and cleared by doCloseConnect;
     * sendData and ReceiveData only work while their stream is non-null.
     */
    private BluetoothSocket bluetoothSocket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;

    /**
     * Used to register and unregister the pairing and disconnect receivers; it stays null until
     * setContext is called.
     */
    private Context mContext;

    /**
     * Returns null when the device has no Bluetooth adapter, because getDefaultAdapter does so;
     * the connect thread checks for this before doing anything else.
     */
    public BluetoothAdapter getBluetoothAdapter(){
        if(null==mBluetoothAdapter){
            mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    private Context getContext(){
        return mContext;
    }

    public void setContext(Context mContext){
        // A null argument is ignored, and any context set earlier stays in place.
        if(mContext==null)return;
        this.mContext= CommonUtil.getApplicationContext(mContext);
    }

    /**
     * 是否停止连接
     */
    private boolean isStopConnection = false;
    /**
     * In milliseconds; any positive timeout passed to doConnectBluetooth replaces it and nothing
     * resets it, so a later call with 0 keeps the previous value.
     */
    private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;// 连接超时时间
    /**
     * In milliseconds; setReadDataTimeout restores 2000 for zero or negative input.
     */
    private int ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000;// 通信超时时间
    /*
     * 是否输出调试消息
     */
    private boolean isOutputDebugMessage = false;

    /**
     * 是否停止连接
     *
     * @return
     */
    private boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * 获取连接超时时间
     *
     * @return
     */
    private int getConnectionTimeout() {
        return ConnectionTimeout;
    }

    /**
     * 获取通信超时时间（单位：毫秒）
     *
     * @return
     */
    private int getReadDataTimeout() {
        return ReadDataTimeout;
    }

    /**
     * 设置通信超时时间（单位：毫秒）
     *
     * @param ts 超时时间（单位：毫秒）
     */
    public void setReadDataTimeout(int ts) {
        // Example: setReadDataTimeout(5000) allows up to 5 s for each phase of a read; 0 or -1
        // falls back to 2000 ms.
        if (ts > 0) {
            ReadDataTimeout = ts;
        } else {
            ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000;// 通信超时时间
        }
    }

    /**
     * 是否输出调试消息
     *
     * @return
     */
    public boolean isOutputDebugMessage() {
        return isOutputDebugMessage;
    }

    /**
     * 是否输出调试消息
     * 注：用于判断在测试中是否显示提示消息
     *
     * @param isOutputDebugMessage 是否输出调试消息
     */
    public void setOutputDebugMessage(boolean isOutputDebugMessage) {
        this.isOutputDebugMessage = isOutputDebugMessage;
    }

    /**
     * Returns at once; all the work runs on a new thread, and the result arrives only through
     * OnDeviceConnectionChangeListener, which receives false on every early failure. oDevice may
     * be a MAC address string or a BluetoothDevice; for any other type the device is null, and
     * initSocket reports that as a failure.
     */
    public void doConnectBluetooth(Object oDevice, int timeOut, IConnectionInterface mIConnectionInterface) {
        // Stored in the field, so doCloseConnect and the later failure paths report to the same
        // listener.
        this.mIConnectionInterface = mIConnectionInterface;
        if (timeOut > 0) {
            // timeOut is in milliseconds, because it is compared directly with elapsed Date times.
            ConnectionTimeout = timeOut;
        }
        // Clears any earlier cancel request, so a stop set during a previous attempt does not
        // abort this one.
        setStopConnection(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 开启蓝牙
                doOpenBluetooth();
                // 获取蓝牙适配器
                if (null == getBluetoothAdapter()) {
                    // Each early exit reports false through whichever listener the field holds
                    // when the thread runs.
                    System.out.println("获取蓝牙设备失败！");
                    if (null != BluetoothSPP.this.mIConnectionInterface) {
                        BluetoothSPP.this.mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                    }
                    return;
                }
                // 判断蓝牙是否可用
                if (!getBluetoothAdapter().isEnabled()) {
                    // doOpenBluetooth waits only about six seconds, so the adapter can still be
                    // off here if enabling is slow or is refused.
                    System.out.println("蓝牙设备未启动！");
                    if (null != BluetoothSPP.this.mIConnectionInterface) {
                        BluetoothSPP.this.mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                    }
                    return;
                }
                // 获取蓝牙设备
                if (null == oDevice) {
                    System.out.println("获取连接设备失败！");
                    if (null != BluetoothSPP.this.mIConnectionInterface) {
                        BluetoothSPP.this.mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                    }
                    return;
                }
                // 获取蓝牙设备
                if (oDevice instanceof String) {
                    // 根据蓝牙地址获取远程蓝牙设备
                    String sBluetoothMAC = (String) oDevice;
                    // checkBluetoothAddress accepts only upper-case hex in the form
                    // XX:XX:XX:XX:XX:XX, so a lower-case address is rejected and only logged.
                    if (BluetoothAdapter.checkBluetoothAddress(sBluetoothMAC)) {
                        // 获取远程设备
                        mBluetoothDevice = getBluetoothAdapter().getRemoteDevice(sBluetoothMAC);
                    } else {
                        System.out.println("蓝牙地址无效！");
                        mBluetoothDevice = null;
                    }
                } else if (oDevice instanceof BluetoothDevice) {
                    // 直接使用远程设备
                    mBluetoothDevice = (BluetoothDevice) oDevice;
                } else {
                    // 非法蓝牙类型
                    mBluetoothDevice = null;
                }
                // Runs the synchronized connect on this worker thread, never on the caller's
                // thread.
                initSocket(BluetoothSPP.this.mIConnectionInterface);
            }
        }).start();
    }

    /**
     * 关闭设备连接
     */
    public void doCloseConnect() {
        // The cached adapter and device are dropped first, so a connect attempt still running on
        // another thread sees a null device at its next check.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter = null;
        }
        if (mBluetoothDevice != null) {
            mBluetoothDevice = null;
        }
        // 关闭连接Socket
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            inStream = null;
        }
        // Flushes before closing so buffered bytes are sent; exceptions are only printed, and the
        // reference is cleared either way.
        if (outStream != null) {
            try {
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outStream = null;
        }
        // The socket is closed after its streams; closing it makes a connect or read that is
        // blocked on it fail with an exception.
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothSocket = null;
        }
        try {
            getContext().unregisterReceiver(mBluetoothDisconnectBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resets the cancel flag so the next doConnectBluetooth starts clean; the listener
        // receives false even when nothing was connected.
        setStopConnection(false);
        if (null != mIConnectionInterface) {
            mIConnectionInterface.OnDeviceConnectionChangeListener(false);
        }
    }

    /**
     * 设置是否停止连接
     *
     * @param isStopConnection 是否停止连接
     */
    public void setStopConnection(boolean isStopConnection) {
        // Setting true makes initSocket stop at its next check: before pairing, inside the pairing
        // wait, or between port attempts. A connect() that is already blocking is not interrupted
        // by the flag alone.
        this.isStopConnection = isStopConnection;
    }

    /**
     * 初始化蓝牙SPP设备Socket对象
     *
     * @param mIConnectionInterface 连接接口
     */
    private synchronized void initSocket(final IConnectionInterface mIConnectionInterface) {
        // Each failure path reports false through the given listener and returns; only the last
        // step can report true.
        if (null == mBluetoothDevice) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            if (null != mIConnectionInterface) {
                mIConnectionInterface.OnDeviceConnectionChangeListener(false);
            }
            return;
        }
        // 获取设备名称
        String machineName = mBluetoothDevice.getName();
        // An empty or null name also aborts, because getName returns null when the system does not
        // yet know the remote name.
        if (TextUtils.isEmpty(machineName)) {
            bluetoothSocket = null;
            System.out.println("连接失败，无法获取打印机名！");
            if (null != mIConnectionInterface) {
                mIConnectionInterface.OnDeviceConnectionChangeListener(false);
            }
            return;
        }
        // 判断是否停止连接
        if (isStopConnection()) {
            bluetoothSocket = null;
            System.out.println("连接取消！");
            if (null != mIConnectionInterface) {
                mIConnectionInterface.OnDeviceConnectionChangeListener(false);
            }
            return;
        }
        // 判断是否已经配对
        boolean isPairing = false;
        // Cleared before each attempt so that a pairing request seen in an earlier attempt does
        // not extend this attempt's wait.
        isRequestDevicePairing = false;
        // Pairing is attempted only for an unbonded device, and the receiver is registered before
        // createBond so that the PAIRING_REQUEST it triggers is caught.
        if (null != mBluetoothDevice && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            IntentFilter intent = new IntentFilter();
            intent.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            // getContext() must be non-null here, so setContext has to be called before connecting
            // to an unbonded device.
            getContext().registerReceiver(mBluetoothPairingBroadcastReceiver, intent);
            System.out.println("请求配对！");
            isPairing = true;
            try {
                // createBond only starts bonding; the loop below polls the bond state every 10 ms
                // until the device is bonded, the attempt is cancelled or the second timeout
                // window runs out.
                if (createBondedDevice(mBluetoothDevice)) {
                    System.out.println("等待配对...");
                    // 等待配对完成
                    Date pairingStart = new Date();
                    // Allows one retry: the first window that expires removes the bond and
                    // requests pairing again, and the second one gives up.
                    int count = 1;
                    while (true) {
                        // A null device means doCloseConnect ran on another thread; the loop
                        // exits, and the null check after pairing reports the failure.
                        if (null == mBluetoothDevice || mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            break;
                        }
                        // 判断是否停止连接
                        if (isStopConnection()) {
                            // Unregistered on this early return as well, because the shared
                            // unregister after the try is skipped.
                            getContext().unregisterReceiver(mBluetoothPairingBroadcastReceiver);
                            bluetoothSocket = null;
                            System.out.println("连接取消！");
                            if (null != mIConnectionInterface) {
                                mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                            }
                            return;
                        }
                        // While the system pairing request is pending and the bond is in progress,
                        // the window keeps restarting, so a user who takes longer than the timeout
                        // to answer is not cut off.
                        if (isRequestDevicePairing && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                            pairingStart = new Date();
                        }
                        // 判断是否超时
                        Date pairingEnd = new Date();
                        // Example with the default 10000 ms: after 10 s without a bond, count goes
                        // from 1 to 0, the bond is removed and createBond is called again; after
                        // another 10 s count is 0 and the loop breaks.
                        if (pairingEnd.getTime() - pairingStart.getTime() <= getConnectionTimeout()) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (count <= 0) {
                                bluetoothSocket = null;
                                System.out.println("配对超时！");
                                break;
                            }
                            count--;
                            // 取消现有配对
                            removeBondedDevice(mBluetoothDevice);
                            System.out.println("移除现有配对！");
                            isRequestDevicePairing = false;
                            try {
                                // Pauses one second between removing the bond and asking for a new
                                // one.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 重新请求配对
                            if (createBondedDevice(mBluetoothDevice)) {
                                pairingStart = new Date();
                                System.out.println("重新请求配对！");
                            }
                        }
                    }
                    // Leaving the loop counts as a pairing attempt even after a timeout; the
                    // bond-state check further down reports that failure.
                    isPairing = true;
                } else {
                    isPairing = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isPairing = false;
            }
            // Reached on every path that leaves the try, including an exception from createBond,
            // so the receiver is always unregistered here.
            getContext().unregisterReceiver(mBluetoothPairingBroadcastReceiver);
            if (!isPairing) {
                bluetoothSocket = null;
                System.out.println("无法配对！");
                if (null != mIConnectionInterface) {
                    mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                }
                return;
            }
        }
        // Checks the device again, because doCloseConnect on another thread may have cleared it
        // during the pairing wait.
        if (null == mBluetoothDevice) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            if (null != mIConnectionInterface) {
                mIConnectionInterface.OnDeviceConnectionChangeListener(false);
            }
            return;
        }
        // Only a device that needed pairing is checked here; one that was already bonded goes
        // straight to the socket connect.
        if (isPairing) {
            if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                System.out.println("配对失败！");
                if (null != mIConnectionInterface) {
                    mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                }
                return;
            }
            System.out.println("配对成功！");
        }

        System.out.println("开始Socket连接！");
        // Cancels any running discovery before connecting, because an ongoing scan is known to
        // slow down socket connects.
        getBluetoothAdapter().cancelDiscovery();
        // The port scan below runs only while this flag is true, so it can proceed only after the
        // UUID attempt has set it.
        isCheckingConnectionTimeout = false;
        if(null!=mBluetoothDevice){
            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED){
                try {
                    // Copied into a final local so the timer's anonymous class can use it.
                    final IConnectionInterface iConnectionInterface = mIConnectionInterface;
                    isCheckingConnectionTimeout = true;
                    if (null != connectTimeoutTimer) {
                        connectTimeoutTimer.cancel();
                    }
                    connectTimeoutTimer = new Timer();
                    final Timer timeoutTimer = connectTimeoutTimer;
                    // The watchdog runs on its own timer thread; if the flag is still set when it
                    // fires, it reports false, and connect code that fails later sees the cleared
                    // flag and returns without reporting again.
                    connectTimeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timeoutTimer.cancel();
                            if (!isCheckingConnectionTimeout) {
                                return;
                            }
                            isCheckingConnectionTimeout = false;
                            System.out.println("打印机连接超时！");
                            if (null != iConnectionInterface) {
                                iConnectionInterface.OnDeviceConnectionChangeListener(false);
                            }
                        }
                    }, getConnectionTimeout());
                    // 使用标准的SPP_UUID创建
                    bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                    // connect() blocks until the link is up or fails; from the caller's side, the
                    // watchdog is what bounds the wait.
                    bluetoothSocket.connect();
                } catch (Exception e) {
                    // The watchdog has already reported false, so no further callback is made.
                    if (!isCheckingConnectionTimeout) {
                        return;
                    }
                    String excMsg = e.getMessage();
                    System.out.println("创建蓝牙通信失败［SPP_UUID］，原因：" + excMsg);
                    // This message text is taken to mean the remote device is switched off: a bond
                    // made during this attempt is removed, and closing the connection reports
                    // false.
                    if (null != excMsg && excMsg.contains("socket might closed or timeout")) {
                        // 打印机未开启
                        isCheckingConnectionTimeout = false;
                        if (isPairing) {
                            removeBondedDevice(mBluetoothDevice);
                        }
                        doCloseConnect();
                        System.out.println("打印机未开机！");
                        return;
                    }
                    // 判断是否停止连接
                    if (isStopConnection()) {
                        isCheckingConnectionTimeout = false;
                        doCloseConnect();
                        System.out.println("连接取消！");
                        return;
                    }
                    // Any other failure closes only this socket, so the channel scan below can
                    // still run.
                    if (null != bluetoothSocket) {
                        try {
                            bluetoothSocket.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        bluetoothSocket = null;
                    }
                }
            }
        }
        // 重试连接
        if (null == bluetoothSocket && null != mBluetoothDevice && !isStopConnection()) {
            Class<?> clazz = mBluetoothDevice.getClass();
            Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };
            Method m;
            // Tries RFCOMM channels 1 to 30 in turn through createRfcommSocket, found by
            // reflection, and falls back to createInsecureRfcommSocket on the same channel; the
            // first connect that succeeds ends the loop.
            for (int port = 1; port < 31; port++) {
                if (!isCheckingConnectionTimeout) {
                    return;
                }
                if (null == mBluetoothDevice) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接失败，未获取远程设备！");
                    if (null != mIConnectionInterface) {
                        mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                    }
                    return;
                }
                // 判断是否停止连接
                if (isStopConnection()) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接取消！");
                    if (null != mIConnectionInterface) {
                        mIConnectionInterface.OnDeviceConnectionChangeListener(false);
                    }
                    return;
                }
                try {
                    m = clazz.getMethod("createRfcommSocket", paramTypes);
                    bluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, port);
                    // A null socket from reflection ends the scan; the check after the loop then
                    // finds no socket and reports false.
                    if (null == bluetoothSocket) {
                        break;
                    }
                    bluetoothSocket.connect();
                    break;
                } catch (Exception e) {
                    if (!isCheckingConnectionTimeout) {
                        return;
                    }
                    String excMsg = e.getMessage();
                    System.out.println("创建蓝牙通信失败［端口" + port + "、Rfcomm］，原因：" + excMsg);
                    if (null != excMsg && excMsg.contains("socket might closed or timeout")) {
                        // 打印机未开启
                        isCheckingConnectionTimeout = false;
                        if (isPairing) {
                            removeBondedDevice(mBluetoothDevice);
                        }
                        doCloseConnect();
                        System.out.println("打印机未开机！");
                        return;
                    }
                    // 判断是否停止连接
                    if (isStopConnection()) {
                        isCheckingConnectionTimeout = false;
                        doCloseConnect();
                        System.out.println("连接取消！");
                        return;
                    }
                    try {
                        // The insecure variant on the same channel is tried only after the secure
                        // one throws.
                        m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);
                        bluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, port);
                        if (null == bluetoothSocket) {
                            break;
                        }
                        bluetoothSocket.connect();
                        break;
                    } catch (Exception ex) {
                        if (!isCheckingConnectionTimeout) {
                            return;
                        }
                        excMsg = ex.getMessage();
                        System.out.println("创建蓝牙通信失败［端口" + port + "、Insecure］，原因：" + ex.getMessage());
                        if (null != excMsg && excMsg.contains("socket might closed or timeout")) {
                            // 打印机未开启
                            isCheckingConnectionTimeout = false;
                            if (isPairing) {
                                removeBondedDevice(mBluetoothDevice);
                            }
                            doCloseConnect();
                            System.out.println("打印机未开机！");
                            return;
                        }
                        // 判断是否停止连接
                        if (isStopConnection()) {
                            isCheckingConnectionTimeout = false;
                            doCloseConnect();
                            System.out.println("连接取消！");
                            return;
                        }
                        // Closing clears the shared device, so the next iteration stops at its
                        // null-device check.
                        doCloseConnect();
                    }
                }
            }
        }
        // Success requires a connected socket and both streams; sendData and ReceiveData depend on
        // these stream fields.
        boolean isConnected = false;
        // 获取输出流对象
        if (null != bluetoothSocket && bluetoothSocket.isConnected()) {
            try {
                // 获取输出流对象
                outStream = bluetoothSocket.getOutputStream();
                // 获取输入流对象
                inStream = bluetoothSocket.getInputStream();
                if (null == machineName) {
                    System.out.println("获取打印机名失败！");
                } else {
                    if (null == inStream || null == outStream) {
                        System.out.println("获取读/写流对象失败！");
                    } else {
                        System.out.println("连接Socket成功！");
                        isConnected = true;
                    }
                }
            } catch (Exception e) {
                System.out.println("获取读/写流对象失败，原因：" + e.getMessage());
            }
        } else {
            System.out.println("连接Socket失败！");
        }
        // The flag is cleared before reporting, so a watchdog that fires later does nothing.
        isCheckingConnectionTimeout = false;
        if (null != connectTimeoutTimer) {
            connectTimeoutTimer.cancel();
        }
        // The disconnect receiver is registered only after success; it unregisters itself and
        // calls doCloseConnect when an ACL disconnect arrives.
        if (isConnected) {
            IntentFilter intent = new IntentFilter();
            intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            getContext().registerReceiver(mBluetoothDisconnectBroadcastReceiver, intent);
        }
        if (null != mIConnectionInterface) {
            mIConnectionInterface.OnDeviceConnectionChangeListener(isConnected);
        }
    }

    /**
     * 删除已经配对的设备
     */
    private synchronized void removeBondedDevice(BluetoothDevice device) {
        // Removes a bond through the hidden removeBond method, called by reflection because
        // BluetoothDevice has no public method for it.
        Set<BluetoothDevice> devices = getBluetoothAdapter().getBondedDevices();
        if (null == devices) {
            return;
        }
        // 删除已经配对的设备
        for (BluetoothDevice bd : devices) {
            // A non-null device is matched by name, not by address, while null accepts any device
            // that has a name; the loop stops after the first removal attempt.
            if (bd != null && null != bd.getName() && (null == device || bd.getName().equals(device.getName()))) {
                try {
                    // A reflection failure is only printed; the caller gets no result in either
                    // case.
                    Method m = BluetoothDevice.class.getMethod("removeBond");
                    m.invoke(bd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 创建配对
     *
     * @param bd 蓝牙设备
     * @return 是否配对成功
     */
    private synchronized boolean createBondedDevice(BluetoothDevice bd) {
        // Calls createBond exactly once, since the do-while(false) body runs one time. createBond
        // returns false when bonding cannot start, and initSocket treats that as a pairing
        // failure.
        boolean isCallBondedResult = false;
        do {
            //最初的配对请求
            isCallBondedResult = bd.createBond();
        }
        while (false);
        return isCallBondedResult;
    }

    /**
     * 开启蓝牙设备
     */
    private void doOpenBluetooth() {
        // With no adapter this returns quietly; the connect thread detects the missing adapter
        // afterwards.
        if (null == getBluetoothAdapter()) {
            return;
        }
        try {
            // 判断设备是否启动
            if (getBluetoothAdapter().isEnabled()) {
                return;
            }
            // 开启蓝牙设备
            System.out.println("启动蓝牙设备！");
            // enable() only starts switching the adapter on, so its state is then polled every 500
            // ms.
            if (getBluetoothAdapter().enable()) {
                // 等待设备启动，最多等待5秒
                Date start = new Date();
                do {
                    if (getBluetoothAdapter().isEnabled()) {
                        break;
                    }
                    Date startDate = new Date();
                    // Elapsed milliseconds are cut to whole seconds, so the wait ends only once
                    // 6000 ms or more have passed, which is about a dozen polls.
                    if ((startDate.getTime() - start.getTime()) / 1000 > 5) {
                        System.out.println("启动蓝牙设备失败======>超时！");
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (true);
            } else {
                System.out.println("启动蓝牙设备失败！");
            }
        } catch (Exception e) {
            System.out.println("启动蓝牙设备失败，原因：" + e.getMessage());
        }
    }

    /**
     * Replaced by every doConnectBluetooth call; doCloseConnect and the disconnect receiver report
     * through whichever listener it holds at that moment.
     */
    private IConnectionInterface mIConnectionInterface;//连接状态回调
    /**
     * Set by sendByteData and read by the reader thread and ReceiveData; a newer sendByteData
     * replaces it even while an earlier reply is still being read.
     */
    private IDeviceResponseInterface mIDeviceResponseInterface;

    /**
     * 发送字节数据（带返回处理接口）
     *
     * @param buffer                  要发送的数据
     * @param receiverCount           接口参数，告诉要接收多少个字节的数据
     * @param iDeviceResponseInterface 处理接口
     */
    public synchronized void sendByteData(byte[] buffer, int receiverCount, IDeviceResponseInterface iDeviceResponseInterface) {
        // The handler is stored before sending, so the reader thread started below uses it.
        mIDeviceResponseInterface = iDeviceResponseInterface;
        //发送失败时重试一次
        if (sendData(buffer, 1024) < 0) {
            if (sendData(buffer, 1024) < 0) {
                return;
            }
            if (isOutputDebugMessage()) {
                System.out.println("发送内容：===========>");
                ByteHelper.printHexString(buffer);
                try {
                    System.out.println("发送内容======>" + new String(buffer, "ASCII"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Reading happens on a new thread, so this method returns right after the write; a
            // receiverCount of 0 or less leaves it to the handler to decide when the reply is
            // complete.
            readDataThread(receiverCount);
            return;
        }
        if (isOutputDebugMessage()) {
            System.out.println("发送内容：===========>");
            ByteHelper.printHexString(buffer);
            try {
                System.out.println("发送内容======>" + new String(buffer, "ASCII"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        readDataThread(receiverCount);
    }

    /**
     * Same send with one retry as sendByteData, but no reader is started, so any reply stays in
     * the input stream until a later read; a failed send is not reported.
     */
    public synchronized void sendByteDataPro(byte[] buffer) {
        //发送失败时重试一次
        if (sendData(buffer, 1024) < 0) {
            if (sendData(buffer, 1024) < 0) {
                return;
            }
            if (isOutputDebugMessage()) {
                System.out.println("发送内容：===========>");
                ByteHelper.printHexString(buffer);
                try {
                    System.out.println("发送内容======>" + new String(buffer, "ASCII"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (isOutputDebugMessage()) {
            System.out.println("发送内容：===========>");
            ByteHelper.printHexString(buffer);
            try {
                System.out.println("发送内容======>" + new String(buffer, "ASCII"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送数据
     *
     * @param buffer         要发送的内容
     * @param maxBytesUnit 发送长度（如果要发送的内容超出了此值，则会拆包）
     * @return 返回负数代表发送失败
     */
    private synchronized int sendData(byte[] buffer, int maxBytesUnit) {
        // -1 means failure: a null output stream, or any exception while writing (including a null
        // buffer), even if some chunks were already sent.
        int length = -1;
        try {
            if (null != outStream) {
                // Example: 2500 bytes with maxBytesUnit 1024 are written as 1024 bytes at offset
                // 0, 1024 at offset 1024, then the remaining 452 at offset 2048, each flushed.
                if (maxBytesUnit > 0 && buffer.length > maxBytesUnit) {
                    int remainCount = buffer.length;
                    int offSet = 0;
                    if (remainCount > maxBytesUnit) {
                        do {
                            if (offSet < buffer.length && remainCount >= maxBytesUnit) {
                                outStream.write(buffer, offSet, maxBytesUnit);
                                remainCount = remainCount - maxBytesUnit;
                                offSet = offSet + maxBytesUnit;
                                outStream.flush();
                            } else
                                break;
                        } while (true);
                    }
                    // 发送剩余的内容
                    if (remainCount > 0) {
                        outStream.write(buffer, buffer.length - remainCount, remainCount);
                        outStream.flush();
                    }
                } else {
                    // A buffer no longer than maxBytesUnit, or of any size when maxBytesUnit is 0
                    // or less, is sent in one write.
                    outStream.write(buffer);
                    outStream.flush();
                }
                length = buffer.length;
            } else {
                System.out.println("发送信息失败，原因：OutStream对象为null！");
            }
        } catch (Exception e) {
            System.out.println("发送信息失败，原因：" + e.getMessage());
        }
        return length;
    }

    /**
     * 读取返回数据
     */
    private void readDataThread(final int receiverCount) {
        // Each call starts its own reader thread; ReceiveData is synchronized, so overlapping
        // readers take turns on the input stream.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a handler no bytes are read, and the reply stays in the stream.
                if (null == mIDeviceResponseInterface) {
                    if (isOutputDebugMessage()) {
                        System.out.println("未设置回调接口！");
                    }
                    return;
                }
                byte[] data = ReceiveData(receiverCount);
                // A timeout or read error gives null, and the handler is not called.
                if (null == data) {
                    return;
                }
                try {
                    if (isOutputDebugMessage()) {
                        System.out.println("接收内容：===========>");
                        ByteHelper.printHexString(data);
                    }
                    // The handler receives the raw bytes first, then the same bytes decoded as
                    // ASCII text unless that text is empty; an exception in the first call skips
                    // the second.
                    mIDeviceResponseInterface.ProcessData(data);
                    String sInfo = new String(data, "ASCII");
                    if (TextUtils.isEmpty(sInfo)) {
                        return;
                    }
                    if (isOutputDebugMessage()) {
                        System.out.println("接收内容：===========>" + sInfo);
                    }
                    mIDeviceResponseInterface.ProcessData(sInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 接收字节数据
     *
     * @param len 注：小于等于0代表可以返回任意个数据
     * @return 返回接收的数据
     */
    private synchronized byte[] ReceiveData(int len) {
        // Works in two phases, each bounded by ReadDataTimeout. First it waits for a byte by
        // polling available() every 50 ms. Then it reads one byte at a time until len bytes have
        // arrived or, when len is 0 or less, until the handler says the reply is complete.
        byte[] buffer = null;
        try {
            if (inStream == null) {
                if (isOutputDebugMessage()) {
                    System.out.println("读取流对象异常！======>" + len + "字节");
                }
                return null;
            }

            Date start = new Date();
            // 等待数据到达，超时则退出
            do {
                int available = 0;
                if (null != inStream) {
                    available = inStream.available();
                }
                if (available >= 1) {
                    break;
                }
                // 判断是否超时
                Date end = new Date();
                // Example with 2000 ms: if nothing is available after about 2 s, the method
                // returns null without reading anything.
                if (end.getTime() - start.getTime() <= getReadDataTimeout()) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (isOutputDebugMessage()) {
                        System.out.println("读取数据不成功，接收数据超时！======>0字节");
                    }
                    return null;
                }
            } while (true);

            // The timer restarts once data is present, so a complete reply can take up to twice
            // ReadDataTimeout in total.
            start = new Date();
            // The buffer holds at least 256 bytes; when len is 0 or less, this caps an open-ended
            // reply at 256 bytes, and reading past that throws, which returns null.
            buffer = new byte[Math.max(len, 256)];
            int rLen = 0;
            if (len <= 0) {
                List<Byte> list = new ArrayList<>();
                while (true) {
                    // The completion check is skipped before the first byte and then runs after
                    // every byte on all bytes received so far, so CheckReceiveDataOver must
                    // recognise the end of a reply on its own.
                    if (rLen != 0 && mIDeviceResponseInterface.CheckReceiveDataOver(list)) {
                        break;
                    }
                    if (new Date().getTime() - start.getTime() > getReadDataTimeout()) {
                        if (isOutputDebugMessage()) {
                            System.out.println("读取数据不成功，接收数据超时！======>" + rLen + "字节");
                            ByteHelper.printHexString(buffer);
                        }
                        return null;
                    }
                    // read blocks for the next byte, so the timeout is only checked between bytes
                    // and not during a stalled read.
                    int rl = inStream.read(buffer, rLen, 1);
                    rLen += rl;
                    list.add(buffer[rLen - 1]);
                }
                list.clear();
            } else {
                while (true) {
                    // Exactly len bytes are returned; receiving fewer before the timeout gives
                    // null rather than a partial reply.
                    if (rLen == len) {
                        break;
                    }
                    if (new Date().getTime() - start.getTime() > getReadDataTimeout()) {
                        if (isOutputDebugMessage()) {
                            System.out.println("读取数据不成功，接收数据超时！======>" + rLen + "字节");
                            ByteHelper.printHexString(buffer);
                        }
                        return null;
                    }
                    if (inStream.available() < 1) {
                        Thread.sleep(50);
                        continue;
                    }
                    int l = 1;
                    int rl = inStream.read(buffer, rLen, l);
                    rLen += rl;
                }
            }

            // Copies out only the bytes actually read, dropping the unused part of the buffer.
            byte[] obj = new byte[rLen];
            System.arraycopy(buffer, 0, obj, 0, rLen);
            buffer = obj;
        } catch (Exception e) {
            buffer = null;
            if (isOutputDebugMessage()) {
                System.out.println("接收信息失败，原因：" + e.getMessage());
            }
        }
        return buffer;
    }

    /**
     * 接收蓝牙配对消息的广播接收器
     */
    private final BroadcastReceiver mBluetoothPairingBroadcastReceiver = new BroadcastReceiver() {

        // Runs on the main thread of the registering context while initSocket is waiting in its
        // loop; it only raises the flag that restarts the pairing window.
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // 判断请求
            if (null == action || action.isEmpty()) {
                return;
            }
            do {
                // 配对请求
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    isRequestDevicePairing = true;
                }
            }
            while (false);
        }
    };

    /**
     * 接收系统返回的连接状态
     */
    private final BroadcastReceiver mBluetoothDisconnectBroadcastReceiver = new BroadcastReceiver() {
        // On either ACL event for the connected device the receiver first unregisters itself, so
        // later broadcasts no longer reach it, and then closes the connection, which reports
        // false to the listener.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null == action || action.isEmpty()) {
                return;
            }
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (null == device || !device.equals(mBluetoothDevice)) {
                    return;
                }
                try {
                    // Unregistering throws if the receiver is no longer registered; the exception
                    // is only printed, and the close below still runs.
                    getContext().unregisterReceiver(mBluetoothDisconnectBroadcastReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 关闭连接
                doCloseConnect();
            }
        }
    };
}
