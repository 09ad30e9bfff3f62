/*
 * Robolectric shadow (device stand-in wiring): bulk transfers on a USB connection reach the USB
 * lock stand-in that is plugged in; without one they fail (-1).
 */
package com.milalia.devices;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection {
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbFrameLock lock = UsbFrameLock.plugged;
        return lock == null ? -1 : lock.transfer(endpoint, buffer, offset, length);
    }
}
