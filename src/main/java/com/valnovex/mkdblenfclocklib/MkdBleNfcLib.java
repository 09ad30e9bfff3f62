/*
 * Wraps a bound BLE-to-NFC reader service in a process-wide singleton that scans for readers,
 * connects to them and drives an ISO 15693 lock card through them. initialize binds the service,
 * and only after its connection callback runs do the scanner, the service's reader object and the
 * device-state callback come into use. Every lock operation first sends a select command built
 * from the current card's uid. It then sends further commands through sendCommand, which pauses
 * auto card search, retries and resumes the search. Multi-step flows such as unlockWithSecretKey
 * chain steps through nested listeners and keep their retry budgets in static counters, which each
 * flow resets when it ends.
 */
package com.valnovex.mkdblenfclocklib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dk.bleNfc.BleManager.Scanner;
import com.dk.bleNfc.BleManager.ScannerCallback;
import com.dk.bleNfc.BleNfcDeviceService;
import com.dk.bleNfc.DeviceManager.BleNfcDevice;
import com.dk.bleNfc.DeviceManager.DeviceManager;
import com.dk.bleNfc.DeviceManager.DeviceManagerCallback;
import com.dk.bleNfc.Exception.CardNoResponseException;
import com.dk.bleNfc.Exception.DeviceNoResponseException;
import com.dk.bleNfc.Tool.StringTool;
import com.dk.bleNfc.card.Iso15693Card;
import com.milalia.lock_2.util.MkdNfcConvertUtils;
import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;
import com.valnovex.mkdblenfclocklib.bean.MkdLockStatus;
import com.valnovex.mkdblenfclocklib.callback.CheckPwdListener;
import com.valnovex.mkdblenfclocklib.callback.DeviceCheckLockListener;
import com.valnovex.mkdblenfclocklib.callback.DeviceConnectListener;
import com.valnovex.mkdblenfclocklib.callback.DeviceSearchCardListener;
import com.valnovex.mkdblenfclocklib.callback.DeviceUnlockListener;
import com.valnovex.mkdblenfclocklib.callback.MkdLockChargeListener;
import com.valnovex.mkdblenfclocklib.callback.MkdLockSetModeListener;
import com.valnovex.mkdblenfclocklib.callback.MkdNfcSendCommandListener;
import com.valnovex.mkdblenfclocklib.callback.ReadLockSerialNoListener;
import com.valnovex.mkdblenfclocklib.callback.ReadLockStatusListener;
import com.valnovex.mkdblenfclocklib.callback.ReadLockVersionListener;
import com.valnovex.mkdblenfclocklib.utils.CmdUtils;

import java.util.HashMap;
import java.util.Map;

public class MkdBleNfcLib {
    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private String TAG = getClass().getName().toString();
    private Context context;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null means the bind has not
     * completed, and the scan methods check for that through mScanner.
     */
    private BleNfcDeviceService mBleNfcDeviceService;
    /**
     * Comes only from the bound service, so it stays null until onServiceConnected runs.
     */
    private Scanner mScanner;
    /**
     * First built locally in initialize, then replaced by the service's reader object when the
     * service connects, so calls made before the bind completes go to the local object.
     */
    private BleNfcDevice bleNfcDevice;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private volatile static MkdBleNfcLib instance;

    /**
     * Kept so a callback set before the service connects can be handed to the service in
     * onServiceConnected.
     */
    private ScannerCallback scannerCallback;
    private DeviceConnectListener deviceConnectListener;
    /**
     * Stored by setConnectBtDeviceListener or by a two-argument connectPeripheral, and reused by
     * the one-argument overloads.
     */
    private DeviceManager.onReceiveConnectBtDeviceListener connectBtDeviceListener;
    private DeviceManager.onReceiveDisConnectDeviceListener disConnectDeviceListener;

    /**
     * Receives the card found in onReceiveRfnSearchCard after the beep.
     */
    private DeviceSearchCardListener searchCardListener;

