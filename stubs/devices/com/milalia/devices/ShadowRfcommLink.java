/*
 * Robolectric shadow (device stand-in wiring): an RFCOMM socket connects to the classic padlock
 * stand-in in range and carries its bytes; with none in range the connect fails.
 */
package com.milalia.devices;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowRfcommLink extends ShadowBluetoothSocket {
    @Implementation
    @Override
    protected void connect() throws IOException {
        if (SppPadlock.inRange == null) {
            throw new IOException("no device answers");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return SppPadlock.inRange.socketIn;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return SppPadlock.inRange.socketOut;
    }
}
