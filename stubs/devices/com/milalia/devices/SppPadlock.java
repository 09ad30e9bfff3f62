/*
 * Stand-in for the padlock over classic Bluetooth: a bonded SPP device that answers the phone's
 * inquiry with ACTION_FOUND and, once the app's RFCOMM socket connects (ShadowRfcommLink), reads
 * the app's 20-byte frames from the socket and writes the Padlock's replies back to it.
 */
package com.milalia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class SppPadlock {
    /** The classic device the phone can reach now, or null. */
    static volatile SppPadlock inRange;

    public final Padlock lock;
    private final String address;
    private final String name;
    private final ArrayDeque<Byte> toApp = new ArrayDeque<>();
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
    private BluetoothDevice device;

    public SppPadlock(String address, String name, String keyHex, String passwordHex) {
        this.address = address;
        this.name = name;
        lock = new Padlock(address, keyHex, passwordHex, this::send);
    }

    /** The lock is switched on near the phone, already bonded to it. */
    public SppPadlock bringIntoRange() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        inRange = this;
        return this;
    }

    /** The lock answers the phone's running inquiry. */
    public void answerInquiry() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    private void send(byte[] frame) {
        synchronized (toApp) {
            for (byte b : frame) {
                toApp.add(b);
            }
            toApp.notifyAll();
        }
    }

    /** What the app reads from its socket. */
    final InputStream socketIn = new InputStream() {
        @Override
        public int available() {
            synchronized (toApp) {
                return toApp.size();
            }
        }

        @Override
        public int read() throws IOException {
            synchronized (toApp) {
                long deadline = System.currentTimeMillis() + 5000;
                while (toApp.isEmpty()) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return -1;
                    }
                    try {
                        toApp.wait(left);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return toApp.poll() & 0xFF;
            }
        }
    };

    /** What the app writes to its socket: the lock acts on each whole frame. */
    final OutputStream socketOut = new OutputStream() {
        @Override
        public synchronized void write(int b) {
            fromApp.write(b);
            if (fromApp.size() == 20) {
                byte[] frame = fromApp.toByteArray();
                fromApp.reset();
                lock.receive(frame);
            }
        }
    };
}
