/*
 * Exposes lock hardware to a uni-app JavaScript page. Each bridge method drives either a Bluetooth
 * lock through one shared ZnsBleLock, or an NFC lock through one of two back ends chosen by a
 * factory string. Bluetooth calls need bleLockInit first, and connecting by address reuses the
 * device list cached by the latest searchLock. NFC calls need nfcLockInit for the chosen factory
 * and a tag captured by nfcOnTagEvent, because openLock and getStatus act on lastFindTag. Results
 * reach JavaScript as SuccessEvent, FailedEvent, ProgressEvent or TagEvent through callbacks kept
 * alive for repeated use, and NFC work runs on a new thread that posts every reply back to the UI
 * thread.
 */
package com.milalia.lock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.milalia.lock.LockEvent.FailedEvent;
import com.milalia.lock.LockEvent.ProgressEvent;
import com.milalia.lock.LockEvent.SuccessEvent;
import com.milalia.lock.LockEvent.TagEvent;
import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.listener.MkdNfcConnectStatusListener;
import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothDeviceModel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance holds the lock state for its page. The fields below are shared between the bridge
 * calls and the callbacks and worker threads those calls start.
 */
public class LockModule extends UniModule {

    /**
     * Factory keys compared with equals in nfcLockInit, openLock and getStatus. Any other string
     * matches neither branch, so that call does nothing and its callback never fires.
     */
    public static final String MEIKAI = "MeiKai";
    public static final String MAKEID = "MakeId";

    /**
     * Devices from the latest search result. The list is replaced whole on each result and cleared
     * on any failed connect, which sends bleLockConnect down its connect-by-address path.
     */
    List<BluetoothDeviceModel> lockSearchHistory = new ArrayList<>();

    /**
     * Created by nfcLockInit for MEIKAI and dropped again if its init fails, so a repeated init
     * after a successful one reports success without running init again.
     */
    ZnsNfcLock znsNfcLock;
    /**
     * Created once by nfcLockInit for MAKEID, with the same single-creation rule as znsNfcLock.
     */
    MakeIdNfcLock makeIdNfcLock;
    /**
     * Tag read from the activity intent by the most recent nfcOnTagEvent. It may be null, and then
     * openLock and getStatus fail at once with a FailedEvent.
     */
    Tag lastFindTag;
    /**
     * Holds the connect state reported by MkdLockManager for the latest NfcV tag.
     */
    boolean makeIdConnect = false;

    /**
     * Static, so every module instance sees the same value. In this class it is read by
     * getOutSideTagId and reset to empty by nfcDestroy.
     */
    public static  String TAG_ID = "";

    /**
     * Null until bleLockInit runs, and every Bluetooth method checks it first.
     */
    ZnsBleLock znsBleLock;

    /**
     * Reports the device API level as a plain integer, for example 29 on Android 10.
     */
    @UniJSMethod
    public void getSdkVersion(UniJSCallback callback) {
        callback.invokeAndKeepAlive(Build.VERSION.SDK_INT);
    }

    /**
     * Sends the current static TAG_ID, which is the empty string after the host activity has been
     * destroyed.
     */
    @UniJSMethod
    public void getOutSideTagId(UniJSCallback callback) {
        callback.invokeAndKeepAlive(TAG_ID);
    }



    /**
     * Builds and initialises the Bluetooth lock when none is kept, and the context must be an
     * Activity or the cast throws. The object is dropped if init fails, so a later call runs init
     * again, and otherwise any later call answers success straight away.
     */
    @UniJSMethod
    public void bleLockInit(final UniJSCallback callback) {
        if (znsBleLock == null) {
            znsBleLock = new ZnsBleLock();
            znsBleLock.init((Activity) mUniSDKInstance.getContext(), new IBleAction.IInitResult() {
                @Override
                public void initResult(boolean result) {
                    if (result) {
                        callback.invokeAndKeepAlive(new SuccessEvent());
                    } else {
                        znsBleLock = null;
                        callback.invokeAndKeepAlive(new FailedEvent("初始化失败"));
                    }
                }
            });
        } else {
            callback.invokeAndKeepAlive(new SuccessEvent());
        }
    }

