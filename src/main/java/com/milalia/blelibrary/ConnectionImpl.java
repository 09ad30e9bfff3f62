/*
 * A GATT link over android.bluetooth. The link's work runs on the main looper: connection state,
 * service discovery, a connect timeout, and a queue that runs one request at a time (MTU change,
 * notification switch with its CCCD write, packaged characteristic writes). Events go to the
 * observers through DefaultBLE.
 */
package com.milalia.blelibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.milalia.blelibrary.bean.ConnectionState;
import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.ble_interface.Connection;
import com.milalia.blelibrary.request.Request;
import com.milalia.blelibrary.request.RequestType;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Runs one GATT link and its request queue, with the work posted to a Handler on the main looper
 * so it runs in turn. connect starts connectGatt with a timeout armed, and the callback moves the
 * device through CONNECTING, CONNECTED, SERVICE_DISCOVERING and SERVICE_DISCOVERED. Requests are
 * taken from the queue only once services are discovered. At most one request is current at a
 * time: it ends through its GATT callback, a posted completion or a failed start, and finish then
 * clears it and schedules the next. Writes are cut into packages sized from the MTU or the write
 * options and sent one after another. disconnect drops the queue and the notification record, and
 * release also closes the gatt and ignores later callbacks and requests.
 */
class ConnectionImpl implements Connection {
    /** connect timeout before the link came up */
    static final int TIMEOUT_TYPE_CANNOT_CONNECT = 0;
    /** connect timeout after the link came up, while services were not found */
    static final int TIMEOUT_TYPE_CANNOT_DISCOVER_SERVICES = 1;
    private static final String TAG = "BleConnection";
    /**
     * The standard Client Characteristic Configuration Descriptor, written on the remote side to
     * switch notifications or indications on or off.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final DefaultBLE ble;
    private final Device device;
    private final ConnectionConfiguration configuration;
    /**
     * GATT callbacks, queued requests, disconnect and release are posted here, so the queue,
     * current and packages are worked on from tasks on this one thread without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * Holds "service/characteristic" keys and has its own lock, since isNotificationEnabled reads
     * it without posting to the handler.
     */
    private final Set<String> enabledNotifications = new HashSet<>();
    private BluetoothGatt gatt;
    /**
     * The request in flight, or null when none is running, which is what lets runNext start the
     * next one.
     */
    private Request current;
    /**
     * Chunks of the current write; nextPackage is the index of the next chunk to send.
     */
    private byte[][] packages;
    private int nextPackage;
    /**
     * Starts at the default ATT MTU of 23, giving 20-byte packages when the MTU sets the size. It
     * changes only after a successful MTU request.
     */
    private int mtu = 23;
    /**
     * Once set, new requests are dropped and callbacks for this link are ignored.
     */
    private boolean released;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Fires only if services were not discovered in time. isConnected tells whether the
            // link never came up or came up and stalled in discovery.
            if (device.getConnectionState() != ConnectionState.SERVICE_DISCOVERED) {
                int type = device.isConnected() ? TIMEOUT_TYPE_CANNOT_DISCOVER_SERVICES : TIMEOUT_TYPE_CANNOT_CONNECT;
                ble.notifyObservers("onConnectTimeout", new Class<?>[]{Device.class, int.class}, device, type);
                disconnect();
            }
        }
    };

    ConnectionImpl(DefaultBLE ble, Device device, ConnectionConfiguration configuration) {
        this.ble = ble;
        this.device = device;
        this.configuration = configuration;
    }

    void connect(Context context) {
        // The state and the timeout are set before connectGatt, so an attempt that never calls
        // back is still reported.
        setState(ConnectionState.CONNECTING);
        handler.postDelayed(connectTimeout, configuration.connectTimeoutMillis);
        try {
            // From API 26 the overload takes the PHY and this handler for callbacks; older
            // versions get only the transport. autoConnect is false, so this is a direct connect.
            gatt = Build.VERSION.SDK_INT >= 26
                    ? device.getOriginDevice().connectGatt(context, false, callback, configuration.transport, configuration.phy, handler)
                    : device.getOriginDevice().connectGatt(context, false, callback, configuration.transport);
        } catch (SecurityException e) {
            gatt = null;
        }
        // Without a gatt no callback will come, so the timeout is cancelled and the failure is
        // reported at once as GATT_FAILURE.
        if (gatt == null) {
            handler.removeCallbacks(connectTimeout);
            setState(ConnectionState.DISCONNECTED);
            ble.notifyObservers("onConnectFailed", new Class<?>[]{Device.class, int.class}, device, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public void execute(Request request) {
        // Posting keeps the queue on the handler thread. runNext leaves the request waiting if
        // another is running or services are not discovered yet.
        handler.post(() -> {
            if (!released) {
                queue.add(request);
                runNext();
            }
        });
    }

    @Override
    public boolean isNotificationEnabled(UUID service, UUID characteristic) {
        synchronized (enabledNotifications) {
            return enabledNotifications.contains(service + "/" + characteristic);
        }
    }

    @Override
    public void disconnect() {
        // Calls from other threads are re-posted so they run in order with queued tasks.
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(this::disconnect);
            return;
        }
        // Cancelled first so the timeout cannot fire on a link that is being dropped.
        handler.removeCallbacks(connectTimeout);
        if (gatt != null) {
            gatt.disconnect();
        }
        // The state is dropped now rather than on the later DISCONNECTED callback. That callback's
        // linkDown then finds DISCONNECTED and sends no second event.
        linkDown();
    }

    @Override
    public void release() {
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(this::release);
            return;
        }
        // A second release does nothing.
        if (released) {
            return;
        }
        // Runs at once on this thread. released is set only after it, so the DISCONNECTED state
        // event still goes out before RELEASED.
        disconnect();
        released = true;
        if (gatt != null) {
            gatt.close();
        }
        setState(ConnectionState.RELEASED);
    }

    private void linkDown() {
        // Pending and running requests are discarded without any event to observers.
        queue.clear();
        current = null;
        synchronized (enabledNotifications) {
            enabledNotifications.clear();
        }
        // Avoids a repeated DISCONNECTED event and never replaces RELEASED.
        if (device.getConnectionState() != ConnectionState.DISCONNECTED
                && device.getConnectionState() != ConnectionState.RELEASED) {
            setState(ConnectionState.DISCONNECTED);
        }
    }

    private void setState(ConnectionState state) {
        device.setConnectionState(state);
        ble.log(TAG, device.getAddress() + " " + state);
        ble.notifyObservers("onConnectionStateChanged", new Class<?>[]{Device.class}, device);
    }

    /**
     * Null when there is no gatt, the service is missing or the characteristic is missing, which
     * makes the request fail to start.
     */
    private BluetoothGattCharacteristic characteristic(Request request) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(request.getService());
        return service == null ? null : service.getCharacteristic(request.getCharacteristic());
    }

    private void runNext() {
        // Waits while a request is running, the queue is empty or services are not discovered;
        // onServicesDiscovered and finish call this again.
        if (current != null || queue.isEmpty() || device.getConnectionState() != ConnectionState.SERVICE_DISCOVERED) {
            return;
        }
        current = queue.poll();
        boolean started;
        if (current.getType() == RequestType.CHANGE_MTU) {
            started = gatt.requestMtu(current.getMtu());
        } else if (current.getType() == RequestType.SET_NOTIFICATION) {
            started = startNotification(current);
        } else {
            started = startWrite(current);
        }
        // A request that cannot start is logged and skipped, with no observer event, and the queue
        // moves on.
        if (!started) {
            Log.w(TAG, "request failed: " + current.getType() + " " + current.getCharacteristic());
            finish(0);
        }
    }

    /**
     * Even with delay 0 the next request is posted, so it starts after the current handler task
     * ends.
     */
    private void finish(int delayMillis) {
        current = null;
        handler.postDelayed(this::runNext, delayMillis);
    }

    private boolean startNotification(Request request) {
        BluetoothGattCharacteristic characteristic = characteristic(request);
        // The local notification switch comes first; the descriptor write tells the remote side.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, request.isEnable())) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        // With no CCCD there is nothing to write, so the change counts as done at once.
        if (descriptor == null) {
            notificationChanged(request);
            return true;
        }
        // Indication is chosen only when the characteristic supports it and not notification; when
        // both are supported, notification is used.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        byte[] value = !request.isEnable() ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // From API 33 the value goes into the call and the result is a status code; before that,
        // it is set on the descriptor and the call returns a boolean.
        if (Build.VERSION.SDK_INT >= 33) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    private void notificationChanged(Request request) {
        synchronized (enabledNotifications) {
            String key = request.getService() + "/" + request.getCharacteristic();
            if (request.isEnable()) {
                enabledNotifications.add(key);
            } else {
                enabledNotifications.remove(key);
            }
        }
        ble.notifyObservers("onNotificationChanged", new Class<?>[]{Request.class, boolean.class}, request, request.isEnable());
        finish(0);
    }

    /**
     * The value is cut into ceil(length / size) packages, with at least one. For example, with MTU
     * 23 the size is 20, so 45 bytes give (45 + 19) / 20 = 3 packages of 20, 20 and 5 bytes. An
     * empty or null value is sent as one empty package.
     */
    private boolean startWrite(Request request) {
        byte[] value = request.getValue() == null ? new byte[0] : request.getValue();
        WriteOptions options = request.getWriteOptions();
        int size = options.useMtuAsPackageSize ? mtu - 3 : options.packageSize;
        int count = Math.max(1, (value.length + size - 1) / size);
        packages = new byte[count][];
        for (int i = 0; i < count; i++) {
            packages[i] = Arrays.copyOfRange(value, i * size, Math.min(value.length, (i + 1) * size));
        }
        nextPackage = 0;
        return characteristic(request) != null && writeNextPackage();
    }

    private boolean writeNextPackage() {
        Request request = current;
        WriteOptions options = request.getWriteOptions();
        BluetoothGattCharacteristic characteristic = characteristic(request);
        // The index moves before the write, so packageWritten compares it with the count of
        // packages to see whether more remain.
        byte[] data = packages[nextPackage++];
        boolean written;
        if (Build.VERSION.SDK_INT >= 33) {
            written = gatt.writeCharacteristic(characteristic, data, options.writeType) == BluetoothGatt.GATT_SUCCESS;
        } else {
            characteristic.setWriteType(options.writeType);
            characteristic.setValue(data);
            written = gatt.writeCharacteristic(characteristic);
        }
        // Without waiting for onCharacteristicWrite, the next step is posted at once. With
        // waitWriteResult, that callback drives it instead.
        if (written && !options.waitWriteResult) {
            handler.post(() -> packageWritten(request));
        }
        return written;
    }

    private void packageWritten(Request request) {
        // Ignores a completion for a request that is no longer current, such as one dropped by
        // linkDown.
        if (request != current) {
            return;
        }
        WriteOptions options = request.getWriteOptions();
        if (nextPackage < packages.length) {
            handler.postDelayed(() -> {
                // current is checked again because the link may have dropped during the delay.
                if (request == current && !writeNextPackage()) {
                    finish(0);
                }
            }, options.packageWriteDelayMillis);
            return;
        }
        // One event per request, carrying the whole value, is sent after the last package. The
        // next request then waits requestWriteDelayMillis.
        ble.notifyObservers("onCharacteristicWrite", new Class<?>[]{Request.class, byte[].class}, request, request.getValue());
        finish(options.requestWriteDelayMillis);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Ignores events after release and those from an older gatt, such as one closed
                // for a reconnect.
                if (released || g != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(ConnectionState.CONNECTED);
                    setState(ConnectionState.SERVICE_DISCOVERING);
                    // If discovery cannot start, the link is dropped instead of waiting for the
                    // timeout.
                    if (!g.discoverServices()) {
                        disconnect();
                    }
                    return;
                }
                // Read before linkDown changes the state. A failure while connecting is reported
                // as onConnectFailed, and a failure later as onConnectionError.
                boolean wasConnecting = device.getConnectionState() == ConnectionState.CONNECTING;
                boolean wasLinked = device.isConnected();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(connectTimeout);
                    ble.notifyObservers(wasConnecting ? "onConnectFailed" : "onConnectionError",
                            new Class<?>[]{Device.class, int.class}, device, status);
                }
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkDown();
                    // Reconnects only a link that had come up. The old gatt is closed and connect
                    // makes a new one, re-arming the timeout, so events from the old gatt fail the
                    // g != gatt check.
                    if (configuration.autoReconnect && wasLinked) {
                        g.close();
                        connect(ble.getContext());
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (released || g != gatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ble.notifyObservers("onConnectionError", new Class<?>[]{Device.class, int.class}, device, status);
                    disconnect();
                    return;
                }
                // Discovery done: the timeout is cancelled, and the SERVICE_DISCOVERED state lets
                // runNext start the queued requests.
                handler.removeCallbacks(connectTimeout);
                setState(ConnectionState.SERVICE_DISCOVERED);
                runNext();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            handler.post(() -> {
                Request request = current;
                // Handled only while an MTU request is current.
                if (request == null || request.getType() != RequestType.CHANGE_MTU) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // On failure the old MTU is kept, and observers get the MTU in effect.
                    mtu = newMtu;
                }
                ble.notifyObservers("onMtuChanged", new Class<?>[]{Request.class, int.class}, request, mtu);
                finish(0);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                Request request = current;
                // The descriptor write is taken as the one for the current notification request.
                // On failure it is skipped without being recorded.
                if (request != null && request.getType() == RequestType.SET_NOTIFICATION) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notificationChanged(request);
                    } else {
                        finish(0);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                Request request = current;
                // Handled only for writes that wait for results; other writes already posted their
                // own completion.
                if (request == null || request.getType() != RequestType.WRITE_CHARACTERISTIC
                        || !request.getWriteOptions().waitWriteResult) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    packageWritten(request);
                } else {
                    // A failed package drops the rest of the write, with no observer event.
                    finish(0);
                }
            });
        }

        // From API 33 the value comes in the call; the older callback below reads it from the
        // characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        private void changed(BluetoothGattCharacteristic characteristic, byte[] value) {
            // The value is copied before posting, so later changes to the source array do not
            // reach observers.
            byte[] copy = value == null ? new byte[0] : value.clone();
            handler.post(() -> ble.notifyObservers("onCharacteristicChanged",
                    new Class<?>[]{Device.class, UUID.class, UUID.class, byte[].class},
                    device, characteristic.getService().getUuid(), characteristic.getUuid(), copy));
        }
    };
}
