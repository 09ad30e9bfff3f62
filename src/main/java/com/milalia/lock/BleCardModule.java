/*
 * JS-callable module that drives the MkdBleNfcLib singleton for a Bluetooth NFC reader and the
 * lock on the tag the reader finds. The expected order is: initSdk, register the search-card and
 * connect callbacks, scan for readers, then connect by MAC. A successful connect schedules
 * automatic card search after one second. Each found card is stored in the shared
 * UniDeviceSeachCardCallback, and its lock serial number is reported. Status, version and open
 * need both a reader link and a stored card; they run the library call on a new thread and report
 * LockEvent results through callbacks kept alive for repeated firing.
 */
package com.milalia.lock;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dk.bleNfc.BleManager.ScannerCallback;
import com.dk.bleNfc.DeviceManager.DeviceManager;
import com.dk.bleNfc.Tool.StringTool;
import com.dk.bleNfc.card.Iso15693Card;
import com.valnovex.mkdblenfclocklib.MkdBleNfcLib;
import com.valnovex.mkdblenfclocklib.bean.MkdLockResult;
import com.valnovex.mkdblenfclocklib.callback.DeviceConnectListener;
import com.valnovex.mkdblenfclocklib.callback.DeviceSearchCardListener;
import com.valnovex.mkdblenfclocklib.callback.DeviceUnlockListener;
import com.valnovex.mkdblenfclocklib.callback.ReadLockSerialNoListener;
import com.valnovex.mkdblenfclocklib.callback.ReadLockStatusListener;
import com.valnovex.mkdblenfclocklib.callback.ReadLockVersionListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class BleCardModule extends UniModule {

    /**
     * Holds the most recently found card. lockStatus, version and open read the card from here, so
     * setSearchCardCallback must have run before any of them.
     */
    private UniDeviceSeachCardCallback uniDeviceSeachCardCallback;

    @UniJSMethod
    public void initSdk(UniJSCallback callback) {
        // invokeAndKeepAlive is used throughout so that the same JS callback can fire again later.
        MkdBleNfcLib.getInstance().initialize(mUniSDKInstance.getContext());
        callback.invokeAndKeepAlive(new LockEvent.SuccessEvent());
    }

    /**
     * 绑定加载读卡器的回调
     *
     * @param callback
     */
    @UniJSMethod
    public void setSearchCardCallback(UniJSCallback callback) {
        // The context is cast to Activity because found-card results are posted to its UI thread.
        // Calling this again replaces the field and loses any card stored by the earlier callback.
        uniDeviceSeachCardCallback = new UniDeviceSeachCardCallback((Activity) mUniSDKInstance.getContext(), callback);
        MkdBleNfcLib.getInstance().setSearchCardListener(uniDeviceSeachCardCallback);
    }

    /**
     * 扫描周围蓝牙设备
     */
    @UniJSMethod
    public void searchBleCard(UniJSCallback callback) {
        // Each scan installs a new scanner callback, so only the latest JS callback receives found
        // devices and the stop notice.
        MkdBleNfcLib.getInstance().setBleScannerCallback(new UniScannerCallback(callback));
        MkdBleNfcLib.getInstance().startBleScan();
    }

    /**
     * 停止扫描周围蓝牙设备
     */
    @UniJSMethod
    public void stopSearchBleCard() {
        MkdBleNfcLib.getInstance().stopBleScan();
    }

    /**
     * 绑定蓝牙读卡器的回调
     *
     * @param callback
     */
    @UniJSMethod
    public void setBleCardConnectCallback(UniJSCallback callback) {
        // Both events go to the same kept-alive callback: connect arrives as a SuccessEvent and
        // disconnect as a FailedEvent with an empty message.
        MkdBleNfcLib.getInstance().setDeviceConnectListener(new DeviceConnectListener() {
            @Override
            public void onDeviceConnect() {
                callback.invokeAndKeepAlive(new LockEvent.SuccessEvent());
            }

            @Override
            public void onDeviceDisconnect() {
                callback.invokeAndKeepAlive(new LockEvent.FailedEvent());
            }
        });
    }

    /**
     * 连接设备
     *
     * @param mac
     * @param callback
     */
    @UniJSMethod
    public void connectBleCard(String mac, UniJSCallback callback) {
        // A second connect is refused with DEVICE_IS_CONNECTED while a link is up, without calling
        // the library.
        if (MkdBleNfcLib.getInstance().isBleConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("DEVICE_IS_CONNECTED"));
        } else {
            MkdBleNfcLib.getInstance().connectPeripheral(mac, new DeviceManager.onReceiveConnectBtDeviceListener() {
                @Override
                public void onReceiveConnectBtDevice(boolean blnIsConnectSuc) {
                    if (blnIsConnectSuc) {
                        callback.invokeAndKeepAlive(new LockEvent.SuccessEvent());
                        // Starting the automatic card search here is what lets the search-card
                        // callback receive cards after a connect.
                        launch();
                    } else {
                        // A failed connect is reported with the message DEVICE_CONNECTED.
                        callback.invokeAndKeepAlive(new LockEvent.FailedEvent("DEVICE_CONNECTED"));
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void launch() {
        // The Handler is created inside the UI-thread runnable, so it binds to that thread's
        // looper. startAutoSearchCard then runs 1000 ms later.
        mUniSDKInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MkdBleNfcLib.getInstance().startAutoSearchCard();
                    }
                }, 1000);
            }
        });
    }

    /**
     * 读取设备电池电量
     *
     * @param callback
     */
    @UniJSMethod
    public void blePower(UniJSCallback callback) {
        // With no reader linked, the call fails at once with BLE_NOT_CONNECT.
        if (!MkdBleNfcLib.getInstance().isBleConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("BLE_NOT_CONNECT"));
        } else {
            // The battery read runs off the UI thread and the result is posted back to it. The int
            // cast truncates the value, so for example 3.9 becomes 3.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final double batter = MkdBleNfcLib.getInstance().getBleDeviceBattery();
                    mUniSDKInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LockEvent.SuccessEvent event = new LockEvent.SuccessEvent();
                            event.power = (int) (batter);
                            callback.invokeAndKeepAlive(event);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 读取门锁状态信息
     *
     * @param callback
     */
    @UniJSMethod
    public void lockStatus(UniJSCallback callback) {
        // The checks run in order, reader link first and then stored card, and the first one that
        // fails decides the message.
        if (!MkdBleNfcLib.getInstance().isBleConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("BLE_NOT_CONNECT"));
        } else if (!uniDeviceSeachCardCallback.isConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("NFC_NOT_CONNECT"));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The library reads status and voltages from the stored card. Failures forward
                    // the library result's value as the message.
                    MkdBleNfcLib.getInstance().readLockStatusAndElectricity(uniDeviceSeachCardCallback.getIso15693Card(), new ReadLockStatusListener() {

                        @Override
                        public void onFailed(MkdLockResult result) {
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(new LockEvent.FailedEvent(result.getValue()));
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Map<String, String> map) {
                            // Builds a '#'-separated text: an open label when lockStatus is "1"
                            // and a closed label otherwise, followed by the NFC, solar and battery
                            // values with mV appended. For example, nfcElectricity "3000" becomes
                            // the segment NFC电量:3000mV.
                            String jsonStr = ((map.get("lockStatus").equals("1") ? "开启" : "关闭") + "#NFC电量:" + map.get("nfcElectricity") + "mV#太阳能电量:" + map.get("solarEnergyElectricity") + "mV#电池电量:" + map.get("batteryElectricity") + "mV");
                            // The status is 3100 when lockStatus is "1" and 3110 otherwise. power
                            // is set to 0 because the voltages travel only in the message.
                            int statusCode = (map.get("lockStatus").equals("1") ? 3100 : 3110);
                            final LockEvent.SuccessEvent event = new LockEvent.SuccessEvent();
                            event.power = 0;
                            event.status = statusCode;
                            event.message = jsonStr;
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(event);
                                }
                            });
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 读取固件版本
     *
     * @param callback
     */
    @UniJSMethod
    public void version(UniJSCallback callback) {
        if (!MkdBleNfcLib.getInstance().isBleConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("BLE_NOT_CONNECT"));
        } else if (!uniDeviceSeachCardCallback.isConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("NFC_NOT_CONNECT"));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads the firmware version from the stored card; on success the version
                    // string is placed in message.
                    MkdBleNfcLib.getInstance().readLockVersion(uniDeviceSeachCardCallback.getIso15693Card(), new ReadLockVersionListener() {
                        @Override
                        public void onFailed(MkdLockResult result) {
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(new LockEvent.FailedEvent(result.getValue()));
                                }
                            });
                        }

                        @Override
                        public void onSuccess(String version) {
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LockEvent.SuccessEvent event = new LockEvent.SuccessEvent();
                                    event.message = version;
                                    callback.invokeAndKeepAlive(event);
                                }
                            });
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 开锁
     *
     * @param psw
     * @param callback
     */
    @UniJSMethod
    public void open(String psw, UniJSCallback callback) {
        if (!MkdBleNfcLib.getInstance().isBleConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("BLE_NOT_CONNECT"));
        } else if (!uniDeviceSeachCardCallback.isConnected()) {
            callback.invokeAndKeepAlive(new LockEvent.FailedEvent("NFC_NOT_CONNECT"));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The password and the stored card go to unlockWithSecretKey. Its listener
                    // invokes the JS callback directly rather than posting to the UI thread.
                    MkdBleNfcLib.getInstance().unlockWithSecretKey(uniDeviceSeachCardCallback.getIso15693Card(), psw, new DeviceUnlockListener() {
                        @Override
                        public void onFailed(MkdLockResult result) {
                            callback.invokeAndKeepAlive(new LockEvent.FailedEvent(result.getValue()));
                        }

                        @Override
                        public void onSuccess() {
                            callback.invokeAndKeepAlive(new LockEvent.SuccessEvent());
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * 断开无线
     */
    @UniJSMethod
    public void disconnectBle() {
        // Only the reader link is dropped here; the card stored in uniDeviceSeachCardCallback is
        // left untouched.
        MkdBleNfcLib.getInstance().disConnectPeripheral();
    }


    /**
     * Receives each card the automatic search finds, keeps the last one for later lock calls, and
     * reports FIND_NFC progress followed by the lock serial result or a failure.
     */
    public static class UniDeviceSeachCardCallback implements DeviceSearchCardListener {
        public UniJSCallback callback;
        private Activity activity;

        private Iso15693Card iso15693Card;

        public Iso15693Card getIso15693Card() {
            return iso15693Card;
        }

        /**
         * Becomes true once onSearchCard has stored a card; this class assigns the field nowhere
         * else.
         */
        public boolean isConnected() {
            return iso15693Card != null;
        }

        /**
         * Leaves activity and callback null, while onSearchCard uses both.
         */
        public UniDeviceSeachCardCallback() {
            super();
        }

        public UniDeviceSeachCardCallback(Activity activity, UniJSCallback callback) {
            super();
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onSearchCard(Iso15693Card iso15693Card) {
            // Progress is posted first. The card is stored before the serial read starts, so lock
            // calls can already use it while that read is running.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.invokeAndKeepAlive(new LockEvent.ProgressEvent("FIND_NFC"));
                }
            });
            this.iso15693Card = iso15693Card;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MkdBleNfcLib.getInstance().readLockSerialNo(iso15693Card, new ReadLockSerialNoListener() {
                        @Override
                        public void onFailed(MkdLockResult result) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(new LockEvent.FailedEvent(result.getValue()));
                                }
                            });
                        }

                        @Override
                        public void onSuccess(String lockID, String tagId) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LockEvent.SuccessEvent event = new LockEvent.SuccessEvent();
                                    // On success, tag carries lockID and message carries tagId.
                                    event.tag = lockID;
                                    event.message = tagId;
                                    callback.invokeAndKeepAlive(event);
                                }
                            });
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 蓝牙扫描
     */
    public static class UniScannerCallback extends ScannerCallback {
        UniJSCallback callback;

        public UniScannerCallback() {
            super();
        }

        public UniScannerCallback(UniJSCallback callback) {
            super();
            this.callback = callback;
        }

        @Override
        public void onReceiveScanDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            // super runs first so the base class still processes every result. A device is
            // reported only when its advertisement bytes, rendered as hex text, contain the fixed
            // substring 017f5450; all other devices are ignored. The event carries the MAC as tag,
            // the name as message and the RSSI as power, for example -60.
            super.onReceiveScanDevice(bluetoothDevice, rssi, bytes);
            if (bytes != null && StringTool.byteHexToSting(bytes).contains("017f5450")) {
                LockEvent.SuccessEvent event = new LockEvent.SuccessEvent();
                event.tag = bluetoothDevice.getAddress();
                event.message = bluetoothDevice.getName();
                event.power = rssi;
                callback.invokeAndKeepAlive(event);
            }
        }

        @Override
        public void onScanDeviceStopped() {
            super.onScanDeviceStopped();
            // The end of a scan is reported as STOP_SEARCH progress.
            callback.invokeAndKeepAlive(new LockEvent.ProgressEvent("STOP_SEARCH"));
        }

    }
}
