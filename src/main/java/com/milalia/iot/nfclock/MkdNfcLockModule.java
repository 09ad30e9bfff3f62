/*
 * Exposes a door-lock SDK to uni-app JavaScript, covering NFC tags, BLE and reader devices, a USB
 * link and electronic keys. Every @UniJSMethod hands its arguments to the MkdLockManagerNewer
 * singleton and wraps each listener result in a ResponseData or ElectronicKeyEventResponseData
 * envelope for the JS callback. Callbacks are fired with invokeAndKeepAlive, so one JS callback
 * can receive many results. initWithAppID must run first, because it initialises the manager and
 * sets up NFC foreground dispatch, which the activity hooks then re-enable and disable. The static
 * currentLockType mirrors the transport last chosen through setMkdNfcOperationModeEnum, and
 * isConnected uses it to decide which connection check to run.
 */
package com.milalia.iot.nfclock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.milalia.blelibrary.bean.Device;
import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.ble.listener.MkdBleConnectListener;
import com.milalia.lock_2.ble.listener.MkdScanListener;
import com.milalia.lock_2.constant.MkdLockTypeEnum;
import com.milalia.lock_2.entity.MkdAXApnInfo;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.listener.MkdNfcConnectStatusListener;
import com.milalia.lock_2.lock.usb.MkdUsbIndependentServer;
import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyInfo;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyToneType;
import com.milalia.mkdelectronickeylib.entity.HeartEntity;
import com.milalia.mkdelectronickeylib.entity.LockInfo;
import com.milalia.mkdelectronickeylib.entity.LockProtocolVersionInfo;
import com.milalia.mkdelectronickeylib.entity.LockStateEntity;
import com.milalia.mkdelectronickeylib.entity.LogNode;
import com.milalia.mkdelectronickeylib.entity.ManageOfflineAuthResult;
import com.milalia.mkdelectronickeylib.listener.OnClearCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnConfigCloseThresholdListener;
import com.milalia.mkdelectronickeylib.listener.OnExchangeKeyListener;
import com.milalia.mkdelectronickeylib.listener.OnHeartBeatListener;
import com.milalia.mkdelectronickeylib.listener.OnManageOfflineAuthListener;
import com.milalia.mkdelectronickeylib.listener.OnOtaUpgradeListener;
import com.milalia.mkdelectronickeylib.listener.OnReadCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnReadElectKeyInfoListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockProtocolVersionListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockStateListener;
import com.milalia.mkdelectronickeylib.listener.OnReadSerialNoListener;
import com.milalia.mkdelectronickeylib.listener.OnRebootKeyListener;
import com.milalia.mkdelectronickeylib.listener.OnSendOfflineAuthListener;
import com.milalia.mkdelectronickeylib.listener.OnSyncElectronicKeyToneListener;
import com.milalia.mkdelectronickeylib.listener.OnSyncTimeListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 门锁 uni-app 模块（NFC / 读写器 / BLE / USB 及电子钥匙）。
 */
public class MkdNfcLockModule extends UniModule {
    private static final String TAG = "MkdNfcLockModule";
    /**
     * Transport selected from JS. It starts as NFC and is static, so every module instance shares
     * it. It changes only after the manager has accepted the switch.
     */
    private static volatile MkdLockTypeEnum currentLockType = MkdLockTypeEnum.MKD_LOCK_TYPE_NFC;
    /**
     * Runs transport switches one at a time, in the order they were requested.
     */
    private static final ExecutorService MODE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * JS callback that receives heartbeat events. The listener registered with the manager reads
     * this field on every beat, so setting it to null mutes heartbeats without unregistering that
     * listener.
     */
    private UniJSCallback electronicKeyHeartBeatCallback;

    /**
     * Initialises the SDK with the app credentials, then enables NFC foreground dispatch on the
     * hosting activity. The ResponseData object is passed as is, not turned into JSON first. Its
     * data is the boolean result, code 0 means success, and on failure the code is the key of
     * AuthenticationFail.
     */
    @UniJSMethod
    public void initWithAppID(String appid, String key, UniJSCallback uniJSCallback) {
        // The application context is passed so the manager is not tied to the lifetime of the
        // activity. The context cast to Activity below assumes the uni-app instance is hosted
        // directly by an activity.
        boolean result = MkdLockManagerNewer.getInstance().initWithAppID(appid, key, (Application) mUniSDKInstance.getContext().getApplicationContext());
        // The pending intent is created before dispatch is enabled, since foreground dispatch
        // needs it to send tag intents back to this activity.
        MkdLockManagerNewer.getInstance().createPendingIntent((Activity) mUniSDKInstance.getContext());
        // Dispatch is enabled whatever the init result was. onActivityResume enables it again
        // after every pause.
        MkdLockManagerNewer.getInstance().enableForegroundDispatch((Activity) mUniSDKInstance.getContext());
        ResponseData responseData = new ResponseData();
        if (result) {
            responseData.setMsg("初始化成功");
            responseData.setCode(0);
        } else {
            responseData.setMsg("初始化失败");
            // Any initialisation failure is reported with this one fixed code, so JS cannot tell
            // the possible causes apart.
            responseData.setCode(MkdLockResult.AuthenticationFail.getKey());
        }
        responseData.setData(result);
        uniJSCallback.invokeAndKeepAlive(responseData);
    }