    /**
     * Before init this returns without touching the callback. Each search result the lock reports
     * is sent to the same kept-alive callback, so one call can produce several replies.
     */
    @UniJSMethod
    public void searchLock(final UniJSCallback callback) {
        if (znsBleLock == null) {
            return;
        }
        znsBleLock.searchLock(new ZnsBleLock.IFindLock() {
            @Override
            public void result(List<BluetoothDeviceModel> list) {
                // The cache is replaced, not merged, so bleLockConnect only sees devices from the
                // newest result.
                lockSearchHistory.clear();
                lockSearchHistory.addAll(list);

                // LinkedHashSet drops repeated addresses but keeps first-seen order. The message
                // is the set's toString, a bracketed comma-separated list such as "[A, B]".
                Set<String> resultSet = new LinkedHashSet<String>();
                for (BluetoothDeviceModel model:list) {
                    resultSet.add(model.getBluetoothDevice().getAddress());
                }
                SuccessEvent successEvent = new SuccessEvent();
                successEvent.message = resultSet.toString();

                callback.invokeAndKeepAlive(successEvent);
            }
        });
    }

    @UniJSMethod
    public void stopSearchLock() {
        if (znsBleLock == null) {
            return;
        }
        znsBleLock.stopSearchLock();
    }


        /**
         * Connects by address and prefers a cached search result: a match goes to forceConnect
         * with the cached model, and otherwise connectBle gets the raw address. Either path clears
         * the whole cache on failure, so a retry with the same address uses connectBle until a new
         * search fills the cache again.
         */
        @UniJSMethod
    public void bleLockConnect(String address, final UniJSCallback callback) {
        Log.d("LockModule","调用UNI接口bleLockConnect");
        if (znsBleLock == null) {
            callback.invokeAndKeepAlive(new FailedEvent("未初始化"));
            return;
        }
        // Records whether any cached device matched, which decides if the connect-by-address
        // fallback below runs.
        boolean flag = false;
        Log.d("LockModule","查找搜索缓存");
        for (BluetoothDeviceModel model:lockSearchHistory) {
            if(model.getBluetoothDevice().getAddress().equals(address)) {
                Log.d("LockModule","存在搜索缓存，硬连接" + address);
                flag = true;
                znsBleLock.forceConnect(model, new IBleAction.IConnectResult() {
                    @Override
                    public void connectResult(boolean result, String message) {
                        if (result) {
                            callback.invokeAndKeepAlive(new SuccessEvent());
                        } else {
                            lockSearchHistory.clear();
                            Log.d("LockModule","清除搜索缓存");
                            // The back end's message is joined to the suffix directly, with no
                            // separator between them.
                            callback.invokeAndKeepAlive(new FailedEvent(message + "连接失败"));
                        }
                    }
                });
            }
        }
        // This is reached only when no cached model had the address, for example after a failed
        // connect emptied the cache.
        if (!flag){
            Log.d("LockModule","不存在缓存，搜索连接" + address);
            znsBleLock.connectBle(address, new IBleAction.IConnectResult() {
                @Override
                public void connectResult(boolean result, String message) {
                    if (result) {
                        callback.invokeAndKeepAlive(new SuccessEvent());
                    } else {
                        lockSearchHistory.clear();
                        Log.d("LockModule","清除搜索缓存");
                        callback.invokeAndKeepAlive(new FailedEvent(message + "连接失败"));
                    }
                }
            });
        }

    }

    /**
     * Needs init and a live connection, and otherwise sends a FailedEvent with no message. On the
     * connected path the password is passed to openLockByBle, and this method itself invokes
     * nothing on the callback.
     */
    @UniJSMethod
    public void bleOpenLock(String lockPass, final UniJSCallback callback) {
        if (znsBleLock == null) {
            callback.invokeAndKeepAlive(new FailedEvent());
            return;
        }
        if (!znsBleLock.isConnected()) {
            callback.invokeAndKeepAlive(new FailedEvent());
            return;
        }
        znsBleLock.openLockByBle(lockPass);
    }

    /**
     * Each power and status report from a connected lock becomes a SuccessEvent carrying both
     * integers. The kept-alive callback lets every later report reach the same JavaScript
     * function.
     */
    @UniJSMethod
    public void bleSetPowerAndStatusListener(final UniJSCallback callback) {
        if (znsBleLock == null) {
            callback.invokeAndKeepAlive(new FailedEvent());
            return;
        }
        if (!znsBleLock.isConnected()) {
            callback.invokeAndKeepAlive(new FailedEvent());
            return;
        }
        znsBleLock.setPowerAndStatusListener(new IBleAction.IPowerStatusResult() {
            @Override
            public void powerStatusResult(int power, int status) {
                SuccessEvent successEvent = new SuccessEvent();
                successEvent.power = power;
                successEvent.status = status;
                callback.invokeAndKeepAlive(successEvent);
            }
        });
    }

