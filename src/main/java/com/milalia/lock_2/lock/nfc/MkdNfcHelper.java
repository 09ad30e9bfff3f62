/*
 * Drives the phone's NFC link to a family of electronic padlocks. It captures tags through Android
 * foreground dispatch, connects one shared tag, and runs each lock operation as a chain of nested
 * callbacks over blocking transceive calls. Nearly every public operation first passes through
 * setWorkMode, then sends commands through sendCommand, which retries empty or error replies and
 * hands the raw bytes to a listener. The serial number stored in LockConfig by
 * readLockBasicInfoSuccess later chooses command sets, timings, charge thresholds and which
 * open/close flow runs. Retry budgets are static counters that callers reset before each polling
 * loop, so two operations running at once would consume each other's budgets.
 */
package com.milalia.lock_2.lock.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.text.TextUtils;

import com.milalia.blelibrary.utils.StringUtils;
import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.hall.HallCalibrationParser;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.listener.MkdNfcConnectStatusListener;
import com.milalia.lock_2.listener.MkdNfcSendCommandListener;
import com.milalia.lock_2.lock.nfc.constant.LockConfig;
import com.milalia.lock_2.lock.nfc.tag.MkdTag;
import com.milalia.lock_2.lock.reader.command.MkdNfcCommand;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.pl56fl23.Pl56Fl23OperationRouter;
import com.milalia.lock_2.pl56fl23.Pl56Fl23PhoneNfcResponseNormalizer;
import com.milalia.lock_2.pl56fl23.Pl56Fl23SecureLockCodec;
import com.milalia.lock_2.pl56fl23.Pl56Fl23SecureResponseGate;
import com.milalia.lock_2.pl56fl23.Pl56Fl23SecureTiming;
import com.milalia.lock_2.pl56fl23.Pl56Fl23StatusCache;
import com.milalia.lock_2.status.NfcMcuStartPoller;
import com.milalia.lock_2.status.Pl56Fl23StatusParser;
import com.milalia.lock_2.util.ContextUtils;
import com.milalia.mkdelectronickeylib.listener.OnConfigCloseThresholdListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.milalia.lock_2.util.MkdNfcConvertUtils.asciiToString;
import static com.milalia.lock_2.util.MkdNfcConvertUtils.bytes2HexString;
import static com.milalia.lock_2.util.MkdNfcConvertUtils.bytesSwap;
import static com.milalia.lock_2.util.MkdNfcConvertUtils.hexStringToDecString;

/**
 * Only one instance exists, reached through getInstance. The connected tag, the dispatch objects
 * and most retry counters are static. The per-operation flags, such as sendUnlock, the MCU
 * baseline and the status-read listener, are instance fields. With a single instance, both kinds
 * behave as process-wide shared state.
 */
public class MkdNfcHelper {

    /**
     * Replaced by the argument of every getInstance call, so it holds whichever context was passed
     * most recently.
     */
    private static Context context;
    /**
     * Remaining re-reads for the charge-wait loops readElectricityAndCharge and
     * readElectricityAndChargeNew. Each below-threshold reading decrements it, and a loop fails
     * once it drops below zero, so starting from 200 allows 201 readings. The loops never restore
     * it themselves, so callers assign 200 (or 100) before or after each loop.
     */
    private static int CHECK_ELECTRICITY_TIMES = 100;
    //检查密码状态超时次数
    private static int CHECK_PWD_TIMES = 15;
    private static int CHECK_SN = 20;
    //发送指令重试次数
    private static int SEND_COMMAND_TIMES = 100;
    //检查超时
    private static int CHECK_TIMEOUT_TIMES = 3;
    /**
     * The one connected tag used by every command. connectTag replaces it, and loops fetch it
     * again through getMkdTag on each round, so a new connection takes over any loop still
     * running.
     */
    private static MkdTag sMkdTag;
    /**
     * Budget for the confirmation loops checkUnlockStatus, checkLockStatus and checkResetStatus.
     * Each non-matching reading decrements it, and a loop fails once it goes negative. Callers set
     * it to 20 or 40 just before starting; with 20, a loop reads the status at most 21 times.
     */
    private static int CHECK_UNLOCK_STATUS_TIMES = 40;
    private static final int SLEEP_TIME = 100;
    /**
     * Read limit and spacing for the MCU start gate of readStatusAndElectricity; both values are
     * handed to NfcMcuStartPoller.
     */
    private static final int STATUS_MCU_START_MAX_READS = 25;
    private static final int STATUS_MCU_START_INTERVAL_MS = 200;
    /**
     * First tag page written by the secure flow. Ciphertext line i goes to page 0x14 + i, so a
     * payload split into three lines lands on pages 14, 15 and 16 (hex). The response is read back
     * from page 14.
     */
    private static final int PL56_FL23_SECURE_START_PAGE = 0x14;
    /**
     * Maximum number of response polls after a secure write. Each read that still shows the
     * request ciphertext counts as one poll, and the 25th such read ends the flow with
     * CheckStatusFail.
     */
    private static final int PL56_FL23_SECURE_POLL_MAX_TIMES = 25;
    /**
     * Foreground-dispatch state built by createPendingIntent and consumed by
     * enableForegroundDispatch. These fields stay null until createPendingIntent runs.
     */
    private static NfcAdapter mNfcAdapter;
    private static PendingIntent mPendingIntent;
    private static IntentFilter[] writeTagFilters;
    private static String[][] mTechLists;
    //读取到开锁状态时的重复读取次数
    int readStatusTimes = 0;
    /**
     * Listener of the status read in progress. It re-sends its own read through this field when
     * confirming an open reading, and it counts those repeats in readStatusTimes. For that reason
     * readStatusAndElectricityOnce resets the counter and assigns a new listener before sending.
     */
    MkdNfcReadStatusSendCommandListenerImp listenerImp;
    //是否已经发送开关锁指令
    private boolean sendUnlock = false;
    /**
     * Reads left for readMCUStatus and readMCUStatusNew. The public overloads set it, and the
     * response handlers decrement it on every non-null reply.
     */
    private int readMCUStatusTimes = 6;
    /**
     * Baseline NFC reading used to detect MCU start-up. readMCUStatus uses 0 to mean "no baseline
     * yet", while readMCUStatusNew uses -1. In both, the first reply stores its reading here and
     * later replies are compared against it.
     */
    private int initBatteryElectricity = -1;

    /**
     * Private so that the holder's INSTANCE is the only object created.
     */
    private MkdNfcHelper() {

    }

    /**
     * Returns the holder's instance. The JVM initialises MkdNfcLibHolder on first access, so the
     * instance is created exactly once even if the first calls run concurrently. The context
     * argument only overwrites the static context field.
     */
    public static MkdNfcHelper getInstance(Context ctx) {
        context = ctx;
        return MkdNfcLibHolder.INSTANCE;
    }

    /**
     * 获取已连接的NFC标签
     *
     * @return MkdTag 已连接的NFC标签对象
     */
    public MkdTag getMkdTag() {
        // Null until connectTag receives a non-null tag; afterwards it keeps the last tag, even
        // once that tag is disconnected.
        return sMkdTag;
    }

    /**
     * 判断NFC连接状态
     *
     * @return boolean 连接状态，true表示已连接
     */
    public boolean isConnected() {
        // Both checks are needed: sMkdTag is null before the first connection, and an assigned tag
        // object can later report itself disconnected.
        return sMkdTag != null && sMkdTag.isConnected();
    }

