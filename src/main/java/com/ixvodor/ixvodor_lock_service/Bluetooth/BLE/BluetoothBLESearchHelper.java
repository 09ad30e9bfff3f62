/*
 * Runs a timed Bluetooth LE scan on a worker thread and reports what it finds to a listener,
 * mostly through a main-thread Handler. scanLeDevice checks, in order, the context, BLE support,
 * location services and the adapter, tries to switch Bluetooth on, and starts a scanner. The
 * worker thread then waits on mCondition for up to BLUETOOTH_SEARCH_TIMEOUT seconds, and
 * stopScanLeDevice can end that wait early. Scan callbacks add new devices to the shared
 * scanDevices list and post each change to the listener. The flag mDiscoveryFinished, guarded by
 * mLock, lets the final callback tell a manual stop from a timeout.
 */
package com.ixvodor.ixvodor_lock_service.Bluetooth.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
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

public class BluetoothBLESearchHelper {

    /**
     * Each value reaches the caller through onSearchBluetoothFailed, either for a failed
     * precondition or for a scan that ended with no devices.
     */
    public enum BluetoothBLEErrorType{
        NO_CONTEXT,
        SEARCH_BLUETOOTH_TIMEOUT,
        SEARCH_BLUETOOTH_CANCEL,
        BLUETOOTH_ENABLE_ERROR,
        BLUETOOTH_UNSUPPORT_BLE,
        BLUETOOTH_ADAPTER_ERROR,
        BLUETOOTH_SCAN_ERROR,
        LOCATION_SERVICE_UNENABLE
    }

    /**
     * 定义LeScanCallback接口
     */
    private LeScanCallbackClass leScanCallbackClass;
    /**
     * 定义scanCallbackClass接口
     */
    private ScanCallbackClass scanCallbackClass;

    //蓝牙搜索倒计时
    private final static int BLUETOOTH_SEARCH_TIMEOUT = 15;
    //异步搜索锁
    private final Lock mLock;
    private final Condition mCondition;
    /**
     * True while idle and after a stop, and false only from the start of the wait until
     * stopScanLeDevice runs, so isScanning reports false before the first scan.
     */
    private boolean mDiscoveryFinished = true;

    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Bound to the main looper, so the Runnables posted here run listener callbacks on the UI
     * thread whatever thread posts them.
     */
    private final Handler mHandler;
    //搜索到的蓝牙设备列表
    private final List<BluetoothDeviceModel> scanDevices;

    /**
     * Holds the result of CommonUtil.getApplicationContext rather than the caller's context; it
     * keeps its old value when setContext gets null.
     */
    private Context mContext;

    private Context getContext() {
        return mContext;
    }

    /**
     * A null argument is ignored, so a later scan with a null context reuses the context from an
     * earlier call.
     */
    private void setContext(Context context){
        if (context == null) return;
        this.mContext = CommonUtil.getApplicationContext(context);
    }