    /**
     * Silently ignored unless the lock is initialised and connected, so calling it twice is
     * harmless.
     */
    @UniJSMethod
    public void bleDisconnect() {
        if (znsBleLock == null) {
            return;
        }
        if (!znsBleLock.isConnected()) {
            return;
        }
        znsBleLock.disconnect();
    }

    /**
     * Gives three replies: FailedEvent with a message when not initialised, FailedEvent without
     * one when disconnected, and SuccessEvent when connected.
     */
    @UniJSMethod
    public void bleIsConnected(final UniJSCallback callback) {
        if (znsBleLock == null) {
            callback.invokeAndKeepAlive(new FailedEvent("未初始化"));
            return;
        }
        if (znsBleLock.isConnected()) {
            callback.invokeAndKeepAlive(new SuccessEvent());
        } else {
            callback.invokeAndKeepAlive(new FailedEvent());
        }
    }

    /**
     * Same three-way reply as bleIsConnected, but about a connection attempt still in progress.
     */
    @UniJSMethod
    public void bleIsConnecting(final UniJSCallback callback) {
        if (znsBleLock == null) {
            callback.invokeAndKeepAlive(new FailedEvent("未初始化"));
            return;
        }
        if (znsBleLock.isConnecting()) {
            callback.invokeAndKeepAlive(new SuccessEvent());
        } else {
            callback.invokeAndKeepAlive(new FailedEvent());
        }
    }


    /**
     * Initialises the back end named by factory, each one until its init succeeds, and passes
     * appId and the secret only to that back end's init. The factory must be non-null because
     * equals is called on it, and the context must be an Activity. As with bleLockInit, a back
     * end whose init failed is dropped, so a later call runs init again.
     */
    @UniJSMethod
    public void nfcLockInit(final String factory, String appId, String appSercrite, final UniJSCallback callback) {
        Log.e("LockModule", "nfcLockInit:factory-"+factory+";appid-"+appId+";");
        if (factory.equals(MEIKAI)) {
            Log.e("LockModule", "进入初始化每开");
            if (znsNfcLock == null) {
                Log.e("LockModule", "每开开始初始化");
                znsNfcLock = new ZnsNfcLock();
                znsNfcLock.init((Activity) mUniSDKInstance.getContext(), appId, appSercrite, new INfcAction.IInitResult() {
                    @Override
                    public void initResult(boolean result) {
                        if (result) {
                            callback.invokeAndKeepAlive(new SuccessEvent());
                        } else {
                            znsNfcLock = null;
                            callback.invokeAndKeepAlive(new FailedEvent("初始化失败"));
                        }
                        Log.e("LockModule", "每开"+result);
                    }
                });
            } else {
                callback.invokeAndKeepAlive(new SuccessEvent());
                Log.e("LockModule", "每开已经初始化过了");
            }
        } else if (factory.equals(MAKEID)) {
            Log.e("LockModule", "进入初始化品胜");
            if (makeIdNfcLock == null) {
                Log.e("LockModule", "品胜开始初始化");
                makeIdNfcLock = new MakeIdNfcLock();
                makeIdNfcLock.init((Activity) mUniSDKInstance.getContext(), appId, appSercrite, new INfcAction.IInitResult() {
                    @Override
                    public void initResult(boolean result) {
                        if (result) {
                            callback.invokeAndKeepAlive(new SuccessEvent());
                        } else {
                            makeIdNfcLock = null;
                            callback.invokeAndKeepAlive(new FailedEvent("初始化失败"));
                        }
                        Log.e("LockModule", "品胜"+result);
                    }
                });
            } else {
                callback.invokeAndKeepAlive(new SuccessEvent());
                Log.e("LockModule", "品胜已经初始化过了");
            }
        }
    }

