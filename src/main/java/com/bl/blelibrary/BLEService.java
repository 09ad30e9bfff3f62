/*
 * Keeps the BLE link to one lock (service fee7: frames written to 36f5, answers notified on 36f6)
 * for WLSAPI. The app starts it with the lock's MAC in EXTRA_MAC; the link's progress goes out as
 * the local broadcast ACTION_STATE with EXTRA_STATE: 1 linking, 3 link up, 5 switching
 * notifications on, 7 ready; 8 the link failed, 9 no lock service, 10 notifications refused,
 * 11 the link dropped; -2 when a command got no answer within ANSWER_TIMEOUT_MS. sendCmd writes
 * a frame in 20-byte packets; each answer goes out as ACTION_DATA with the bytes in EXTRA_DATA.
 */
package com.bl.blelibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bl.blelibrary.utils.CMDUtils;
import com.bl.blelibrary.utils.Logger;

import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one GATT link and a static reference to itself so that the static sendCmd can reach it.
 * onStartCommand starts link, and the callback moves the link forward step by step: connected (3),
 * then service discovery, then the notification descriptor write (5), then ready (7). report sets
 * the state field that sendCmd checks and cancels the link timer once setup ends. A frame goes out
 * 20 bytes at a time, each later packet written from onCharacteristicWrite, and any notification
 * ends the answer timer and is broadcast as the answer.
 */
public class BLEService extends Service {
    public static final String EXTRA_MAC = "com.nokelock.y.ble_mac";
    public static final String ACTION_DATA = "com.nokelock.y.ble_data";
    public static final String EXTRA_DATA = "com.nokelock.y.ble_data_byte";
    public static final String ACTION_STATE = "com.nokelock.y.ble_connect_state_change";
    public static final String EXTRA_STATE = "com.nokelock.y.ble_connect_state";
    static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long CONNECT_TIMEOUT_MS = 10000;
    static final long ANSWER_TIMEOUT_MS = 3000;

    /**
     * Set in onCreate and cleared in onDestroy; null means no service exists, so sendCmd drops the
     * frame.
     */
    private static BLEService running;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;
    /**
     * The last code passed to report, except -2, which is an event and not a state; sendCmd needs
     * 7.
     */
    private int state;
    /**
     * The frame being written and the offset of its next 20-byte packet; outFrame goes back to
     * null after the last packet.
     */
    private byte[] outFrame;
    private int outOff;

    /** Writes a frame to the linked lock; without a ready link the frame is dropped. */
    public static void sendCmd(Context context, byte[] frame) {
        BLEService service = running;
        // The frame is dropped unless the link is ready, for example while the state is still 5
        // and notifications are being switched on.
        if (context == null || frame == null || service == null || service.state != 7) {
            Logger.show("BLEService", "no lock linked, command dropped");
            return;
        }
        service.send(frame);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mac = intent == null ? null : intent.getStringExtra(EXTRA_MAC);
        if (mac != null) {
            link(mac);
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it, so a
        // new link needs a new start with EXTRA_MAC.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        running = null;
        super.onDestroy();
    }

    private void link(String mac) {
        // Late callbacks from the closed handle are ignored in onConnectionStateChange and
        // onCharacteristicWrite, because they compare g with gatt.
        if (gatt != null) {
            gatt.close();
        }
        // The state is set to 1 before connecting, because STATE_CONNECTED is acted on only while
        // the state is 1.
        report(1);
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(this, false, callback);
        // Only the newest link's timer stays pending, so an earlier link's timer cannot close this
        // one.
        main.removeCallbacks(connectTimeout);
        main.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    private final Runnable connectTimeout = () -> {
        // This runs 10 s after link unless report removed it first; a link that has not reached 7
        // is closed and reported as 8.
        if (state != 7 && gatt != null) {
            gatt.close();
            gatt = null;
            report(8);
        }
    };

    private final Runnable answerTimeout = () -> report(-2);

    private void send(byte[] frame) {
        Logger.show("BLEService", "send " + CMDUtils.toHexString(frame));
        main.postDelayed(answerTimeout, ANSWER_TIMEOUT_MS);
        outFrame = frame;
        outOff = 0;
        writeNext();
    }

    private void writeNext() {
        // For example, a 32-byte frame goes out as bytes 0-19 and 20-31, and the third call sees
        // offset 40, which is at least 32, and stops.
        if (outFrame == null || gatt == null || outOff >= outFrame.length) {
            outFrame = null;
            return;
        }
        int off = outOff;
        // The offset moves before the write, so that onCharacteristicWrite picks up the following
        // packet.
        outOff += 20;
        write.setValue(Arrays.copyOfRange(outFrame, off, Math.min(outFrame.length, off + 20)));
        gatt.writeCharacteristic(write);
    }

    private void report(int newState) {
        if (newState != -2) {
            state = newState;
        }
        // Codes 7 and above, and negative codes, end the connect phase; codes 1, 3 and 5 leave the
        // link timer running.
        if (newState >= 7 || newState < 0) {
            main.removeCallbacks(connectTimeout);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE).putExtra(EXTRA_STATE, newState));
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            // A connection is acted on only while linking, so a repeated connect event after setup
            // does not restart discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED && state == 1) {
                report(3);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                gatt = null;
                main.removeCallbacks(answerTimeout);
                // A drop after the link was ready reports 11; a drop during setup, for example at
                // state 5, reports 8.
                report(state == 7 ? 11 : 8);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Without the fee7 service, the link is closed and 9 is reported, and report(9) also
            // cancels the link timer.
            BluetoothGattService service = g.getService(SERVICE);
            if (service == null) {
                g.close();
                gatt = null;
                report(9);
                return;
            }
            write = service.getCharacteristic(WRITE);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
            report(5);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
            // Writing the client configuration descriptor makes the lock send notifications;
            // onDescriptorWrite then decides between 7 and 10.
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            report(status == BluetoothGatt.GATT_SUCCESS ? 7 : 10);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g == gatt) {
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older platforms call this two-argument form, so it forwards the characteristic's
            // current value to the newer one.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Any notification counts as the answer to the last command; it is not matched against
            // the command code.
            main.removeCallbacks(answerTimeout);
            LocalBroadcastManager.getInstance(BLEService.this)
                    .sendBroadcast(new Intent(ACTION_DATA).putExtra(EXTRA_DATA, value));
        }
    };
}
