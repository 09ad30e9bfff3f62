/*
 * A bound service that owns the USB device connection. onBind registers a receiver for permission
 * results and for attach and detach, and creates the UsbManager and a background Handler. The
 * client then calls MyBinder.startTransferData, which picks an attached device and either opens it
 * or asks for permission. initConnection claims interface 0, finds the bulk IN and OUT endpoints,
 * starts ReadThread and reports the link as connected. ReadThread polls the IN endpoint and passes
 * each chunk to the DataReceiveListener, while sendData writes to the OUT endpoint. isInit stops
 * initConnection from running twice when the permission broadcast and the delayed check both see a
 * grant.
 */
package com.milalia.lock_2.lock.usb.usb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.milalia.lock_2.listener.MkdUSBConnectStatusListener;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.util.LockUsbThreadHandler;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class USBIoService extends Service {
    /**
     * hashCode makes the action unique to each service instance, so a permission result matches
     * only the receiver of the instance that asked for it.
     */
    private final String ACTION_USB_PERMISSION = "com.milalia.lock" + ".USB.PERMISSION." + this.hashCode();
    private PendingIntent mPermissionIntent;
    private UsbDevice mDevice;
    private UsbManager mUsbManager;

    //usb设备连接对象，用户发送给下位机数据，下位机写入的数据需要调用mUsbDeviceConnection.bulkTransfer阻塞读取
    private UsbDeviceConnection mUsbDeviceConnection;
    private Handler mAsyncHandler;
    private MyBinder myBinder;
    private USBIoUtils.DataReceiveListener dataReceiveListener;
    private MkdUSBConnectStatusListener usbConnectStatusListener;

    private UsbInterface currentInterface;
    //接收数据的输入输出端点
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;

    /**
     * releaseConnection interrupts this thread and sets it to null; initConnection then creates a
     * new one on the next connect.
     */
    private ReadThread mIOThread = new ReadThread();

    /**
     * volatile because both broadcast callbacks and runnables posted to mAsyncHandler read and
     * write it.
     */
    private volatile boolean isInit = false;

    //权限申请重试次数
    private int retryCount = 1;

    public USBIoService() {
        //对象初始化
        initVariable();
    }


    @Override
    public IBinder onBind(Intent intent) {


        MkdLog.e("USBIoService:call OnBind");
        // This setup happens at bind time and must come before startTransferData, which uses
        // mUsbManager, mPermissionIntent and mAsyncHandler.
        initBroadcastReceiver();
        initUsbManager();


        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isInit = false;
    }

    private synchronized boolean markInit() {
        if (isInit) {
            return false;
        }
        isInit = true;
        return true;
    }

    /**
     * 初始化连接对象
     */
    private void initVariable() {
        //连接对象
        myBinder = new MyBinder();
    }

    /**
     * 注册广播接收者
     */
    private void initBroadcastReceiver() {

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must declare whether it is mutable; FLAG_MUTABLE
            // lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which the receiver
            // reads.
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            mPermissionIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        }

        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // From API 34 the receiver is registered with an export flag; it still gets the system's
        // attach and detach broadcasts and the app's own permission PendingIntent.
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(mUsbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUsbReceiver, intentFilter);
        }

    }


    private void initUsbManager() {
        //usb管理器
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        //用于延时检查权限的异步Handler
        mAsyncHandler = LockUsbThreadHandler.createHandler("USBIoService");
    }


    //初始化usb端点方法
    private void initConnection() {
        try {
            // Reset once a connection attempt starts, so a later denial gets the full set of
            // retries in mUsbReceiver.
            retryCount = 0;
            //usb设备可能需要指定usb接口
            MkdLog.e("USBIoService:getInterfaceCount:" + mDevice.getInterfaceCount());
            if (mUsbDeviceConnection != null) {
                mUsbDeviceConnection.releaseInterface(currentInterface);
                mUsbDeviceConnection.close();
            }
            // Only interface 0 is used, so bulk endpoints on any other interface are never found
            // and the endpoint check below ends the attempt.
            currentInterface = mDevice.getInterface(0);
            MkdLog.e("USBIoService:UsbInterface name:" + mDevice.toString());
            //打开usb设备
            mUsbDeviceConnection = mUsbManager.openDevice(mDevice);
            //获取usb接口
            boolean res = mUsbDeviceConnection.claimInterface(currentInterface, true);
            MkdLog.e("USBIoService: 已连接:" + res);
            if (!res) {
                throw new IllegalStateException("claimInterface failed");
            }


            //给usb接口分配端点，用UsbConstants来判断端点是接收还是发送
            for (int i = 0; i < currentInterface.getEndpointCount(); i++) {
                //获取当前端点
                UsbEndpoint ep = currentInterface.getEndpoint(i);
                //如果当前端点的类型是批量传输
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {

                    //如果当前端点的方向是接收
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        //将当前端点赋值给mEndpointIn
                        mEndpointIn = ep;
                        //如果当前端点的方向是发送
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        //将当前端点赋值给mEndpointOut
                        mEndpointOut = ep;
                    }
                }
                MkdLog.e("USBIoService:type = " + ep.getType() + "  getDirection = " + ep.getDirection());
            }
            // Both bulk directions are needed; if either is missing, no reader starts and no
            // connected status is reported.
            if (mEndpointIn == null || mEndpointOut == null) {
                if (dataReceiveListener != null) {
                    dataReceiveListener.onMsg("解析USB发送或者接收点异常");
                }
                return;
            }

            // isAlive skips start while the reader is already running.
            if (mIOThread == null) {
                mIOThread = new ReadThread();
            }
            //	打开接收线程
            if (!mIOThread.isAlive()) {
                mIOThread.start();
            }


            // Connected is reported only after the endpoints are found and the reader is running.
            if (usbConnectStatusListener != null) {
                usbConnectStatusListener.connectStatus(true);
            }

        } catch (Exception e) {
            //连接失败时提示并释放连接
            e.printStackTrace();
            showToast("错误:" + e.getMessage());
            // Any exception, such as openDevice returning null and claimInterface then failing,
            // clears the partial state and reports disconnected.
            releaseConnection();
        }
    }

    /**
     * 接收数据的线程
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The loop ends on an interrupt from releaseConnection, or on any exception from the
            // transfer, such as a connection that has become null.
            while (true) {
                // 判断线程是否中断
                if (isInterrupted()) {
                    break;
                }
                try {
                    byte[] buffer = new byte[1024];
                    // Blocks for up to 100 ms. A timeout gives a negative ret and the loop goes
                    // on, so with the 50 ms sleep an interrupt is noticed about every 150 ms.
                    int ret = mUsbDeviceConnection.bulkTransfer(mEndpointIn, buffer, buffer.length,
                            100);
                    MkdLog.e("USBIoService:receive ret: " + ret);
                    // 处理接收到的数据
                    if (ret > 0) {
                        // 处理接收到的数据
                        if (dataReceiveListener != null) {
                            // Copies only the ret bytes received: for example, ret 12 gives a
                            // 12-byte array taken from the 1024-byte buffer.
                            byte[] receiveData = new byte[ret];
                            System.arraycopy(buffer, 0, receiveData, 0, ret);
                            String resultStr = MkdNfcConvertUtils.bytes2HexString(receiveData);
                            MkdLog.e("USBIoService:resultStr:" + resultStr);
                            dataReceiveListener.onReceive(receiveData);
                        }
                    }
                    // 线程睡眠一段时间，避免占用过多CPU
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // sleep clears the interrupt flag when it throws; setting it again lets
                        // isInterrupted end the loop on the next pass.
                        Thread.currentThread().interrupt(); // 再次中断当前线程
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }


    /**
     * 发送数据方法
     *
     * @param buffer    发送的二进制数据
     */
    private synchronized String sendData(byte[] buffer) {
        // Synchronized so concurrent senders do not interleave on the OUT endpoint; the method
        // always returns an empty string, and the byte count is only logged.
        try {
            if (null == mEndpointIn || null == mUsbDeviceConnection) {
                if (dataReceiveListener != null) {
                    dataReceiveListener.onMsg("未连接USB,不能发送数据");
                }

            } else {
                MkdLog.e("USBIoService:sendData:" + MkdNfcConvertUtils.bytes2HexString(buffer));
                // Waits up to 500 ms; a negative ret means a timeout or an error and is not passed
                // to the caller.
                int ret = mUsbDeviceConnection.bulkTransfer(mEndpointOut, buffer, buffer.length, 500);
                MkdLog.e("USBIoService:sendData  receive ret: " + ret + "==data length = " + buffer.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void connectDevice() {
        //获取USB设备
        MkdLog.e("USBIoService:mUsbManager:" + mUsbManager);
        if (mUsbManager == null) {
            initUsbManager();
        }
        HashMap<String, UsbDevice> deviceModelMap = mUsbManager.getDeviceList();
        if (deviceModelMap == null || deviceModelMap.isEmpty()) {
            if (dataReceiveListener != null) {
                dataReceiveListener.onMsg("未连接USB");
            }
            return;
        }
        Map.Entry<String, UsbDevice> entry;
        Iterator<Map.Entry<String, UsbDevice>> iterator = deviceModelMap.entrySet().iterator();


        // Takes the first entry the HashMap iterator gives; when several devices are attached,
        // that follows map order, not the order they were plugged in.
        while (iterator.hasNext()) {
            //取第一个USB设备
            entry = iterator.next();
            mDevice = entry.getValue();
            break;

        }
        // 判断是否已有USB权限

        if (mUsbManager.hasPermission(mDevice)) {
            // Permission already held: mark as initialised first, so the broadcast and the delayed
            // check skip initConnection.
            isInit = true;
            initConnection();//有权限就拿接收数据的接口
        } else {
            try {
                MkdLog.e("USBIoService:未获取权限，进行权限申请");
                isInit = false;
                // The answer comes either as the ACTION_USB_PERMISSION broadcast or through
                // checkDevicePermission polling once a second; whichever sees the grant first sets
                // isInit and connects.
                mUsbManager.requestPermission(mDevice, mPermissionIntent);//没权限就申请然后等结果
                //延时检查授权结果
                mAsyncHandler.postDelayed(checkDevicePermission, 1000);
            } catch (Exception e) {
                MkdLog.e("USBIoService:未获取权限，进行权限申请失败:" + e.getMessage());
            }

        }

    }


    /**
     * 广播接收者
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MkdLog.e("USBIoService:action:" + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object, so only overlapping onReceive calls on this receiver
                // are serialised.
                synchronized (this) {//同步防止多线程操作

                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    //用户授予了权限
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (dev != null) {
                            mDevice = dev;
                            if (markInit()) {
                                initConnection();
                            }
                        }
                    } else {
                        // Each denial calls connectDevice, which asks again. Starting from 0,
                        // denials at counts 0 to 3 give four retries, and the next denial is
                        // ignored.
                        if (retryCount < 4) {
                            MkdLog.e("USBIoService:获取授权失败，重试第" + retryCount + "次");
                            retryCount++;
                            connectDevice();
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                //USB设备拔出
                releaseConnection();
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                //USB设备插入
                connectDevice();
            }
        }
    };

    private final Runnable checkDevicePermission = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second until permission is seen, and also while mDevice is
            // null, for example after a detach; quitting the looper in onDestroy ends it.
            if (mDevice != null && mUsbManager.hasPermission(mDevice)) {
                if (markInit()) {
                    initConnection();
                }
            } else {
                 mAsyncHandler.postDelayed(checkDevicePermission, 1000);
            }

        }
    };

    /**
     * Handed to the binding client, which casts the IBinder directly, so it only works within the
     * same process.
     */
    public class MyBinder extends Binder {
        /**
         * 开始连接设备方法
         */
        public void startTransferData() {
            connectDevice();
        }

        /**
         * 对外发送数据的方法
         *
         * @param data 二进制数据
         */
        public String sendBufferData(byte[] data) {

            return sendData(data);
        }


        /**
         * 设置USB接收成功后返回的结果监听器对象
         *
         * @param listener 用以监听已连接的USB返回的数据
         */
        public void setListener(USBIoUtils.DataReceiveListener listener) {
            dataReceiveListener = listener;
        }


        /**
         * usb 连接状态
         *
         * @param listener
         */
        public void setConnectionListener(MkdUSBConnectStatusListener listener) {
            usbConnectStatusListener = listener;
        }

        public boolean isConnected() {
            // True once openDevice has succeeded, whether or not bulk endpoints were found;
            // releaseConnection sets it back to false.
            return mUsbDeviceConnection != null;
        }

    }

    /**
     * 提示信息
     */
    private void showToast(String msg) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MkdLog.e("USBIoService:onDestroy");
        try {
           // Quitting the looper stops pending checkDevicePermission runs. Any exception here,
           // such as having no handler because onBind never ran, is logged and teardown goes on.
           mAsyncHandler.getLooper().quit();
        }catch (Exception e){
            MkdLog.e("USBIoService:release mAsyncHandler:"+e.getMessage());
        }
        releaseConnection();;
        releaseBroadcastReceiver();;
    }

    private void releaseConnection() {
        // Clearing isInit lets the next attach or permission result run initConnection again.
        isInit = false;
        if (mIOThread != null) {
            mIOThread.interrupt();
            mIOThread = null;
        }
        mEndpointIn = null;
        mEndpointOut = null;
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.releaseInterface(currentInterface);
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        if (mDevice != null) {
            mDevice = null;
        }
        if (usbConnectStatusListener != null) {
            usbConnectStatusListener.connectStatus(false);
        }
        retryCount = 0;

    }

    private void releaseBroadcastReceiver() {
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // onBind did not run; the catch lets onDestroy finish.
            unregisterReceiver(mUsbReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