    /**
     * 创建PendingIntent以便系统在检测到TAG后能将TAG以Intent的方式发出
     *
     * @param activity 调用的Activity
     */
    public void createPendingIntent(Activity activity) {
        // getDefaultAdapter returns null on devices without NFC, which makes the enable and
        // disable dispatch calls do nothing. The intent targets the calling activity class with
        // SINGLE_TOP, so a discovered tag reaches the running activity instead of starting a new
        // copy.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // From Android 12 a PendingIntent must declare its mutability. It is mutable here because
        // the NFC service fills the tag extras into the intent when it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(activity, 0,
                    new Intent(activity.getApplicationContext(), activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
        } else {
            mPendingIntent = PendingIntent.getActivity(activity, 0,
                    new Intent(activity.getApplicationContext(), activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        // Dispatch accepts generic tag discoveries, and the tech list restricts matching to the
        // technologies MkdTag declares as supported.
        writeTagFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};
        mTechLists = new String[][]{MkdTag.supportTechList()};
    }

    /**
     * 使Activity成为活动状态
     *
     * @param activity 调用的Activity
     */
    public void enableForegroundDispatch(Activity activity) {
        // Does nothing before createPendingIntent has run or when there is no adapter. The
        // platform requires this call while the activity is in the foreground, paired with
        // disableForegroundDispatch on pause.
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(activity, mPendingIntent, writeTagFilters, mTechLists);
        }

    }

    /**
     * 当Activity的onPause()执行时，调用此方法，使此Activity在后台时不接收NFC标签
     *
     * @param activity 调用的Activity
     */
    public void disableForegroundDispatch(Activity activity) {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * 连接NFC标签
     *
     * @param tag                   标签对象
     * @param connectStatusListener 连接状态监听器
     */
    public void connectTag(Tag tag, MkdNfcConnectStatusListener connectStatusListener) {
        // A null tag is ignored and the listener is not called. Otherwise the shared tag is
        // replaced and connected, and the listener hears the result once. Only a successful
        // connection starts the monitor, so the listener may later get a second false when the
        // link drops.
        if (tag == null) return;
        sMkdTag = new MkdTag(tag);
        sMkdTag.connect();
        MkdLog.i("connectTag" + isConnected());
        connectStatusListener.connectStatus(isConnected());
        if (!isConnected()) return;
        monitorNfcConnectStatus(connectStatusListener);
    }

    /**
     * 监听NFC连接状态 （每200ms检查一次）
     *
     * @param connectStatusListener 连接状态监听器
     */
    private void monitorNfcConnectStatus(MkdNfcConnectStatusListener connectStatusListener) {
        // A plain thread checks the shared tag every 200 ms. It reports false once and exits on
        // the first disconnected check, and also exits silently if interrupted. It reads sMkdTag
        // on each pass, so after a later connectTag it watches the new tag. Each successful
        // connectTag adds one more such thread.
        Thread thread = new Thread(() -> {
            while (true) {
                boolean isConnect = isConnected();
                MkdLog.i("心跳监听连接状态" + isConnected());
                if (!isConnect) {
                    connectStatusListener.connectStatus(false);
                    return;
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    MkdLog.e("monitorNfcConnectStatus异常原因：" + e.getMessage());
                    return;
                }

            }
        });
        thread.start();
    }


    /**
     * 读取锁的基本信息：设为工作模式 -> 读取锁板序列号（根据序列号区分新老协议）
     */
    public void readLockBasicInfoSuccess(MkdLockManagerListener listener) {
        // Runs only after setWorkMode succeeds. The serial reply is checked against the two error
        // replies that sendCommand passes through, then decoded and stored in LockConfig, where
        // every later operation reads it.
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                sendCommand(MkdNfcCommand.getNfcLockSerialNoCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        if (bytes != null) {
                            String serialNoCheck = bytes2HexString(bytes);
                            MkdLog.i("readLockBasicInfoSuccess" + serialNoCheck);
                            // A reply shorter than one byte (under two hex characters) fails like
                            // 010F, because there is no leading byte to strip. A reply of exactly
                            // one byte passes and leaves an empty hex string to decode.
                            if (serialNoCheck.equals("010F") || serialNoCheck.length() < 2) {
                                MkdLog.i("readLockBasicInfoSuccess NFC读写错误，请移开重试");
                                listener.onFailed(MkdLockResult.WriteDataFail);
                                return;
                            }
                            if (serialNoCheck.equals("FFFF")) {
                                MkdLog.i("readLockBasicInfoSuccess NFC tag 丢失，请移开重试");
                                listener.onFailed(MkdLockResult.TAG_LOST);
                                return;
                            }
                            // The first reply byte is dropped, and the remaining hex goes to
                            // asciiToString to form the serial.
                            String serialNo = asciiToString(bytes2HexString(bytes).substring(2));
                            String mac;
                            // NfcV (ISO 15693) tag IDs are byte-swapped before being hex-encoded
                            // as the MAC. IDs of other tag types are encoded as returned.
                            if (getMkdTag().isNfcVProtocol()) { //识别NFC标签协议是否为ISO 15693
                                mac = bytes2HexString(bytesSwap(getMkdTag().getTag().getId()));
                            } else {
                                mac = bytes2HexString(getMkdTag().getTag().getId());
                            }
                            // These statics are global. The serial stored here steers command
                            // choice, sleep lengths, charge thresholds and flow selection in every
                            // later call, until another serial read replaces it.
                            LockConfig.LOCK_SN = serialNo;
                            LockConfig.LOCK_MAC = mac;

                            //根据锁序列号确定其NFC指令版本， isSupportNewProtocol用于区分新旧协议（true->新协议）
                            boolean isSupportNewProtocol = true;
                            // Prefix table. deviceMV is the NFC reading the charge loops wait for,
                            // and timeInterval is the pause used between reads and writes. For
                            // example, a CL01 serial gives 12000 and 150 ms with the new protocol,
                            // an EL02 serial gives 14000 and 500 ms with the old one, and an
                            // unknown prefix falls back to 12000, 200 ms and the old protocol.
                            if (!TextUtils.isEmpty(serialNo) && serialNo.startsWith("LK01")) {
                                LockConfig.deviceMV = 13000;
                                LockConfig.timeInterval = 200;
                                isSupportNewProtocol = false;
                            } else if (!TextUtils.isEmpty(serialNo) && serialNo.startsWith("LK02")) {
                                LockConfig.deviceMV = 12000;
                                LockConfig.timeInterval = 200;
                                isSupportNewProtocol = false;
                            } else if (!TextUtils.isEmpty(serialNo) && serialNo.startsWith("CL01")) {
                                LockConfig.deviceMV = 12000;
                                LockConfig.timeInterval = 150;
                            } else if (!TextUtils.isEmpty(serialNo) && (serialNo.startsWith("EL01") || serialNo.startsWith("EL02"))) {
                                LockConfig.deviceMV = 14000;
                                LockConfig.timeInterval = 500;
                                isSupportNewProtocol = false;
                            } else if (LockConfig.isFlSeries(serialNo) || serialNo.startsWith("PL56N")) {
                                LockConfig.deviceMV = 10000;
                                LockConfig.timeInterval = 150;
                            } else {
                                LockConfig.deviceMV = 12000;
                                LockConfig.timeInterval = 200;
                                isSupportNewProtocol = false;
                            }

                            // The protocol flag travels as the string "true" or "false", because
                            // the result map holds only strings.
                            Map<String, String> map = new HashMap<>();
                            map.put("sn", serialNo);
                            map.put("mac", mac);
                            map.put("isSupportNewProtocol", String.valueOf(isSupportNewProtocol));
                            listener.onSuccess(map);
                        } else {
                            MkdLog.e("NFC读写错误，请移开重试");
                            listener.onFailed(MkdLockResult.WriteDataFail);
                        }
                    }
                });
            }
        });
    }


    /**
     * 读取锁状态及电量
     *
     * @param listener MkdLockManagerListener
     */
    public void readStatusAndElectricity(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // Serials that LockConfig marks for direct reading skip the MCU start gate and
                // take a single status read. The false argument also disables the repeat-on-open
                // confirmation, and this path does not refresh the PL56N/FL23N status cache.
                if (LockConfig.shouldReadStatusDirectly(LockConfig.LOCK_SN)) {
                    MkdLog.i("read status route, transport=NFC, sn=" + LockConfig.LOCK_SN
                            + ", directRead=true, skipMcuStartupCheck=true");
                    readStatusAndElectricityOnce(listener, false);
                    return;
                }
                MkdLog.i("read_status_mcu_gate start, sn=" + LockConfig.LOCK_SN
                        + ", maxReads=" + STATUS_MCU_START_MAX_READS
                        + ", intervalMs=" + STATUS_MCU_START_INTERVAL_MS);
                // Otherwise NfcMcuStartPoller invokes readStatusAndElectricityForMcuStart
                // repeatedly, using the read limit and spacing above. The final map is cached for
                // PL56N/FL23N locks before the caller sees it, so the cache holds the latest
                // random value and crypto mode.
                NfcMcuStartPoller.poll(
                        STATUS_MCU_START_MAX_READS,
                        STATUS_MCU_START_INTERVAL_MS,
                        statusPollListener -> readStatusAndElectricityForMcuStart(statusPollListener),
                        new MkdLockManagerListener() {
                            @Override
                            public void onFailed(MkdLockResult result) {
                                listener.onFailed(result);
                            }

                            @Override
                            public void onSuccess(Map<String, String> result) {
                                cachePl56Fl23Status(result, "read_status_mcu_gate");
                                listener.onSuccess(result);
                            }
                        }
                );
            }
        });
    }

    /**
     * Overload that enables the repeat-on-open confirmation.
     */
    private void readStatusAndElectricityOnce(MkdLockManagerListener listener) {
        readStatusAndElectricityOnce(listener, true);
    }

    /**
     * Reads made for the MCU start gate never repeat on an open reading, so each poller round
     * costs exactly one status exchange.
     */
    private void readStatusAndElectricityForMcuStart(MkdLockManagerListener listener) {
        readStatusAndElectricityOnce(listener, false);
    }

    /**
     * Resets the repeat counter and installs a fresh listener before sending, because the listener
     * re-sends through listenerImp and counts in readStatusTimes. Starting another status read
     * while one is repeating would replace both.
     */
    private void readStatusAndElectricityOnce(MkdLockManagerListener listener, boolean confirmLegacyOpenStatus) {
        readStatusTimes = 0;
        listenerImp = new MkdNfcReadStatusSendCommandListenerImp(listener, confirmLegacyOpenStatus);
        MkdNfcHelper.getInstance(ContextUtils.getContext()).sendCommand(getLockStatusCommandForCurrentLock(), listenerImp);
    }

    /**
     * 读取开锁次数
     *
     * @param listener MkdLockManagerListener
     */
    public void readUnlockTimes(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                sendCommand(MkdNfcCommand.getNfcLockOpenCountCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        if (bytes != null) {
                            String time = bytes2HexString(bytes);
                            MkdLog.i("read_unlock_times" + time);
                            if (time.equals("FFFF")) {
                                MkdLog.i("readUnlockTimes NFC tag 丢失，请移开重试");
                                listener.onFailed(MkdLockResult.TAG_LOST);
                                return;
                            }
                            // The reply must have at least five bytes (ten hex characters). Hex
                            // characters 6 to 9, i.e. reply bytes 3 and 4, form a big-endian count
                            // converted to decimal: a reply 00 00 00 01 F4 gives "500".
                            if (time.equals("010F") || time.length() < 10) {
                                MkdLog.e("NFC读写错误，请移开重试");
                                MkdLog.i("read_unlock_times" + "NFC读写错误，请移开重试");
                                listener.onFailed(MkdLockResult.WriteDataFail);
                                return;
                            }
                            time = hexStringToDecString(bytes2HexString(bytes).substring(6, 10));
                            Map<String, String> map = new HashMap<>();
                            map.put("unlockTimes", time);
                            MkdLog.e("读取开锁次数成功");
                            listener.onSuccess(map);
                        } else {
                            MkdLog.e("NFC读写错误，请移开重试");
                            listener.onFailed(MkdLockResult.WriteDataFail);
                        }
                    }
                });
            }
        });
    }

    /**
     * 读取版本号
     *
     * @param listener MkdLockManagerListener
     */
    public void readFWVersion(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                sendCommand(MkdNfcCommand.getNfcLockVersionCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        if (bytes != null) {
                            String version = bytes2HexString(bytes);
                            MkdLog.i("read_version" + version);
                            if (version.equals("FFFF")) {
                                MkdLog.i("readFWVersion NFC tag 丢失，请移开重试");
                                listener.onFailed(MkdLockResult.TAG_LOST);
                                return;
                            }
                            if (version.equals("010F") || version.length() < 2) {
                                MkdLog.e("NFC读写错误，请移开重试");
                                MkdLog.i("read_version" + "NFC读写错误，请移开重试");
                                listener.onFailed(MkdLockResult.WriteDataFail);
                                return;
                            }

                            // By default, everything after the first reply byte is decoded as
                            // ASCII. LK02N and CL01 serials keep only reply bytes 1 to 4 (hex
                            // characters 2 to 9), giving a four-character version. When the reply
                            // is too short for that substring, the exception is swallowed and the
                            // full decode is kept.
                            version = asciiToString(bytes2HexString(bytes).substring(2));
                            if (LockConfig.LOCK_SN.startsWith("LK02N") || LockConfig.LOCK_SN.startsWith("CL01")) {
                                try {
                                    version = asciiToString(bytes2HexString(bytes).substring(2, 10));
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            }
                            Map<String, String> map = new HashMap<>();
                            map.put("version", version);
                            MkdLog.e("读取版本号成功");
                            listener.onSuccess(map);
                        } else {
                            MkdLog.e("NFC读写错误，请移开重试");
                            listener.onFailed(MkdLockResult.WriteDataFail);
                        }
                    }
                });
            }
        });
    }

    /**
     * 使用新密钥协议执行开锁操作及后续流程
     *
     * @param password 密码
     * @param smSecret 后台协议密钥
     * @param listener MkdLockManagerProgressListener
     */
    public void unlockWithSecretKey(String password, String smSecret, MkdLockManagerProgressListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // Runs after setWorkMode for every lock family. A password under eight characters
                // ends here with VerifyPwdFail, before any family-specific handling.
                if (password.length() < 8) {
                    MkdLog.i("unlock密钥长度不对");
                    listener.onFailed(MkdLockResult.VerifyPwdFail);
                    return;
                }
                // LK02N locks unlock while charging. The charge loop gets a 200-reading budget and
                // the first progress value is remembered. As soon as a later reading differs, the
                // unlock command goes out once. If charging completes first, the unlock goes out
                // then. Either way the flow ends with checkUnlockStatus, and a lost tag or empty
                // read there is still reported as lockStatus 1.
                if (LockConfig.LOCK_SN.startsWith("LK02N")) {
                    sendUnlock = false;
                    CHECK_ELECTRICITY_TIMES = 200;
                    MkdNfcHelper.this.readElectricityAndCharge(new MkdLockManagerProgressListener() {
                        private int progress = -1;

                        @Override
                        public void onChargeProgress(int chargeProgress) {
                            listener.onChargeProgress(chargeProgress);
                            // progress starts at -1, so the first reading only records a baseline.
                            // A later change, for example 40 followed by 45, triggers the
                            // mid-charge unlock.
                            if (progress == -1) {
                                progress = chargeProgress;
                            }
                            if (progress != chargeProgress) {
                                // sendUnlock is an instance field shared with onSuccess below.
                                // Whichever callback sends first stops the other from sending the
                                // unlock a second time; it is cleared at the start of this path.
                                if (!sendUnlock) {
                                    sendUnlock = true;
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                    }
                                    sendCommand(MkdNfcCommand.getNfcUnLockCommand(getMkdTag(), password), new MkdNfcSendCommandListener() {
                                        @Override
                                        public void onFinish(byte[] bytes) {
                                            if (bytes == null) {
                                                MkdLog.e("开锁时NFC读写错误，请移开重试");
                                                listener.onFailed(MkdLockResult.WriteDataFail);
                                            } else {
                                                String response = bytes2HexString(bytes);
                                                MkdLog.i("unlock:" + response);
                                                // In this mid-charge send only error replies reach
                                                // the caller. An accepted reply leaves the charge
                                                // loop running, and confirmation happens later in
                                                // onSuccess.
                                                if (response.equals("010F")) {
                                                    MkdLog.e("开锁时NFC读写错误，请移开重试");
                                                    listener.onFailed(MkdLockResult.WriteDataFail);
                                                } else if (response.equals("FFFF")) {
                                                    MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                                                    listener.onFailed(MkdLockResult.TAG_LOST);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailed(MkdLockResult result) {
                            listener.onFailed(result);
                            // Restores the budget so the next charge loop starts from 200, even
                            // after a failure.
                            CHECK_ELECTRICITY_TIMES = 200;
                        }

                        @Override
                        public void onSuccess(Map<String, String> successParam) {
                            CHECK_ELECTRICITY_TIMES = 200;
                            MkdLog.e("发送开锁指令和密码");
                            try {
                                // LK02 and CL01 serials wait one timeInterval before the unlock
                                // write, and other serials send at once. On this LK02N path the
                                // wait always applies.
                                if (LockConfig.LOCK_SN.startsWith("LK02") || LockConfig.LOCK_SN.startsWith("CL01")) {
                                    Thread.sleep(LockConfig.timeInterval);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The unlock is sent here only if the mid-charge branch has not
                            // already sent it; otherwise the flow goes straight to confirmation.
                            if (!sendUnlock) {
                                sendUnlock = true;
                                sendCommand(MkdNfcCommand.getNfcUnLockCommand(getMkdTag(), password), new MkdNfcSendCommandListener() {
                                    @Override
                                    public void onFinish(byte[] bytes) {
                                        if (bytes == null) {
                                            MkdLog.e("开锁时NFC读写错误，请移开重试");
                                            listener.onFailed(MkdLockResult.WriteDataFail);
                                        } else {
                                            String response = bytes2HexString(bytes);
                                            MkdLog.i("unlock:" + response);
                                            if (response.equals("010F")) {
                                                MkdLog.e("开锁时NFC读写错误，请移开重试");
                                                listener.onFailed(MkdLockResult.WriteDataFail);
                                            } else if (response.equals("FFFF")) {
                                                MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                                                listener.onFailed(MkdLockResult.TAG_LOST);
                                            } else {
                                                // A budget of 20 allows up to 21 status reads before
                                                // CheckStatusFail.
                                                CHECK_UNLOCK_STATUS_TIMES = 20;
                                                checkUnlockStatus(new MkdLockManagerListener() {
                                                    @Override
                                                    public void onFailed(MkdLockResult result) {
                                                        CHECK_UNLOCK_STATUS_TIMES = 20;
                                                        // An empty status reply (RecResponseNull) or a lost
                                                        // tag after the unlock was accepted is still
                                                        // reported as unlocked with lockStatus 1. Any other
                                                        // failure is passed on unchanged.
                                                        if (result == MkdLockResult.RecResponseNull || result == MkdLockResult.TAG_LOST) {
                                                            Map<String, String> map = new HashMap<>();
                                                            map.put("lockStatus", "1");
                                                            listener.onSuccess(map);
                                                        } else {
                                                            listener.onFailed(result);
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess(Map<String, String> param) {
                                                        CHECK_UNLOCK_STATUS_TIMES = 20;
                                                        Map<String, String> map = new HashMap<>();
                                                        map.put("lockStatus", "1");
                                                        listener.onSuccess(map);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Reached when the unlock already went out during charging, so
                                // only the confirmation poll remains.
                                CHECK_UNLOCK_STATUS_TIMES = 20;
                                checkUnlockStatus(new MkdLockManagerListener() {
                                    @Override
                                    public void onFailed(MkdLockResult result) {
                                        CHECK_UNLOCK_STATUS_TIMES = 20;
                                        if (result == MkdLockResult.RecResponseNull || result == MkdLockResult.TAG_LOST) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("lockStatus", "1");
                                            listener.onSuccess(map);
                                        } else {
                                            listener.onFailed(result);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(Map<String, String> param) {
                                        CHECK_UNLOCK_STATUS_TIMES = 20;
                                        Map<String, String> map = new HashMap<>();
                                        map.put("lockStatus", "1");
                                        listener.onSuccess(map);
                                    }
                                });
                            }
                        }
                    });
                } else if (isPl56Fl23Lock()) {
                    openClosePl56Fl23ByMode(true, password, smSecret, listener);
                } else if (LockConfig.LOCK_SN.startsWith("CL01")) {
                    unLockNew(true, password, listener);
                } else {
                    checkMcuAndUnlock(password, listener);
                }
            }
        });
    }

    /**
     * 使用密钥开锁
     *
     * @param password 密码
     * @param listener MkdLockManagerProgressListener
     */
    @Deprecated
    public void unlockWithSecretKey(String password, MkdLockManagerProgressListener listener) {
        // Passes a null secret to the full overload. The secret is examined only on the
        // PL56N/FL23N secure route.
        unlockWithSecretKey(password, null, listener);
    }

    /**
     * 发送开关锁指令并写入密码
     *
     * @param isOpenLock 是否开锁
     * @param password   密码
     * @param listener   监听器
     */
    private void sendOpenCloseLockCmd(boolean isOpenLock, String password, MkdLockManagerListener listener) {
        // Makes two writes in fixed order: first the switch command carrying the open or close
        // flag, then the password. The password is written only if the switch reply is neither
        // FFFF nor 010F. A null reply at either step is reported as TAG_LOST rather than
        // WriteDataFail. Success carries a null map, so callers must not read it.
        getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcLockSwitchNewCommand(getMkdTag(), isOpenLock), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                if (bytes == null) {
                    MkdLog.i("NFC tag 丢失，请移开重试");
                    listener.onFailed(MkdLockResult.TAG_LOST);
                } else {
                    MkdLog.i("Send open command:" + bytes2HexString(bytes));
                    if (bytes2HexString(bytes).equals("FFFF")) {
                        MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                        listener.onFailed(MkdLockResult.TAG_LOST);
                    } else if (bytes2HexString(bytes).equals("010F")) {
                        MkdLog.e("NFC读写错误，请移开重试");
                        MkdLog.i("read_unlock_electricity" + "NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.WriteDataFail);
                    } else {
                        getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcWritePasswordNewCommand(getMkdTag(), password),
                                new MkdNfcSendCommandListener() {
                                    @Override
                                    public void onFinish(byte[] bytes) {
                                        if (bytes == null) {
                                            MkdLog.i("NFC tag 丢失，请移开重试");
                                            listener.onFailed(MkdLockResult.TAG_LOST);
                                        } else {
                                            MkdLog.i("write_password:" + bytes2HexString(bytes));
                                            if (bytes2HexString(bytes).equals("FFFF")) {
                                                MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                                                listener.onFailed(MkdLockResult.TAG_LOST);
                                            } else if (bytes2HexString(bytes).equals("010F")) {
                                                MkdLog.e("NFC读写错误，请移开重试");
                                                MkdLog.i("read_unlock_electricity" + "NFC读写错误，请移开重试");
                                                listener.onFailed(MkdLockResult.WriteDataFail);
                                            } else {
                                                listener.onSuccess(null);
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * 新开关锁步骤
     *
     * @param isOpenLock 是否开锁
     * @param password   密码
     * @param listener   监听器
     */
    private void unLockNew(boolean isOpenLock, String password, MkdLockManagerProgressListener listener) {

        // Steps in order: wait for the MCU to start (up to 25 reads), check the current state when
        // closing, write switch and password, wait until the NFC reading reaches deviceMV, and for
        // CL01 poll the lock state until it matches the request.
        readMCUStatusNew(25, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                if (listener != null) {
                    listener.onFailed(result);
                }
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                MkdLog.d("isCan:" + (LockConfig.isFlSeries(LockConfig.LOCK_SN) || LockConfig.LOCK_SN.startsWith("PL56N")));
                // Closing is refused unless the reported status is in the family's allowed set:
                // CL01 accepts 0 or 1, the FL series 0 or 2, and PL56N only 0. A serial outside
                // these families passes with any non-empty status.
                if (!isOpenLock) {
                    String mcuStatus = param.get("lockStatus");
                    if (TextUtils.isEmpty(mcuStatus)) {
                        listener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                        return;
                    }
                    if (LockConfig.LOCK_SN.startsWith("CL01")) {
                        if (!mcuStatus.equals("0") && !mcuStatus.equals("1")) {
                            listener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                            return;
                        }
                    } else if (LockConfig.isFlSeries(LockConfig.LOCK_SN)) {
                        if (!mcuStatus.equals("0") && !mcuStatus.equals("2")) {
                            listener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                            return;
                        }
                    } else if (LockConfig.LOCK_SN.startsWith("PL56N")) {
                        if (!mcuStatus.equals("0")) {
                            listener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                            return;
                        }
                    }
                }
                MkdLog.i("lockNew sendOpenCloseLockCmd:开始执行");
                try {
                    // One timeInterval pause separates the last status read from the switch write.
                    // An interrupt only shortens the pause.
                    Thread.sleep(LockConfig.timeInterval);
                } catch (InterruptedException e) {
                }
                sendOpenCloseLockCmd(isOpenLock, password, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult result) {
                        listener.onFailed(result);
                    }

                    @Override
                    public void onSuccess(Map<String, String> lockResult) {
                        // A fresh 200-reading budget for the charge wait that follows the
                        // switch-and-password write.
                        CHECK_ELECTRICITY_TIMES = 200;
                        readElectricityAndChargeNew(new MkdLockManagerProgressListener() {
                            @Override
                            public void onChargeProgress(int progress) {
                                listener.onChargeProgress(progress);
                            }

                            @Override
                            public void onFailed(MkdLockResult result) {
                                MkdLog.i("readElectricityAndChargeNew:充电失败");
                                listener.onFailed(result);
                            }

                            @Override
                            public void onSuccess(Map<String, String> successParam) {
                                MkdLog.i("readElectricityAndChargeNew:充电完成");
                                // Only CL01 confirms the mechanical result, by polling until the
                                // status matches the requested action. Other serials report
                                // success with a null map once charging completes.
                                if (LockConfig.LOCK_SN.startsWith("CL01")) {
                                    CHECK_UNLOCK_STATUS_TIMES = 20;
                                    checkLockStatus(password, isOpenLock, new MkdLockManagerListener() {
                                        @Override
                                        public void onFailed(MkdLockResult result) {
                                            listener.onFailed(result);
                                        }

                                        @Override
                                        public void onSuccess(Map<String, String> param) {
                                            CHECK_UNLOCK_STATUS_TIMES = 20;
                                            listener.onSuccess(param);
                                        }
                                    });
                                } else {
                                    listener.onSuccess(null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 使用新密钥协议执行关锁操作及后续流程
     *
     * @param password 密码
     * @param smSecret 后台协议密钥
     * @param listener MkdLockManagerProgressListener
     */
    public void lockWithSecretKey(String password, String smSecret, MkdLockManagerProgressListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // Closing is limited to FL-series, PL56N and CL01 serials. Within that set,
                // PL56N/FL23N locks go through openClosePl56Fl23ByMode with isOpenLock false, and
                // CL01 goes through unLockNew. Other serials get UNSUPPORTED_DEVICE without
                // further tag traffic.
                if (LockConfig.isFlSeries(LockConfig.LOCK_SN)
                        || LockConfig.LOCK_SN.startsWith("PL56N")
                        || LockConfig.LOCK_SN.startsWith("CL01")) {
                    if (isPl56Fl23Lock()) {
                        openClosePl56Fl23ByMode(false, password, smSecret, listener);
                    } else if (LockConfig.LOCK_SN.startsWith("CL01")) {
                        unLockNew(false, password, listener);
                    }
                } else {
                    listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
                }
            }
        });
    }

    /**
     * 关锁
     *
     * @param password 密码
     * @param listener MkdLockManagerProgressListener
     */
    @Deprecated
    public void lockWithSecretKey(String password, MkdLockManagerProgressListener listener) {
        // Passes a null secret to the full overload; only the PL56N/FL23N secure route reads it.
        lockWithSecretKey(password, null, listener);
    }

    /**
     * 设置关锁阈值（仅 PL56N/FL23N 锁支持）
     *
     * @param password        前台锁密码，至少 8 位。
     * @param thresholdMillis 关锁阈值，单位 mV。
     * @param smSecret        后台协议密钥。
     * @param listener        设置结果回调。
     */
    public void configLockCloseThreshold(String password, int thresholdMillis, String smSecret,
                                         OnConfigCloseThresholdListener listener) {
        // Checks run in this order: mode selection, PL56N/FL23N support, password length, MCU
        // start with a fresh status, crypto-mode support for action 17, and finally the secret.
        // Each failure becomes one onError call through notifyThresholdError. The encrypted write
        // and poll start only when every check has passed.
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                notifyThresholdError(listener, result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                if (!isPl56Fl23Lock()) {
                    notifyThresholdError(listener, MkdLockResult.UNSUPPORTED_DEVICE);
                    return;
                }
                if (TextUtils.isEmpty(password) || password.length() < 8) {
                    notifyThresholdError(listener, MkdLockResult.PasswordError);
                    return;
                }
                readMCUStatusNew(25, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult result) {
                        notifyThresholdError(listener, result);
                    }

                    @Override
                    public void onSuccess(Map<String, String> statusMap) {
                        Pl56Fl23StatusCache.Snapshot snapshot = requirePl56Fl23Snapshot(statusMap);
                        if (snapshot == null) {
                            notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
                            return;
                        }
                        try {
                            // The returned route is discarded; the call only tests whether the
                            // current crypto mode accepts action type 17.
                            // UnsupportedOperationException maps to UNSUPPORTED_DEVICE, and
                            // IllegalArgumentException maps to CheckStatusFail.
                            Pl56Fl23OperationRouter.resolve(snapshot.getCryptoMode(), 17);
                        } catch (UnsupportedOperationException e) {
                            MkdLog.e("pl56_secure threshold unsupported, mode=" + snapshot.getCryptoMode());
                            notifyThresholdError(listener, MkdLockResult.UNSUPPORTED_DEVICE);
                            return;
                        } catch (IllegalArgumentException e) {
                            notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
                            return;
                        }
                        if (!Pl56Fl23SecureLockCodec.isValidSmSecret(smSecret)) {
                            MkdLog.e("pl56_secure threshold invalid key, key="
                                    + Pl56Fl23SecureLockCodec.maskSecret(smSecret));
                            notifyThresholdError(listener, MkdLockResult.PasswordError);
                            return;
                        }
                        executeSecureThreshold(password, thresholdMillis, smSecret, snapshot, listener);
                    }
                });
            }
        });
    }

    /**
     * PL56N/FL23N 锁根据当前加密模式执行开关锁流程。
     *
     * @param isOpenLock true 表示开锁，false 表示关锁。
     * @param password   前台锁密码，至少 8 位。
     * @param smSecret   后台协议密钥。
     * @param listener   流程结果回调。
     */
    private void openClosePl56Fl23ByMode(boolean isOpenLock, String password, String smSecret,
                                         MkdLockManagerProgressListener listener) {
        // The password is checked before any tag traffic. readMCUStatusNew then both confirms that
        // the MCU started and supplies the status map whose random value and crypto mode feed the
        // snapshot.
        if (TextUtils.isEmpty(password) || password.length() < 8) {
            listener.onFailed(MkdLockResult.PasswordError);
            return;
        }
        readMCUStatusNew(25, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                Pl56Fl23StatusCache.Snapshot snapshot = requirePl56Fl23Snapshot(param);
                if (snapshot == null) {
                    listener.onFailed(MkdLockResult.CheckStatusFail);
                    return;
                }
                // Open maps to action type 3 and close to 12. The router turns crypto mode plus
                // action into LEGACY_PLAIN or a secure route; if it throws
                // IllegalArgumentException, the flow reports CheckStatusFail.
                int actionType = isOpenLock ? 3 : 12;
                Pl56Fl23OperationRouter.Route route;
                try {
                    route = Pl56Fl23OperationRouter.resolve(snapshot.getCryptoMode(), actionType);
                } catch (IllegalArgumentException e) {
                    MkdLog.e("pl56 route failed, mode=" + snapshot.getCryptoMode()
                            + ", reason=" + e.getMessage());
                    listener.onFailed(MkdLockResult.CheckStatusFail);
                    return;
                }
                MkdLog.i("pl56 route, action=" + secureActionDesc(isOpenLock)
                        + ", mode=" + snapshot.getCryptoMode()
                        + "/" + snapshot.getCryptoModeName()
                        + ", route=" + route);
                if (route == Pl56Fl23OperationRouter.Route.LEGACY_PLAIN) {
                    executeLegacyPl56Fl23(isOpenLock, password, param, listener);
                    return;
                }
                // The secret is validated only on the secure route, so legacy-mode locks work
                // without one. The secret is masked before it reaches the log.
                if (!Pl56Fl23SecureLockCodec.isValidSmSecret(smSecret)) {
                    MkdLog.e("pl56_secure invalid key, action=" + secureActionDesc(isOpenLock)
                            + ", key=" + Pl56Fl23SecureLockCodec.maskSecret(smSecret));
                    listener.onFailed(MkdLockResult.PasswordError);
                    return;
                }
                executeSecurePl56Fl23(isOpenLock, password, smSecret, snapshot, listener);
            }
        });
    }

    /**
     * Stores the freshly read status under the current serial and reads it straight back as a
     * snapshot. For a serial outside the PL56N/FL23N family this call caches nothing. Callers
     * treat a null snapshot as CheckStatusFail.
     */
    private Pl56Fl23StatusCache.Snapshot requirePl56Fl23Snapshot(Map<String, String> param) {
        cachePl56Fl23Status(param, "pl56_operation_status");
        return Pl56Fl23StatusCache.getInstance().get(LockConfig.LOCK_SN);
    }

    /**
     * 执行老版明文密码开关锁流程。
     *
     * @param isOpenLock true 表示开锁，false 表示关锁。
     * @param password   前台锁密码，8 位。
     * @param param      当前锁状态 MAP。
     * @param listener   流程结果回调。
     */
    private void executeLegacyPl56Fl23(boolean isOpenLock, String password,
                                       Map<String, String> param,
                                       MkdLockManagerProgressListener listener) {
        // Closing uses the status from the map just read: the FL series allows 0 or 2 and PL56N
        // allows 0. After one timeInterval pause the switch and password are written. The flow
        // ends when the NFC reading reaches deviceMV and passes on the charge loop's status map.
        if (!isOpenLock && !isAllowedCloseLockStatus(param.get("lockStatus"))) {
            listener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
            return;
        }
        sleepQuietly(LockConfig.timeInterval);
        sendOpenCloseLockCmd(isOpenLock, password, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> result) {
                CHECK_ELECTRICITY_TIMES = 200;
                readElectricityAndChargeNew(new MkdLockManagerProgressListener() {
                    @Override
                    public void onChargeProgress(int progress) {
                        listener.onChargeProgress(progress);
                    }

                    @Override
                    public void onFailed(MkdLockResult result) {
                        listener.onFailed(result);
                    }

                    @Override
                    public void onSuccess(Map<String, String> successParam) {
                        listener.onSuccess(successParam);
                    }
                });
            }
        });
    }

    /**
     * 执行 PL56N/FL23N 安全协议开关锁流程。
     *
     * @param isOpenLock true 表示开锁，false 表示关锁。
     * @param password   前台锁密码，8 位。
     * @param smSecret   后台协议密钥。
     * @param snapshot   读状态缓存快照，提供随机数和加密模式。
     * @param listener   流程结果回调。
     */
    private void executeSecurePl56Fl23(boolean isOpenLock, String password, String smSecret,
                                       Pl56Fl23StatusCache.Snapshot snapshot,
                                       MkdLockManagerProgressListener listener) {
        // Closing is allowed only from the snapshot's status. The plaintext combines the
        // snapshot's random value, the password and the open/close flag; in the same position,
        // executeSecureThreshold passes action 17 and the threshold. It is encrypted under the
        // snapshot's crypto mode and the secret. An IllegalArgumentException from either step
        // becomes CheckStatusFail.
        if (!isOpenLock && !isAllowedCloseLockStatus(snapshot.getLockStatus())) {
            listener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
            return;
        }
        byte[] plainPayload;
        byte[] cipherPayload;
        try {
            plainPayload = Pl56Fl23SecureLockCodec.buildPlainPayload(
                    snapshot.getRandomHex(),
                    password,
                    isOpenLock,
                    0
            );
            cipherPayload = Pl56Fl23SecureLockCodec.encrypt(
                    plainPayload,
                    snapshot.getCryptoMode(),
                    smSecret
            );
        } catch (IllegalArgumentException e) {
            MkdLog.e("pl56_secure prepare failed:" + e.getMessage());
            listener.onFailed(MkdLockResult.CheckStatusFail);
            return;
        }
        // The request ciphertext is kept as hex so that the poll can compare the read-back pages
        // with it and tell whether the lock has answered yet.
        String requestCipherHex = bytes2HexString(cipherPayload);
        MkdLog.i("pl56_secure send, action=" + secureActionDesc(isOpenLock)
                + ", mode=" + snapshot.getCryptoModeName()
                + ", random=" + snapshot.getRandomHex()
                + ", cipher=" + requestCipherHex
                + ", key=" + Pl56Fl23SecureLockCodec.maskSecret(smSecret));
        // Pages are written one at a time from index 0. Only after the last write succeeds does
        // the flow wait the initial poll delay and start polling with a count of zero.
        writePl56Fl23SecurePages(
                Pl56Fl23SecureLockCodec.splitToPageHex(cipherPayload),
                0,
                new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult result) {
                        listener.onFailed(result);
                    }

                    @Override
                    public void onSuccess(Map<String, String> result) {
                        // Pl56Fl23SecureTiming sets the pause between the last page write and the
                        // first poll. The sleep blocks the thread that delivered the write reply.
                        sleepQuietly(Pl56Fl23SecureTiming.getInitialPollDelayMillis());
                        pollPl56Fl23SecureResponse(
                                isOpenLock,
                                snapshot,
                                smSecret,
                                requestCipherHex,
                                plainPayload,
                                0,
                                listener
                        );
                    }
                }
        );
    }

    /**
     * 执行 PL56N/FL23N 安全协议关锁阈值设置流程。
     *
     * @param password        前台锁密码，8 位。
     * @param thresholdMillis 关锁阈值，单位 mV。
     * @param smSecret        后台协议密钥。
     * @param snapshot        读状态缓存快照，提供随机数和加密模式。
     * @param listener        阈值设置结果回调。
     */
    private void executeSecureThreshold(String password, int thresholdMillis, String smSecret,
                                        Pl56Fl23StatusCache.Snapshot snapshot,
                                        OnConfigCloseThresholdListener listener) {
        // Same construction as the open/close request, but with action type 17 and the threshold
        // in the payload. No range check is done here; an IllegalArgumentException from the codec
        // ends with CheckStatusFail.
        byte[] plainPayload;
        byte[] cipherPayload;
        try {
            plainPayload = Pl56Fl23SecureLockCodec.buildPlainPayload(
                    snapshot.getRandomHex(),
                    password,
                    17,
                    thresholdMillis
            );
            cipherPayload = Pl56Fl23SecureLockCodec.encrypt(
                    plainPayload,
                    snapshot.getCryptoMode(),
                    smSecret
            );
        } catch (IllegalArgumentException e) {
            notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
            return;
        }
        String requestCipherHex = bytes2HexString(cipherPayload);
        MkdLog.i("pl56_secure threshold send, mode=" + snapshot.getCryptoModeName()
                + ", random=" + snapshot.getRandomHex()
                + ", threshold=" + thresholdMillis
                + ", cipher=" + requestCipherHex
                + ", key=" + Pl56Fl23SecureLockCodec.maskSecret(smSecret));
        writePl56Fl23SecurePages(
                Pl56Fl23SecureLockCodec.splitToPageHex(cipherPayload),
                0,
                new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult result) {
                        notifyThresholdError(listener, result);
                    }

                    @Override
                    public void onSuccess(Map<String, String> result) {
                        sleepQuietly(Pl56Fl23SecureTiming.getInitialPollDelayMillis());
                        pollPl56Fl23ThresholdResponse(
                                snapshot,
                                smSecret,
                                thresholdMillis,
                                requestCipherHex,
                                0,
                                listener
                        );
                    }
                }
        );
    }

    /**
     * Recursive page writer. Each successful reply triggers the next index, and reaching the array
     * length reports success with a null map, so an empty array succeeds at once. The page address
     * is the start page plus the index as two upper-case hex digits; index 2 gives "16". Null and
     * 010F replies stop with WriteDataFail and FFFF with TAG_LOST. Pages already written are left
     * in place.
     */
    private void writePl56Fl23SecurePages(String[] pageHexLines, int index,
                                          MkdLockManagerListener listener) {
        if (index >= pageHexLines.length) {
            listener.onSuccess(null);
            return;
        }
        String pageHex = String.format("%02X", PL56_FL23_SECURE_START_PAGE + index);
        sendCommand(
                MkdNfcCommand.writeNfcAppointPieceDataCommand(getMkdTag(), pageHex, pageHexLines[index]),
                bytes -> {
                    if (bytes == null) {
                        listener.onFailed(MkdLockResult.WriteDataFail);
                        return;
                    }
                    String response = bytes2HexString(bytes);
                    MkdLog.i("pl56_secure write page, page=" + pageHex + ", resp=" + response);
                    if ("FFFF".equals(response)) {
                        listener.onFailed(MkdLockResult.TAG_LOST);
                        return;
                    }
                    if ("010F".equals(response)) {
                        listener.onFailed(MkdLockResult.WriteDataFail);
                        return;
                    }
                    writePl56Fl23SecurePages(pageHexLines, index + 1, listener);
                }
        );
    }

    private void pollPl56Fl23SecureResponse(boolean isOpenLock,
                                            Pl56Fl23StatusCache.Snapshot snapshot,
                                            String smSecret,
                                            String requestCipherHex,
                                            byte[] plainPayload,
                                            int pollTimes,
                                            MkdLockManagerProgressListener listener) {
        // Checked before each read, so poll counts 0 to 24 each get exactly one read.
        if (pollTimes >= PL56_FL23_SECURE_POLL_MAX_TIMES) {
            listener.onFailed(MkdLockResult.CheckStatusFail);
            return;
        }
        // Reads three pages starting at page 14, the pages just written, and normalises the reply
        // into the response ciphertext.
        sendCommand(
                MkdNfcCommand.readNfcAppointPieceDataCommand(getMkdTag(), "14", 3),
                bytes -> {
                    if (bytes == null) {
                        listener.onFailed(MkdLockResult.WriteDataFail);
                        return;
                    }
                    byte[] responseCipher = Pl56Fl23PhoneNfcResponseNormalizer
                            .normalizeSecureCipher(bytes);
                    String responseHex = bytes2HexString(bytes);
                    String responseCipherHex = bytes2HexString(responseCipher);
                    String actionDesc = secureActionDesc(isOpenLock);
                    MkdLog.i("pl56_secure poll, action=" + actionDesc
                            + ", count=" + (pollTimes + 1)
                            + ", raw=" + responseHex
                            + ", cipher=" + responseCipherHex);
                    if (responseCipher == null) {
                        listener.onFailed(MkdLockResult.WriteDataFail);
                        return;
                    }
                    if ("FFFF".equals(responseHex)) {
                        listener.onFailed(MkdLockResult.TAG_LOST);
                        return;
                    }
                    // Only a 16-byte ciphertext is decrypted; any other length, like a reply that
                    // fails to normalise, ends with WriteDataFail.
                    if (responseCipher.length != 16) {
                        listener.onFailed(MkdLockResult.WriteDataFail);
                        return;
                    }
                    // A match means the pages still hold the request, so the lock has not answered
                    // yet. The poll waits one timeInterval and tries again. The comparison ignores
                    // case, so differences between the two hex encodings cannot cause a false
                    // mismatch.
                    if (requestCipherHex.equalsIgnoreCase(responseCipherHex)) {
                        sleepQuietly(LockConfig.timeInterval);
                        pollPl56Fl23SecureResponse(
                                isOpenLock,
                                snapshot,
                                smSecret,
                                requestCipherHex,
                                plainPayload,
                                pollTimes + 1,
                                listener
                        );
                        return;
                    }
                    byte[] responsePlain;
                    try {
                        responsePlain = Pl56Fl23SecureLockCodec.decrypt(
                                responseCipher,
                                snapshot.getCryptoMode(),
                                smSecret
                        );
                    } catch (IllegalArgumentException e) {
                        MkdLog.e("pl56_secure decrypt failed, key="
                                + Pl56Fl23SecureLockCodec.maskSecret(smSecret)
                                + ", reason=" + e.getMessage());
                        listener.onFailed(MkdLockResult.CheckStatusFail);
                        return;
                    }
                    // Pl56Fl23SecureResponseGate decides from the decrypted plaintext. A FAIL
                    // decision carries its own failure result, which is passed to the caller
                    // unchanged.
                    Pl56Fl23SecureResponseGate.Decision decision =
                            Pl56Fl23SecureResponseGate.resolve(responsePlain);
                    MkdLog.i("pl56_secure response, action=" + secureActionDesc(isOpenLock)
                            + ", responsePlain=" + bytes2HexString(responsePlain));
                    if (decision.getNextStep() == Pl56Fl23SecureResponseGate.NextStep.FAIL) {
                        listener.onFailed(decision.getFailure());
                        return;
                    }
                    MkdLog.i("pl56_secure response accepted, action="
                            + secureActionDesc(isOpenLock)
                            + ", mode=" + snapshot.getCryptoModeName()
                            + ", random=" + snapshot.getRandomHex()
                            + ", resultM0=" + (responsePlain[0] & 0xFF));
                    // The reported lockStatus is the requested state, 1 for open and 0 for close,
                    // not a re-read. responsePlain[0] appears only in the log.
                    Map<String, String> result = new HashMap<>();
                    result.put("lockStatus", isOpenLock ? "1" : "0");
                    chargeAfterPl56Fl23SecureResponse(isOpenLock, result, listener);
                }
        );
    }

    /**
     * Mirrors the open/close poll but reports through the threshold listener. Here a missing or
     * wrong-length ciphertext is checked before FFFF, and an accepted response leads to a charge
     * wait whose success calls onConfigCloseThreshold.
     */
    private void pollPl56Fl23ThresholdResponse(Pl56Fl23StatusCache.Snapshot snapshot,
                                               String smSecret,
                                               int thresholdMillis,
                                               String requestCipherHex,
                                               int pollTimes,
                                               OnConfigCloseThresholdListener listener) {
        if (pollTimes >= PL56_FL23_SECURE_POLL_MAX_TIMES) {
            notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
            return;
        }
        sendCommand(
                MkdNfcCommand.readNfcAppointPieceDataCommand(getMkdTag(), "14", 3),
                bytes -> {
                    if (bytes == null) {
                        notifyThresholdError(listener, MkdLockResult.WriteDataFail);
                        return;
                    }
                    byte[] responseCipher = Pl56Fl23PhoneNfcResponseNormalizer
                            .normalizeSecureCipher(bytes);
                    String responseHex = bytes2HexString(bytes);
                    String responseCipherHex = bytes2HexString(responseCipher);
                    if (responseCipher == null || responseCipher.length != 16) {
                        notifyThresholdError(listener, MkdLockResult.WriteDataFail);
                        return;
                    }
                    if ("FFFF".equals(responseHex)) {
                        notifyThresholdError(listener, MkdLockResult.TAG_LOST);
                        return;
                    }
                    if (requestCipherHex.equalsIgnoreCase(responseCipherHex)) {
                        sleepQuietly(LockConfig.timeInterval);
                        pollPl56Fl23ThresholdResponse(
                                snapshot,
                                smSecret,
                                thresholdMillis,
                                requestCipherHex,
                                pollTimes + 1,
                                listener
                        );
                        return;
                    }
                    byte[] responsePlain;
                    try {
                        responsePlain = Pl56Fl23SecureLockCodec.decrypt(
                                responseCipher,
                                snapshot.getCryptoMode(),
                                smSecret
                        );
                    } catch (IllegalArgumentException e) {
                        notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
                        return;
                    }
                    Pl56Fl23SecureResponseGate.Decision decision =
                            Pl56Fl23SecureResponseGate.resolve(responsePlain);
                    if (decision.getNextStep() == Pl56Fl23SecureResponseGate.NextStep.FAIL) {
                        notifyThresholdError(listener, decision.getFailure());
                        return;
                    }
                    MkdLog.i("pl56_secure threshold response accepted, mode="
                            + snapshot.getCryptoModeName()
                            + ", random=" + snapshot.getRandomHex()
                            + ", threshold=" + thresholdMillis
                            + ", resultM0=" + (responsePlain[0] & 0xFF));
                    chargeAfterPl56Fl23SecureThreshold(thresholdMillis, listener);
                }
        );
    }

    /**
     * Resets the charge budget to 200 and waits until the NFC reading reaches deviceMV, forwarding
     * progress. On success the caller gets the requested lockStatus map, not the charge loop's
     * map. A charge failure fails the whole operation even though the lock has already answered.
     */
    private void chargeAfterPl56Fl23SecureResponse(boolean isOpenLock,
                                                   Map<String, String> lockResult,
                                                   MkdLockManagerProgressListener listener) {
        CHECK_ELECTRICITY_TIMES = 200;
        MkdLog.i("pl56_secure charge start, action=" + secureActionDesc(isOpenLock)
                + ", deviceMv=" + LockConfig.deviceMV);
        readElectricityAndChargeNew(new MkdLockManagerProgressListener() {
            @Override
            public void onChargeProgress(int progress) {
                listener.onChargeProgress(progress);
            }

            @Override
            public void onFailed(MkdLockResult result) {
                MkdLog.e("pl56_secure charge failed, action="
                        + secureActionDesc(isOpenLock) + ", reason=" + result.getValue());
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> successParam) {
                MkdLog.i("pl56_secure charge complete, action="
                        + secureActionDesc(isOpenLock)
                        + ", nfcElectricity=" + successParam.get("nfcElectricity"));
                listener.onSuccess(lockResult);
            }
        });
    }

    /**
     * The same wait for the threshold flow. Progress is only logged, and success reports true
     * together with the requested threshold.
     */
    private void chargeAfterPl56Fl23SecureThreshold(int thresholdMillis,
                                                    OnConfigCloseThresholdListener listener) {
        CHECK_ELECTRICITY_TIMES = 200;
        MkdLog.i("pl56_secure threshold charge start, threshold=" + thresholdMillis
                + ", deviceMv=" + LockConfig.deviceMV);
        readElectricityAndChargeNew(new MkdLockManagerProgressListener() {
            @Override
            public void onChargeProgress(int progress) {
                MkdLog.i("pl56_secure threshold charge progress=" + progress);
            }

            @Override
            public void onFailed(MkdLockResult result) {
                MkdLog.e("pl56_secure threshold charge failed, threshold=" + thresholdMillis
                        + ", reason=" + result.getValue());
                notifyThresholdError(listener, result);
            }

            @Override
            public void onSuccess(Map<String, String> successParam) {
                MkdLog.i("pl56_secure threshold charge complete, threshold=" + thresholdMillis
                        + ", nfcElectricity=" + successParam.get("nfcElectricity"));
                if (listener != null) {
                    listener.onConfigCloseThreshold(true, thresholdMillis);
                }
            }
        });
    }

    /**
     * Closing is allowed only from "0" or "2" on FL-series serials and from "0" on PL56N serials.
     * An empty status or any other serial returns false. The FL rule is tested first, so a serial
     * matching both rules uses the FL set.
     */
    private boolean isAllowedCloseLockStatus(String lockStatus) {
        if (TextUtils.isEmpty(lockStatus)) {
            return false;
        }
        if (LockConfig.isFlSeries(LockConfig.LOCK_SN)) {
            return "0".equals(lockStatus) || "2".equals(lockStatus);
        }
        if (LockConfig.LOCK_SN.startsWith("PL56N")) {
            return "0".equals(lockStatus);
        }
        return false;
    }

    private String secureActionDesc(boolean isOpenLock) {
        return isOpenLock ? "OPEN" : "CLOSE";
    }

    /**
     * Restores the interrupt flag so that code further up can still see the interruption; the
     * sleep itself simply ends early.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Null-tolerant error path for the threshold listener, passing on the result's key and value.
     */
    private void notifyThresholdError(OnConfigCloseThresholdListener listener,
                                      MkdLockResult result) {
        if (listener != null) {
            listener.onError(result.getKey(), result.getValue());
        }
    }

    /**
     * Legacy unlock: readMCUStatus with five reads decides that the MCU is up. A new thread then
     * runs the charge wait, the unlock write and the confirmation, so the caller's listener is
     * called from that thread. The charge wait starts with whatever CHECK_ELECTRICITY_TIMES holds
     * and restores 100 when it ends.
     */
    private void checkMcuAndUnlock(String password, MkdLockManagerProgressListener listener) {
        //先读MCU状态（最多5次），确定MCU是否上电
        readMCUStatus(5, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // The charge loop and its sleeps run on a separate thread, so this callback
                // returns at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (LockConfig.LOCK_SN.startsWith("LK02")) {
                                Thread.sleep(LockConfig.timeInterval);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //第一步读电量
                        MkdNfcHelper.this.readElectricityAndCharge(new MkdLockManagerProgressListener() {
                            @Override
                            public void onChargeProgress(int progress) {
                                listener.onChargeProgress(progress);
                            }

                            @Override
                            public void onFailed(MkdLockResult result) {
                                listener.onFailed(result);
                                CHECK_ELECTRICITY_TIMES = 100;
                            }

                            @Override
                            public void onSuccess(Map<String, String> successParam) {
                                CHECK_ELECTRICITY_TIMES = 100;
                                MkdLog.e("发送开锁指令和密码");
                                try {
                                    if (LockConfig.LOCK_SN.startsWith("LK02")) {
                                        Thread.sleep(LockConfig.timeInterval);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                sendCommand(MkdNfcCommand.getNfcUnLockCommand(getMkdTag(), password), new MkdNfcSendCommandListener() {
                                    @Override
                                    public void onFinish(byte[] bytes) {
                                        if (bytes == null) {
                                            MkdLog.e("开锁时NFC读写错误，请移开重试");
                                            listener.onFailed(MkdLockResult.WriteDataFail);
                                        } else {
                                            String response = bytes2HexString(bytes);
                                            MkdLog.i("unlock:" + response);
                                            if (response.equals("010F")) {
                                                MkdLog.e("开锁时NFC读写错误，请移开重试");
                                                listener.onFailed(MkdLockResult.WriteDataFail);
                                            } else if (response.equals("FFFF")) {
                                                MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                                                listener.onFailed(MkdLockResult.TAG_LOST);
                                            } else {
                                                CHECK_UNLOCK_STATUS_TIMES = 20;
                                                // This confirmation resends the unlock with the
                                                // password before every status read. As on the LK02N
                                                // path, an empty read or a lost tag still reports
                                                // lockStatus 1.
                                                checkUnlockStatus(password, new MkdLockManagerListener() {
                                                    @Override
                                                    public void onFailed(MkdLockResult result) {
                                                        CHECK_UNLOCK_STATUS_TIMES = 20;
                                                        if (result == MkdLockResult.RecResponseNull || result == MkdLockResult.TAG_LOST) {
                                                            Map<String, String> map = new HashMap<>();
                                                            map.put("lockStatus", "1");
                                                            listener.onSuccess(map);
                                                        } else {
                                                            listener.onFailed(result);
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess(Map<String, String> param) {
                                                        CHECK_UNLOCK_STATUS_TIMES = 20;
                                                        Map<String, String> map = new HashMap<>();
                                                        map.put("lockStatus", "1");
                                                        listener.onSuccess(map);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        });

                    }
                }).start();
            }
        });
    }

    /**
     * 重置网络链接（设为工作模式 -> 发送重置网络指令）
     *
     * @param listener MkdLockManagerListener
     */
    public void resetNetwork(MkdLockManagerListener listener) {

        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // Besides the two error replies, the reply must have at least five bytes (ten hex
                // characters). Success carries a null map.
                sendCommand(MkdNfcCommand.getNfcResetNetworkCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        if (bytes != null) {
                            String check = bytes2HexString(bytes);
                            if (check.equals("FFFF")) {
                                MkdLog.i("resetNetwork" + "NFC tag 丢失，请移开重试");
                                listener.onFailed(MkdLockResult.TAG_LOST);
                            } else if (check.equals("010F") || check.length() < 10) {
                                listener.onFailed(MkdLockResult.WriteDataFail);
                            } else {
                                listener.onSuccess(null);
                            }
                        } else {
                            listener.onFailed(MkdLockResult.WriteDataFail);
                        }
                    }
                });
            }
        });
    }

    /**
     * 读取网络状态
     *
     * @param listener MkdLockManagerListener
     */
    public void readNetworkStatus(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {

            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                sendCommand(MkdNfcCommand.readNetworkStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        if (bytes != null) {
                            String response = bytes2HexString(bytes);
                            if (response.equals("FFFF")) {
                                MkdLog.i("readNetworkStatusNFC tag 丢失，请移开重试");
                                listener.onFailed(MkdLockResult.TAG_LOST);
                                return;
                            }
                            if (response.equals("010F") || response.length() < 10) {
                                listener.onFailed(MkdLockResult.WriteDataFail);
                                return;
                            }

                            // Byte 3 selects one of five status labels for codes 0 to 4; any other
                            // code leaves the status key out. Byte 4 is stored as a signed Java
                            // byte, so 0xC8 appears as "-56".
                            if (bytes.length > 4) {
                                byte b = bytes[3];
                                byte pw = bytes[4];
                                Map<String, String> map = new HashMap<>();
                                int code = b & 0XFF;
                                if (code == 0x00) {//已关机
                                    map.put("status", "已关机");
                                } else if (code == 0x01) {//已开机
                                    map.put("status", "已开机");
                                } else if (code == 0x02) {//网络自检中
                                    map.put("status", "网络自检中");
                                } else if (code == 0x03) {//联网中
                                    map.put("status", "联网中");
                                } else if (code == 0x04) {//已连接网络
                                    map.put("status", "已连接网络");
                                }
                                map.put("pw", String.valueOf(pw));
                                listener.onSuccess(map);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 读取设备参数
     *
     * @param listener MkdLockManagerListener
     */
    public void readDeviceParameter(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // The reply passes through the FFFF check first, then the length check.
                sendCommand(MkdNfcCommand.readDeviceParamsAddressCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        MkdLog.i("读取传感器状态：" + StringUtils.toHex(bytes));
                        if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("readDeviceParameterNFC tag 丢失，请移开重试");
                            listener.onFailed(MkdLockResult.TAG_LOST);
                            return;
                        }

                        if (bytes == null || bytes.length < 5) {
                            listener.onFailed(MkdLockResult.READ_DEVICE_PARAMS_FAILED);
                        } else {
                            // Bytes 1-2 and 3-4 are big-endian unsigned 16-bit values, and byte 0
                            // is skipped. For example, 00 3C gives 60 and 01 2C gives 300.
                            int defaultReconnectInterval = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
                            int defaultKeepAliveTime = ((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF);
                            Map<String, String> map = new HashMap<>();
                            map.put("defaultReconnectInterval", String.valueOf(defaultReconnectInterval));
                            map.put("defaultKeepAliveTime", String.valueOf(defaultKeepAliveTime));
                            listener.onSuccess(map);
                        }
                    }
                });
            }
        });
    }

    /**
     * 读取霍尔校准值
     *
     * @param listener MkdLockManagerListener
     */
    public void readHallCalibrationValues(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // Page 1C (28) is read first, and page 1D (29) only after it succeeds. Both
                // payloads go to HallCalibrationParser together, and a parser rejection is
                // reported as READ_NFC_DATA_FAIL.
                readHallPage("1C", new HallPageCallback() {
                    @Override
                    public void onSuccess(String page28Hex) {
                        readHallPage("1D", new HallPageCallback() {
                            @Override
                            public void onSuccess(String page29Hex) {
                                try {
                                    listener.onSuccess(HallCalibrationParser.parse(page28Hex, page29Hex));
                                } catch (IllegalArgumentException e) {
                                    listener.onFailed(MkdLockResult.READ_NFC_DATA_FAIL);
                                }
                            }

                            @Override
                            public void onFailed(MkdLockResult result) {
                                listener.onFailed(result);
                            }
                        });
                    }

                    @Override
                    public void onFailed(MkdLockResult result) {
                        listener.onFailed(result);
                    }
                });
            }
        });
    }

    /**
     * 读取MQTT密码
     *
     * @param listener MkdLockManagerListener
     */
    public void readMQTTPassword(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                sendCommand(MkdNfcCommand.readMQTTPasswordCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        // Any reply other than FFFF counts as success. The whole reply, first byte
                        // included, is returned as hex with no separator.
                        if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                            listener.onFailed(MkdLockResult.TAG_LOST);
                        } else {
                            MkdLog.i("读取MQTT密码成功");
                            Map<String, String> map = new HashMap<>();
                            map.put("password", StringUtils.toHex(bytes, ""));
                            listener.onSuccess(map);
                        }
                    }
                });
            }
        });
    }

    /**
     * 读取指定页的霍尔校准数据
     *
     * @param page     页地址
     * @param callback 结果回调
     */
    private void readHallPage(String page, HallPageCallback callback) {
        // Reads one page starting at the given address. Replies shorter than five bytes fail with
        // READ_NFC_DATA_FAIL. Otherwise the hex without the first reply byte is returned.
        sendCommand(MkdNfcCommand.readNfcAppointPieceDataCommand(getMkdTag(), page, 0), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                String response = bytes2HexString(bytes);
                if (response.equals("FFFF")) {
                    callback.onFailed(MkdLockResult.TAG_LOST);
                    return;
                }
                if (bytes == null || bytes.length < 5) {
                    callback.onFailed(MkdLockResult.READ_NFC_DATA_FAIL);
                } else {
                    callback.onSuccess(response.substring(2));
                }
            }
        });
    }

    /**
     * 读取贴片SIM卡卡号
     *
     * @param listener MkdLockManagerListener
     */
    public void readSimCardNumber(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                sendCommand(MkdNfcCommand.readSimCardNumberCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        if (bytes == null) {
                            listener.onFailed(MkdLockResult.READ_NFC_DATA_FAIL);
                        } else if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                            listener.onFailed(MkdLockResult.TAG_LOST);
                        } else {
                            MkdLog.i("读取贴片SIM卡卡号：" + StringUtils.toHex(bytes));
                            listener.onSuccess(new HashMap<String, String>() {
                                {
                                    // The whole reply, first byte included, is decoded as
                                    // US-ASCII; the decoder turns bytes above 0x7F into
                                    // replacement characters.
                                    put("SimICCID", new String(bytes, StandardCharsets.US_ASCII));
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * 设置为工作模式（授权检查 -> 连接检查 -> 发送选择指令）
     *
     * @param listener MkdLockManagerListener
     */
    private void setWorkMode(MkdLockManagerListener listener) {
        // A budget of 3 allows two select attempts, because the count is decremented before each
        // attempt and stops at zero.
        setWorkMode(3, listener);
    }

    /**
     * Check order: SDK authorisation, a tag object, a live connection, then tag technology.
     * Non-NfcV tags need no select and succeed immediately. NfcV tags get the select command: FFFF
     * retries with one attempt less, 00 succeeds, and any other reply fails with SetModeFail.
     * Trace with 3: send with 2 left, FFFF, send with 1 left, FFFF, then the call with 1 fails
     * before sending.
     */
    private void setWorkMode(int times, MkdLockManagerListener listener) {
        int remainTimes = times - 1;
        if (remainTimes <= 0) {
            listener.onFailed(MkdLockResult.SetModeFail);
            return;
        }
        //判断是否授权
        if (!MkdLockManagerNewer.getInstance().isInit()) {
            MkdLog.i("set_mode" + "未获得MakeID授权");
            listener.onFailed(MkdLockResult.AuthenticationFail);
            return;
        }

        //判断NFC tag是否为空
        if (getMkdTag() == null) {
            listener.onFailed(MkdLockResult.ConnectFail);
            return;
        }

        //判断NFC连接状态
        if (getMkdTag().isConnected() == false) {
            MkdLog.i("set_mode" + "NFC连接错误，请移开重试");
            listener.onFailed(MkdLockResult.ConnectFail);
            return;
        }

        //判断NFC是否为NFC V
        if (getMkdTag().isNfcVProtocol() == false) {
            listener.onSuccess(null);
            return;
        }

        //设置为工作模式（发送选择指令）
        sendCommand(MkdNfcCommand.getNfcSelectCommand(getMkdTag()), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                if (bytes != null) {
                    String selectCheck = bytes2HexString(bytes);
                    MkdLog.i("select_response" + selectCheck);
                    if (selectCheck.equals("FFFF")) {
                        MkdLog.i("setWorkModeNFC tag 丢失，请移开重试");
                        setWorkMode(remainTimes, listener);
                        return;
                    }
                    //00代表模式设置成功
                    if ("00".equals(selectCheck)) {
                        MkdLog.i("set_mode" + "模式设置成功");
                        listener.onSuccess(null);
                    } else {
                        MkdLog.e("模式设置失败");
                        listener.onFailed(MkdLockResult.SetModeFail);
                    }
                } else {
                    MkdLog.e("NFC读写错误，请移开重试");
                    listener.onFailed(MkdLockResult.WriteDataFail);
                }
            }
        });
    }

    /**
     * 读取电量（充电）
     *
     * @param listener MkdLockManagerProgressListener
     */
    private void readElectricityAndCharge(MkdLockManagerProgressListener listener) {
        // Legacy charge wait, one status read per round. The reply needs at least nine bytes:
        // bytes 1-2 are the NFC reading, 5-6 solar and 7-8 battery. The wait continues only while
        // all three are low (battery and solar under 2600, NFC under deviceMV). Any one at or
        // above its limit ends the wait with progress 100 and a null success map.
        MkdLog.i("检查电量递归:第" + (100 - CHECK_ELECTRICITY_TIMES) + "次");
        getInstance(ContextUtils.getContext()).sendCommand(getLockStatusCommandForCurrentLock(), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                if (bytes != null) {
                    String status = bytes2HexString(bytes);
                    MkdLog.i("read_unlock_electricity" + status);
                    if (bytes2HexString(bytes).equals("FFFF")) {
                        MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                        listener.onFailed(MkdLockResult.TAG_LOST);
                        return;
                    }

                    if (bytes2HexString(bytes).equals("010F") || bytes2HexString(bytes).length() < 18) {
                        MkdLog.e("NFC读写错误，请移开重试");
                        MkdLog.i("read_unlock_electricity" + "NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.ChargePowerFail);
                        return;
                    } else {
                        String nfcElectricity = hexStringToDecString(bytes2HexString(bytes).substring(2, 6));
                        String solarEnergyElectricity = hexStringToDecString(bytes2HexString(bytes).substring(10, 14));
                        String batteryElectricity = hexStringToDecString(bytes2HexString(bytes).substring(14, 18));
                        MkdLog.i("read_unlock_electricity:NFC电量" + nfcElectricity);
                        MkdLog.i("read_unlock_electricity:太阳能电量" + solarEnergyElectricity);
                        MkdLog.i("read_unlock_electricity:电池电量" + batteryElectricity);
                        MkdLog.i("read_unlock_electricity:开锁电量" + LockConfig.deviceMV);
                        if (Integer.parseInt(batteryElectricity) < 2600 && Integer.parseInt(solarEnergyElectricity) < 2600 && Integer.parseInt(nfcElectricity) < LockConfig.deviceMV) {
                            // Progress is the NFC reading as a truncated percentage of deviceMV:
                            // 6000 against 12000 gives 50, and 11999 gives 99.
                            float i = (Float.parseFloat(nfcElectricity) / LockConfig.deviceMV) * 100;
                            int percentage = (int) i;
                            MkdLog.i("当前电量进度：" + percentage);
                            listener.onChargeProgress(percentage);
                            // One unit of the static budget per low reading. The next round
                            // follows after one timeInterval, so with 200 the wait lasts at most
                            // 201 rounds.
                            CHECK_ELECTRICITY_TIMES--;
                            MkdLog.i("read_unlock_electricity:第" + (100 - CHECK_ELECTRICITY_TIMES) + "次失败");
                            if (CHECK_ELECTRICITY_TIMES < 0) {
                                listener.onFailed(MkdLockResult.ChargePowerFail);
                            } else {
                                try {
                                    Thread.sleep(LockConfig.timeInterval);
                                } catch (InterruptedException e) {
                                }
                                readElectricityAndCharge(listener);
                            }
                        } else {
                            listener.onChargeProgress(100);
                            listener.onSuccess(null);
                        }
                    }
                } else {
                    MkdLog.e("NFC读写错误，请移开重试");
                    MkdLog.i("read_unlock_electricity:NFC读写错误，请移开重试");
                    listener.onFailed(MkdLockResult.ChargePowerFail);
                }
            }
        });
    }

    /**
     * Same loop, but only the NFC reading decides: it ends once the reading reaches deviceMV and
     * passes on a map with nfcElectricity and lockStatus. PL56N/FL23N replies go through
     * Pl56Fl23StatusParser and refresh the status cache each round. Other replies use bytes 1-2 as
     * the reading and byte 3 as the status.
     */
    private void readElectricityAndChargeNew(MkdLockManagerProgressListener listener) {
        MkdLog.i("检查电量递归:第" + (200 - CHECK_ELECTRICITY_TIMES) + "次");
        getInstance(ContextUtils.getContext()).sendCommand(getLockStatusCommandForCurrentLock(), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                if (bytes != null) {
                    String status = bytes2HexString(bytes);
                    MkdLog.i("read_unlock_electricity" + status);
                    if (bytes2HexString(bytes).equals("FFFF")) {
                        MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                        listener.onFailed(MkdLockResult.TAG_LOST);
                        return;
                    }
                    if (bytes2HexString(bytes).equals("010F") || bytes2HexString(bytes).length() < 18) {
                        MkdLog.e("NFC读写错误，请移开重试");
                        MkdLog.i("read_unlock_electricity" + "NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.ChargePowerFail);
                        return;
                    }
                    String nfcElectricity;
                    int lockStatus;
                    Map<String, String> param = new HashMap<>();
                    if (isPl56Fl23Lock()) {
                        try {
                            param.putAll(Pl56Fl23StatusParser.parse(bytes));
                            cachePl56Fl23Status(param, "read_unlock_electricity");
                        } catch (IllegalArgumentException e) {
                            MkdLog.e("read_unlock_electricity PL56N/FL23N parse failed:" + e.getMessage());
                            listener.onFailed(MkdLockResult.ChargePowerFail);
                            return;
                        }
                        nfcElectricity = param.get("nfcElectricity");
                        lockStatus = Integer.parseInt(param.get("lockStatus"));
                    } else {
                        nfcElectricity = hexStringToDecString(bytes2HexString(bytes).substring(2, 6));
                        lockStatus = bytes[3] & 0XFF;
                        param.put("nfcElectricity", nfcElectricity);
                        param.put("lockStatus", String.valueOf(lockStatus));
                    }
                    if (Integer.parseInt(nfcElectricity) >= LockConfig.deviceMV) {
                        listener.onChargeProgress(100);
                        listener.onSuccess(param);
                    } else {
                        // For example, 7500 against a deviceMV of 10000 gives 75, and the next
                        // read follows after one timeInterval.
                        int percentage = (int) ((Float.parseFloat(nfcElectricity) / LockConfig.deviceMV) * 100);
                        MkdLog.i("当前电量进度：" + percentage);
                        listener.onChargeProgress(percentage);
                        CHECK_ELECTRICITY_TIMES--;
                        MkdLog.i("read_unlock_electricity:第" + (100 - CHECK_ELECTRICITY_TIMES) + "次失败");
                        if (CHECK_ELECTRICITY_TIMES < 0) {
                            listener.onFailed(MkdLockResult.ChargePowerFail);
                        } else {
                            try {
                                Thread.sleep(LockConfig.timeInterval);
                            } catch (InterruptedException e) {
                            }
                            readElectricityAndChargeNew(listener);
                        }
                    }
                } else {
                    MkdLog.e("NFC读写错误，请移开重试");
                    MkdLog.i("read_unlock_electricity:NFC读写错误，请移开重试");
                    listener.onFailed(MkdLockResult.ChargePowerFail);
                }
            }
        });
    }

    /**
     * 读取MCU状态
     *
     * @param times    读取次数
     * @param listener MkdLockManagerListener
     */
    public void readMCUStatus(int times, MkdLockManagerListener listener) {
        // 0 marks the missing baseline in this legacy variant.
        readMCUStatusTimes = times;
        initBatteryElectricity = 0;
        //第一步先读MCU状态
        MkdLog.i("read_mcu_status:MCU:readMCUStatus(listener)");
        readMCUStatus(listener);
    }

    /**
     * 读取MCU状态，根据NFC电量的变化判断MCU是否已启动
     *
     * @param listener MkdLockManagerListener
     */
    private void readMCUStatus(MkdLockManagerListener listener) {
        // Detects MCU start from a change in the NFC reading, bytes 1-2 of a reply of at least
        // four bytes. The first reply only sets the baseline. CL01 succeeds on a change and fails
        // with MCU_START_FAILED when reads run out, with retries timeInterval apart. Other serials
        // succeed on a change, immediately once the baseline is 8000 or more, and also when reads
        // run out, with retries 100 ms apart. Success carries the raw reply hex as mcu_status.
        MkdLog.i("read_mcu_status:读取MCU状态第" + readMCUStatusTimes + "次");
        getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcLockStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                if (bytes != null) {
                    //读取的次数
                    readMCUStatusTimes--;
                    MkdLog.i("readMCUStatus:" + bytes2HexString(bytes));
                    String status = bytes2HexString(bytes);
                    if (bytes2HexString(bytes).equals("FFFF")) {
                        MkdLog.i("NFC tag 丢失，请移开重试");
                        if (listener != null) {
                            listener.onFailed(MkdLockResult.TAG_LOST);
                        }
                        return;
                    }
                    // A short or 010F reply is CheckStatusFail, while a null reply below is
                    // RecResponseNull.
                    if (status.equals("010F") || status.length() < 8) {
                        MkdLog.e("NFC读写错误，请移开重试");
                        MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.CheckStatusFail);
                    } else {
                        String nfcElectricity = hexStringToDecString(bytes2HexString(bytes).substring(2, 6));
                        MkdLog.i("readMCUStatus:NFC电量" + nfcElectricity);
                        if (initBatteryElectricity == 0) {
                            initBatteryElectricity = Integer.parseInt(nfcElectricity);
                            readMCUStatus(listener);
                        } else {
                            if (LockConfig.LOCK_SN.startsWith("CL01")) {
                                if (initBatteryElectricity != Integer.parseInt(nfcElectricity)) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("mcu_status", StringUtils.toHex(bytes));
                                    listener.onSuccess(map);
                                } else if (readMCUStatusTimes > 0) {
                                    try {
                                        Thread.sleep(LockConfig.timeInterval);
                                    } catch (InterruptedException e) {
                                    }
                                    readMCUStatus(listener);
                                } else {
                                    if (LockConfig.LOCK_SN.startsWith("CL01")) {
                                        MkdLog.i("CL01锁启动失败");
                                        listener.onFailed(MkdLockResult.MCU_START_FAILED);
                                    } else {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("mcu_status", StringUtils.toHex(bytes));
                                        listener.onSuccess(map);
                                    }
                                }
                            } else {
                                if (initBatteryElectricity != Integer.parseInt(nfcElectricity) || initBatteryElectricity >= 8000) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("mcu_status", StringUtils.toHex(bytes));
                                    listener.onSuccess(map);
                                } else {
                                    if (readMCUStatusTimes > 0) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        readMCUStatus(listener);
                                    } else {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("mcu_status", StringUtils.toHex(bytes));
                                        listener.onSuccess(map);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    MkdLog.e("NFC读写错误，请移开重试");
                    MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                    listener.onFailed(MkdLockResult.RecResponseNull);
                }
            }
        });
    }

    /**
     * Membership in the PL56N/FL23N family is decided only by the status parser's serial check on
     * LockConfig.LOCK_SN.
     */
    private boolean isPl56Fl23Lock() {
        return Pl56Fl23StatusParser.isSupportedLock(LockConfig.LOCK_SN);
    }

    /**
     * PL56N/FL23N locks use their own status command. Other serials use the legacy status command,
     * whose layout the status and charge reads parse.
     */
    private byte[] getLockStatusCommandForCurrentLock() {
        if (isPl56Fl23Lock()) {
            return MkdNfcCommand.getPl56Fl23LockStatusCommand(getMkdTag());
        }
        return MkdNfcCommand.getNfcLockStatusCommand(getMkdTag());
    }

    /**
     * Used by the MCU start reads. PL56N/FL23N locks use the same command as above, while other
     * serials use the newer status command.
     */
    private byte[] getNewLockStatusCommandForCurrentLock() {
        if (isPl56Fl23Lock()) {
            return MkdNfcCommand.getPl56Fl23LockStatusCommand(getMkdTag());
        }
        return MkdNfcCommand.getNfcLockStatusNewCommand(getMkdTag());
    }

    /**
     * Only maps from PL56N/FL23N locks are cached, keyed by the current serial; source only labels
     * the log line. Later snapshots depend on the map carrying the parser's randomHex and
     * crypto-mode fields.
     */
    private void cachePl56Fl23Status(Map<String, String> param, String source) {
        if (!isPl56Fl23Lock() || param == null) {
            return;
        }
        Pl56Fl23StatusCache.getInstance().update(LockConfig.LOCK_SN, param);
        MkdLog.i(source + " pl56_status_cache, lockSn=" + LockConfig.LOCK_SN
                + ", random=" + param.get("randomHex")
                + ", cryptoMode=" + param.get("communicationEncryptionMode")
                + "/" + param.get("communicationEncryptionModeName")
                + ", lockStatus=" + param.get("lockStatus")
                + ", nfcElectricity=" + param.get("nfcElectricity"));
    }

    /**
     * -1 marks the missing baseline, so a first reading of 0 is a valid baseline in this variant.
     */
    public void readMCUStatusNew(int times, MkdLockManagerListener listener) {
        readMCUStatusTimes = times;
        initBatteryElectricity = -1;
        readMCUStatusNew(listener);
    }

    //读状态新
    public void readMCUStatusNew(MkdLockManagerListener listener) {
        // Each non-null reply uses up one read, and the reply must have at least four bytes. When
        // the count reaches zero, the read fails with MCU_START_FAILED before any comparison. With
        // 25, the first reply (24 left) sets the baseline and replies 2 to 24 compare against it.
        // Success therefore needs the reading to change within 24 replies and returns the parsed
        // map plus mcu_status and lockStatus.
        MkdLog.i("readMCUStatusNew:开始读取MCU状态第" + readMCUStatusTimes + "次");
        getInstance(ContextUtils.getContext()).sendCommand(getNewLockStatusCommandForCurrentLock(), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                if (bytes != null) {
                    readMCUStatusTimes--;
                    MkdLog.i("readMCUStatus:" + bytes2HexString(bytes));
                    String status = bytes2HexString(bytes);
                    if (bytes2HexString(bytes).equals("FFFF")) {
                        MkdLog.i("NFC tag 丢失，请移开重试");
                        if (listener != null) {
                            listener.onFailed(MkdLockResult.TAG_LOST);
                        }
                        return;
                    }
                    if (status.equals("010F") || status.length() < 8) {
                        MkdLog.e("NFC读写错误，请移开重试");
                        MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.CheckStatusFail);
                    } else {
                        String nfcElectricity;
                        int lockStatus;
                        Map<String, String> map = new HashMap<>();
                        if (isPl56Fl23Lock()) {
                            try {
                                map.putAll(Pl56Fl23StatusParser.parse(bytes));
                            } catch (IllegalArgumentException e) {
                                MkdLog.e("readMCUStatus PL56N/FL23N parse failed:" + e.getMessage());
                                listener.onFailed(MkdLockResult.CheckStatusFail);
                                return;
                            }
                            nfcElectricity = map.get("nfcElectricity");
                            lockStatus = Integer.parseInt(map.get("lockStatus"));
                        } else {
                            nfcElectricity = hexStringToDecString(bytes2HexString(bytes).substring(2, 6));
                            lockStatus = bytes[3] & 0XFF;
                        }
                        MkdLog.i("readMCUStatus:NFC电量" + nfcElectricity);
                        if (readMCUStatusTimes <= 0) {
                            listener.onFailed(MkdLockResult.MCU_START_FAILED);
                        } else {
                            if (initBatteryElectricity == -1) {
                                MkdLog.i("readMCUStatus:初始电量" + nfcElectricity);
                                initBatteryElectricity = Integer.parseInt(nfcElectricity);
                                try {
                                    Thread.sleep(LockConfig.timeInterval);
                                } catch (InterruptedException e) {
                                }
                                readMCUStatusNew(listener);
                            } else {
                                MkdLog.i("readMCUStatus:再次读取NFC电量" + nfcElectricity);
                                // Any change, up or down, counts as the MCU having started. The
                                // map is cached before the caller sees it, so a following snapshot
                                // uses this read's random value.
                                if (initBatteryElectricity != Integer.parseInt(nfcElectricity)) {
                                    map.put("mcu_status", StringUtils.toHex(bytes));
                                    map.put("lockStatus", lockStatus + "");
                                    cachePl56Fl23Status(map, "read_mcu_status");
                                    listener.onSuccess(map);
                                } else if (readMCUStatusTimes > 0) {
                                    try {
                                        Thread.sleep(LockConfig.timeInterval);
                                    } catch (InterruptedException e) {
                                    }
                                    readMCUStatusNew(listener);
                                } else {
                                    listener.onFailed(MkdLockResult.MCU_START_FAILED);
                                }
                            }
                        }
                    }
                } else {
                    MkdLog.e("NFC读写错误，请移开重试");
                    MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                    listener.onFailed(MkdLockResult.READ_NFC_DATA_FAIL);
                }
            }
        });
    }

    /**
     * 重置MCU状态
     *
     * @param listener MkdLockManagerListener
     */
    public void resetMcuStatus(MkdLockManagerListener listener) {
        // Sent without the setWorkMode preamble. Any reply other than FFFF and 010F counts as
        // success.
        getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.resetMCUStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
            @Override
            public void onFinish(byte[] bytes) {
                if (bytes != null) {
                    String status = bytes2HexString(bytes);
                    if (status.equals("FFFF")) {
                        MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                        listener.onFailed(MkdLockResult.TAG_LOST);
                    } else {
                        MkdLog.i("reset_mcu_status:重置MCU状态：" + status);
                        if (status.equals("010F")) {
                            listener.onFailed(MkdLockResult.WriteDataFail);
                        } else {
                            listener.onSuccess(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * 检查密码状态
     *
     * @param listener MkdLockManagerListener
     */
    private void checkPwdStatus(MkdLockManagerListener listener) {
        // Polls the password-check result every 200 ms. Reply bytes 1-4 equal to 55555555 mean
        // success and FFFFFFFF means PasswordError. Anything else starts another round until
        // CHECK_PWD_TIMES drops below zero, so an initial 15 allows 16 rounds. Replies shorter
        // than five bytes end with VerifyPwdFail.
        MkdLog.i("检查密码状态递归:第" + (15 - CHECK_PWD_TIMES) + "次");
        try {
            Thread.sleep(200);
            getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcLockCheckPwdStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                @Override
                public void onFinish(byte[] bytes) {
                    if (bytes != null) {
                        MkdLog.i("check_pwd_status:" + bytes2HexString(bytes));
                        String status = bytes2HexString(bytes);
                        if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("checkPwdStatus NFC tag 丢失，请移开重试");
                            listener.onFailed(MkdLockResult.TAG_LOST);
                        } else {
                            if (status.equals("010F") || status.length() < 10) {
                                MkdLog.e("NFC读写错误，请移开重试");
                                MkdLog.i("check_pwd_status:NFC读写错误，请移开重试");
                                listener.onFailed(MkdLockResult.VerifyPwdFail);
                            } else {
                                String pwdStatus = bytes2HexString(bytes).substring(2, 10);
                                if (pwdStatus.equals("55555555")) {
                                    listener.onSuccess(null);
                                } else if (pwdStatus.equals("FFFFFFFF")) {
                                    listener.onFailed(MkdLockResult.PasswordError);
                                } else {
                                    CHECK_PWD_TIMES--;
                                    MkdLog.i("check_pwd_status:第" + (15 - CHECK_PWD_TIMES) + "次失败");
                                    if (CHECK_PWD_TIMES < 0) {
                                        listener.onFailed(MkdLockResult.VerifyPwdFail);
                                    } else {
                                        checkPwdStatus(listener);
                                    }
                                }
                            }
                        }
                    } else {
                        MkdLog.e("NFC读写错误，请移开重试");
                        MkdLog.i("check_pwd_status:NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.RecResponseNull);
                    }
                }
            });
        } catch (InterruptedException e) {
            MkdLog.e("checkPwdStatus:" + "异常原因：" + e.getMessage());
        }
    }

    /**
     * 检查锁状态
     *
     * @param password 密码
     * @param listener MkdLockManagerListener
     */
    private void checkUnlockStatus(String password, MkdLockManagerListener listener) {
        // Each round waits (timeInterval for LK02 and CL01, 200 ms otherwise), resends the unlock
        // with the password, then reads the legacy status. Byte 3 equal to 0 means unlocked. Any
        // other value uses one unit of CHECK_UNLOCK_STATUS_TIMES and starts another round.
        MkdLog.i("检查锁状态递归:第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次");
        try {
            if (LockConfig.LOCK_SN.startsWith("LK02") || LockConfig.LOCK_SN.startsWith("CL01")) {
                Thread.sleep(LockConfig.timeInterval);
            } else {
                Thread.sleep(200);
            }
            //发送开锁指令
            getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcUnLockCommand(getMkdTag(), password), new MkdNfcSendCommandListener() {
                @Override
                public void onFinish(byte[] bytes) {
                    // A null or empty reply to the resend is reported as CheckStatusFail, not
                    // RecResponseNull, so the callers' treat-as-unlocked rule does not apply to
                    // it.
                    if (bytes != null && bytes.length != 0) {
                        bytes2HexString(bytes);
                        if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("NFC tag 丢失，请移开重试");
                            if (listener != null) {
                                listener.onFailed(MkdLockResult.TAG_LOST);
                            }
                            return;
                        }
                        //读取锁状态
                        getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcLockStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                            @Override
                            public void onFinish(byte[] bytes) {
                                if (bytes != null) {
                                    MkdLog.i("read_unlock_status:" + bytes2HexString(bytes));
                                    String status = bytes2HexString(bytes);
                                    if (bytes2HexString(bytes).equals("FFFF")) {
                                        MkdLog.i("NFC tag 丢失，请移开重试");
                                        if (listener != null) {
                                            listener.onFailed(MkdLockResult.TAG_LOST);
                                        }
                                        return;
                                    }
                                    if (status.equals("010F") || status.length() < 8) {
                                        MkdLog.e("NFC读写错误，请移开重试");
                                        MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                                        listener.onFailed(MkdLockResult.CheckStatusFail);
                                    } else {
                                        // Status byte 3 equal to 0 becomes "1" (open) and any
                                        // non-zero value becomes "0". So 00 ends the poll and 01
                                        // keeps polling.
                                        String status1 = hexStringToDecString(bytes2HexString(bytes).substring(6, 8));
                                        status1 = status1.equals("0") ? "1" : "0";
                                        if (status1.equals("1")) {
                                            listener.onSuccess(null);
                                        } else {
                                            CHECK_UNLOCK_STATUS_TIMES--;
                                            MkdLog.i("read_unlock_status:第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次失败");
                                            if (CHECK_UNLOCK_STATUS_TIMES < 0) {
                                                listener.onFailed(MkdLockResult.CheckStatusFail);
                                            } else {
                                                checkUnlockStatus(password, listener);
                                            }
                                        }
                                    }
                                } else {
                                    MkdLog.e("NFC读写错误，请移开重试");
                                    MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                                    listener.onFailed(MkdLockResult.RecResponseNull);
                                }
                            }
                        });
                    } else {
                        MkdLog.e("开锁时NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.CheckStatusFail);
                    }
                }
            });
        } catch (InterruptedException e) {
            MkdLog.e("checkUnlockStatus:" + "异常原因：" + e.getMessage());
        }
    }

    /**
     * 检查锁的状态(开锁、关锁)
     *
     * @param password   密码
     * @param isOpenLock boolean
     * @param listener   MkdLockManagerListener
     */
    private void checkLockStatus(String password, boolean isOpenLock, MkdLockManagerListener listener) {
        // CL01 confirmation after a switch. After opening, byte 3 of the legacy status must be 2
        // or 3 and is returned as lockStatus; after closing it must be 1, and success carries a
        // null map. Each other value uses one unit of CHECK_UNLOCK_STATUS_TIMES. A null reply or
        // one of three bytes or fewer fails at once.
        MkdLog.i("检查锁状态递归:第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次");
        try {
            Thread.sleep(LockConfig.timeInterval);
            //读取锁状态
            getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcLockStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                @Override
                public void onFinish(byte[] bytes) {
                    if (bytes != null && bytes.length > 3) {
                        MkdLog.i("read_lock_status:" + bytes2HexString(bytes));
                        int lockStatus = bytes[3] & 0XFF;
                        if (isOpenLock) {
                            if (lockStatus == 2 || lockStatus == 3) {
                                Map<String, String> map = new HashMap<>();
                                map.put("lockStatus", String.valueOf(lockStatus));
                                listener.onSuccess(map);
                            } else {
                                CHECK_UNLOCK_STATUS_TIMES--;
                                MkdLog.i("read_lock_status:第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次失败");
                                if (CHECK_UNLOCK_STATUS_TIMES < 0) {
                                    listener.onFailed(MkdLockResult.CheckStatusFail);
                                } else {
                                    checkLockStatus(password, isOpenLock, listener);
                                }
                            }
                        } else {
                            if (lockStatus == 1) {
                                listener.onSuccess(null);
                            } else {
                                CHECK_UNLOCK_STATUS_TIMES--;
                                if (CHECK_UNLOCK_STATUS_TIMES < 0) {
                                    listener.onFailed(MkdLockResult.CheckStatusFail);
                                } else {
                                    checkLockStatus(password, isOpenLock, listener);
                                }
                            }
                        }
                    } else {
                        listener.onFailed(MkdLockResult.CheckStatusFail);
                    }
                }
            });
        } catch (InterruptedException e) {
            MkdLog.e("checkLockStatus:" + "异常原因：" + e.getMessage());
        }
    }

    /**
     * 检查锁的复位状态
     *
     * @param listener MkdLockManagerListener
     */
    private void checkResetStatus(MkdLockManagerListener listener) {
        // Used after a reset opens a CL01 lock. It polls until byte 3 is 2 or 0; the budget of 40
        // set by resetLock allows up to 41 reads.
        MkdLog.i("检查锁状态递归:第" + (40 - CHECK_UNLOCK_STATUS_TIMES) + "次");
        try {
            Thread.sleep(LockConfig.timeInterval);
            //读取锁状态
            getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcLockStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                @Override
                public void onFinish(byte[] bytes) {
                    if (bytes != null && bytes.length > 3) {
                        MkdLog.i("read_lock_status:" + bytes2HexString(bytes));
                        int lockStatus = bytes[3] & 0XFF;
                        if (lockStatus == 2 || lockStatus == 0) {
                            Map<String, String> map = new HashMap<>();
                            map.put("lockStatus", lockStatus + "");
                            listener.onSuccess(map);
                        } else {
                            CHECK_UNLOCK_STATUS_TIMES--;
                            MkdLog.i("read_lock_status:第" + (40 - CHECK_UNLOCK_STATUS_TIMES) + "次失败");
                            if (CHECK_UNLOCK_STATUS_TIMES < 0) {
                                listener.onFailed(MkdLockResult.CheckStatusFail);
                            } else {
                                checkResetStatus(listener);
                            }
                        }
                    } else {
                        listener.onFailed(MkdLockResult.CheckStatusFail);

                    }
                }
            });
        } catch (InterruptedException e) {
            MkdLog.e("checkLockStatus:" + "异常原因：" + e.getMessage());
        }
    }

    /**
     * 检查锁状态
     *
     * @param listener MkdLockManagerListener
     */
    private void checkUnlockStatus(MkdLockManagerListener listener) {
        // Like the password variant, but it only reads the status without resending the unlock. A
        // null reply gives RecResponseNull, which the LK02N path counts as unlocked.
        MkdLog.i("检查锁状态递归:第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次");
        try {
            if (LockConfig.LOCK_SN.startsWith("LK02") || LockConfig.LOCK_SN.startsWith("CL01")) {
                Thread.sleep(LockConfig.timeInterval);
            } else {
                Thread.sleep(200);
            }
            //读取锁状态
            getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.getNfcLockStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                @Override
                public void onFinish(byte[] bytes) {
                    if (bytes != null) {
                        MkdLog.i("read_unlock_status:" + bytes2HexString(bytes));
                        String status = bytes2HexString(bytes);
                        if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("NFC tag 丢失，请移开重试");
                            if (listener != null) {
                                listener.onFailed(MkdLockResult.TAG_LOST);
                            }
                            return;
                        }

                        if (status.equals("010F") || status.length() < 8) {
                            MkdLog.e("NFC读写错误，请移开重试");
                            MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                            listener.onFailed(MkdLockResult.CheckStatusFail);
                        } else {
                            String status1 = hexStringToDecString(bytes2HexString(bytes).substring(6, 8));
                            status1 = status1.equals("0") ? "1" : "0";
                            if (status1.equals("1")) {
                                listener.onSuccess(null);
                            } else {
                                CHECK_UNLOCK_STATUS_TIMES--;
                                MkdLog.i("read_unlock_status:第" + (15 - CHECK_UNLOCK_STATUS_TIMES) + "次失败");
                                if (CHECK_UNLOCK_STATUS_TIMES < 0) {
                                    listener.onFailed(MkdLockResult.CheckStatusFail);
                                } else {
                                    checkUnlockStatus(listener);
                                }
                            }
                        }
                    } else {
                        MkdLog.e("NFC读写错误，请移开重试");
                        MkdLog.i("read_unlock_status:NFC读写错误，请移开重试");
                        listener.onFailed(MkdLockResult.RecResponseNull);
                    }
                }
            });
        } catch (InterruptedException e) {
            MkdLog.e("checkUnlockStatus:" + "异常原因：" + e.getMessage());
        }
    }

    /**
     * 复位锁
     */
    public void resetLock(String password, MkdLockManagerProgressListener listener) {
        // Only CL01 serials and non-empty passwords proceed; both checks run before any tag
        // traffic. After the MCU start read, status 2 or 0 is reported as already reset with
        // reset=1. Status 3 triggers an open command, a charge wait and a poll until the status
        // becomes 2 or 0. Any other status fails with CheckStatusFail.
        if (!LockConfig.LOCK_SN.startsWith("CL01")) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            }
            return;
        }

        if (TextUtils.isEmpty(password)) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.PasswordError);
            }
            return;
        }

        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                if (listener != null) {
                    listener.onFailed(result);
                }
            }

            @Override
            public void onSuccess(Map<String, String> param) {

                readMCUStatusNew(25, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult result) {
                        // Every failure of the start read, including a lost tag, is reported as
                        // MCU_START_FAILED.
                        listener.onFailed(MkdLockResult.MCU_START_FAILED);
                    }

                    @Override
                    public void onSuccess(Map<String, String> param) {
                        MkdLog.d("read_mcu_status:CL01复位重置 MCU 成功");
                        // readMCUStatusNew puts lockStatus into each success map, which makes the
                        // value present for parsing.
                        int lockStatus = Integer.parseInt(Objects.requireNonNull(param.get("lockStatus")));
                        if (lockStatus == 2 || lockStatus == 0) {
                            Map<String, String> map = new HashMap<>();
                            map.put("lockStatus", lockStatus + "");
                            map.put("reset", "1");
                            listener.onSuccess(map);
                        } else if (lockStatus == 3) {
                            sendOpenCloseLockCmd(true, password, new MkdLockManagerListener() {
                                @Override
                                public void onFailed(MkdLockResult result) {
                                    listener.onFailed(result);
                                }

                                @Override
                                public void onSuccess(Map<String, String> param) {
                                    readElectricityAndChargeNew(new MkdLockManagerProgressListener() {
                                        @Override
                                        public void onChargeProgress(int progress) {
                                            listener.onChargeProgress(progress);
                                        }

                                        @Override
                                        public void onFailed(MkdLockResult result) {
                                            listener.onFailed(result);
                                        }

                                        @Override
                                        public void onSuccess(Map<String, String> param) {
                                            // The serial was confirmed as CL01 on entry, so this
                                            // branch runs unless LOCK_SN changes in the meantime.
                                            // Any failure of the reset poll is reported as
                                            // RESET_LOCK_STATUS_FAIL.
                                            if (LockConfig.LOCK_SN.startsWith("CL01")) {
                                                CHECK_UNLOCK_STATUS_TIMES = 40;
                                                checkResetStatus(new MkdLockManagerListener() {
                                                    @Override
                                                    public void onFailed(MkdLockResult result) {
                                                        listener.onFailed(MkdLockResult.RESET_LOCK_STATUS_FAIL);
                                                    }

                                                    @Override
                                                    public void onSuccess(Map<String, String> param) {
                                                        listener.onSuccess(param);
                                                    }
                                                });
                                            } else {
                                                listener.onSuccess(param);
                                            }
                                        }
                                    });
                                }
                            });

                        } else {
                            listener.onFailed(MkdLockResult.CheckStatusFail);
                        }
                    }
                });
            }
        });
    }

    /**
     * 读取运行日志
     *
     * @param listener MkdLockManagerListener
     */
    public void readRunLog(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                MkdLog.i("readRunLog:" + "读取运行日志失败：" + result.getValue());
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.readRunLogAddressCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        if (bytes == null) {
                            listener.onFailed(MkdLockResult.READ_NFC_DATA_FAIL);
                            return;
                        }
                        MkdLog.i("readRunLog:" + "读取运行日志：" + bytes2HexString(bytes));
                        if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                            listener.onFailed(MkdLockResult.TAG_LOST);
                            return;
                        }
                        // A reply needs at least five bytes. Bytes 2 and 3 become yes/no labels,
                        // with 0x00 meaning yes, and byte 4 is the unsigned failure code.
                        if (bytes.length > 4) {
                            Map<String, String> map = new HashMap<>();
                            map.put("defaultServerAddress", ((bytes[2] & 0XFF) == 0x00) ? "是" : "否");
                            map.put("lastNetWorkSuccess", ((bytes[3] & 0XFF) == 0x00) ? "是" : "否");
                            map.put("lastNetWorkFailATCode", String.valueOf(bytes[4] & 0XFF));
                            listener.onSuccess(map);
                        } else {
                            listener.onFailed(MkdLockResult.READ_NFC_DATA_FAIL);
                        }
                    }
                });
            }
        });
    }

    /**
     * 读取传感器状态
     *
     * @param listener MkdLockManagerListener
     */
    public void readSensorStatus(MkdLockManagerListener listener) {
        setWorkMode(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                // The sensor command is built twice, once for the log line and once for sending.
                MkdLog.i("readSensorStatus :" + "开始读取传感器状态：" + StringUtils.toHex(MkdNfcCommand.readDeviceSensorStatusCommand(getMkdTag())));
                getInstance(ContextUtils.getContext()).sendCommand(MkdNfcCommand.readDeviceSensorStatusCommand(getMkdTag()), new MkdNfcSendCommandListener() {
                    @Override
                    public void onFinish(byte[] bytes) {
                        MkdLog.i("readSensorStatus:" + "读取传感器状态：" + StringUtils.toHex(bytes));
                        if (bytes2HexString(bytes).equals("FFFF")) {
                            MkdLog.i("unlock:NFC tag 丢失，请移开重试");
                            listener.onFailed(MkdLockResult.TAG_LOST);
                            return;
                        }
                        if (bytes == null || bytes.length < 5) {
                            listener.onFailed(MkdLockResult.READ_SENSOR_FAILED);
                        } else {
                            // A valid reply has at least five bytes, with 0x55 at byte 1 and 0xAA
                            // at byte 2. Byte 3 equal to 0x01 gives the open label, and byte 4
                            // equal to 0x00 gives the in-position label.
                            if ((bytes[1] & 0XFF) == 0x55 && (bytes[2] & 0XFF) == 0xAA) {
                                Map<String, String> map = new HashMap<>();
                                map.put("open", (bytes[3] & 0XFF) == 0x01 ? "开" : "关");
                                map.put("localStatus", (bytes[4] & 0XFF) == 0x00 ? "已到位" : "未到位");
                                listener.onSuccess(map);
                            } else {
                                listener.onFailed(MkdLockResult.READ_SENSOR_FAILED);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 发送NFC指令
     *
     * @param commandByte 指令
     * @param listener    监听
     */
    public void sendCommand(byte[] commandByte, MkdNfcSendCommandListener listener) {
        // Blocking send with retries. After a 20 ms pause it returns null at once when no tag is
        // connected; otherwise it transceives and counts each exchange over one second against a
        // budget of three. Null and 010F replies are retried, null ones 200 ms apart, except for
        // LK02 and CL01 serials, which get them back directly. 0F0F is always retried. FFFF and
        // all other replies are returned, and every returning path restores both static budgets.
        MkdLog.e("sendCommand开始发送指令：" + StringUtils.toHex(commandByte));
        // The counters are static and shared, so this count reflects a single chain of sends only
        // when one runs at a time.
        MkdLog.e("发送指令递归第" + (101 - SEND_COMMAND_TIMES) + "次");
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            MkdLog.e("sendCommand异常原因：" + e.getMessage());
        }
        if (!isConnected()) {
            listener.onFinish(null);
            return;
        }

        // Exceptions from transceive are swallowed and leave the reply null, which then follows
        // the null-reply rules below.
        long timeMillis = System.currentTimeMillis();
        byte[] bytes = null;
        try {
            if (sMkdTag != null) {
                bytes = sMkdTag.transceive(commandByte);
            }
        } catch (Exception e) {
        }
        long timeMillis2 = System.currentTimeMillis();
        long millis = timeMillis2 - timeMillis;
        if (millis > 1000) {
            CHECK_TIMEOUT_TIMES--;
        }
        // When either budget is exhausted, the last reply, possibly null or 010F, is handed over
        // unchanged. Starting from 100, the chain stops at the 101st transceive; three exchanges
        // over one second stop it earlier.
        if (SEND_COMMAND_TIMES <= 0 || CHECK_TIMEOUT_TIMES <= 0) {
            MkdLog.e("超时");
            SEND_COMMAND_TIMES = 100;
            CHECK_TIMEOUT_TIMES = 3;
            listener.onFinish(bytes);
            return;
        }

        if (bytes == null) {
            if (LockConfig.LOCK_SN.startsWith("LK02") || LockConfig.LOCK_SN.startsWith("CL01")) {
                SEND_COMMAND_TIMES = 100;
                CHECK_TIMEOUT_TIMES = 3;
                listener.onFinish(bytes);
                return;
            } else {
                SEND_COMMAND_TIMES--;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                // Retries recurse, so a lock that never answers nests about a hundred calls and
                // sleeps at least 22 seconds in total on the calling thread.
                sendCommand(commandByte, listener);
                return;
            }
        }

        if (bytes2HexString(bytes).equals("010F")) {
            if (LockConfig.LOCK_SN.startsWith("LK02") || LockConfig.LOCK_SN.startsWith("CL01")) {
                SEND_COMMAND_TIMES = 100;
                CHECK_TIMEOUT_TIMES = 3;
                listener.onFinish(bytes);
                return;
            } else {
                SEND_COMMAND_TIMES--;
                sendCommand(commandByte, listener);
                return;
            }
        }

        // 0F0F is retried for every serial, immediately and without the 200 ms pause.
        if (bytes2HexString(bytes).equals("0F0F")) {
            SEND_COMMAND_TIMES--;
            sendCommand(commandByte, listener);
            return;
        }

        if (bytes2HexString(bytes).equals("FFFF")) {
            SEND_COMMAND_TIMES = 100;
            CHECK_TIMEOUT_TIMES = 3;
            listener.onFinish(bytes);
            return;
        }

        SEND_COMMAND_TIMES = 100;
        CHECK_TIMEOUT_TIMES = 3;
        listener.onFinish(bytes);
    }

    /**
     * One attempt with no pause, no retry and no budget. The listener gets null when no tag is
     * connected or when transceive throws.
     */
    public void sendCommandSingle(byte[] commandByte, MkdNfcSendCommandListener listener) {
        MkdLog.e("发送单次指令发送指令：" + bytes2HexString(commandByte));
        byte[] b = null;
        if (isConnected()) {
            try {
                if (sMkdTag != null) {
                    b = sMkdTag.transceive(commandByte);
                }
            } catch (Exception e) {
            }
        }
        listener.onFinish(b);
    }

    /**
     * Runs sendCommand on an RxJava io thread, so the command listener is called there. The
     * callable returns null, which RxJava 2 rejects as an error, and the empty observer ignores
     * it. Results therefore come only through the command listener.
     */
    private void handleCommand(byte[] commandByte, MkdNfcSendCommandListener listener) {
        Observable
                .fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        sendCommand(commandByte, listener);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 读取锁状态监听类
     */
    private class MkdNfcReadStatusSendCommandListenerImp implements MkdNfcSendCommandListener {

        /**
         * Decides whether an open reading from a non-PL56N/FL23N lock is re-read before being
         * reported.
         */
        private final boolean confirmLegacyOpenStatus;
        MkdLockManagerListener newmkdLockManagerListener;

        public MkdNfcReadStatusSendCommandListenerImp(MkdLockManagerListener newmkdLockManagerListener, boolean confirmLegacyOpenStatus) {
            this.newmkdLockManagerListener = newmkdLockManagerListener;
            this.confirmLegacyOpenStatus = confirmLegacyOpenStatus;
        }

        @Override
        public void onFinish(byte[] bytes) {
            // A reply needs at least nine bytes. The map starts with the NFC and solar readings.
            // PL56N/FL23N replies replace it entirely with the parser's fields, CL01 replies add
            // status and temperature, and other replies add shackle, status, solar and battery
            // values.
            if (bytes != null) {
                String status = bytes2HexString(bytes);
                MkdLog.i("read_status" + status);
                if (status.equals("010F") || status.length() < 18) {
                    MkdLog.e("NFC读写错误，请移开重试");
                    MkdLog.i("read_status" + "NFC读写错误，请移开重试");
                    if (newmkdLockManagerListener != null) {
                        newmkdLockManagerListener.onFailed(MkdLockResult.WriteDataFail);
                    }
                } else {
                    // Bytes 1-2, 5-6 and 7-8 are read as hexadecimal numbers; for example, 2E E0
                    // gives 12000.
                    String nfcElectricity = hexStringToDecString(bytes2HexString(bytes).substring(2, 6));
                    String solarEnergyElectricity = hexStringToDecString(bytes2HexString(bytes).substring(10, 14));
                    String batteryElectricity = hexStringToDecString(bytes2HexString(bytes).substring(14, 18));
                    String lockStatus;
                    Map<String, String> map = new HashMap<>();
                    map.put("nfcElectricity", nfcElectricity);
                    map.put("solarEnergyElectricity", solarEnergyElectricity);
                    if (Pl56Fl23StatusParser.isSupportedLock(LockConfig.LOCK_SN)) {
                        map.clear();
                        try {
                            map.putAll(Pl56Fl23StatusParser.parse(bytes));
                        } catch (IllegalArgumentException e) {
                            MkdLog.e("read_status PL56N/FL23N parse failed:" + e.getMessage());
                            if (newmkdLockManagerListener != null) {
                                newmkdLockManagerListener.onFailed(MkdLockResult.WriteDataFail);
                            }
                            return;
                        }
                        lockStatus = map.get("lockStatus");
                        MkdLog.i("pl56_fl23_status_nfc parsed, sn=" + LockConfig.LOCK_SN
                                + ", raw=" + status
                                + ", nfc=" + map.get("nfcElectricity")
                                + ", lockStatus=" + lockStatus
                                + ", temp=" + map.get("temperature")
                                + ", mode=" + map.get("communicationEncryptionMode")
                                + "/" + map.get("communicationEncryptionModeName")
                                + ", sensor=0x" + Integer.toHexString(bytes[6] & 0XFF)
                                + ", param=0x" + Integer.toHexString(bytes[7] & 0XFF)
                                + ", solar=0, battery=0");
                    } else {
                        if (LockConfig.LOCK_SN.startsWith("CL01")) {
                            lockStatus = String.valueOf(bytes[3] & 0XFF);
                            byte temperature = bytes[4];
                            // Byte 4 holds temperature in sign-and-magnitude form: bit 7 is the
                            // sign and the low seven bits the value. So 0x19 gives 25 and 0x85
                            // gives -5.
                            int tempInt = temperature & 0x7F;
                            tempInt = (temperature & 0x80) == 0x80 ? -tempInt : tempInt;
                            map.put("nfcElectricity", nfcElectricity);
                            map.put("lockStatus", lockStatus);
                            map.put("temperature", String.valueOf(tempInt));
                        } else {
                            // Bit 1 of byte 3 sets lockShackleCondition, and bit 0 clear means
                            // open. For example, 0x02 gives shackle 1 with status 1, and 0x01
                            // gives shackle 0 with status 0.
                            if ((bytes[3] & 0b00000010) == 0b00000010) {
                                map.put("lockShackleCondition", "1");// 挣开
                            } else {
                                map.put("lockShackleCondition", "0");// 没挣开
                            }
                            if ((bytes[3] & 0b00000001) == 0b00000000) {
                                lockStatus = "1";// 开锁
                            } else {
                                lockStatus = "0";// 关锁
                            }
                            map.put("lockStatus", lockStatus);
                            map.put("solarEnergyElectricity", solarEnergyElectricity);
                            map.put("batteryElectricity", batteryElectricity);
                        }
                    }
                    MkdLog.i("read_status data:" + bytes2HexString(bytes).substring(6, 8));
                    // With confirmation on, an open reading from a non-PL56N/FL23N lock is re-read
                    // after timeInterval until readStatusTimes reaches 4. "Open" is therefore
                    // reported only after four consecutive open readings, while a closed reading
                    // in between is reported at once.
                    if (confirmLegacyOpenStatus
                            && !Pl56Fl23StatusParser.isSupportedLock(LockConfig.LOCK_SN)
                            && lockStatus.equals("1")) {
                        readStatusTimes++;
                        if (readStatusTimes < 4) {
                            //当读到锁的状态是开的时候多发几次
                            try {
                                Thread.sleep(LockConfig.timeInterval);
                            } catch (InterruptedException e) {
                                MkdLog.e("MkdNfcReadStatusSendCommandListenerImp_Thread异常原因：" + e.getMessage());
                            }
                            // Re-sends through listenerImp, which is this listener as long as no
                            // other status read has started, keeping the counter and the caller's
                            // callback together.
                            MkdNfcHelper.this.sendCommand(getLockStatusCommandForCurrentLock(), listenerImp);
                            return;
                        }
                    }
                    MkdLog.e("读取信息成功");
                    if (newmkdLockManagerListener != null) {
                        newmkdLockManagerListener.onSuccess(map);
                    }
                }
            } else {
                MkdLog.e("NFC读写错误，请移开重试");
                if (newmkdLockManagerListener != null) {
                    newmkdLockManagerListener.onFailed(MkdLockResult.WriteDataFail);
                }
            }
        }
    }

    /**
     * Holder class: the JVM builds INSTANCE when this class is first touched, which is the first
     * getInstance call.
     */
    private static class MkdNfcLibHolder {
        private static final MkdNfcHelper INSTANCE = new MkdNfcHelper();
    }

    /**
     * Result of readHallPage: the page hex without the reply's first byte, or a failure result.
     */
    private interface HallPageCallback {
        void onSuccess(String pageHex);

        void onFailed(MkdLockResult result);
    }
}
