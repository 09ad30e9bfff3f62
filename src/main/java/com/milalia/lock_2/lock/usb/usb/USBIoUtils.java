/*
 * Client side of USBIoService. startReceive binds the service with BIND_AUTO_CREATE; once the
 * system connects, the binder receives the data and connect-status listeners and is told to start
 * the transfer. send and isUsbConnected go through that binder, which is kept in a static field
 * and so is shared by every instance. Listeners must be set before startReceive, because they
 * reach the service only in onServiceConnected.
 */
package com.milalia.lock_2.lock.usb.usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milalia.lock_2.listener.MkdUSBConnectStatusListener;
import com.milalia.lock_2.log.MkdLog;

/**
 * 启动USB连接模块
 */
public class USBIoUtils {


    private DataReceiveListener dataReceiveListener;
    private MkdUSBConnectStatusListener usbConnectStatusListener;

    private static USBIoService.MyBinder mBinder;
    private Context activity;

    /**
     * Set when bindService succeeds, so stopReceive unbinds whenever a binding was made, even
     * before the system has delivered a connection.
     */
    private boolean bindService = false;

    /**
     * 回调监听接口，如此就能在外部接收到数据
     */
    public interface DataReceiveListener {
        void onReceive(byte[] data);

        void onMsg(String msg);

    }

    /**
     * 对外开启接口，使得外部可以调用此方法启动USB服务
     *
     * @param context context对象
     */
    public void startReceive(Context context) {
        this.activity = context;
        try {
            Intent intent = new Intent(activity, USBIoService.class);
            // Binding is asynchronous; the binder exists only after onServiceConnected, so send
            // has nothing to call before then.
            bindService = activity.bindService(intent, mIOServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对外开启接口，使得外部可以调用此方法停止USB服务
     */
    public void stopReceive() {
        try {
            if (bindService) {
                activity.unbindService(mIOServiceConnection);
                bindService = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isUsbConnected() {
        return mBinder != null && mBinder.isConnected();
    }


    /**
     * 对USBIoService的代理操作，并保持连接
     */
    private final ServiceConnection mIOServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MkdLog.e("USBIoUtils:----------onServiceConnected----------");
            bindService = true;
            // The cast relies on a same-process service that returns its MyBinder.
            mBinder = (USBIoService.MyBinder) service;
            mBinder.setListener(dataReceiveListener);
            mBinder.setConnectionListener(usbConnectStatusListener);
            //开始启动传输
            mBinder.startTransferData();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //连接指针
            mBinder = null;

        }
    };


    /**
     * 对外发送内容,发送消息要发送bytes[]数据
     *
     * @param data 需要发送的内容
     */
    public String send(byte[] data) {
        // Without a connected binder nothing is sent; otherwise returns the service's result.
        // Either way the result is an empty string.
        USBIoService.MyBinder binder = mBinder;
        if (binder == null) {
            return "";
        }
        return binder.sendBufferData(data);
    }

    /**
     * 设置USB接收成功后返回的结果监听器对象
     *
     * @param listener 用以监听已连接的USB返回的数据
     */
    public void setListener(DataReceiveListener listener) {
        dataReceiveListener = listener;
    }


    public void setUsbConnectStatusListener(MkdUSBConnectStatusListener listener) {
        this.usbConnectStatusListener = listener;
    }

}