    /**
     * Reads the tag carried by the activity's current Intent, stores it in lastFindTag and reports
     * a TagEvent. NfcV tags, judged only by the first entry of the tech list, are connected
     * through MkdLockManager and reported with the connect result. Any other tag is reported as
     * connected without being connected here.
     */
    @UniJSMethod
    public void nfcOnTagEvent(final UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        Tag findTag = ((Activity)mUniSDKInstance.getContext()).getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if(findTag != null){
            // The id bytes are turned into a String only for this log line.
            Log.e("LocModule", "findTag = " + new String(findTag.getId()));
        } else {
            Log.e("LocModule", "findTag = null");
        }
        lastFindTag = findTag;

        // With no tag in the intent, getTechList is called on null and the catch reports
        // TagEvent(null, false). Any other exception in this block is also reported as not
        // connected.
        try {
            if (findTag.getTechList()[0].equals("android.nfc.tech.NfcV")) {
                MkdLockManagerNewer.getInstance().connectTag(lastFindTag, new MkdNfcConnectStatusListener() {
                    @Override
                    public void connectStatus(boolean connected) {
                        // Stored before replying so the field already matches the state carried by
                        // the event.
                        makeIdConnect = connected;

                        callback.invokeAndKeepAlive(new TagEvent(lastFindTag, connected));
                    }
                });
            } else {
                callback.invokeAndKeepAlive(new TagEvent(lastFindTag, true));
            }
        } catch (Exception e) {
            callback.invokeAndKeepAlive(new TagEvent(lastFindTag, false));
        }
    }

    /**
     * Only clears the static TAG_ID. The lock objects, the cached tag and the search cache stay as
     * they are.
     */
    public void nfcDestroy() {
        Log.e("LockModule", "nfcDestroy->>>>>>>>>>>>>>>>>>");
        TAG_ID = "";
    }

