/*
 * Relays system USB attach and detach broadcasts to one IUsbConnectListener.
 * startUsbServiceListener registers the receiver on the stored Context and sets resgist, and
 * stopUsbServiceListener unregisters only while that flag is set. The receiver calls the listener
 * directly, so setUsbConnectCallback should be called before startUsbServiceListener.
 */
package com.milalia.lock_2.lock.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.milalia.lock_2.log.MkdLog;

public class MkdUsbIndependentServer {
    private final Context mContext;

    public MkdUsbIndependentServer(Context mContext) {
        this.mContext = mContext;
    }

    private IUsbConnectListener mIUsbConnectListener;
    /**
     * True from startUsbServiceListener until the next stopUsbServiceListener, so a second stop,
     * or a stop with no start, does not call unregisterReceiver on a receiver that is not
     * registered, which Context rejects with an exception.
     */
    private boolean resgist;

    private final BroadcastReceiver usbBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MkdLog.e("=========MkdUsbIndependentServer_action:" + action);
            // An intent carries a single action, so at most one of the two callbacks fires per
            // broadcast.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // USB设备已断开连接
                MkdLog.e("USB已断开");
                mIUsbConnectListener.onUsbDisConnect();

            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                //获取ACTION_USB_DEVICE_ATTACHED这个字符串，用以判断USB设备的插入
                MkdLog.e("USB已连接");
                mIUsbConnectListener.onUsbConnect();

            }
        }

    };

    public void startUsbServiceListener() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED still delivers
        // the system's attach and detach broadcasts, while older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(usbBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(usbBroadcastReceiver, intentFilter);
        }
        resgist = true;
    }

    public void stopUsbServiceListener() {
        if (mContext != null && resgist) {
            mContext.unregisterReceiver(usbBroadcastReceiver);
            resgist = false;
        }

    }

    public void setUsbConnectCallback(IUsbConnectListener listener) {
        mIUsbConnectListener = listener;
    }

    public interface IUsbConnectListener {

        void onUsbDisConnect();

        void onUsbConnect();

        void onUsbDataConnectStatus(boolean isError);
    }
}
