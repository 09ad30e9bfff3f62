/*
 * Runs classic Bluetooth discovery on a background thread, collects named devices that are not
 * LE-only, and reports progress, failures and the final result to a listener on the main thread.
 * search() stores the listener and context, then starts a thread that runs _discoveryWorker. The
 * worker enables the adapter if needed, registers two receivers, starts discovery and blocks on
 * mCondition for up to fifteen seconds. _foundReceiver adds devices to lstDevices, and
 * stopSearch() or _discoveryFinishedReceiver signals the condition to end the wait early. The
 * worker then posts the outcome, cancels discovery and unregisters both receivers.
 */
package com.ixvodor.ixvodor_lock_service.Bluetooth.SPP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothDeviceModel;
import com.ixvodor.ixvodor_lock_service.Utils.CommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothSearchHelper {
    /**
     * 蓝牙搜索时长（单位秒）
     */
    private final static int BLUETOOTH_SEARCH_TIMEOUT = 15;
    /**
     * Cached by getBluetoothAdapter(); once it is non-null it is never looked up again.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * Cleared at the start of each search, before the receivers are registered. The same list
     * instance is passed to every listener callback, so a listener holding it sees later
     * additions.
     */
    private final List<BluetoothDeviceModel> lstDevices = new ArrayList<>();
    /**
     * True while idle. The worker sets it false under mLock once discovery starts, and
     * stopSearch() sets it back to true. After the wait, the worker reads it to tell a cancel
     * (true) from a timeout (false).
     */
    private boolean mDiscoveryFinished = true;
    private boolean hasRegisterReceiver = false;
    /**
     * Reset at the start of each worker run so the end-of-search log and the stopSearch() in
     * _discoveryFinishedReceiver happen once per run.
     */
    private boolean isSearchOver = false;
    private SearchBluetoothListener mSearchBluetoothListener = null;

    private Context getContext() {
        return this.mContext;
    }

    private void setContext(Context context) {
        if (context == null) {
            return;
        }
        // A null argument leaves the previously stored context in place.
        this.mContext = CommonUtil.getApplicationContext(context);
    }

    public Boolean hasAdapter() {
        return getBluetoothAdapter() != null;
    }

    public boolean isEnabled() {
        return getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Prefers the adapter from the BluetoothManager system service and falls back to
        // BluetoothAdapter.getDefaultAdapter(). A null result is not cached, so the lookup is
        // retried on the next call.
        if (mBluetoothAdapter == null) {
            if (this.getContext() != null) {
                BluetoothManager bluetoothManager = (BluetoothManager) this.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null)
                    mBluetoothAdapter = bluetoothManager.getAdapter();
            }
            if (mBluetoothAdapter == null)
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return mBluetoothAdapter;
    }

    public boolean isScanning() {
        // True only from the point the worker takes mLock after a successful startDiscovery()
        // until stopSearch() runs.
        return !this.mDiscoveryFinished;
    }

    private final Runnable _discoveryWorker = new Runnable() {
        public void run() {
            try {
                System.out.println("蓝牙启动搜索");
                isSearchOver = false;
                if (!hasAdapter()) {
                    System.out.println("获取蓝牙设备失败！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mSearchBluetoothListener)
                                mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR);
                        }
                    });

                    return;
                }

                final BluetoothAdapter _bluetoothAdapter = getBluetoothAdapter();

                // enable() only requests the change, so the loop below polls for the adapter to
                // actually turn on.
                if (!_bluetoothAdapter.isEnabled())
                    _bluetoothAdapter.enable();

                // Polls every 100 ms. Integer division means the loop gives up only after at least
                // 4000 ms: at 3999 ms, 3999/1000 = 3, which is not greater than 3, but at 4000 ms
                // the result is 4.
                Date nowDate = new Date();
                while (true) {
                    if (_bluetoothAdapter.isEnabled() || (new Date().getTime() - nowDate.getTime()) / 1000 > 3)
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!_bluetoothAdapter.isEnabled()) {
                    System.out.println("蓝牙设备未开启！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mSearchBluetoothListener)
                                mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ENABLE_ERROR);
                        }
                    });
                    return;
                }

                // Wakes any wait left from an earlier run. The cancel below ends any discovery
                // already in progress, so startDiscovery() begins fresh.
                stopSearch();

                if (_bluetoothAdapter.isDiscovering()) {
                    _bluetoothAdapter.cancelDiscovery();
                }

                lstDevices.clear();
                try {
                    // Set before registering so the cleanup block at the end unregisters the
                    // receivers. If registration throws, the worker returns without notifying the
                    // listener.
                    hasRegisterReceiver = true;
                    final IntentFilter discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    getContext().registerReceiver(_discoveryFinishedReceiver, discoveryFilter);
                    final IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    getContext().registerReceiver(_foundReceiver, foundFilter);
                } catch (Exception e) {
                    hasRegisterReceiver = false;
                    System.out.println("注册蓝牙接收器异常，原因：" + e.getMessage());
                    return;
                }

                if (!_bluetoothAdapter.startDiscovery()) {
                    System.out.println("蓝牙设备启动搜索失败！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mSearchBluetoothListener)
                                mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_SCAN_ERROR);
                        }
                    });
                    hasRegisterReceiver = false;
                    getContext().unregisterReceiver(_foundReceiver);
                    getContext().unregisterReceiver(_discoveryFinishedReceiver);
                    return;
                }

                // await() releases mLock while waiting, which lets stopSearch() take the lock and
                // signal. Without a signal, the wait ends after BLUETOOTH_SEARCH_TIMEOUT seconds.
                mLock.lock();
                mDiscoveryFinished = false;
                try {
                    mCondition.await(BLUETOOTH_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.out.println("搜索蓝牙时阻塞异常，原因：" + e.getMessage());
                }

                // Runs later on the main thread and chooses the outcome. An empty list with
                // mDiscoveryFinished true reports SEARCH_BLUETOOTH_CANCEL. An empty list with it
                // still false reports SEARCH_BLUETOOTH_TIMEOUT, for example when 15 s pass with no
                // device and no signal. Otherwise onSearchBluetoothOver receives the list.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mSearchBluetoothListener)
                            if (lstDevices.isEmpty()) {
                                if (mDiscoveryFinished) {
                                    mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_CANCEL);
                                } else {
                                    mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_TIMEOUT);
                                }
                            } else {
                                mSearchBluetoothListener.onSearchBluetoothOver(lstDevices);
                            }
                        stopSearch();
                    }
                });
                mLock.unlock();

                // Needed when the wait timed out while the adapter was still discovering.
                if (_bluetoothAdapter.isDiscovering()) {
                    _bluetoothAdapter.cancelDiscovery();
                }
            } catch (Exception e) {
                System.out.println("搜索蓝牙线程异常，原因：" + e.getMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mSearchBluetoothListener)
                            mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_SCAN_ERROR);
                    }
                });
            }
            // Runs even after the catch above, so the receivers registered by this run are removed
            // once.
            try {
                if (hasRegisterReceiver) {
                    hasRegisterReceiver = false;
                    getContext().unregisterReceiver(_foundReceiver);
                    getContext().unregisterReceiver(_discoveryFinishedReceiver);
                }
            } catch (Exception e) {
                System.out.println("卸载蓝牙接收器异常，原因：" + e.getMessage());
            }
            // Skips the duplicate end log when _discoveryFinishedReceiver has already marked the
            // run over.
            if (isSearchOver)
                return;
            isSearchOver = true;
            System.out.println("蓝牙搜索结束");
        }
    };

    private final BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null)
                return;

            // Locks this receiver instance, not the helper, so it does not exclude the worker
            // thread.
            synchronized (this) {
                try {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // RSSI is delivered as a short extra
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                    // Drops null devices, devices with a null or empty name, and devices whose
                    // type is DEVICE_TYPE_LE. Classic and dual-mode devices pass. A missing RSSI
                    // arrives as Short.MIN_VALUE.
                    if ((device == null) || (device.getName() == null) || device.getName().isEmpty() || checkBLEDeviceType(device)) {
                        return;
                    }

                    BluetoothDeviceModel deviceModel = new BluetoothDeviceModel(device, rssi, null);
                    // Duplicate detection relies on BluetoothDeviceModel's equals.
                    if (lstDevices.contains(deviceModel))
                        return;

                    lstDevices.add(deviceModel);

                    // Each new device triggers onSearchBluetoothSuccess with the whole list so
                    // far.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mSearchBluetoothListener)
                                mSearchBluetoothListener.onSearchBluetoothSuccess(lstDevices);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private boolean checkBLEDeviceType(BluetoothDevice device) {
            int deviceType = device.getType();
            return deviceType == BluetoothDevice.DEVICE_TYPE_LE;
        }
    };

    /**
     * Calls stopSearch(), which ends the worker's wait early. If nothing was found by then, the
     * worker reports SEARCH_BLUETOOTH_CANCEL rather than SEARCH_BLUETOOTH_TIMEOUT.
     */
    private final BroadcastReceiver _discoveryFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                if (isSearchOver)
                    return;
                isSearchOver = true;
                System.out.println("蓝牙搜索结束");
                stopSearch();
            }
        }
    };

    /**
     * Pairs the worker's timed wait with stopSearch().
     */
    private final Lock mLock = new ReentrantLock();
    private final Condition mCondition = mLock.newCondition();
    //创建一个Handler对象
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Replaces the listener on each call. A running search reads the field when it posts, so it
     * also reports to the new listener.
     */
    public void search(Context context, SearchBluetoothListener mSearchBluetoothListener) {
        this.mSearchBluetoothListener = mSearchBluetoothListener;

        this.setContext(context);

        try {
            if (this.getContext() == null) {
                System.out.println("启动蓝牙SPP搜索失败，Context为null！");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != BluetoothSearchHelper.this.mSearchBluetoothListener)
                            BluetoothSearchHelper.this.mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.NO_CONTEXT);
                    }
                });
                return;
            }
            // The worker runs synchronously before Looper.loop(). The looper is quit first, so
            // loop() returns at once and the thread ends.
            Thread mainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    _discoveryWorker.run();

                    Looper.myLooper().quit();
                    Looper.loop();
                }
            });
            mainThread.start();
        } catch (Exception e) {
            System.out.println("搜索蓝牙设备列表异常，原因：" + e.getMessage());
        }
    }

    /**
     * Can be called from any thread. When no search is waiting, it only sets mDiscoveryFinished.
     */
    public void stopSearch() {
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * 开启蓝牙
     */
    public void openBluetooth() {
        // Only requests the change. The adapter turns on asynchronously, and the return value is
        // ignored.
        if (getBluetoothAdapter() != null && !getBluetoothAdapter().isEnabled()) {
            getBluetoothAdapter().enable();
        }
    }

    /**
     * 关闭蓝牙
     */
    public void closeBluetooth() {
        // Only requests the change. The adapter turns off asynchronously, and the return value is
        // ignored.
        if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
            getBluetoothAdapter().disable();
        }
    }

    /**
     * Passed to onSearchBluetoothFailed to say why a search produced no result.
     */
    public enum BluetoothErrorType {
        /**
         * 搜索蓝牙超时
         */
        SEARCH_BLUETOOTH_TIMEOUT,
        /**
         * 蓝牙未开启
         */
        BLUETOOTH_ENABLE_ERROR,
        /**
         * 获取蓝牙信息失败
         */
        BLUETOOTH_ADAPTER_ERROR,
        /**
         * Context未获取
         */
        NO_CONTEXT,
        /**
         * 停止搜索蓝牙
         */
        SEARCH_BLUETOOTH_CANCEL,
        /**
         * 启动蓝牙搜索失败
         */
        BLUETOOTH_SCAN_ERROR
    }

    /**
     * Every callback is posted through the main-looper handler. onSearchBluetoothSuccess fires
     * once per new device. At the end of a run, the worker calls either onSearchBluetoothOver with
     * a non-empty list or onSearchBluetoothFailed.
     */
    public interface SearchBluetoothListener {
        void onSearchBluetoothSuccess(List<BluetoothDeviceModel> list);

        void onSearchBluetoothFailed(BluetoothErrorType error);

        void onSearchBluetoothOver(List<BluetoothDeviceModel> list);
    }
}
