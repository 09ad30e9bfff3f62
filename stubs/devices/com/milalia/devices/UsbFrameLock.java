/*
 * Stand-in for the USB lock: a USB device whose interface 0 has a bulk IN and a bulk OUT endpoint,
 * carrying the same 0x66 frames as the BLE lock (a FrameLock). The person plugs it in or pulls it
 * out; the phone sends the attach and detach broadcasts and the app may use it at once.
 */
package com.milalia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;

public class UsbFrameLock {
    static volatile UsbFrameLock plugged;

    public final FrameLock lock;
    public final UsbDevice device;
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();

    public UsbFrameLock(String serialNo, String password) {
        lock = new FrameLock(serialNo, password, frame -> {
            synchronized (toHost) {
                toHost.add(frame);
            }
        });
        UsbInterface usbInterface = new UsbInterface(0, 0, "lock", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "lock", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0, 0, 0, "Milalia", "USB lock", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    private static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public void plugIn() {
        plugged = this;
        shadowOf(manager()).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void pullOut() {
        plugged = null;
        shadowOf(manager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A bulk transfer: OUT hands the bytes to the lock; IN takes the lock's next frame, if any. */
    int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);
            lock.receive(data);
            return length;
        }
        byte[] frame;
        synchronized (toHost) {
            frame = toHost.poll();
        }
        if (frame == null) {
            return 0;
        }
        int count = Math.min(length, frame.length);
        System.arraycopy(frame, 0, buffer, offset, count);
        return count;
    }
}