    /**
     * Budget for below-threshold readings in readElectricityAndCharge; starting at 100, it allows
     * 101 readings before failure, and the unlock flow resets it in both of its callbacks.
     */
    private static int CHECK_ELECTRICITY_TIMES = 100;
    /**
     * Budget for password-status polls; the unlock flow resets it to 15 when polling ends either
     * way.
     */
    private static int CHECK_PWD_TIMES = 15;
    /**
     * Budget for lock-status polls in checkUnlockStatus, counted down the same way as
     * CHECK_PWD_TIMES.
     */
    private static int CHECK_UNLOCK_STATUS_TIMES = 15;
    /**
     * Static retry budgets for sendCommand. They are shared by every caller, so only one command
     * sequence should run at a time.
     */
    private static int SEND_COMMAND_TIMES = 30;
    /**
     * Counts transceives slower than 1000 ms; sendCommand stops retrying when three have occurred.
     */
    private static int CHECK_TIMEOUT_TIMES = 3;

    /**
     * Double-checked lazy creation: the unsynchronized check skips the lock once the instance
     * exists, and the inner check stops two threads that both saw null from each creating one.
     */
    public static MkdBleNfcLib getInstance() {
        if (instance == null) {
            synchronized (MkdBleNfcLib.class) {
                if (instance == null) {
                    instance = new MkdBleNfcLib();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any other method. bindService is asynchronous, so the service, the scanner
     * and the service's reader object are only available after onServiceConnected; until then
     * startBleScan and stopBleScan only log a warning.
     */
    public synchronized void initialize(Context context) {
        this.context = context;
        bleNfcDevice = new BleNfcDevice(this.context);
        // 绑定ble蓝牙服务
        Intent bindIntent = new Intent(context, BleNfcDeviceService.class);
        this.context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Expects the service to have connected, since mScanner is dereferenced here without a null
     * check; stops any scan, asks the reader to disconnect, then unbinds.
     */
    public void release() {
        if (mScanner.isScanning()) {
            mScanner.stopScan();
        }
        bleNfcDevice.requestDisConnectDevice();
        this.context.unbindService(mServiceConnection);
    }

    public void setDeviceConnectListener(DeviceConnectListener deviceConnectListener) {
        this.deviceConnectListener = deviceConnectListener;
    }

    /**
     * If the service is not yet connected, the callback is only stored and onServiceConnected
     * applies it later.
     */
    public void setBleScannerCallback(ScannerCallback scannerCallback) {
        this.scannerCallback = scannerCallback;
        if (this.mBleNfcDeviceService != null) {
            this.mBleNfcDeviceService.setScannerCallback(this.scannerCallback);
        } else {
            Log.w(TAG, "mBleNfcDeviceService 未初始化");
        }
    }

    /**
     * Only starts a scan when none is running, so repeated calls do not restart it.
     */
    public void startBleScan() {
        if (mScanner != null) {
            //开始扫描
            if (!mScanner.isScanning()) {
                mScanner.startScan();
            }
        } else {
            Log.w(TAG, "mBleNfcDeviceService 未初始化");
        }
    }

    /**
     * Mirrors startBleScan: stops only a running scan and only warns before the service connects.
     */
    public void stopBleScan() {
        if (mScanner != null) {
            // 停止搜索
            if (mScanner.isScanning()) {
                mScanner.stopScan();
            }
        } else {
            Log.w(TAG, "mBleNfcDeviceService 未初始化");
        }
    }

    public void setConnectBtDeviceListener(DeviceManager.onReceiveConnectBtDeviceListener connectBtDeviceListener) {
        this.connectBtDeviceListener = connectBtDeviceListener;
    }

    /**
     * Uses the stored connect listener when one is set, otherwise connects without a listener.
     */
    public void connectPeripheral(BluetoothDevice device) {
        if (this.connectBtDeviceListener != null) {
            //连接蓝牙设备
            bleNfcDevice.requestConnectBleDevice(device.getAddress(), this.connectBtDeviceListener);
        } else {
            bleNfcDevice.requestConnectBleDevice(device.getAddress());
        }
    }

    /**
     * A non-null listener replaces the stored one and is reused by later one-argument calls; a
     * null listener leaves the stored one unchanged and this call connects without a listener.
     */
    public void connectPeripheral(BluetoothDevice device, DeviceManager.onReceiveConnectBtDeviceListener connectBtDeviceListener) {
        if (connectBtDeviceListener != null) {
            // 赋值connectBtDeviceListener
            this.connectBtDeviceListener = connectBtDeviceListener;
            //连接蓝牙设备
            bleNfcDevice.requestConnectBleDevice(device.getAddress(), this.connectBtDeviceListener);
        } else {
            bleNfcDevice.requestConnectBleDevice(device.getAddress());
        }
    }

    /**
     * Same as the BluetoothDevice overload but takes the address string directly.
     */
    public void connectPeripheral(String bleDeviceAddress) {
        if (this.connectBtDeviceListener != null) {
            //连接蓝牙设备
            bleNfcDevice.requestConnectBleDevice(bleDeviceAddress, this.connectBtDeviceListener);
        } else {
            bleNfcDevice.requestConnectBleDevice(bleDeviceAddress);
        }
    }

    /**
     * Same listener rules as the BluetoothDevice overload with a listener.
     */
    public void connectPeripheral(String bleDeviceAddress, DeviceManager.onReceiveConnectBtDeviceListener connectBtDeviceListener) {
        if (connectBtDeviceListener != null) {
            // 赋值connectBtDeviceListener
            this.connectBtDeviceListener = connectBtDeviceListener;
            //连接蓝牙设备
            bleNfcDevice.requestConnectBleDevice(bleDeviceAddress, this.connectBtDeviceListener);
        } else {
            bleNfcDevice.requestConnectBleDevice(bleDeviceAddress);
        }
    }

    public void setDisConnectDeviceListener(DeviceManager.onReceiveDisConnectDeviceListener disConnectDeviceListener) {
        this.disConnectDeviceListener = disConnectDeviceListener;
    }

    /**
     * Does not pass the stored disconnect listener; only the overload below uses it.
     */
    public void disConnectPeripheral() {
        bleNfcDevice.requestDisConnectDevice();
    }

    /**
     * Stores the listener and hands it to the reader for this disconnect.
     */
    public void disConnectPeripheral(DeviceManager.onReceiveDisConnectDeviceListener disConnectDeviceListener) {
        this.disConnectDeviceListener = disConnectDeviceListener;
        bleNfcDevice.requestDisConnectDevice(this.disConnectDeviceListener);
    }

    //    打开自动寻卡
    @SuppressLint("LongLogTag")
    public boolean startAutoSearchCard() {
        // Returns true at once if the reader already auto-searches. Otherwise it tries up to 11
        // times, because i is checked after incrementing and the loop ends when it reaches 11. A
        // DeviceNoResponseException leaves blnSearch false and counts as a failed try.
        boolean blnSearch = false;
        if (bleNfcDevice.isAutoSearchCard()) //已经处于自动寻卡状态
        {
            return true;
        }
        int i = 0;
        // Passed to the reader unchanged along with pollInterval; the log line describes the
        // resulting interval.
        byte searchCardTime = 20;
        byte pollInterval = 2;
        Log.i(TAG, "打开自动寻卡，200ms间隔");
        while (true) {
            try {
                blnSearch = bleNfcDevice.startAutoSearchCard(searchCardTime, pollInterval);
            } catch (DeviceNoResponseException e) {
            }
            if (blnSearch) {
                break;
            }
            i++;
            if (i > 10) {
                break;
            }
        }
        return blnSearch;
    }

    //    关闭自动寻卡
    @SuppressLint("LongLogTag")
    public boolean stopAutoSearchCard() {
        try {
            Log.i(TAG, "关闭自动寻卡");
            if (bleNfcDevice.isAutoSearchCard()) {
                return bleNfcDevice.stoptAutoSearchCard();
            } else {
                return true;
            }
        } catch (DeviceNoResponseException e) {
            return false;
        }
    }

    //    发送命令
    @SuppressLint("LongLogTag")
    private void sendCommand(Iso15693Card iso15693Card, byte[] bytes, MkdNfcSendCommandListener cmdListener) {
        // Locks on the card object so two sequences cannot interleave on one card; Java monitors
        // are reentrant, so the recursive retries below can re-enter the lock.
        synchronized (iso15693Card) {
            // Auto search is paused for every attempt, then resumed after the listener returns in
            // either final branch.
            stopAutoSearchCard();

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            byte[] response = null;
            long currentTimeStamp = System.currentTimeMillis();

            try {
                response = iso15693Card.transceive(bytes);
                Log.i(TAG, "返回数据" + StringTool.byteHexToSting(response));
            }
            //卡片无响应时记录错误
            catch (CardNoResponseException ex) {
                Log.i(TAG, "transceive error" + ex.getMessage());
            }

            // Measures only the transceive, not the 20 ms pause before it.
            if (System.currentTimeMillis() - currentTimeStamp > 1000) {
                CHECK_TIMEOUT_TIMES--;
            }

            if (SEND_COMMAND_TIMES > 0 && CHECK_TIMEOUT_TIMES > 0) {
                if (response == null) {
                    SEND_COMMAND_TIMES--;
                    sendCommand(iso15693Card, bytes, cmdListener);
                } else if (MkdNfcConvertUtils.bytes2HexString(response).equals("010F")) {
                    SEND_COMMAND_TIMES--;
                    sendCommand(iso15693Card, bytes, cmdListener);
                } else {
                    // Both budgets are reset before the listener runs, because listeners often
                    // send their next command from inside onFinish and that command needs a full
                    // budget.
                    SEND_COMMAND_TIMES = 30;
                    CHECK_TIMEOUT_TIMES = 3;
                    cmdListener.onFinish(response);
                    startAutoSearchCard();
                }
            } else {
                // Out of budget: the reset and hand-off are the same as on success, so callers
                // must check the response themselves.
                SEND_COMMAND_TIMES = 30;
                CHECK_TIMEOUT_TIMES = 3;
                cmdListener.onFinish(response);
                startAutoSearchCard();
            }
        }
    }

    //    读取锁状态和电量
    @SuppressLint("LongLogTag")
    public void readLockStatusAndElectricity(Iso15693Card iso15693Card, ReadLockStatusListener listener) {
        setWorkMode(new MkdLockSetModeListener() {
            @Override
            public void onFailed(MkdLockResult failMsg) {
                listener.onFailed(MkdLockResult.SetModeFail);
            }

            @Override
            public void onSuccess(String msg) {
                // 发送命令
                sendCommand(iso15693Card, CmdUtils.READ_LOCK_STATUS, new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] response) {
                        if (response != null) {
                            Log.i(TAG, "response length:" + response.length);
                            Log.i(TAG, "response data:" + MkdNfcConvertUtils.bytes2HexString(response));
                            MkdLockStatus lockStatus = new MkdLockStatus();
                            if (response.length == 9) {
                                String nfcElectricity = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(2, 6));
                                // Inverts the byte: a value that converts to "0" becomes "1" in
                                // the map, and any other value becomes "0".
                                String isUnLocked = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(6, 8)).equals("0") ? "1" : "0";
                                String solarEnergyElectricity = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(10, 14));
                                String batteryElectricity = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(14, 18));

                                Map<String, String> lockStatus1 = new HashMap<>();
                                lockStatus1.put("nfcElectricity", nfcElectricity);
                                lockStatus1.put("lockStatus", isUnLocked);
                                lockStatus1.put("solarEnergyElectricity", solarEnergyElectricity);
                                lockStatus1.put("batteryElectricity", batteryElectricity);
                                if (listener != null) {
                                    listener.onSuccess(lockStatus1);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailed(MkdLockResult.WriteDataFail);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(MkdLockResult.WriteDataFail);
                            }
                        }
                    }
                });
            }
        });
    }

    //    读取锁版本
    @SuppressLint("LongLogTag")
    public void readLockVersion(Iso15693Card iso15693Card, ReadLockVersionListener listener) {
        setWorkMode(new MkdLockSetModeListener() {
            @Override
            public void onFailed(MkdLockResult failMsg) {
                listener.onFailed(MkdLockResult.SetModeFail);
            }

            @Override
            public void onSuccess(String msg) {
                sendCommand(iso15693Card, CmdUtils.READ_LOCK_VERSION, new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] response) {
                        if (response != null) {
                            String receive = MkdNfcConvertUtils.bytes2HexString(response);
                            // The length check guards the substring(2) below.
                            if (receive.equals("010F") || receive.length() < 2) {
                                listener.onFailed(MkdLockResult.WriteDataFail);
                                return;
                            }

                            String lockVersion = MkdNfcConvertUtils.asciiToString(MkdNfcConvertUtils.bytes2HexString(response).substring(2));
                            listener.onSuccess(lockVersion);
                        } else {
                            listener.onFailed(MkdLockResult.WriteDataFail);
                        }
                    }
                });
            }
        });
    }

    //    读取锁序列号
    @SuppressLint("LongLogTag")
    public void readLockSerialNo(Iso15693Card iso15693Card, ReadLockSerialNoListener listener) {
        setWorkMode(new MkdLockSetModeListener() {
            @Override
            public void onFailed(MkdLockResult failMsg) {
                listener.onFailed(MkdLockResult.WriteDataFail);
            }

            @Override
            public void onSuccess(String msg) {
                sendCommand(iso15693Card, CmdUtils.READ_LOCK_SERIAL_NO, new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] response) {
                        if (response != null) {
                            String receive = MkdNfcConvertUtils.bytes2HexString(response);
                            if (receive.equals("010F") || receive.length() < 2) {
                                listener.onFailed(MkdLockResult.WriteDataFail);
                                return;
                            }

                            String lockSerialNo = MkdNfcConvertUtils.asciiToString(MkdNfcConvertUtils.bytes2HexString(response).substring(2));
                            String nfcSerialNo = MkdNfcConvertUtils.bytes2HexString(iso15693Card.uid);
                            listener.onSuccess(lockSerialNo, nfcSerialNo);
                        } else {
                            listener.onFailed(MkdLockResult.WriteDataFail);
                        }
                    }
                });
            }
        });
    }

    //    检查电量
    private void readElectricityAndCharge(Iso15693Card iso15693Card, MkdLockChargeListener listener) {
        Log.i(TAG, "检查电量递归 第" + (100 - CHECK_ELECTRICITY_TIMES) + "次");
        sendCommand(iso15693Card, CmdUtils.READ_LOCK_STATUS, new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] response) {
                if (response != null) {
                    Log.i("read_unlock_electricity", MkdNfcConvertUtils.bytes2HexString(response));

                    // At least 18 hex characters, that is 9 bytes, are needed before substring(14,
                    // 18) below.
                    if (MkdNfcConvertUtils.bytes2HexString(response).equals("010F") || MkdNfcConvertUtils.bytes2HexString(response).length() < 18) {
                        Log.i("read_unlock_electricity", "NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.ChargePowerFail);
                        return;
                    }

                    String nfcElectricity = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(2, 6));
                    String solarEnergyElectricity = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(10, 14));
                    String batteryElectricity = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(14, 18));

                    Log.i("read_unlock_electricity", "NFC电量" + nfcElectricity);
                    Log.i("read_unlock_electricity", "太阳能电量" + solarEnergyElectricity);
                    Log.i("read_unlock_electricity", "电池电量" + batteryElectricity);

                    // Integer.valueOf parses the decimal strings; for example, a battery value of
                    // "2599" with solar "0" and nfc "11999" misses every threshold and triggers
                    // another poll.
                    if (Integer.valueOf(batteryElectricity) >= 2600 || Integer.valueOf(solarEnergyElectricity) >= 2600 || Integer.valueOf(nfcElectricity) >= 12000) {
                        listener.onSuccess();
                    } else {
                        CHECK_ELECTRICITY_TIMES--;
                        Log.i("read_unlock_electricity", "第" + (100 - CHECK_ELECTRICITY_TIMES) + "次失败");
                        // Counts down from 100 through 0 before failing, so at most 101
                        // below-threshold readings are taken.
                        if (CHECK_ELECTRICITY_TIMES >= 0) {
                            readElectricityAndCharge(iso15693Card, listener);
                        } else {
                            listener.onFailed(MkdLockResult.ChargePowerFail);
                        }
                    }
                } else {
                    Log.i("read_unlock_electricity", "NFC读写错误，请移开重试");
                    listener.onFailed(MkdLockResult.ChargePowerFail);
                }
            }
        });
    }

    //检查密码状态
    @SuppressLint("LongLogTag")
    private void checkPwdStatus(Iso15693Card iso15693Card, CheckPwdListener listener) {
        Log.i("检查密码状态递归", "第" + (15 - CHECK_PWD_TIMES) + "次");
        try {
            Thread.sleep(200);
            sendCommand(iso15693Card, CmdUtils.CHECK_PWD_STATUS, new MkdNfcSendCommandListener() {
                @Override
                public void onFinish(byte[] response) {
                    if (response != null) {
                        Log.i("check_pwd_status", MkdNfcConvertUtils.bytes2HexString(response));

                        // At least 10 hex characters are required before substring(2, 10) below.
                        if (MkdNfcConvertUtils.bytes2HexString(response).equals("010F") || MkdNfcConvertUtils.bytes2HexString(response).length() < 10) {
                            Log.i("check_pwd_status", "NFC读写错误，请移开重试");
                            listener.onFailed(MkdLockResult.VerifyPwdFail);
                            return;
                        }

                        String pwdStatus = MkdNfcConvertUtils.bytes2HexString(response).substring(2, 10);
                        if (pwdStatus.equals("55555555")) {
                            listener.onSuccess();
                        } else if (pwdStatus.equals("FFFFFFFF")) {
                            listener.onFailed(MkdLockResult.PasswordError);
                        } else {
                            CHECK_PWD_TIMES--;
                            Log.i("check_pwd_status", "第" + (15 - CHECK_PWD_TIMES) + "次失败");
                            if (CHECK_PWD_TIMES >= 0) {
                                checkPwdStatus(iso15693Card, listener);
                            } else {
                                listener.onFailed(MkdLockResult.VerifyPwdFail);
                            }
                        }
                    } else {
                        listener.onFailed(MkdLockResult.RecResponseNull);
                    }
                }
            });
        } catch (InterruptedException e) {
            // Interruption during the pause is rethrown unchecked, so no listener callback runs.
            throw new RuntimeException(e);
        }
    }

    //检查锁状态
    @SuppressLint("LongLogTag")
    private void checkUnlockStatus(Iso15693Card iso15693Card, DeviceCheckLockListener listener) {
        Log.i("检查锁状态递归", "第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次");
        try {
            Thread.sleep(200);
            sendCommand(iso15693Card, CmdUtils.READ_LOCK_STATUS, new MkdNfcSendCommandListener() {
                @Override
                public void onFinish(byte[] response) {
                    if (response != null) {
                        Log.i("read_unlock_status", MkdNfcConvertUtils.bytes2HexString(response));

                        // Eight hex characters cover byte 3, which the check below reads.
                        if (MkdNfcConvertUtils.bytes2HexString(response).equals("010F") || MkdNfcConvertUtils.bytes2HexString(response).length() < 8) {
                            Log.i("read_unlock_status", "NFC读写错误，请移开重试");
                            listener.onFailed(MkdLockResult.CheckStatusFail);
                            return;
                        }

                        String isUnLocked = MkdNfcConvertUtils.hexStringToDecString(MkdNfcConvertUtils.bytes2HexString(response).substring(6, 8)).equals("0") ? "1" : "0";

                        if (isUnLocked.equals("1")) {
                            listener.onSuccess();
                        } else {
                            CHECK_UNLOCK_STATUS_TIMES--;
                            Log.i("read_unlock_status", "第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次失败");
                            if (CHECK_UNLOCK_STATUS_TIMES >= 0) {
                                checkUnlockStatus(iso15693Card, listener);
                            } else {
                                listener.onFailed(MkdLockResult.CheckStatusFail);
                            }
                        }
                    } else {
                        Log.i("read_unlock_status", "NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.RecResponseNull);
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //    密钥开锁
    @SuppressLint("LongLogTag")
    public void unlockWithSecretKey(Iso15693Card iso15693Card, String secretKey, DeviceUnlockListener listener) {
        if (secretKey.length() < 8) {
            listener.onFailed(MkdLockResult.VerifyPwdFail);
            return;
        }

        Log.d(TAG, "设置工作模式 开始");
        // 设置工作模式
        setWorkMode(new MkdLockSetModeListener() {
            @Override
            public void onFailed(MkdLockResult failMsg) {
                listener.onFailed(MkdLockResult.WriteDataFail);
            }

            @Override
            public void onSuccess(String msg) {
                Log.i(TAG, "检查电量递归 开始");
                // 检查电量
                readElectricityAndCharge(iso15693Card, new MkdLockChargeListener() {
                    @Override
                    public void onFailed(MkdLockResult msg) {
                        // The charge counter is static, so both outcomes reset it for the next
                        // unlock.
                        CHECK_ELECTRICITY_TIMES = 100;
                        listener.onFailed(msg);
                    }

                    @Override
                    public void onSuccess() {
                        CHECK_ELECTRICITY_TIMES = 100;
                        byte[] command = MkdNfcConvertUtils.add(CmdUtils.OPEN_LOCK, MkdNfcConvertUtils.hexString2Bytes(secretKey.substring(0, 8)));
                        Log.i(TAG, "发送开锁指令 开始");

                        // 发送开锁指令
                        sendCommand(iso15693Card, command, new MkdNfcSendCommandListener() {
                            @Override
                            public void onFinish(byte[] response) {
                                if (response != null) {
                                    Log.i(TAG, MkdNfcConvertUtils.bytes2HexString(response));
                                    String receive = MkdNfcConvertUtils.bytes2HexString(response);
                                    Log.i(TAG, "receive:" + receive);
                                    // Only a "010F" reply is rejected here; any other reply moves
                                    // on to password polling, which decides the result.
                                    if (receive.equals("010F")) {
                                        Log.i(TAG, "NFC读写错误，请移开重试");
                                        listener.onFailed(MkdLockResult.WriteDataFail);
                                        return;
                                    }
                                    Log.i(TAG, "检查密码状态 开始");
                                    checkPwdStatus(iso15693Card, new CheckPwdListener() {
                                        @Override
                                        public void onFailed(MkdLockResult msg) {
                                            // Resets the static password budget on both outcomes,
                                            // for the same reason as the charge counter.
                                            CHECK_PWD_TIMES = 15;
                                            listener.onFailed(msg);
                                        }

                                        @Override
                                        public void onSuccess() {
                                            CHECK_PWD_TIMES = 15;
                                            listener.onSuccess();
                                        }
                                    });
                                } else {
                                    Log.i(TAG, "NFC读写错误，请移开重试");
                                    listener.onFailed(MkdLockResult.WriteDataFail);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    //    设置工作模式（发送选卡指令）
    private void setWorkMode(MkdLockSetModeListener listener) {
        Iso15693Card iso15693Card = (Iso15693Card) bleNfcDevice.getCard();
        System.arraycopy(iso15693Card.uid, 0, CmdUtils.COMMAND_SELECT, 2, 8);

        Log.i(TAG, "指令发送：" + MkdNfcConvertUtils.bytes2HexString(CmdUtils.COMMAND_SELECT));

        sendCommand(iso15693Card, CmdUtils.COMMAND_SELECT, new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] response) {
                if (response != null) {
                    String receive = MkdNfcConvertUtils.bytes2HexString(response);
                    Log.i("select_response", receive);
                    if ("00".equals(receive)) {
                        Log.i("set_mode", "模式设置成功");
                        listener.onSuccess("模式设置成功");
                    } else {
                        listener.onFailed(MkdLockResult.SetModeFail);
                    }
                } else {
                    listener.onFailed(MkdLockResult.WriteDataFail);
                }
            }
        });
    }

    /**
     * 服务连接的回调
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleNfcDeviceService = ((BleNfcDeviceService.LocalBinder) service).getService();

            bleNfcDevice = mBleNfcDeviceService.bleNfcDevice;
            mScanner = mBleNfcDeviceService.scanner;

            mBleNfcDeviceService.setDeviceManagerCallback(deviceManagerCallback);
            if (scannerCallback != null) {
                mBleNfcDeviceService.setScannerCallback(scannerCallback);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleNfcDeviceService = null;
        }
    };

    /**
     * 蓝牙设备状态的回调
     */
    private DeviceManagerCallback deviceManagerCallback = new DeviceManagerCallback() {

        @Override
        public void onReceiveConnectBtDevice(boolean blnIsConnection) {
            super.onReceiveConnectBtDevice(blnIsConnection);
            Log.i(TAG, "onReceiveConnectBtDevice blnIsConnection:" + blnIsConnection);
            // Only a successful connection is forwarded; a failed attempt is just logged.
            if (blnIsConnection && deviceConnectListener != null) {
                deviceConnectListener.onDeviceConnect();
            }
        }

        @Override
        public void onReceiveConnectionStatus(boolean isConnection) {
            super.onReceiveConnectionStatus(isConnection);
            Log.i(TAG, "onReceiveConnectionStatus blnIsConnection:" + isConnection);
        }

        @Override
        public void onReceiveDisConnectDevice(boolean blnIsDisConnection) {
            super.onReceiveDisConnectDevice(blnIsDisConnection);
            if (deviceConnectListener != null) {
                deviceConnectListener.onDeviceDisconnect();
            }
            Log.i(TAG, "onReceiveDisConnectDevice blnIsConnection:" + blnIsDisConnection);
        }

        @Override
        public void onReceiveInitCiphy(boolean blnIsSuccess) {
            super.onReceiveInitCiphy(blnIsSuccess);
        }

        @Override
        public void onReceiveDeviceAuth(byte[] bytAuthData) {
            super.onReceiveDeviceAuth(bytAuthData);
        }

        @Override
        public void onReceiveRfnSearchCard(boolean blnIsSus, int cardType, byte[] bytCardSn, byte[] bytCarATR) {
            super.onReceiveRfnSearchCard(blnIsSus, cardType, bytCardSn, bytCarATR);
            // Acts only on a successful search that reports a nonzero card type, and casts the
            // reader's current card to Iso15693Card.
            if (blnIsSus && cardType != 0) {
                Iso15693Card iso15693Card = (Iso15693Card) bleNfcDevice.getCard();
                Log.i(TAG, "打开蜂鸣器成功");
                try {
                    // 开启蜂鸣器响50MS 关闭50MS 响2次
                    bleNfcDevice.openBeep(50, 50, 2);
                } catch (DeviceNoResponseException e) {
                    // A reader that does not answer the beep request throws here, so
                    // searchCardListener is not told about the card.
                    throw new RuntimeException(e);
                }
                if (searchCardListener != null) {
                    searchCardListener.onSearchCard(iso15693Card);
                }
            }
        }

        @Override
        public void onReceiveButtonEnter(byte bytKeyCode) {
            super.onReceiveButtonEnter(bytKeyCode);
        }
    };

    public void setSearchCardListener(DeviceSearchCardListener searchCardListener) {
        this.searchCardListener = searchCardListener;
    }

    // ScannerCallback Setter
    public void setScannerCallback(ScannerCallback callback) {
        this.scannerCallback = callback;
    }

    // 检查蓝牙是否已连接
    public boolean isBleConnected() {
        // Connected only when the reader's connection state equals 2; any other state returns
        // false.
        return bleNfcDevice.isConnection() == 2;
    }

    // 获取当前蓝牙设备电池电压
    public double getBleDeviceBattery() {
        try {
            return bleNfcDevice.getDeviceBatteryVoltage();
        } catch (DeviceNoResponseException e) {
            throw new RuntimeException(e);
        }
    }

    // 获取当前蓝牙设备序列号
    public String getBleDeviceSerialNumber() {
        try {
            return StringTool.byteHexToSting(bleNfcDevice.getSerialNumber());
        } catch (DeviceNoResponseException e) {
            throw new RuntimeException(e);
        }
    }
}
