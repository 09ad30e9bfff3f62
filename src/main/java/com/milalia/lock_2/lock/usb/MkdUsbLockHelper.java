/*
 * Runs the BLE helper's lock protocol over a USB link. It is a lazily created singleton. initUsb
 * creates a USBIoUtils, registers this class as its data listener, passes on the stored
 * connect-status listener and binds the USB service. Incoming bytes go to the parent's onReceive,
 * and frames the parent builds reach the device through the overridden writeData. For serial
 * numbers starting with CL01, closeLock first reads the lock status and forwards the close only
 * when that status is permitted. setUsbConnectStatusListener must come before initUsb, because
 * initUsb copies the listener only once.
 */
package com.milalia.lock_2.lock.usb;

import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdUSBConnectStatusListener;
import com.milalia.lock_2.lock.ble.MkdBleLockHelper;
import com.milalia.lock_2.lock.nfc.constant.LockConfig;
import com.milalia.lock_2.lock.usb.usb.USBIoUtils;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.util.ContextUtils;

import java.util.Map;

public class MkdUsbLockHelper extends MkdBleLockHelper implements USBIoUtils.DataReceiveListener {
    private USBIoUtils usbIoUtils;
    private MkdUSBConnectStatusListener usbConnectStatusListener;

    private MkdUsbLockHelper() {

    }

    /**
     * Holder idiom: INSTANCE is built on the first call, and JVM class initialisation makes that
     * creation thread-safe.
     */
    public static MkdUsbLockHelper getInstance() {
       return MkdUsbLockHelperHolder.INSTANCE;
    }


    private static class MkdUsbLockHelperHolder {
        private static final MkdUsbLockHelper INSTANCE = new MkdUsbLockHelper();
    }

    public void initUsb() {
        usbIoUtils = new USBIoUtils();
        usbIoUtils.setListener(this);
        usbIoUtils.setUsbConnectStatusListener(usbConnectStatusListener);
        usbIoUtils.startReceive(ContextUtils.getContext());
    }

    @Override
    public void onReceive(byte[] result) {
        // 收到数据后交由父类处理
        super.onReceive(result);

    }

    @Override
    public void onMsg(String s) {
        MkdLog.d("usb onMsg:" + s);

    }

    /**
     * Every frame the parent sends goes to the USB bulk OUT endpoint; before initUsb the frame is
     * dropped without an error.
     */
    @Override
    protected void writeData(byte[] writeData) {
        // 写数据时候直接通过usb发送
        if (usbIoUtils != null) {
            usbIoUtils.send(writeData);
        }
    }

    @Override
    public void closeLock(String code, MkdLockManagerListener unlockListener) {
        // A serial that does not start with CL01, including a null LOCK_SN, uses the parent's
        // close path unchanged.
        if (!UsbCl01CloseLockPolicy.shouldValidateCloseStatus(LockConfig.LOCK_SN)) {
            MkdLog.i("usb close route, sn=" + LockConfig.LOCK_SN + ", isCl01=false");
            super.closeLock(code, unlockListener);
            return;
        }

        if (unlockListener == null) {
            return;
        }
        // Checked before any USB traffic: a null code or a seven-character code fails at once with
        // PasswordError.
        if (code == null || code.length() < 8) {
            unlockListener.onFailed(MkdLockResult.PasswordError);
            return;
        }
        MkdLog.i("usb close route, sn=" + LockConfig.LOCK_SN +", isCl01=true");
        MkdLog.i("usb cl01 close status request, serial=07, cmd=05");
        // The close waits for the status reply; superCloseLock then runs from inside this
        // callback, and a failed read is passed straight to the caller.
        readLockStatusOnly(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                unlockListener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> result) {
                String lockStatus = result.get("lockStatus");
                MkdLog.i("usb cl01 close status response, lockStatus=" + lockStatus);
                // Only the values "0" and "1" let the close go ahead. Any other value, or a
                // missing lockStatus key, fails with LOCK_STATUS_NOT_SUPPORT_OPERATION.
                if (!UsbCl01CloseLockPolicy.isCloseAllowed(lockStatus)) {
                    MkdLog.e("usb cl01 close rejected, lockStatus=" + lockStatus);
                    unlockListener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                    return;
                }
                MkdLog.i("usb cl01 close status accepted, lockStatus=" + lockStatus);
                superCloseLock(code, unlockListener);

            }
        });
    }

    /**
     * Lets the anonymous listener reach the parent's closeLock, skipping this class's override so
     * the status check does not run again.
     */
    private void superCloseLock(String code, MkdLockManagerListener unlockListener) {
        super.closeLock(code, unlockListener);
    }

    public void setUsbConnectStatusListener(MkdUSBConnectStatusListener listener) {
        usbConnectStatusListener = listener;
    }

    /**
     * True only after initUsb has run and the service reports an open device connection.
     */
    public boolean isUsbConnected(){
        return usbIoUtils != null && usbIoUtils.isUsbConnected();
    }

    public void release(){
       if (usbIoUtils != null ){
           usbIoUtils.stopReceive();
       }
    }
}
