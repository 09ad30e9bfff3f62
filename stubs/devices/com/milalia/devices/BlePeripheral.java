/*
 * Stand-in for a BLE peripheral in range of the phone, over Robolectric's Bluetooth shadows: it
 * advertises to LE scans while not linked, accepts a GATT connection (services reported after the
 * discovery call returns, as a real stack does; MTU; CCCD notification switch), receives what the
 * app writes to its characteristics and notifies back while the app has notifications on. The
 * link drops when the app disconnects or closes its GATT, and the device advertises again. Lock
 * families extend it with their own replies.
 */
package com.milalia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class BlePeripheral {
    protected static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final String address;
    protected final String name;
    private final BluetoothGattService[] services;
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler handler;
    private BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected BlePeripheral(String address, String name, BluetoothGattService... services) {
        this(Looper.getMainLooper(), address, name, services);
    }

    /** A device whose stack events reach the app on the given looper's thread, as from a binder thread. */
    protected BlePeripheral(Looper radio, String address, String name, BluetoothGattService... services) {
        this.handler = new Handler(radio);
        this.address = address;
        this.name = name;
        this.services = services;
    }

    /** A service with a write characteristic and a notify characteristic (with its CCCD). */
    protected static BluetoothGattService service(UUID service, UUID write, UUID notify) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notifying);
        return gattService;
    }

    /** The person brings the device near the phone: it advertises and accepts connections. */
    public BlePeripheral bringIntoRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        if (adapter.getBluetoothLeScanner() != null) {
            byte[] label = name.getBytes(StandardCharsets.UTF_8);
            byte[] extra = advertData();
            byte[] advert = new byte[5 + label.length + extra.length];
            advert[0] = 2;
            advert[1] = 0x01;
            advert[2] = 0x06;
            advert[3] = (byte) (label.length + 1);
            advert[4] = 0x09;
            System.arraycopy(label, 0, advert, 5, label.length);
            System.arraycopy(extra, 0, advert, 5 + label.length, extra.length);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0L);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advertise(adapter, result);
                    handler.postDelayed(this, 200);
                }
            }, 200);
        }
        return this;
    }

    /** Advertising structures sent after the flags and the name. */
    protected byte[] advertData() {
        return new byte[0];
    }

    /** While not linked the device keeps advertising to the scans running. */
    private void advertise(BluetoothAdapter adapter, ScanResult result) {
        BluetoothGatt link = gatt;
        if (link != null && shadowOf(link).isClosed()) {
            dropLink(link);
        }
        if (gatt == null && adapter.getBluetoothLeScanner() != null) {
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The device goes out of range: the link drops. */
    public void leaveRange() {
        if (gatt != null) {
            BluetoothGatt link = gatt;
            gatt = null;
            handler.post(() -> shadowOf(link).notifyDisconnection(address));
        }
    }

    private void dropLink(BluetoothGatt link) {
        if (gatt == link) {
            gatt = null;
            notifying.clear();
        }
    }

    public boolean isLinked() {
        return gatt != null;
    }

    /** The app has switched notifications on for one of the characteristics. */
    public boolean isNotifying() {
        return !notifying.isEmpty();
    }

    private void accept(BluetoothGatt link) {
        ShadowBluetoothGatt shadow = shadowOf(link);
        gatt = link;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        notifying.clear();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** Sends a notification on the characteristic if the app switched notifications on. */
    protected void notifyApp(UUID service, UUID characteristic, byte[] value) {
        handler.post(() -> {
            BluetoothGatt link = gatt;
            if (link != null && notifying.contains(characteristic)) {
                BluetoothGattCharacteristic target = null;
                for (BluetoothGattService gattService : services) {
                    if (gattService.getUuid().equals(service)) {
                        target = gattService.getCharacteristic(characteristic);
                    }
                }
                target.setValue(value.clone());
                app.onCharacteristicChanged(link, target, value.clone());
            }
        });
    }

    /** The app has just switched notifications on. */
    protected void onNotificationsOn() {
    }

    /** What the app wrote to one of the device's characteristics. */
    protected abstract void onWrite(UUID service, UUID characteristic, byte[] value);

    /** Hands the stack's events on to the app, seeing writes and CCCD switches on the way. */
    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                dropLink(g);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            boolean on = value != null && value.length > 0 && value[0] != 0;
            if (on) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
            app.onDescriptorWrite(g, descriptor, status);
            if (on) {
                handler.post(BlePeripheral.this::onNotificationsOn);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            handler.post(() -> onWrite(characteristic.getService().getUuid(), characteristic.getUuid(), value));
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
