/*
 * Drives a Bluetooth lock through LockUtils' static API. init installs a connection listener and a
 * global data handler. connectBle scans for a MAC and connects to it, openLockByBle sends the
 * unlock command, and a 1-second timer polls device data, which the handler turns into power and
 * status callbacks. State shared by the handler, the timer and the callers lives in fields: the
 * last power and status readings and the unlock countdown. init must run before any connect call,
 * because it sets the activity and creates the connection listener those calls use.
 */
package com.milalia.lock;

import android.app.Activity;
import android.util.Log;

import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothDeviceModel;
import com.ixvodor.ixvodor_lock_service.Interface.IConnectionInterface;
import com.ixvodor.ixvodor_lock_service.Interface.IDeviceResponseInterface;
import com.ixvodor.ixvodor_lock_service.Interface.ISearchInterface;
import com.ixvodor.ixvodor_lock_service.LockUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ZnsBleLock implements IBleAction {

    Activity activity;
    String mac = "";
    /**
     * Receives power/status reports. The data handler does nothing while this is null.
     */
    IBleAction.IPowerStatusResult iPowerStatusResult = null;
    /**
     * Created by setPowerAndStatusListener and cancelled when the lock disconnects.
     */
    Timer powerStatusTimeer = null;
    /**
     * Last value read from byte 4 of a device packet.
     */
    int historyPower = 0;

    /**
     * Last value read from byte 3. The initial 100 differs from most readings, so the first packet
     * normally counts as a change.
     */
    int historyStatus = 100;
    /**
     * Unlock countdown. openLockByBle sets it to 3, and ProcessData decrements or clears it.
     */
    int sendOpenLock = 0;

    IConnectionInterface iConnectionInterface = null;
    IConnectResult iConnectResult = null;

    @Override
    public void init(Activity activity, IInitResult iInitResult) {
        this.activity = activity;

        iConnectionInterface = new IConnectionInterface() {
            @Override
            public void OnDeviceConnectionChangeListener(boolean b) {

                if (b) {
                    // 连接
                    // With no connect callback registered, the connection event is ignored.
                    if (iConnectResult == null) {
                        return;
                    }

                    Log.d("LockModule", "蓝牙成功连接:" + mac);
                    iConnectResult.connectResult(true, mac);
                } else {

                    // On disconnect both readings drop to 0 and polling stops.
                    // setPowerAndStatusListener must be called again to restart the timer.
                    historyPower = 0;
                    historyStatus = 0;

                    if (powerStatusTimeer != null) {
                        powerStatusTimeer.cancel();
                        powerStatusTimeer = null;
                    }

                    // DisConnect
                    if (iConnectResult == null) {
                        return;
                    }

                    Log.d("LockModule", "蓝牙断开:" + mac);
                    iConnectResult.connectResult(false, "");
                }
            }
        };

        // Installs one global handler on LockUtils, replacing any handler set earlier.
        LockUtils.setIDeviceResponseInterface(new IDeviceResponseInterface() {

            @Override
            public void ProcessData(byte[] bytes) {
                if (iPowerStatusResult == null) return;
                // Packets of 4 bytes or fewer have no byte at index 4 and are ignored.
                if (bytes.length <= 4) {
                    return;
                }
                // 开始获取电量

                int power = bytes[4];
                boolean isUpdate = false;
                if (power != historyPower) {
                    // 有更新
                    historyPower = power;
                    isUpdate = true;
                }

                power = bytes[3];
                if (power != historyStatus) {
                    historyStatus = power;
                    isUpdate = true;
                }

                // Unlock countdown, starting at 3. Two unchanged packets take it to 1, and a third
                // unchanged packet reports failure as (-status, -status) and resets it to 0. A
                // change while the count is above 1 reports (-status, -status) and resets it. A
                // change at 1 leaves it at 1.
                if (sendOpenLock > 1 && !isUpdate) {
                    sendOpenLock--;
                } else if (sendOpenLock > 1 && isUpdate) {
                    // watting
                    iPowerStatusResult.powerStatusResult(-historyStatus, -historyStatus);
                    sendOpenLock = 0;
                } else if (sendOpenLock == 1 && !isUpdate) {
                    // open lock failed.
                    sendOpenLock = 0;
                    iPowerStatusResult.powerStatusResult(-historyStatus, -historyStatus);
                }

                // Any change also produces a normal positive report, so a change during the
                // countdown gives a negative report followed by a positive one.
                if (isUpdate) {
                    iPowerStatusResult.powerStatusResult(historyPower, historyStatus);
                }
            }
        });

        // Always reports success; no library call here returns a result to check.
        iInitResult.initResult(true);
    }

    @Override
    public void connectBle(String mac, IConnectResult iConnectResult) {
        // Only the callback is kept. The connect result arrives later through
        // iConnectionInterface.
        this.iConnectResult = iConnectResult;

        findAndConnect(mac);
    }

    @Override
    public void openLockByBle(String pwd) {
        // Does nothing, and reports nothing, when not connected.
        if (!LockUtils.isConnected()) return;

        sendOpenLock = 3;

        LockUtils.doSetOutputDebugMessage(true);
        // pwd is read as hex text, two characters per byte.
        LockUtils.doOpenLock(ZnsBleLock.hexStringToBytes(pwd));
    }

    @Override
    public void setPowerAndStatusListener(IPowerStatusResult iPowerStatusResult) {

        this.iPowerStatusResult = iPowerStatusResult;

        // Only one timer is ever created. Later calls just swap in the new listener. Polling
        // starts after 1000 ms and repeats every 1000 ms.
        if (powerStatusTimeer == null) {
            powerStatusTimeer = new Timer();
            powerStatusTimeer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 读取电量
                    LockUtils.doReadDeviceData();
                }
            },1000,1000);
        }
    }

    @Override
    public void disconnect() {
        LockUtils.doDisConnected();
    }

    @Override
    public boolean isConnected() {
        return LockUtils.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return LockUtils.isConnecting();
    }

    public interface IFindLock {
        public void result(List<BluetoothDeviceModel> list);
    }

    /**
     * Both success and end-of-scan pass the list on. A scan failure reports nothing, so iFindLock
     * may never be called.
     */
    public void searchLock(IFindLock iFindLock) {
        // 打开搜索
        LockUtils.doSearchBluetooth(activity, true, new ISearchInterface() {
            @Override
            public void onSearchBluetoothSuccess(List<BluetoothDeviceModel> list) {
                iFindLock.result(list);
            }

            @Override
            public void onSearchBluetoothOver(List<BluetoothDeviceModel> list) {
                iFindLock.result(list);
            }

            @Override
            public void onSearchBluetoothFailed(BluetoothErrorType bluetoothErrorType) {

            }
        });
    }

    public void stopSearchLock() {
        if (LockUtils.isSearching())
            // 停止搜索
            LockUtils.doStopSearch();
    }

    /**
     * Connects straight to the given model without scanning, using the same UUID setup and timeout
     * as findAndConnect.
     */
    public void forceConnect(final BluetoothDeviceModel model, IConnectResult iConnectResult) {
        // 硬连接
        this.iConnectResult = iConnectResult;
        this.mac = model.getBluetoothDevice().getAddress();
        Log.d("LockModule", "硬连接MAC:" + mac);
        LockUtils.doSetBluetoothBleUUID("CCD0","CCD2","CCD1","CCD1");  // 设置1
        LockUtils.doConnect(activity, model, true, 15000, iConnectionInterface);
    }

    public void findAndConnect(String mac) {
        this.mac = mac;
        Log.d("LockModule", "开始搜索:" + mac);
        // 打开搜索
        LockUtils.doSearchBluetooth(activity, true, new ISearchInterface() {
            @Override
            public void onSearchBluetoothSuccess(List<BluetoothDeviceModel> list) {

                Log.d("LockModule", "搜索到:" + list.size() + "个结果");

                for (BluetoothDeviceModel model : list) {
                    // Exact, case-sensitive comparison against the device address string.
                    if (!model.getBluetoothDevice().getAddress().equals(mac)) {
                        continue;
                    }

                    Log.d("LockModule", "搜到了匹配的MAC:" + mac);

                    // Only the first match is acted on. If a connection is already in progress or
                    // established, the loop still stops but the scan keeps running; the scan is
                    // stopped only after a connect is started.
                    if (!LockUtils.isConnecting() && !LockUtils.isConnected()) {

                        Log.d("LockModule", "搜索成果连接MAC:" + mac);
                        // 1.设置Service and NotifyUUID
                        LockUtils.doSetBluetoothBleUUID("CCD0","CCD2","CCD1","CCD1");  // 设置1
                        // 2.连接
                        LockUtils.doConnect(activity, model, true, 15000, iConnectionInterface);
                        // 停止搜索
                        LockUtils.doStopSearch();
                    }

                    break;
                }

            }

            // 搜索结束
            @Override
            public void onSearchBluetoothOver(List<BluetoothDeviceModel> list) {
                if (iConnectResult != null && !LockUtils.isConnecting() && !LockUtils.isConnected()) {
                    iConnectResult.connectResult(false, "");
                }
            }

            // 搜索失败
            @Override
            public void onSearchBluetoothFailed(BluetoothErrorType bluetoothErrorType) {
                Log.d("LockModule", "搜索失败:" + bluetoothErrorType.toString());
                if (iConnectResult != null) {
                    iConnectResult.connectResult(false, "");
                }
            }
        });
    }

    /**
     * Takes two hex characters per byte and drops an odd trailing character. For example, "A1B"
     * gives {0xA1}, and "FF" parses to 255, which is cast to -1. A non-hex character makes
     * parseInt throw NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString) {
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }

        return bytes;
    }
}