    /**
     * Runs when the host activity is destroyed, so the next page starts with an empty TAG_ID.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        nfcDestroy();
    }

    /**
     * Runs on a new thread so the NFC exchange does not block the bridge call, and each reply is
     * posted back with runOnUiThread. The back end is chosen by factory and needs its nfcLockInit
     * and a tag from nfcOnTagEvent, and otherwise a single FailedEvent is sent. ProgressEvents can
     * come before the final SuccessEvent or FailedEvent, all on the same kept-alive callback.
     * retryTimes is passed through unchanged.
     */
    @UniJSMethod
    public void openLock(final String factory, final String userId, final String devId, final int retryTimes, final UniJSCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.e("LockModule", "openLock->>>>>>>>>>>>>>>>>>");

                if (factory.equals(MEIKAI)) {
                    Log.e("LockModule", "openLock->>>>>>>>>>>>>>>>>>" + factory);
                    // Checked inside the worker thread, so it sees the fields as they are when the
                    // thread runs, not as they were when openLock was called.
                    if (znsNfcLock == null || lastFindTag == null) {
                        Log.e("LockModule", "znsNfcLcok->null  or lastFindTag->null");
                        mUniSDKInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.invokeAndKeepAlive(new FailedEvent());
                            }
                        });
                        return;
                    }
                    Log.e("LockModule", "openLock " + factory + ":start");
                    Log.e("LockModule", "openLock param:" + factory + "," + userId + "," + devId + "," + retryTimes + "," + callback);
                    // Each reply below is re-posted to the UI thread whichever thread the back end
                    // calls back on.
                    znsNfcLock.openLock(userId, devId, lastFindTag, retryTimes, new INfcAction.IOpenResult() {
                        @Override
                        public void openResult(boolean result, final String message) {
                            if (result) {
                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(new SuccessEvent());
                                    }
                                });
                            } else {
                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(new FailedEvent(message));
                                    }
                                });
                            }
                            Log.e("LockModule", "openLock " + factory + ":" + result);
                        }

                        @Override
                        public void openProgress(final String progressMessage, int percent) {
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(new ProgressEvent(progressMessage));
                                }
                            });
                            Log.e("LockModule", "openLock progress:" + progressMessage);
                        }
                    });
                } else if (factory.equals(MAKEID)) {
                    Log.e("LockModule", "openLock->>>>>>>>>>>>>>>>>>" + factory);
                    if (makeIdNfcLock == null || lastFindTag == null) {
                        Log.e("LockModule", "makeIdNfcLcok->null  or lastFindTag->null");
                        mUniSDKInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.invokeAndKeepAlive(new FailedEvent());
                            }
                        });
                        return;
                    }
                    Log.e("LockModule", "openLock " + factory + ":start");
                    Log.e("LockModule", "openLock param:" + factory + "," + userId + "," + devId + "," + retryTimes + "," + callback);
                    makeIdNfcLock.openLock(userId, devId, lastFindTag, retryTimes, new INfcAction.IOpenResult() {
                        @Override
                        public void openResult(boolean result, final String message) {
                            if (result) {
                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(new SuccessEvent());
                                    }
                                });
                            } else {
                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(new FailedEvent(message));
                                    }
                                });
                            }
                            Log.e("LockModule", "openLock " + factory + ":" + result);
                        }

                        @Override
                        public void openProgress(final String progressMessage, int percent) {
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(new ProgressEvent(progressMessage));
                                }
                            });
                            Log.e("LockModule", "openLock progress:" + progressMessage);
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Uses the same thread, checks and UI-thread reply path as openLock, but asks the back end for
     * the lock state. Success and failure events both carry the back end's message and status
     * code, and the level argument is dropped.
     */
    @UniJSMethod
    public void getStatus(final String factory, final String userId, final String devId, final int retryTimes, final UniJSCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.e("LockModule", "getStatus->>>>>>>>>>>>>>>>>>");
                if (factory.equals(MEIKAI)) {
                    Log.e("LockModule", "getStatus->>>>>>>>>>>>>>>>>>" + factory);
                    if (znsNfcLock == null || lastFindTag == null) {
                        Log.e("LockModule", "znsNfcLcok->null  or lastFindTag->null");
                        mUniSDKInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.invokeAndKeepAlive(new FailedEvent());
                            }
                        });
                        return;
                    }
                    Log.e("LockModule", "getStatus " + factory + ":start");
                    Log.e("LockModule", "getStatus param:" + factory + "," + userId + "," + devId + "," + retryTimes);
                    znsNfcLock.getStatus(userId, devId, lastFindTag, retryTimes, new INfcAction.IStatusResult() {
                        @Override
                        public void statusResult(boolean result, int status, String message, int level) {
                            if (result) {
                                // The event is filled before posting, so the UI-thread runnable
                                // only sends a finished object.
                                final SuccessEvent successEvent = new SuccessEvent();
                                successEvent.message = message;
                                successEvent.status = status;

                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(successEvent);
                                    }
                                });

                            } else {
                                final FailedEvent failedEvent =  new FailedEvent();
                                failedEvent.message = message;
                                failedEvent.status = status;

                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(failedEvent);
                                    }
                                });

                            }
                            Log.e("LockModule", "getStatus " + factory + ":" + result);
                        }

                        @Override
                        public void statusProgress(final String progressMessage) {
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(new ProgressEvent(progressMessage));
                                }
                            });
                            Log.e("LockModule", "getStatus progress:" + progressMessage);
                        }
                    });
                } else if (factory.equals(MAKEID)) {
                    Log.e("LockModule", "getStatus->>>>>>>>>>>>>>>>>>" + factory);
                    if (makeIdNfcLock == null || lastFindTag == null) {
                        Log.e("LockModule", "makeIdNfcLcok->null  or lastFindTag->null");
                        mUniSDKInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                callback.invokeAndKeepAlive(new FailedEvent());
                            }
                        });
                        return;
                    }
                    Log.e("LockModule", "getStatus " + factory + ":start");
                    Log.e("LockModule", "getStatus param:" + factory + "," + userId + "," + devId + "," + retryTimes);
                    makeIdNfcLock.getStatus(userId, devId, lastFindTag, retryTimes, new INfcAction.IStatusResult() {
                        @Override
                        public void statusResult(boolean result, int status, String message, int level) {
                            if (result) {
                                final SuccessEvent successEvent = new SuccessEvent();
                                successEvent.message = message;
                                successEvent.status = status;

                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(successEvent);
                                    }
                                });

                            } else {
                                final FailedEvent failedEvent =  new FailedEvent();
                                failedEvent.message = message;
                                failedEvent.status = status;

                                mUniSDKInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.invokeAndKeepAlive(failedEvent);
                                    }
                                });

                            }
                            Log.e("LockModule", "getStatus " + factory + ":" + result);
                        }

                        @Override
                        public void statusProgress(final String progressMessage) {
                            mUniSDKInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.invokeAndKeepAlive(new ProgressEvent(progressMessage));
                                }
                            });
                            Log.e("LockModule", "getStatus progress:" + progressMessage);
                        }
                    });
                }
            }
        }).start();



    }

    /**
     * Sends the device's line number through the callback. The empty string is sent only when
     * READ_SMS, READ_PHONE_NUMBERS and READ_PHONE_STATE are all denied, so holding any one of them
     * is enough to reach getLine1Number. Whatever that call returns is passed on unchanged.
     */
    @UniJSMethod
    public void getPhoneNumber(UniJSCallback callback) {

        Context context = mUniSDKInstance.getContext();
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        //获取本机号码
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            callback.invokeAndKeepAlive("");
            return;
        }
        callback.invokeAndKeepAlive(telephonyManager.getLine1Number());
    }
}