    /**
     * Switches the transport the manager talks to. 0 is NFC, 1 is the reader, 2 is BLE and 3 is
     * USB. Any other value changes nothing. The switch runs on a shared background thread in call
     * order, so the call returns before the change takes effect, and isConnected called straight
     * afterwards may still see the old type.
     */
    @UniJSMethod
    public void setMkdNfcOperationModeEnum(Integer enumMode) {
        Log.d(TAG, "setMkdNfcOperationModeEnum: " + enumMode);
        // The comparisons unbox enumMode inside the try block. A null value therefore raises a
        // NullPointerException, which the catch block logs, and the transport stays the same.
        MODE_EXECUTOR.execute(() -> {
            try {
                if (enumMode == 0) {
                    MkdLockManagerNewer.getInstance().changeCurrentLockType(MkdLockTypeEnum.MKD_LOCK_TYPE_NFC);
                    // The shared field is updated only after changeCurrentLockType returns
                    // normally. If the switch throws, currentLockType keeps its previous value.
                    currentLockType = MkdLockTypeEnum.MKD_LOCK_TYPE_NFC;
                }
                if (enumMode == 1) {
                    MkdLockManagerNewer.getInstance().changeCurrentLockType(MkdLockTypeEnum.MKD_LOCK_TYPE_READER);
                    currentLockType = MkdLockTypeEnum.MKD_LOCK_TYPE_READER;
                }
                if (enumMode == 2) {
                    MkdLockManagerNewer.getInstance().changeCurrentLockType(MkdLockTypeEnum.MKD_LOCK_TYPE_BLE);
                    currentLockType = MkdLockTypeEnum.MKD_LOCK_TYPE_BLE;
                }
                if (enumMode == 3) {
                    MkdLockManagerNewer.getInstance().changeCurrentLockType(MkdLockTypeEnum.MKD_LOCK_TYPE_USB);
                    currentLockType = MkdLockTypeEnum.MKD_LOCK_TYPE_USB;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Reports USB link events to one kept-alive callback. Code 0 means the cable is connected, 1
     * means disconnected and 2 means the data channel is up. A data channel that fails to connect
     * sends nothing.
     */
    @UniJSMethod
    public void setUSBRunningListener(UniJSCallback uniJSCallback) {
        // A single ResponseData instance is created here and changed by every later event. Each
        // event overwrites the message and code of the one before.
        ResponseData responseData = new ResponseData();
        MkdLockManagerNewer.getInstance().setUSBRunningListener(new MkdUsbIndependentServer.IUsbConnectListener() {

            @Override
            public void onUsbConnect() {
                responseData.setMsg("USB已连接");
                responseData.setCode(0);
                uniJSCallback.invokeAndKeepAlive(responseData);
            }

            @Override
            public void onUsbDisConnect() {
                responseData.setMsg("USB已断开");
                responseData.setCode(1);
                uniJSCallback.invokeAndKeepAlive(responseData);
            }

            @Override
            public void onUsbDataConnectStatus(boolean isSuccess) {
                // Only a successful data connection is reported. When isSuccess is false the
                // callback is not called at all.
                if (isSuccess) {
                    responseData.setMsg("传输数据已连接");
                    responseData.setCode(2);
                    uniJSCallback.invokeAndKeepAlive(responseData);
                }
            }

        });

    }

    /**
     * 开始扫描 BLE 设备，若已有 BLE 连接则先断开。
     *
     * @param scanTime 扫描时长
     */
    @UniJSMethod
    public void startScan(Integer scanTime, UniJSCallback uniJSCallback) {
        // An existing BLE link is dropped before scanning starts, so a scan always begins with no
        // BLE device connected.
        if (MkdLockManagerNewer.getInstance().isBleDeviceConnect()) {
            MkdLockManagerNewer.getInstance().disConnectDevice();
        }
        // scanTime is passed to the manager unchanged. Each result arrives separately on the same
        // kept-alive callback until the scan stops.
        MkdLockManagerNewer.getInstance().startScan(scanTime, new MkdScanListener() {

            @Override
            public void onScanStart() {
                Log.d(TAG, "onScanStart: 开始扫描");
            }

            @Override
            public void onScanStop() {
                Log.d(TAG, "onScanStart: 结束扫描");
            }

            @Override
            public void onScanResult(Device device, boolean isReScan) {
                // Results are ignored when JS passed no callback. The scan itself still runs.
                if (uniJSCallback == null) return;
                // Devices with a null or empty advertised name are skipped, so only named devices
                // reach JS.
                if (!TextUtils.isEmpty(device.getName())) {
                    ResponseData responseData = new ResponseData();
                    responseData.setData(device);
                    responseData.setCode(0);
                    responseData.setMsg("扫描到设备");
                    Log.d(TAG, "onScanResult: " + toJson(responseData));
                    // Found devices are sent as a JSON string with code 0, and each device
                    // produces its own callback call.
                    uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                }
            }

            @Override
            public void onScanError(String message) {
                Log.d(TAG, "onScanError:" + message);
                // Errors go through ResponseData.fail as an object rather than a JSON string, so
                // this callback can receive values of two different shapes.
                uniJSCallback.invokeAndKeepAlive(ResponseData.fail(message));
            }

        });
    }

    /**
     * 停止扫描。
     */
    @UniJSMethod
    public void stopScan() {
        // The scan is stopped first and the listener removed second. After that, late results
        // cannot reach the JS callback that started the scan.
        MkdLockManagerNewer.getInstance().stopScan();
        MkdLockManagerNewer.getInstance().removeScanListener();
    }

    /**
     * 判断是否正在扫描。
     */
    @UniJSMethod
    public void isScanning(UniJSCallback uniJSCallback) {
        // Code 0 and data true mean a scan is running. Code 1 and data false mean no scan is
        // running.
        boolean result = MkdLockManagerNewer.getInstance().isScanning();
        ResponseData responseData = new ResponseData();
        responseData.setCode(result ? 0 : 1);
        responseData.setMsg(result ? "正在搜索" : "未搜索");
        responseData.setData(result);
        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
    }

    /**
     * 移除扫描监听。
     */
    @UniJSMethod
    public void removeScanListener() {
        MkdLockManagerNewer.getInstance().removeScanListener();
    }

    /**
     * 设置设备扫描前缀。
     */
    @UniJSMethod
    public void setDeviceScanPrefix(String... prefix) {
        // The prefixes are passed to the manager unchanged as an array. Calling with no arguments
        // passes an empty array.
        MkdLockManagerNewer.getInstance().setDeviceScanPrefix(prefix);
    }

    /**
     * 按地址连接 BLE 设备。
     */
    @UniJSMethod
    public void connectDevice(String address, UniJSCallback uniJSCallback) {
        // Connects to the BLE device at the given address. The same callback later receives the
        // success, the failure, and any disconnect that happens after a successful connection.
        MkdLockManagerNewer.getInstance().connectDevice(address, new MkdBleConnectListener() {

            @Override
            public void connectSuccess(Device device) {
                ResponseData responseData = new ResponseData();
                responseData.setData(device);
                responseData.setMsg("连接成功");
                responseData.setCode(0);
                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
            }

            @Override
            public void connectFailed(String message) {
                uniJSCallback.invokeAndKeepAlive(ResponseData.fail(message));
            }

            @Override
            public void connectClose() {
                Log.d(TAG, "connectClose: 连接断开");
                // A disconnect after the connection was made is reported as a failure with a fixed
                // message, so JS sees it the same way as a failed connect.
                uniJSCallback.invokeAndKeepAlive(ResponseData.fail("连接断开"));
            }

        });
    }

    /**
     * 断开当前已连接的通讯设备。
     */
    @UniJSMethod
    public void disconnectDevice() {
        MkdLockManagerNewer.getInstance().disConnectDevice();
    }

    /**
     * 释放当前已连接的全部设备通讯。
     */
    @UniJSMethod
    public void releaseAllConnection() {
        MkdLockManagerNewer.getInstance().releaseAllConnection();
    }

    /**
     * 判断当前设备是否已连接。
     */
    @UniJSMethod
    public void isConnected(UniJSCallback uniJSCallback) {
        // Picks the connection check that matches currentLockType. For example, after
        // setMkdNfcOperationModeEnum(1) has finished, the reader link is checked through
        // isBleDeviceConnect.
        boolean isConnected;
        switch (currentLockType) {
            case MKD_LOCK_TYPE_USB:
                isConnected = MkdLockManagerNewer.getInstance().isUsbConnected();
                break;
            case MKD_LOCK_TYPE_READER:
            // The reader and BLE transports share the BLE connection check, so they report the
            // same state.
            case MKD_LOCK_TYPE_BLE:
                isConnected = MkdLockManagerNewer.getInstance().isBleDeviceConnect();
                break;
            // NFC is the default branch, which also covers any lock type without its own case.
            default:
                isConnected = MkdLockManagerNewer.getInstance().isNfcConnected();
        }
        ResponseData responseData = new ResponseData();
        responseData.setMsg(isConnected ? "已连接" : "已断开");
        responseData.setCode(isConnected ? 0 : 1);
        responseData.setData(isConnected);
        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
    }

    /**
     * 查询 BLE 读写器状态。
     */
    @UniJSMethod
    public void queryBleReaderWriterStatus(UniJSCallback uniJSCallback) {
        // Asks the reader for its status once. Failures carry the MkdLockResult inside
        // ResponseData, and success sends the manager's string map as data with code 0.
        MkdLockManagerNewer.getInstance().queryBleReaderWriterStatus(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult error) {
                ResponseData responseData = new ResponseData(error);
                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
            }

            @Override
            public void onSuccess(Map<String, String> dataMap) {
                ResponseData responseData = new ResponseData<>(0, "成功");
                responseData.setData(dataMap);
                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
            }
        });
    }

    /**
     * 监听读写器寻卡上报的数据。
     */
    @UniJSMethod
    public void addReceiveRWSearchCardListener(UniJSCallback uniJSCallback) {
        // Registers a lasting listener for card-search reports pushed by the reader. Every report
        // reaches the same kept-alive callback as a JSON string.
        MkdLockManagerNewer.getInstance().addReceiveRWSearchCardListener(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult error) {
                ResponseData responseData = new ResponseData(error);
                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
            }

            @Override
            public void onSuccess(Map<String, String> dataMap) {
                Log.d(TAG, "onSuccess: " + toJson(dataMap));
                ResponseData responseData = new ResponseData<>(0, "成功");
                responseData.setData(dataMap);
                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
            }
        });
    }

    /**
     * 设置 SDK 使用的 NFC 协议。
     *
     * @param protocolEnum 协议枚举值
     */
    @UniJSMethod
    public void setNfcProtocolEnum(int protocolEnum) {
        // The integer is passed to the manager unchanged. No range is checked here.
        MkdLockManagerNewer.getInstance().setNfcProtocolEnum(protocolEnum);
    }

    /**
     * 连接当前 Activity Intent 中携带的 NFC Tag。
     */
    @UniJSMethod
    public void connectTag(UniJSCallback uniJSCallback) {
        // The tag is read from the intent the activity currently holds, so this works only after
        // an NFC dispatch has delivered a tag to that activity.
        Activity currentActivity = (Activity) mUniSDKInstance.getContext();
        Intent intent = currentActivity.getIntent();
        Tag currentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // With no tag in the intent, the method answers with ConnectFail and returns before asking
        // the manager for anything.
        if (currentTag == null) {
            uniJSCallback.invokeAndKeepAlive(toJson(new ResponseData(MkdLockResult.ConnectFail)));
            return;
        }
        // connectStatus reports success through ResponseData.success as an object, and failure as
        // a ConnectFail JSON string.
        MkdLockManagerNewer.getInstance().connectTag(currentTag, new MkdNfcConnectStatusListener() {
            @Override
            public void connectStatus(boolean connected) {
                if (connected) {
                    uniJSCallback.invokeAndKeepAlive(ResponseData.success("连接成功"));
                } else {
                    ResponseData responseData = new ResponseData(MkdLockResult.ConnectFail);
                    uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                }
            }
        });
    }

    /**
     * 使用密钥开锁。
     */
    @UniJSMethod
    public void unlockWithSecretKey(String secretKey, String smSecret, UniJSCallback uniJSCallback, UniJSCallback progressJSCallback) {
        // The unlock runs on a new thread so the JS bridge call returns at once. Progress and the
        // final result arrive later through the two callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null or empty SM secret is turned into an empty string, so the manager never
                // receives null for it.
                MkdLockManagerNewer.getInstance().unlockWithSecretKey(secretKey, TextUtils.isEmpty(smSecret) ? "" : smSecret, new MkdLockManagerProgressListener() {
                    @Override
                    public void onChargeProgress(int progress) {
                        // The progress callback is optional. When it is present, each step sends
                        // the raw progress integer as data, with code 0 and an empty message.
                        if (progressJSCallback != null) {
                            ResponseData r = new ResponseData();
                            r.setData(progress);
                            r.setCode(0);
                            r.setMsg("");
                            progressJSCallback.invokeAndKeepAlive(r);
                        }
                    }

                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();

    }

    /**
     * 使用密钥关锁。
     */
    @UniJSMethod
    public void lockWithSecretKey(String secretKey, String smSecret, UniJSCallback uniJSCallback, UniJSCallback progressJSCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same flow as unlockWithSecretKey. The only difference is the success message
                // that onSuccess sends.
                MkdLockManagerNewer.getInstance().lockWithSecretKey(secretKey,
                        TextUtils.isEmpty(smSecret) ? "" : smSecret,
                        new MkdLockManagerProgressListener() {
                            @Override
                            public void onChargeProgress(int progress) {
                                if (progressJSCallback != null) {
                                    ResponseData r = new ResponseData();
                                    r.setData(progress);
                                    r.setCode(0);
                                    r.setMsg("");
                                    progressJSCallback.invokeAndKeepAlive(r);
                                }
                            }

                            @Override
                            public void onFailed(MkdLockResult error) {
                                Log.e(TAG, "onFailed: " + error.getValue());
                                ResponseData responseData = new ResponseData<>(error);
                                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                            }

                            @Override
                            public void onSuccess(Map<String, String> dataMap) {
                                ResponseData responseData = new ResponseData<>(0, "关锁成功");
                                responseData.setData(dataMap);
                                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                            }
                        });
            }
        }).start();

    }


