/*
 * Stand-in for the BLE-NFC reader SDK: the GATT link to one reader (service fff0, requests written
 * to fff2, answers and events notified on fff1) and its request/answer exchange. A request is
 * [code, data] and is answered [code, data]: 0x01 battery (mV, high byte first), 0x02 serial
 * number, 0x03 automatic card search on, 0x04 off, 0x05 beep, 0x06 a command to the card on the
 * reader ([0x06, 0 and the card's answer] or [0x06, 1] without a card). While searching, the
 * reader reports a card it finds as [0x80, card type, uid]. Link and card events reach the
 * DeviceManagerCallback on the main thread; isConnection() is 0 unlinked, 1 linking, 2 linked.
 * State kept for a link is cleared when it drops.
 */
package com.dk.bleNfc.DeviceManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dk.bleNfc.Exception.DeviceNoResponseException;
import com.dk.bleNfc.card.Iso15693Card;

import java.util.Arrays;
import java.util.UUID;

public class DeviceManager {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long CONNECT_TIMEOUT_MS = 10000;
    static final long ANSWER_TIMEOUT_MS = 2000;

    public interface onReceiveConnectBtDeviceListener {
        void onReceiveConnectBtDevice(boolean blnIsConnectSuc);
    }

    public interface onReceiveDisConnectDeviceListener {
        void onReceiveDisConnectDevice(boolean blnIsDisConnectDevice);
    }

    protected final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object answerLock = new Object();
    private DeviceManagerCallback callback = new DeviceManagerCallback();
    private onReceiveConnectBtDeviceListener connectListener;
    private onReceiveDisConnectDeviceListener disConnectListener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;
    private volatile int state;
    private volatile Object card;
    private byte[] answer;

    public DeviceManager(Context context) {
        this.context = context;
    }

    public void setCallBack(DeviceManagerCallback callback) {
        this.callback = callback;
    }

    public int isConnection() {
        return state;
    }

    /** The card the reader found last. */
    public Object getCard() {
        return card;
    }

    public void requestConnectBleDevice(String address) {
        requestConnectBleDevice(address, null);
    }

    public void requestConnectBleDevice(String address, onReceiveConnectBtDeviceListener listener) {
        connectListener = listener;
        state = 1;
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, link);
        main.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    public void requestDisConnectDevice() {
        requestDisConnectDevice(null);
    }

    public void requestDisConnectDevice(onReceiveDisConnectDeviceListener listener) {
        disConnectListener = listener;
        if (gatt != null) {
            gatt.disconnect();
            dropped();
        }
    }

    /** Sends one request and waits for the reader's answer to it. */
    public byte[] exchange(byte[] request) throws DeviceNoResponseException {
        synchronized (this) {
            if (state != 2) {
                throw new DeviceNoResponseException("reader not linked");
            }
            synchronized (answerLock) {
                answer = null;
            }
            write.setValue(request);
            gatt.writeCharacteristic(write);
            long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
            synchronized (answerLock) {
                while (answer == null || answer[0] != request[0]) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new DeviceNoResponseException("reader did not answer");
                    }
                    try {
                        answerLock.wait(left);
                    } catch (InterruptedException e) {
                        throw new DeviceNoResponseException("interrupted");
                    }
                }
                return answer;
            }
        }
    }

    /** The link to the reader is gone: state kept for that link is cleared. */
    protected void linkDropped() {
    }

    private final Runnable connectTimeout = () -> {
        if (state == 1) {
            gatt.close();
            gatt = null;
            linked(false);
        }
    };

    private void linked(boolean up) {
        main.removeCallbacks(connectTimeout);
        state = up ? 2 : 0;
        onReceiveConnectBtDeviceListener listener = connectListener;
        main.post(() -> {
            if (listener != null) {
                listener.onReceiveConnectBtDevice(up);
            }
            callback.onReceiveConnectBtDevice(up);
            callback.onReceiveConnectionStatus(up);
        });
    }

    private void dropped() {
        if (state == 0) {
            return;
        }
        BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            link.close();
        }
        if (state == 1) {
            linked(false);
            return;
        }
        state = 0;
        card = null;
        linkDropped();
        onReceiveDisConnectDeviceListener listener = disConnectListener;
        main.post(() -> {
            if (listener != null) {
                listener.onReceiveDisConnectDevice(true);
            }
            callback.onReceiveDisConnectDevice(true);
            callback.onReceiveConnectionStatus(false);
        });
    }

    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && state == 1) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                dropped();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            if (service == null) {
                gatt.close();
                gatt = null;
                linked(false);
                return;
            }
            write = service.getCharacteristic(WRITE);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (state == 1) {
                linked(status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if ((value[0] & 0xFF) == 0x80) {
                byte[] uid = Arrays.copyOfRange(value, 2, value.length);
                // Every card found becomes an Iso15693Card in this stub, whatever card type the
                // reader reports; the reader SDK builds a card object of the class that matches
                // that type.
                card = new Iso15693Card(DeviceManager.this, uid);
                int cardType = value[1];
                main.post(() -> callback.onReceiveRfnSearchCard(true, cardType, uid, new byte[0]));
                return;
            }
            synchronized (answerLock) {
                answer = value;
                answerLock.notifyAll();
            }
        }
    };
}
