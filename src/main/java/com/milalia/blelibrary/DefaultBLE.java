/*
 * The BLE library's entry point, one instance at a time (build() again after release() makes a
 * new one): LE scanning with the scan configuration, connections to devices, and delivery of
 * their events to registered observers.
 */
package com.milalia.blelibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.milalia.blelibrary.Poster.RunOn;
import com.milalia.blelibrary.Poster.Tag;
import com.milalia.blelibrary.Poster.ThreadMode;
import com.milalia.blelibrary.bean.ConnectionState;
import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.bean.ScanConfiguration;
import com.milalia.blelibrary.bean.ScannerExceptionType;
import com.milalia.blelibrary.ble_callback.ScanListener;
import com.milalia.blelibrary.ble_interface.Connection;
import com.milalia.blelibrary.observer.EventObserver;
import com.milalia.blelibrary.observer.Observe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scanning, connections and observer dispatch share this one object. A scan is bounded by the
 * scanPeriodEnd timer on the main looper, connections are keyed by device address, and observer
 * events go out by reflection through the Poster.
 */
public class DefaultBLE {
    private static final String TAG = "DefaultBLE";
    /**
     * Read without a lock in getInstance but written only under the DefaultBLE.class lock in
     * build() and release(); volatile makes a newly built instance visible to that unlocked read.
     */
    private static volatile DefaultBLE instance;

    public final ScanConfiguration scanConfiguration;
    private final boolean observeAnnotationRequired;
    private final ThreadMode methodDefaultThreadMode;
    private final Poster poster = new Poster();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener or observer that removes itself
     * inside a callback does not disturb the loop delivering to it.
     */
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    /**
     * At most one connection per address; connect() reuses an entry unless its device is
     * DISCONNECTED, and only releaseAllConnections() empties the map.
     */
    private final Map<String, ConnectionImpl> connections = new ConcurrentHashMap<>();
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner scanner;
    private volatile boolean scanning;
    private boolean logEnabled;

    /**
     * One fixed Runnable, so that removeCallbacks in stopScanQuietly and onScanFailed cancels
     * exactly the timeout that startScan posted.
     */
    private final Runnable scanPeriodEnd = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            report(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                report(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag and the timer here means a failed scan reports SCAN_FAILED with
            // the error code, and no onScanStop follows it.
            scanning = false;
            mainHandler.removeCallbacks(scanPeriodEnd);
            for (ScanListener listener : scanListeners) {
                listener.onScanError(ScannerExceptionType.SCAN_FAILED, "scan failed: " + errorCode);
            }
        }

        // Each result becomes a new Device carrying this result's RSSI. Results arriving once
        // scanning is false are dropped, and a device with a null name passes only when no name
        // prefix is configured.
        private void report(ScanResult result) {
            Device device = new Device(result.getDevice());
            device.setRssi(result.getRssi());
            if (scanning && scanConfiguration.accepts(device.getName())) {
                for (ScanListener listener : scanListeners) {
                    listener.onScanResult(device, false);
                }
            }
        }
    };