    /**
     * 配置锁片关闭阈值。
     *
     * @param secretKey   当前门锁密钥
     * @param thresholdMv 关闭阈值，单位 mV
     * @param smSecret    当前门锁 SM4 密钥
     * @param uniCallback 操作回调
     */
    @UniJSMethod
    public void configLockCloseThreshold(String secretKey, int thresholdMv, String smSecret, UniJSCallback uniCallback) {
        // thresholdMv is in millivolts. The success payload repeats the device's result flag and
        // the threshold it reports. Library errors pass their code and message through unchanged.
        MkdLockManagerNewer.getInstance().configLockCloseThreshold(secretKey, thresholdMv, smSecret, new OnConfigCloseThresholdListener() {
            @Override
            public void onConfigCloseThreshold(boolean result, int thresholdMv) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", result);
                data.put("thresholdMv", thresholdMv);
                // success can be false inside a code-0 reply, so JS must check data.success and
                // not only the code.
                invokeSuccessCallback(uniCallback, data);
            }

            @Override
            public void onError(int code, String msg) {
                invokeFailureCallback(uniCallback, code, msg);
            }
        });
    }

    /**
     * 读取霍尔标定值。
     */
    @UniJSMethod
    public void readHallCalibrationValues(UniJSCallback uniJSCallback) {
        // Reads the Hall calibration values on a background thread and returns the manager's map
        // unchanged on success.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readHallCalibrationValues(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        uniJSCallback.invokeAndKeepAlive(toJson(new ResponseData<>(error)));
                    }

                    @Override
                    public void onSuccess(java.util.Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 读取锁状态与电量。
     */
    @UniJSMethod
    public void readStatusAndElectricity(UniJSCallback uniJSCallback) {
        // Runs on a background thread. On success the data is the manager's string map, passed
        // without change, and failures carry the MkdLockResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readStatusAndElectricity(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 读取锁片固件版本。
     */
    @UniJSMethod
    public void readFWVersion(UniJSCallback uniJSCallback) {
        // Same background-thread pattern as readStatusAndElectricity, applied to the firmware
        // version read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readFWVersion(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 读取门锁基础信息。
     */
    @UniJSMethod
    public void readLockBasicInfoSuccess(UniJSCallback uniJSCallback) {
        // Same pattern again for the basic lock info read. Only the manager call differs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readLockBasicInfoSuccess(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the unlock count on a background thread and sends the manager's map as data with code
     * 0.
     */
    @UniJSMethod
    public void readUnlockTimes(UniJSCallback uniJSCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readUnlockTimes(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the lock password on a background thread. Unlike its neighbours, it sends back one
     * value rather than the whole map.
     */
    @UniJSMethod
    public void readAXLockPassword(UniJSCallback uniJSCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readAXLockPassword(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        // Only the "password" entry is forwarded. A null map, or a map without
                        // that key, gives null data with code 0.
                        String password = dataMap == null ? null : dataMap.get("password");
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(password);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 配置锁片网络通信参数。
     */
    @UniJSMethod
    public void setAXNetworkParameter(String ip, Integer port, UniJSCallback uniJSCallback) {
        // Sets the IP and port used by the lock for network communication, on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // port is unboxed here, so it must not be null. A null port throws on the
                // background thread before the manager is called, and no callback is sent.
                MkdLockManagerNewer.getInstance().setAXNetworkParameter(ip, port.intValue(), new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 查询锁片网络通信参数。
     */
    @UniJSMethod
    public void readAXNetworkParameter(UniJSCallback uniJSCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readAXNetworkParameter(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 设置锁片 APN 参数，入参为 JSON 字符串，缺失字段按空字符串处理。
     */
    @UniJSMethod
    public void setAXApnParameter(String mkdAXApnInfoJson, UniJSCallback uniJSCallback) {
        // Builds an MkdAXApnInfo from a JSON string on a background thread, then sends it to the
        // lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when the argument is null or empty. getJsonString then returns null
                // for every key, so every APN field becomes an empty string.
                JsonObject apnObject = null;
                try {
                    if (!TextUtils.isEmpty(mkdAXApnInfoJson)) {
                        // Gson is asked for a JsonObject here. JSON that cannot be parsed, or text
                        // that is not an object, ends up in the catch block below.
                        apnObject = new Gson().fromJson(mkdAXApnInfoJson, JsonObject.class);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "setAXApnParameter parse error", e);
                    // On a parse failure the callback receives a fail object and the method
                    // returns, so nothing is sent to the lock.
                    uniJSCallback.invokeAndKeepAlive(ResponseData.fail("APN参数JSON解析失败"));
                    return;
                }
                // Every field is set, and missing or JSON-null keys become "". For example,
                // {"apn":"x"} gives apn "x" and "" for the other six fields.
                MkdAXApnInfo mkdAXApnInfo = new MkdAXApnInfo();
                mkdAXApnInfo.setApnName(emptyIfNull(getJsonString(apnObject, "apnName")));
                mkdAXApnInfo.setApn(emptyIfNull(getJsonString(apnObject, "apn")));
                mkdAXApnInfo.setUserName(emptyIfNull(getJsonString(apnObject, "userName")));
                mkdAXApnInfo.setUserPsw(emptyIfNull(getJsonString(apnObject, "userPsw")));
                mkdAXApnInfo.setAuthType(emptyIfNull(getJsonString(apnObject, "authType")));
                mkdAXApnInfo.setApnType(emptyIfNull(getJsonString(apnObject, "apnType")));
                mkdAXApnInfo.setApnRever1(emptyIfNull(getJsonString(apnObject, "apnRever1")));
                MkdLockManagerNewer.getInstance().setAXApnParameter(mkdAXApnInfo, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 读取锁片 APN 参数。
     */
    @UniJSMethod
    public void readAXApnParameter(UniJSCallback uniJSCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readAXApnParameter(new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        ResponseData responseData = new ResponseData<>(error);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        ResponseData responseData = new ResponseData<>(0, "成功");
                        responseData.setData(dataMap);
                        uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                    }
                });
            }
        }).start();
    }

    /**
     * 监听电子钥匙心跳包。
     */
    @UniJSMethod
    public void setOnElectronicKeyHeartBeatListener(UniJSCallback uniJSCallback) {
        // The callback is stored before registering, so the first heartbeat can already find it.
        this.electronicKeyHeartBeatCallback = uniJSCallback;
        // Each call registers a new manager listener. Every listener reads the same field, so only
        // the latest callback receives heartbeats.
        MkdLockManagerNewer.getInstance().setOnElectronicKeyHeartBeatListener(new OnHeartBeatListener() {
            @Override
            public void onHeartBeat(HeartEntity heartEntity) {
                // The field is read again on every beat, which is how
                // removeElectronicKeyHeartBeatListener takes effect.
                if (electronicKeyHeartBeatCallback != null) {
                    emitElectronicKeyEvent(electronicKeyHeartBeatCallback, "heartbeat", "收到心跳", heartEntity, null, null);
                }
            }
        });
    }

    /**
     * 移除心跳包监听。
     */
    @UniJSMethod
    public void removeElectronicKeyHeartBeatListener() {
        // Only clears the field. The manager listener stays registered, and its beats are dropped
        // by the null check.
        this.electronicKeyHeartBeatCallback = null;
    }

    /**
     * 读取电子钥匙信息。
     */
    @UniJSMethod
    public void readElectronicKeyInfo(String secretKey, UniJSCallback uniJSCallback) {
        // Only a success path exists here, and it returns the ElectronicKeyInfo object wrapped as
        // code-0 data.
        MkdLockManagerNewer.getInstance().readElectronicKeyInfo(secretKey, new OnReadElectKeyInfoListener() {
            @Override
            public void onReadElectKeyInfo(ElectronicKeyInfo electronicKeyInfo) {
                invokeSuccessCallback(uniJSCallback, electronicKeyInfo);
            }
        });
    }

    /**
     * 同步门锁时间，timestampSeconds 不传时按 0 处理。
     */
    @UniJSMethod
    public void syncElectronicKeyTime(Long timestampSeconds, UniJSCallback uniJSCallback) {
        // A missing timestamp becomes 0. The reply repeats the success flag and the timestamp the
        // device reports.
        long electronicKeyTimestampSeconds = timestampSeconds == null ? 0L : timestampSeconds;
        MkdLockManagerNewer.getInstance().syncElectronicKeyTime(electronicKeyTimestampSeconds, new OnSyncTimeListener() {
            @Override
            public void onSyncTime(boolean result, long timestampSeconds) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", result);
                data.put("timestampSeconds", timestampSeconds);
                invokeSuccessCallback(uniJSCallback, data);
            }
        });
    }

    /**
     * 同步门锁音效。
     */
    @UniJSMethod
    public void syncElectronicKeyTone(String toneType, UniJSCallback uniJSCallback) {
        ElectronicKeyToneType electronicKeyToneType;
        // The tone name is checked before the manager is involved. An invalid name never reaches
        // the device.
        try {
            electronicKeyToneType = resolveElectronicKeyToneType(toneType);
        } catch (IllegalArgumentException e) {
            // A blank or unknown tone name is reported with code -1 and the exception message. The
            // manager is not called.
            invokeFailureCallback(uniJSCallback, -1, e.getMessage());
            return;
        }
        MkdLockManagerNewer.getInstance().syncElectronicKeyTone(electronicKeyToneType, new OnSyncElectronicKeyToneListener() {
            @Override
            public void onSyncElectronicKeyTone(boolean result, ElectronicKeyToneType bean) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", result);
                // The reply gives the enum constant name, its value and its display name, all
                // taken from the tone the device confirmed.
                data.put("toneType", bean.name());
                data.put("value", bean.getValue());
                data.put("displayName", bean.getDisplayName());
                invokeSuccessCallback(uniJSCallback, data);
            }

            @Override
            public void onSyncElectronicKeyToneError(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 与门锁交换密钥。
     */
    @UniJSMethod
    public void exchangeElectronicKey(String keyMac, UniJSCallback uniJSCallback) {

        // Exchanges keys with the electronic key identified by keyMac. The returned bytes are sent
        // to JS as uppercase hex text under "exchangeKey".
        MkdLockManagerNewer.getInstance().exchangeElectronicKey(keyMac, new OnExchangeKeyListener() {
            @Override
            public void onExchangeKey(byte[] exchangeKey) {
                Map<String, Object> data = new HashMap<>();
                // For example, the bytes {0x0A, 0xFF} become "0AFF". A null or empty array becomes
                // "".
                data.put("exchangeKey", bytesToHex(exchangeKey));
                invokeSuccessCallback(uniJSCallback, data);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 读取门锁序列号。
     */
    @UniJSMethod
    public void readElectronicKeyLockSN(String keyMac, UniJSCallback uniJSCallback) {
        // Reads the lock serial number through the electronic key. The LockInfo object is returned
        // as data, and library errors pass through with their own code.
        MkdLockManagerNewer.getInstance().readElectronicKeyLockSN(keyMac, new OnReadSerialNoListener() {
            @Override
            public void onReadLockSN(LockInfo lockInfo) {
                invokeSuccessCallback(uniJSCallback, lockInfo);
            }

            @Override
            public void onReadLockSNError(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 读取锁体状态。
     */
    @UniJSMethod
    public void readElectronicKeyLockState(String keyMac, UniJSCallback uniJSCallback) {
        // Only a success path exists here, and it returns the LockStateEntity wrapped as code-0
        // data.
        MkdLockManagerNewer.getInstance().readElectronicKeyLockState(keyMac, new OnReadLockStateListener() {
            @Override
            public void onReadLockState(LockStateEntity lockStateEntity) {
                invokeSuccessCallback(uniJSCallback, lockStateEntity);
            }
        });
    }

    /**
     * 重新启动电子钥匙。
     */
    @UniJSMethod
    public void rebootElectronicKey(String keyMac, UniJSCallback uniJSCallback) {
        // The reply holds only a success flag, delivered in a code-0 envelope.
        MkdLockManagerNewer.getInstance().rebootElectronicKey(keyMac, new OnRebootKeyListener() {
            @Override
            public void onRebootKey(boolean result) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", result);
                invokeSuccessCallback(uniJSCallback, data);
            }
        });
    }

    /**
     * 设置当前电子钥匙 SM4 密钥。
     */
    @UniJSMethod
    public void setElectronicKeySmSecret(String smSecret) {
        // Stores the SM secret in the manager for later electronic-key operations. Nothing is
        // returned.
        MkdLockManagerNewer.getInstance().setElectronicKeySmSecret(smSecret);
    }

    /**
     * 查询门锁协议版本。
     */
    @UniJSMethod
    public void readElectronicKeyLockProtocolVersion(UniJSCallback uniJSCallback) {
        // Queries the lock protocol version. The versionInfo object is returned on success, and on
        // error the library's code and message are returned.
        MkdLockManagerNewer.getInstance().readElectronicKeyLockProtocolVersion(new OnReadLockProtocolVersionListener() {
            @Override
            public void onReadLockProtocolVersion(LockProtocolVersionInfo versionInfo) {
                invokeSuccessCallback(uniJSCallback, versionInfo);
            }

            @Override
            public void onReadLockProtocolVersionError(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 配置电子钥匙关闭阈值。
     */
    @UniJSMethod
    public void configElectronicKeyCloseThreshold(String keyMac, String secretKey, int thresholdMv, String smSecret, UniJSCallback uniJSCallback) {
        // Same reply shape as configLockCloseThreshold, with the key MAC added to pick the
        // electronic key. thresholdMv is in millivolts.
        MkdLockManagerNewer.getInstance().configElectronicKeyCloseThreshold(keyMac, secretKey, thresholdMv, smSecret, new OnConfigCloseThresholdListener() {
            @Override
            public void onConfigCloseThreshold(boolean result, int thresholdMv) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", result);
                data.put("thresholdMv", thresholdMv);
                invokeSuccessCallback(uniJSCallback, data);
            }

            @Override
            public void onError(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 清理日志缓存。
     */
    @UniJSMethod
    public void clearElectronicKeyCacheLog(String keyMac, UniJSCallback uniJSCallback) {
        // The reply holds only the success flag from the device.
        MkdLockManagerNewer.getInstance().clearElectronicKeyCacheLog(keyMac, new OnClearCacheLogListener() {
            @Override
            public void onClearCacheLog(boolean result) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", result);
                invokeSuccessCallback(uniJSCallback, data);
            }
        });
    }

    /**
     * 发送离线授权，入参为 AuthNode 的 JSON 字符串。
     */
    @UniJSMethod
    public void sendElectronicKeyOfflineAuth(String authNodeJson, UniJSCallback uniJSCallback) {
        // A null or empty argument is rejected before any parsing, using a fail object.
        if (TextUtils.isEmpty(authNodeJson)) {
            uniJSCallback.invokeAndKeepAlive(ResponseData.fail("离线授权参数不能为空"));
            return;
        }
        try {
            // Gson maps the JSON fields straight onto AuthNode. Fields missing from the JSON are
            // left at whatever AuthNode's constructor sets.
            AuthNode authNode = new Gson().fromJson(authNodeJson, AuthNode.class);
            MkdLockManagerNewer.getInstance().sendElectronicKeyOfflineAuth(authNode, new OnSendOfflineAuthListener() {
                @Override
                public void onSendResult(boolean result) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("success", result);
                    invokeSuccessCallback(uniJSCallback, data);
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    invokeFailureCallback(uniJSCallback, errorCode, msg);
                }
            });
        } catch (JsonSyntaxException e) {
            // Malformed JSON is reported as a fail object, and nothing is sent to the key.
            uniJSCallback.invokeAndKeepAlive(ResponseData.fail("离线授权参数JSON解析失败"));
        }
    }

    /**
     * 查询离线授权。
     */
    @UniJSMethod
    public void queryElectronicKeyOfflineAuth(Integer authIndex, UniJSCallback uniJSCallback) {
        // A missing index becomes 0. The ManageOfflineAuthResult is returned unchanged as data.
        MkdLockManagerNewer.getInstance().queryElectronicKeyOfflineAuth(authIndex == null ? 0 : authIndex, new OnManageOfflineAuthListener() {
            @Override
            public void onManageOfflineAuthResult(ManageOfflineAuthResult result) {
                invokeSuccessCallback(uniJSCallback, result);
            }

            @Override
            public void onManageOfflineAuthError(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 删除离线授权。
     */
    @UniJSMethod
    public void deleteElectronicKeyOfflineAuth(Integer authIndex, UniJSCallback uniJSCallback) {
        // A missing index becomes 0, the same default as the query, so calling it without an index
        // deletes entry 0.
        MkdLockManagerNewer.getInstance().deleteElectronicKeyOfflineAuth(authIndex == null ? 0 : authIndex, new OnManageOfflineAuthListener() {
            @Override
            public void onManageOfflineAuthResult(ManageOfflineAuthResult result) {
                invokeSuccessCallback(uniJSCallback, result);
            }

            @Override
            public void onManageOfflineAuthError(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 删除所有离线授权。
     */
    @UniJSMethod
    public void deleteAllElectronicKeyOfflineAuth(UniJSCallback uniJSCallback) {
        MkdLockManagerNewer.getInstance().deleteAllElectronicKeyOfflineAuth(new OnManageOfflineAuthListener() {
            @Override
            public void onManageOfflineAuthResult(ManageOfflineAuthResult result) {
                invokeSuccessCallback(uniJSCallback, result);
            }

            @Override
            public void onManageOfflineAuthError(int errorCode, String msg) {
                invokeFailureCallback(uniJSCallback, errorCode, msg);
            }
        });
    }

    /**
     * 通过电子钥匙使用密钥开锁。
     */
    @UniJSMethod
    public void unlockElectronicKeyWithSecretKey(String keyMac, String secretKey, String smSecret, UniJSCallback uniCallback, UniJSCallback progressJSCallback) {
        // Unlike unlockWithSecretKey, this runs on the caller's thread and passes smSecret through
        // unchanged, null included. Progress and result reporting follow the same shape.
        MkdLockManagerNewer.getInstance().unlockElectronicKeyWithSecretKey(keyMac, secretKey, smSecret, new MkdLockManagerProgressListener() {
            @Override
            public void onChargeProgress(int progress) {
                if (progressJSCallback != null) {
                    ResponseData responseData = new ResponseData();
                    responseData.setData(progress);
                    responseData.setCode(0);
                    responseData.setMsg("");
                    progressJSCallback.invokeAndKeepAlive(responseData);
                }
            }

            @Override
            public void onFailed(MkdLockResult error) {
                ResponseData responseData = new ResponseData<>(error);
                uniCallback.invokeAndKeepAlive(toJson(responseData));
            }

            @Override
            public void onSuccess(Map<String, String> dataMap) {
                ResponseData responseData = new ResponseData<>(0, "成功");
                responseData.setData(dataMap);
                uniCallback.invokeAndKeepAlive(toJson(responseData));
            }
        });
    }

    /**
     * 通过电子钥匙使用密钥关锁。
     */
    @UniJSMethod
    public void lockElectronicKeyWithSecretKey(String keyMac, String secretKey, String smSecret, UniJSCallback uniCallback, UniJSCallback progressJSCallback) {
        // Mirrors unlockElectronicKeyWithSecretKey, and the success message is the same "成功".
        MkdLockManagerNewer.getInstance().lockElectronicKeyWithSecretKey(keyMac, secretKey, smSecret, new MkdLockManagerProgressListener() {
            @Override
            public void onChargeProgress(int progress) {
                if (progressJSCallback != null) {
                    ResponseData responseData = new ResponseData();
                    responseData.setData(progress);
                    responseData.setCode(0);
                    responseData.setMsg("");
                    progressJSCallback.invokeAndKeepAlive(responseData);
                }
            }

            @Override
            public void onFailed(MkdLockResult error) {
                ResponseData responseData = new ResponseData<>(error);
                uniCallback.invokeAndKeepAlive(toJson(responseData));
            }

            @Override
            public void onSuccess(Map<String, String> dataMap) {
                ResponseData responseData = new ResponseData<>(0, "成功");
                responseData.setData(dataMap);
                uniCallback.invokeAndKeepAlive(toJson(responseData));
            }
        });
    }

    /**
     * 读取电子钥匙日志缓存。
     */
    @UniJSMethod
    public void readElectronicKeyCacheLog(String keyMac, UniJSCallback uniJSCallback) {
        // Streams the log cache as events on one kept-alive callback. There are "data" events
        // carrying LogNode lists, "progress", then "finish" or "error".
        MkdLockManagerNewer.getInstance().readElectronicKeyCacheLog(keyMac, new OnReadCacheLogListener() {
            @Override
            public void onReadCacheLog(List<LogNode> arrayList) {
                emitElectronicKeyEvent(uniJSCallback, "data", "收到日志", arrayList, null, null);
            }

            @Override
            public void onReadCacheLogProgress(int index) {
                // The progress index travels in current, and total stays null because the listener
                // gives no total.
                emitElectronicKeyEvent(uniJSCallback, "progress", "读取中", null, index, null);
            }

            @Override
            public void onReadCacheLogFinish() {
                emitElectronicKeyEvent(uniJSCallback, "finish", "读取完成", null, null, null);
            }

            @Override
            public void onReadCacheLogError(int errorCode, String msg) {
                // Error events carry the library errorCode in current while code stays 0. JS has
                // to branch on the event name to find it.
                emitElectronicKeyEvent(uniJSCallback, "error", msg, null, errorCode, null);
            }
        });
    }

    /**
     * 查询所有离线授权。
     */
    @UniJSMethod
    public void queryAllElectronicKeyOfflineAuth(UniJSCallback uniJSCallback) {
        // Streams offline authorisations as events. There is one "data" event per result,
        // "progress" with now and total, and "finish" with the full AuthNode list.
        MkdLockManagerNewer.getInstance().queryAllElectronicKeyOfflineAuth(new OnManageOfflineAuthListener() {
            @Override
            public void onManageOfflineAuthResult(ManageOfflineAuthResult result) {
                emitElectronicKeyEvent(uniJSCallback, "data", "收到授权", result, null, null);
            }

            @Override
            public void onManageOfflineAuthProgress(int now, int total) {
                // For example, now 3 and total 10 arrive as current 3 and total 10.
                emitElectronicKeyEvent(uniJSCallback, "progress", "查询中", null, now, total);
            }

            @Override
            public void onManageOfflineAuthFinish(List<AuthNode> result) {
                // The finish event carries the full list once more, so JS can use that alone and
                // ignore the separate data events.
                emitElectronicKeyEvent(uniJSCallback, "finish", "查询完成", result, null, null);
            }

            @Override
            public void onManageOfflineAuthError(int errorCode, String msg) {
                emitElectronicKeyEvent(uniJSCallback, "error", msg, null, errorCode, null);
            }
        });
    }

    /**
     * 升级电子钥匙固件。
     */
    @UniJSMethod
    public void upgradeElectronicKeyFirmware(String filePath, UniJSCallback uniJSCallback) {
        // The path is checked before the manager is involved. An empty path or a missing file is
        // rejected at once.
        if (TextUtils.isEmpty(filePath)) {
            uniJSCallback.invokeAndKeepAlive(ResponseData.fail("固件文件路径不能为空"));
            return;
        }
        File file = new File(filePath);
        // Directories are rejected as well as missing paths, because isFile must be true.
        if (!file.exists() || !file.isFile()) {
            uniJSCallback.invokeAndKeepAlive(ResponseData.fail("固件文件不存在"));
            return;
        }
        // The OTA stream sends "enterOtaMode", then "progress" with now and total, then either
        // "success" or "error".
        MkdLockManagerNewer.getInstance().upgradeElectronicKeyFirmware(file, new OnOtaUpgradeListener() {
            @Override
            public void onEnterOtaMode() {
                emitElectronicKeyEvent(uniJSCallback, "enterOtaMode", "进入OTA模式", null, null, null);
            }

            @Override
            public void onProgress(int now, int total) {
                emitElectronicKeyEvent(uniJSCallback, "progress", "升级中", null, now, total);
            }

            @Override
            public void onSuccess() {
                emitElectronicKeyEvent(uniJSCallback, "success", "升级成功", null, null, null);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // As with the other event streams, the error code is placed in current and code
                // remains 0.
                emitElectronicKeyEvent(uniJSCallback, "error", msg, null, errorCode, null);
            }
        });
    }

    /**
     * 读取 MCU 状态。
     * UniApp 调用方式：
     * mkdNfcLockModule.readMCUStatus((res) => {})
     */
    @UniJSMethod
    public void readMCUStatus(UniJSCallback uniJSCallback) {
        // Reads the MCU status on a background thread. Unlike the similar reads, it tolerates a
        // null callback on both paths.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MkdLockManagerNewer.getInstance().readMCUStatus(4, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult error) {
                        Log.e(TAG, "onFailed: " + error.getValue());
                        // Failures are written out field by field as the error key and value,
                        // which builds the same kind of envelope that ResponseData(error) builds
                        // elsewhere.
                        if (uniJSCallback != null) {
                            ResponseData responseData = new ResponseData<>();
                            responseData.setCode(error.getKey());
                            responseData.setMsg(error.getValue());
                            uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                        }
                    }

                    @Override
                    public void onSuccess(Map<String, String> dataMap) {
                        if (uniJSCallback != null) {
                            ResponseData responseData = new ResponseData<>(0, "MCU已启动");
                            responseData.setData(dataMap);
                            uniJSCallback.invokeAndKeepAlive(toJson(responseData));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 订阅门锁上报：成功时回调 "0"，失败时回调 "1"。
     */
    @UniJSMethod
    public void regisMkdLockReportListener(UniJSCallback successCallback) {
        // Subscribes to lock reports and sends a plain string instead of an envelope. The report
        // map is dropped, so JS learns only whether each report succeeded.
        MkdLockManagerNewer.getInstance().regisMkdLockReportListener(new MkdLockManagerListener() {

            @Override
            public void onFailed(MkdLockResult error) {
                // Every failed report sends "1", and every successful report sends "0".
                successCallback.invokeAndKeepAlive("1");
            }

            @Override
            public void onSuccess(Map<String, String> dataMap) {
                successCallback.invokeAndKeepAlive("0");
            }
        });
    }

    /**
     * 获取锁片系统时间。
     */
    @UniJSMethod
    public void getSystemClockTime(UniJSCallback uniJSCallback) {
        MkdLockManagerNewer.getInstance().getSystemClockTime(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult error) {
                Log.e(TAG, "onFailed: " + error.getValue());
                ResponseData responseData = new ResponseData<>(error);
                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
            }

            @Override
            public void onSuccess(Map<String, String> dataMap) {
                // Only the "time" entry is forwarded. The map is read without a null check, so the
                // manager must supply one.
                String time = dataMap.get("time");
                ResponseData responseData = new ResponseData<>(0, "成功");
                responseData.setData(time);
                uniJSCallback.invokeAndKeepAlive(toJson(responseData));
            }
        });
    }

    /**
     * 取消订阅上报数据。
     */
    @UniJSMethod
    public void unRegisMkdLockReportListener() {
        // Reverses regisMkdLockReportListener on the manager side. The JS callback is not told.
        MkdLockManagerNewer.getInstance().unRegisMkdLockReportListener();
    }

    /**
     * Foreground dispatch is switched on each time the activity resumes and off each time it
     * pauses. Android allows it only while the activity is in the foreground, and this pairing
     * keeps that rule.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.e(TAG, "onActivityResume");
        MkdLockManagerNewer.getInstance().enableForegroundDispatch((Activity) mUniSDKInstance.getContext());
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.e(TAG, "onActivityPause");
        // Dispatch is disabled before the activity leaves the foreground, so tags scanned while
        // paused are not sent to it.
        MkdLockManagerNewer.getInstance().disableForegroundDispatch((Activity) mUniSDKInstance.getContext());

    }

    /**
     * Builds the standard success envelope with code 0 and message "成功" around any object, then
     * sends it as a JSON string.
     */
    private void invokeSuccessCallback(UniJSCallback uniCallback, Object data) {
        ResponseData responseData = new ResponseData<>(0, "成功");
        responseData.setData(data);
        uniCallback.invokeAndKeepAlive(toJson(responseData));
    }

    /**
     * Builds a failure envelope from the library's own code and message with no data, then sends
     * it as a JSON string.
     */
    private void invokeFailureCallback(UniJSCallback uniCallback, int code, String msg) {
        ResponseData responseData = new ResponseData<>();
        responseData.setCode(code);
        responseData.setMsg(msg);
        uniCallback.invokeAndKeepAlive(toJson(responseData));
    }

    /**
     * Short form used by all event streams. The code is always 0, so success and error events
     * differ only by eventType.
     */
    private void emitElectronicKeyEvent(UniJSCallback uniCallback, String eventType, String msg, Object data, Integer current, Integer total) {
        emitElectronicKeyEvent(uniCallback, eventType, msg, data, 0, current, total);
    }

    /**
     * Fills an event envelope with code, event name, message, data and the optional current and
     * total counters, then serialises it with Gson. Null counters are left out of the JSON,
     * because Gson skips null fields by default.
     */
    private void emitElectronicKeyEvent(UniJSCallback uniCallback, String eventType, String msg, Object data, int code, Integer current, Integer total) {
        ElectronicKeyEventResponseData responseData = new ElectronicKeyEventResponseData<>();
        responseData.setCode(code);
        responseData.setEvent(eventType);
        responseData.setMsg(msg);
        responseData.setData(data);
        responseData.setCurrent(current);
        responseData.setTotal(total);
        uniCallback.invokeAndKeepAlive(toJson(responseData));
    }

    /**
     * Turns bytes into uppercase hex text with two characters per byte, so the builder is sized to
     * twice the array length.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Negative bytes are formatted as unsigned values, so (byte) -1 becomes "FF" and not a
            // signed value.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * A new Gson is created on each call, so no serialiser state is shared between the threads
     * that call this.
     */
    private static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * Converts a tone name from JS into the enum. It throws IllegalArgumentException for blank or
     * unknown names, which syncElectronicKeyTone catches and reports.
     */
    static ElectronicKeyToneType resolveElectronicKeyToneType(String toneType) {
        if (toneType == null || toneType.trim().isEmpty()) {
            // Null, empty and whitespace-only names are rejected here with a readable message.
            throw new IllegalArgumentException("音效类型不能为空");
        }
        // LOCK_FAILED_TONE is matched by explicit string comparison before the general lookup.
        if ("LOCK_FAILED_TONE".equals(toneType)) {
            return ElectronicKeyToneType.LOCK_FAILED_TONE;
        }
        // valueOf matches the exact, case-sensitive, untrimmed name. For example,
        // "lock_failed_tone" or " X" throws IllegalArgumentException.
        return ElectronicKeyToneType.valueOf(toneType);
    }

    /**
     * Reads a string member from a JsonObject that may be absent. It returns null for a null
     * object, a missing key or an explicit JSON null.
     */
    private static String getJsonString(JsonObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
            return null;
        }
        // Primitive values are converted to text. For example, a number 5 gives "5" and true gives
        // "true".
        return jsonObject.get(key).getAsString();
    }

    /**
     * Turns null into "", so a missing APN field is still sent as an empty string.
     */
    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