    /**
     * The lock and its condition are created together, because the scan thread waits on the
     * condition and stopScanLeDevice signals it under the same lock.
     */
    public BluetoothBLESearchHelper(){

        this.mLock = new ReentrantLock();
        this.mCondition = mLock.newCondition();

        this.scanDevices = new ArrayList<>();

        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取蓝牙适配器
     */
    public BluetoothAdapter getBluetoothAdapter(){
        // Built lazily and cached: it prefers the adapter from the context's BluetoothManager and
        // falls back to BluetoothAdapter.getDefaultAdapter(). Once non-null, it is never looked up
        // again.
        if (mBluetoothAdapter == null){
            if (getContext() != null) {
                final BluetoothManager bluetoothManager = (BluetoothManager)getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                }
            }
            if (mBluetoothAdapter == null){
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    /**
     * 是否正在搜索
     */
    public boolean isScanning(){
        return !mDiscoveryFinished;
    }

    /**
     * 接口监听器
     */
    SearchBluetoothBLEListener mSearchBluetoothBLEListener;
    /**
     * onSearchBluetoothSuccess fires once per newly added device with the whole list so far, and
     * onSearchBluetoothOver fires once at the end if that list is non-empty.
     */
    public interface SearchBluetoothBLEListener{
        //搜索成功
        void onSearchBluetoothSuccess(List<BluetoothDeviceModel> bluetoothDeviceModels);
        //搜索结束
        void onSearchBluetoothOver(List<BluetoothDeviceModel> bluetoothDeviceModels);
        //搜索失败
        void onSearchBluetoothFailed(BluetoothBLEErrorType errorType);
    }

    /**
     * 启动扫描蓝牙BLE设备
     */
    public void scanLeDevice(Context context, final SearchBluetoothBLEListener mSearchBluetoothBLEListener){
        // Replaces any earlier listener, so a scan still running from a previous call reports to
        // this one from now on.
        this.mSearchBluetoothBLEListener = mSearchBluetoothBLEListener;

        setContext(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own message queue; the early returns below end the
                // thread before Looper.loop is reached.
                Looper.prepare();

                System.out.println("\u84dd\u7259\u542f\u52a8\u641c\u7d22");

                //1> 判断数据是否合法
                if (getContext() == null){
                    // The checks below all need a context, so the thread fails fast with
                    // NO_CONTEXT.
                    System.out.println("\u542f\u52a8\u84dd\u7259BLE\u641c\u7d22\u5931\u8d25\uff0cContext\u4e3anull\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener != null){
                                BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.NO_CONTEXT);
                            }
                        }
                    });
                    return;
                }
                //2.1> 判断设备是否支持低功耗蓝牙模式！
                if (!isSupportedBLE(getContext())){
                    System.out.println("\u84dd\u7259\u8bbe\u5907\u4e0d\u652f\u6301BLE\u6a21\u5f0f\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener != null){
                                BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_UNSUPPORT_BLE);
                            }
                        }
                    });
                    return;
                }
                //2.2> 判断设备是否开启位置服务
                if (!isEnabledLocationService(getContext())){
                    System.out.println("\u5b9a\u4f4d\u670d\u52a1\u672a\u5f00\u542f\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener != null){
                                BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.LOCATION_SERVICE_UNENABLE);
                            }
                        }
                    });
                    return;
                }
                //2.3> 获取蓝牙设备版本和开关
                if (getBluetoothAdapter() == null){
                    System.out.println("\u83b7\u53d6\u84dd\u7259\u8bbe\u5907\u5931\u8d25\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener != null){
                                BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ADAPTER_ERROR);
                            }
                        }
                    });
                    return;
                }
                // Turning the adapter on may throw SecurityException; it is only printed, and the
                // polling loop and the check after it decide the outcome.
                if (!getBluetoothAdapter().isEnabled()){
                    try {
                        getBluetoothAdapter().enable();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                Date startDate = new Date();
                while (!getBluetoothAdapter().isEnabled()){
                    // Whole seconds elapsed are compared with 3 by integer division, so the loop
                    // polls every 100 ms for about four seconds: at 3.9 s thisTimer is 3 and
                    // polling goes on, and at 4.0 s it is 4 and the loop breaks.
                    long thisTimer = (new Date().getTime() - startDate.getTime())/1000;
                    //超过3秒停止等待蓝牙开启！
                    if (thisTimer > 3){
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Covers both a refused enable and an adapter that did not turn on within the
                // polling window.
                if (!getBluetoothAdapter().isEnabled()){
                    System.out.println("\u84dd\u7259\u8bbe\u5907\u672a\u5f00\u542f\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener != null){
                                BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ENABLE_ERROR);
                            }
                        }
                    });
                    return;
                }

                //3> 搜索设备！
                stopScanLeDevice();
                // The stopScanLeDevice call just before this wakes any thread still waiting from
                // an earlier scan. Each scan gets its own callback, so stopScan later gets the
                // same instance that startScan was given.
                final ScanCallbackClass scanCallback = new ScanCallbackClass();
                scanCallbackClass = scanCallback;
                BluetoothLeScanner bluetoothLeScanner =  getBluetoothAdapter().getBluetoothLeScanner();
                // getBluetoothLeScanner can return null even after the enabled check, and then no
                // scan is started.
                if (bluetoothLeScanner == null){
                    System.out.println("\u84dd\u7259\u8bbe\u5907\u542f\u52a8\u641c\u7d22\u5931\u8d25\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener != null){
                                BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                            }
                        }
                    });
                    return;
                }
                // The list is cleared before the scan starts, so results arriving on another
                // thread right after the start are kept.
                scanDevices.clear();
                bluetoothLeScanner.startScan(scanCallback);

                //4> 使用异步进行搜索定时器，超过最大等待时间后自动停止搜索，防止在appui阻塞！
                mLock.lock();
                // The flag is set while the lock is held, so a concurrent stopScanLeDevice
                // cannot interleave with it.
                mDiscoveryFinished = false;
                try {
                    // await releases mLock while waiting, which lets stopScanLeDevice take it and
                    // signal. It returns on that signal or after 15 seconds, and an interrupt is
                    // only logged.
                    mCondition.await(BLUETOOTH_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.out.println("\u641c\u7d22\u84dd\u7259\u65f6\u963b\u585e\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.getMessage());
                }

                //5> 回调接口，是否为手动停止搜索/未搜索到设备，还是超时自动停止搜索
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The outcome is decided when this Runnable runs on the main thread. With
                        // an empty list, a true flag means stopScanLeDevice ran (CANCEL) and a
                        // false flag means the wait timed out (TIMEOUT). For example, no devices
                        // and no stop call after 15 s gives TIMEOUT, and any device found gives
                        // onSearchBluetoothOver instead.
                        if (BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener != null){
                            if (scanDevices.isEmpty()){
                                //未搜索到设备，搜索超时或者手动停止扫描?
                                if (mDiscoveryFinished){
                                    BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_CANCEL);
                                }
                                else {
                                    BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_TIMEOUT);
                                }
                            }else {
                                //搜索成功
                                BluetoothBLESearchHelper.this.mSearchBluetoothBLEListener.onSearchBluetoothOver(scanDevices);
                            }
                        }
                        // Marks the search finished after the final callback, so isScanning turns
                        // false and no waiter is left on the condition, unless a newer scan has
                        // taken over.
                        if (scanCallbackClass == scanCallback){
                            stopScanLeDevice();
                        }
                    }
                });
                // Unlocking comes after posting, so a stop request made before the post cannot
                // change the flag until the lock is released.
                mLock.unlock();

                //取消搜索！
                try {
                    //5> 判断蓝牙设备是否开启！
                    if (!getBluetoothAdapter().isEnabled()) return;

                    //6> 停止扫描
                    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                    // The scanner is fetched again because the adapter may have changed state
                    // during the wait. stopScan gets the same callback instance that startScan
                    // received.
                    if (scanCallback != null && bluetoothAdapter != null){
                        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (bluetoothLeScanner != null){
                            bluetoothLeScanner.stopScan(scanCallback);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                System.out.println("\u84dd\u7259\u641c\u7d22\u7ed3\u675f");

                // The queue is quit before it runs, so the call returns at once and the thread
                // ends after the scan.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    /**
     * 停止扫描蓝牙BLE设备
     */
    public void stopScanLeDevice(){
        // Safe to call while no scan is running, because it only sets the flag and signals, and a
        // signal with no waiter has no effect.
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    //蓝牙设备扫描SDK21回调类
    class ScanCallbackClass extends ScanCallback{

        /**
         * Devices with no name or an empty name are dropped before any other check.
         */
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (device == null || device.getName() == null || device.getName().isEmpty()){
                return;
            }

            //过滤搜索到的非蓝牙BLE设备
            if (!checkBLEDeviceType(device)) return;

            //根据蓝牙mac过滤数据
            BluetoothDeviceModel model = new BluetoothDeviceModel(device,result.getRssi(),result.getScanRecord().getBytes());
            // Duplicate detection depends on BluetoothDeviceModel.equals, so only a device that
            // model treats as new is added and announced.
            if (scanDevices.contains(model)) return;

            scanDevices.add(model);

            //将搜索到的设备信息通过接口形式发回UI主线程显示
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchBluetoothBLEListener != null){
                        mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // This stops the scanner and reports BLUETOOTH_SCAN_ERROR directly on the callback's
            // thread. It does not call stopScanLeDevice, so the waiting scan thread stays until
            // its timeout and then sends its own final callback.
            BluetoothLeScanner bluetoothLeScanner = getBluetoothAdapter().getBluetoothLeScanner();
            if (bluetoothLeScanner != null){
                bluetoothLeScanner.stopScan(this);
            }
            System.out.println("蓝牙BLE搜索设备异常，错误码：======>" + errorCode);
            //告诉外界扫描失败，执行了自动停止扫描
            if (mSearchBluetoothBLEListener != null){
                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
            }
        }

        /**
         * Only DEVICE_TYPE_LE passes, so dual-mode and classic devices are filtered out.
         */
        private boolean checkBLEDeviceType(BluetoothDevice device){
            return (device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
        }
    }


    /*
        蓝牙搜索回调类
     */
    @SuppressWarnings("deprecation")
    class LeScanCallbackClass implements BluetoothAdapter.LeScanCallback {

        /**
         * Applies the same name, type and duplicate filtering as ScanCallbackClass, for the older
         * BluetoothAdapter.LeScanCallback interface.
         */
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device == null || device.getName() == null || device.getName().isEmpty()){
                return;
            }

            //过滤搜索到的非蓝牙BLE设备
            if (!checkBLEDeviceType(device)) return;

            //根据蓝牙mac过滤数据
            BluetoothDeviceModel model = new BluetoothDeviceModel(device,rssi,scanRecord);
            if (scanDevices.contains(model)) return;

            scanDevices.add(model);

            //将搜索到的设备信息通过接口形式发回UI主线程显示
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchBluetoothBLEListener != null){
                        mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                    }
                }
            });
        }

        private boolean checkBLEDeviceType(BluetoothDevice device){
            return (device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
        }
    }

    /**
     * 判断当前设备是否支持低功耗蓝牙BLE模式
     */
    public boolean isSupportedBLE(Context context) {
        if (context == null){
            System.out.println("判断设备是否支持蓝牙BLE失败，Context为null！");
            return false;
        }
        // Asks the package manager for FEATURE_BLUETOOTH_LE; a null context counts as unsupported.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 判断当前设备是否开启定位服务
     */
    public boolean isEnabledLocationService(Context context){
        if (context == null){
            System.out.println("判断设备是否支持蓝牙BLE失败，Context为null！");
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        // Either the GPS or the network provider being on is enough, and a missing LocationManager
        // counts as disabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

}