    private DefaultBLE(Builder builder) {
        scanConfiguration = builder.scanConfiguration;
        observeAnnotationRequired = builder.observeAnnotationRequired;
        methodDefaultThreadMode = builder.methodDefaultThreadMode;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /** The live instance; a default one when none was built yet. */
    public static DefaultBLE getInstance() {
        // The check here is unlocked, but build() checks again under the lock, so two racing first
        // callers get the same instance. The default is a plain ScanConfiguration, MAIN delivery
        // and no @Observe requirement.
        if (instance == null) {
            getBuilder().build();
        }
        return instance;
    }

    public static class Builder {
        private ScanConfiguration scanConfiguration = new ScanConfiguration();
        private boolean observeAnnotationRequired;
        private ThreadMode methodDefaultThreadMode = ThreadMode.MAIN;

        public Builder setScanConfiguration(ScanConfiguration scanConfiguration) {
            this.scanConfiguration = scanConfiguration;
            return this;
        }

        public Builder setObserveAnnotationRequired(boolean required) {
            this.observeAnnotationRequired = required;
            return this;
        }

        public Builder setMethodDefaultThreadMode(ThreadMode mode) {
            this.methodDefaultThreadMode = mode;
            return this;
        }

        /** Makes the instance, or returns the live one unchanged. */
        public DefaultBLE build() {
            // Once an instance exists, this builder's settings are ignored and the existing one is
            // returned. New settings only take effect after release().
            synchronized (DefaultBLE.class) {
                if (instance == null) {
                    instance = new DefaultBLE(this);
                }
                return instance;
            }
        }
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    void log(String tag, String message) {
        if (logEnabled) {
            Log.d(tag, message);
        }
    }

    /** Takes the Bluetooth adapter from the application's Bluetooth service. */
    public void initialize(Application application) {
        // With a null application, context stays null: startScan then skips system-connected
        // devices and connect() passes null, while the adapter falls back to the default one.
        if (application != null) {
            context = application;
            BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    Context getContext() {
        return context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    public void registerObserver(EventObserver observer) {
        // Null and already-registered observers (by equals) are ignored, so each observer receives
        // an event at most once per matching method.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public boolean isObserverRegistered(EventObserver observer) {
        return observers.contains(observer);
    }

    /**
     * Calls, on each observer, the public methods answering to this event: @Tag value (else the
     * method name) equal to the event, the same parameter types, and @Observe where required.
     */
    void notifyObservers(String event, Class<?>[] types, Object... args) {
        // Every call walks getMethods() of each observer. Example: the event "onMtuChanged" with
        // {Request.class, int.class} matches an override of onMtuChanged(Request, int), and also
        // any public method tagged @Tag("onMtuChanged") with those exact types. Both then run.
        // Types must be equal, so a method taking a supertype does not match.
        for (EventObserver observer : observers) {
            for (Method method : observer.getClass().getMethods()) {
                Tag tag = method.getAnnotation(Tag.class);
                String name = tag == null ? method.getName() : tag.value();
                if (!name.equals(event) || !Arrays.equals(method.getParameterTypes(), types)
                        || (observeAnnotationRequired && !method.isAnnotationPresent(Observe.class))) {
                    continue;
                }
                RunOn runOn = method.getAnnotation(RunOn.class);
                // The args are captured by the lambda. Under MAIN from a worker thread, or
                // BACKGROUND from the main thread, the call runs later on another thread.
                poster.post(runOn == null ? methodDefaultThreadMode : runOn.value(), () -> {
                    try {
                        method.invoke(observer, args);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "observer not callable: " + method, e);
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "observer failed: " + method, e.getCause());
                    }
                });
            }
        }
    }

    public void addScanListener(ScanListener listener) {
        if (listener != null && !scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    public void removeAllScanListener() {
        scanListeners.clear();
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Scans for the configured period; devices the system holds connected come first when accepted. */
    public void startScan() {
        // A second start while scanning is ignored, with no callbacks and no restart of the period
        // timer.
        if (scanning) {
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        // A missing adapter, Bluetooth switched off, or no LE scanner are all reported as
        // BLUETOOTH_OFF; scanning stays false.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            for (ScanListener listener : scanListeners) {
                listener.onScanError(ScannerExceptionType.BLUETOOTH_OFF, "Bluetooth is off");
            }
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        ScanSettings settings = scanConfiguration.getScanSettings() != null ? scanConfiguration.getScanSettings()
                : new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // The flag and onScanStart come before startScan. If it throws SecurityException,
        // listeners see onScanStart and then LACK_PERMISSION, but never onScanStop.
        scanning = true;
        for (ScanListener listener : scanListeners) {
            listener.onScanStart();
        }
        try {
            scanner.startScan(null, settings, scanCallback);
        } catch (SecurityException e) {
            scanning = false;
            for (ScanListener listener : scanListeners) {
                listener.onScanError(ScannerExceptionType.LACK_PERMISSION, e.getMessage());
            }
            return;
        }
        // System-connected GATT devices are reported with connectedBySys true after the scan has
        // started. Their RSSI is left at 0, since no scan result carries one.
        if (scanConfiguration.isAcceptSysConnectedDevice() && context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> connected = manager == null ? new ArrayList<>() : manager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice bluetoothDevice : connected) {
                Device device = new Device(bluetoothDevice);
                if (scanConfiguration.accepts(device.getName())) {
                    for (ScanListener listener : scanListeners) {
                        listener.onScanResult(device, true);
                    }
                }
            }
        }
        // Posted last, so the timer only runs for a scan that really started. With the default
        // 10000 ms, stopScan runs on the main looper ten seconds later and sends onScanStop.
        mainHandler.postDelayed(scanPeriodEnd, scanConfiguration.getScanPeriodMillis());
    }

    public void stopScan() {
        // Only a scan that was actually running is announced, so calling stopScan twice yields a
        // single onScanStop.
        if (stopScanQuietly()) {
            for (ScanListener listener : scanListeners) {
                listener.onScanStop();
            }
        }
    }

    /** Stops a running scan without telling the listeners; true when one was running. */
    public boolean stopScanQuietly() {
        // The timer is cancelled even when no scan is running, so a stale timeout cannot fire
        // later.
        mainHandler.removeCallbacks(scanPeriodEnd);
        if (!scanning) {
            return false;
        }
        // The flag is cleared before stopping, so report() drops any results still in flight.
        scanning = false;
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            Log.w(TAG, "stopScan: " + e.getMessage());
        }
        return true;
    }

    /** Connects to the device, or returns its live connection. */
    public Connection connect(Device device, ConnectionConfiguration configuration) {
        // Any state other than DISCONNECTED returns the existing object, and the configuration
        // passed in is ignored in that case.
        ConnectionImpl existing = connections.get(device.getAddress());
        if (existing != null && existing.getDevice().getConnectionState() != ConnectionState.DISCONNECTED) {
            return existing;
        }
        // A DISCONNECTED entry is released before its replacement takes the same address key.
        if (existing != null) {
            existing.release();
        }
        ConnectionImpl connection = new ConnectionImpl(this, device,
                configuration == null ? new ConnectionConfiguration() : configuration);
        connections.put(device.getAddress(), connection);
        // Uses the context stored by initialize(), which is null if initialize() was never called
        // with an application.
        connection.connect(context);
        return connection;
    }

    public void disconnectAllConnections() {
        // Entries stay in the map, so a later connect() to the same address finds them and
        // replaces them once they are DISCONNECTED.
        for (ConnectionImpl connection : connections.values()) {
            connection.disconnect();
        }
    }

    public void releaseAllConnections() {
        for (ConnectionImpl connection : connections.values()) {
            connection.release();
        }
        connections.clear();
    }

    /** Stops scanning, releases every connection and drops observers; the next build() starts anew. */
    public void release() {
        // Stops quietly, because the listeners are cleared just after and would get nothing useful
        // from onScanStop.
        stopScanQuietly();
        releaseAllConnections();
        observers.clear();
        scanListeners.clear();
        poster.shutdown();
        synchronized (DefaultBLE.class) {
            // Only the live instance is cleared, so releasing an older object cannot drop a newer
            // one built since.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
