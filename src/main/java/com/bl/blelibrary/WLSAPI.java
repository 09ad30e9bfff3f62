/*
 * Exposes one static facade for talking to a Bluetooth lock through BLEService and local
 * broadcasts. init must succeed first: only then are the application and the LocalBroadcastManager
 * stored, which every send and every listener registration uses. addWLSCmdListener registers two
 * receivers per Activity. One passes each incoming data frame to setIBLEResponseListener, which
 * picks a decode path from the device type in GlobalParameterUtils, takes out the command code and
 * calls the matching IBLEResponseListener method. The other maps connection-state numbers to
 * callbacks. Outgoing commands are built as TxOrder objects, turned into bytes by
 * CMDUtils.exchangeInfo or ShangHaiTxOrder.generateString, and handed to BLEService.sendCmd.
 */
package com.bl.blelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bl.blelibrary.inter.IBLEResponseListener;
import com.bl.blelibrary.mode.BaseTxOrder;
import com.bl.blelibrary.mode.DeleteAuthTxOrder;
import com.bl.blelibrary.mode.EndAuthTxOrder;
import com.bl.blelibrary.mode.GetLockLogTxOrder;
import com.bl.blelibrary.mode.GetLockStatusTxOrder;
import com.bl.blelibrary.mode.GetTokenTxOrder;
import com.bl.blelibrary.mode.ReadOpenLogTxOrder;
import com.bl.blelibrary.mode.ResetDeviceTxOrder;
import com.bl.blelibrary.mode.ResetLockTxOrder;
import com.bl.blelibrary.mode.SendLockInfoTxOrder;
import com.bl.blelibrary.mode.SetKeyPasswordTxOrder;
import com.bl.blelibrary.mode.SetLockDelayTxOrder;
import com.bl.blelibrary.mode.SetMotorTorqueTxOrder;
import com.bl.blelibrary.mode.SetOpenDirectionTxOrder;
import com.bl.blelibrary.mode.SetTemporaryPasswordTxOrder;
import com.bl.blelibrary.mode.SetTimeTxOrder;
import com.bl.blelibrary.mode.ShangHaiTxOrder;
import com.bl.blelibrary.mode.StartAuthLockTxOrder;
import com.bl.blelibrary.mode.UpdateLockDoorInfoTxOrder;
import com.bl.blelibrary.utils.ByteKit;
import com.bl.blelibrary.utils.CMDUtils;
import com.bl.blelibrary.utils.ConvertUtils;
import com.bl.blelibrary.utils.GlobalParameterUtils;
import com.bl.blelibrary.utils.Logger;
import com.bl.blelibrary.utils.SignUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 做与锁交互的接口
 */
public class WLSAPI {

    /**
     * Reports whether SignUtils initialization succeeded; init also uses this type for the
     * callback it gives SignUtils, then forwards the same flag to the caller's listener.
     */
    public interface InitListener {
        void onResult(boolean success);
    }

    /**
     * Set only when SignUtils reports success. Every send method passes this to
     * BLEService.sendCmd, so sends made before a successful init pass null.
     */
    private static Application application;
    /**
     * Stays false until the SignUtils callback reports success; a failed init leaves it false.
     */
    private static boolean isInit = false; //标记是否初始化过
    public static boolean isShowLog;  //标记是否显示log
    private static LocalBroadcastManager localBroadcastManager; //本地广播管理器
    /**
     * Receivers are kept per Activity so removeWLSCmdListener can unregister exactly the pair
     * registered for that Activity. Both maps always get and lose entries together, so they share
     * the same keys.
     */
    private static Map<Activity, BroadcastReceiver> broadcastReceiverMap_cmd = new HashMap<>(); //指令
    private static Map<Activity, BroadcastReceiver> broadcastReceiverMap_bleStare = new HashMap<>(); //蓝牙状态

    private static String lastBleCmd;

    /**
     * Values for SET_MOTOR_TORQUE, which passes its int unchanged to SetMotorTorqueTxOrder.
     */
    public static final int MOTOR_TORQUE_LOW = 0;    //锁力-低
    public static final int MOTOR_TORQUE_MEDIUM = 1;  //锁力-中
    public static final int MOTOR_TORQUE_HIGH = 2;    //锁力-高

    /**
     * Values for SET_OPEN_DIRECTION, which passes its int unchanged to SetOpenDirectionTxOrder.
     */
    public static final int DIRECTION_LEFT = 0;    //安装方向-左
    public static final int DIRECTION_RIGHT = 1;    //安装方向-右

    /**
     * Four-character codes like these can only match in the decrypt path of
     * setIBLEResponseListener, where cmd is the first four hex characters of the decrypted block.
     */
    private static final String CMD_TOKEN = "0602"; //Token指令
    private static final String CMD_GET_POWER = "0202"; //获取电量
    private static final String CMD_RESET_DEVICE = "E802"; //恢复出厂设置
    private static final String CMD_SET_TIME = "0102"; //设置时间
    private static final String CMD_UNLOCK = "0502"; //开锁
    private static final String CMD_RESET_CLOSE_LOCK = "050D"; //重置关门锁
    private static final String CMD_CLOSE_LOCK = "0508"; //关门锁
    private static final String CMD_GET_LOCK_STATUS = "050F"; //获取锁状态
    private static final String CMD_PULL_UNLOCK_RESULT = "0802"; //拉环开锁
    private static final String CMD_READ_LOG_RESULT = "080C"; //读日志结果
    private static final String CMD_READ_LOG = "84"; //智能模块读日志
    private static final String CMD_READ_LOG_SIZE = "72"; //智能模块读日志大小

    /**
     * Two-character codes like these can only match in the type 6/7 path, where cmd is the first
     * two hex characters of the raw frame. Only SH_LOCK_RESULT and SH_GET_LOCK_STATUS are used as
     * case labels below.
     */
    private static final String SH_LOCK_RESULT = "7E";            //上海开关锁返回
    private static final String SH_FINGERPRINT_RESULT = "80";     //指纹管理返回
    private static final String SH_GET_LOCK_STATUS = "74";        //获取属性
    private static final String SH_ADD_FINGERPRINT = "7A";        //添加指纹
    private static final String SH_RESET_FINGERPRINT = "7D";        //清空指纹

    //智能手环连接特殊处理
    private static final String CMD_BRACELET_TOKEN = "70"; //Token指令
    /**
     * Several of these share a value with an SH_ constant ("7D", "7E", "80"), and a switch can
     * hold each value only once. Among them, only CMD_BRACELET_SET_DEVICE and CMD_BRACELET_TOKEN
     * are handled in setIBLEResponseListener.
     */
    private static final String CMD_BRACELET_UNLOCK = "79"; //开锁
    private static final String CMD_BRACELET_SET_DEVICE = "7B"; //设置设备信息
    private static final String CMD_BRACELET_GET_DEVICE = "7C"; //获取设备信息
    private static final String CMD_BRACELET_GET_VERSION = "7D"; //获取版本号
    private static final String CMD_BRACELET_GET_LOCK_STATUS = "7A"; //获取锁属性
    private static final String CMD_BRACELET_WRITE_CARD_INFO = "7F"; //写卡信息
    private static final String CMD_BRACELET_GET_CARD_INFO = "7E"; //读卡信息
    private static final String CMD_BRACELET_WRITE_CARD_DATA = "80"; //写卡数据

    //推送结果码
    private static final String CMD_START_AUTH_RESULT = "FE02"; //添加授权起始帧
    /**
     * Replies to START_AUTH, SEND_DEVICE_INFO, END_AUTH and DELETE_AUTH. Each reply carries an
     * error code in byte 3, where 0 counts as success.
     */
    private static final String CMD_SEND_INFO_RESULT = "FE04"; //添加授权推送信息帧
    private static final String CMD_END_AUTH_RESULT = "FE06"; //添加授权结束帧
    private static final String CMD_DELETE_AUTH_RESULT = "FE08"; //删除授权指令
    private static final String CMD_LOG_INFO_RESULT = "080E";//获取日志大小结果

    /**
     * Delegates to SignUtils.init and stores state only inside its callback. Until that callback
     * runs with success, localBroadcastManager stays null and listener registration is refused.
     * The parameter shadows the static field, hence the WLSAPI. prefix below.
     */
    public static void init(Application application, final String appID, String appSecret, final InitListener initListener) {//必须要传入自己的上下文
        SignUtils.init(application, appID, appSecret, new InitListener() {
            @Override
            public void onResult(boolean success) {//初始化操作结果回调
                if (success) {
                    WLSAPI.application = application;
                    // LocalBroadcastManager.getInstance returns a per-process instance. The
                    // receivers registered below only see intents sent through it in this process,
                    // for example through sendBroadcast.
                    localBroadcastManager = LocalBroadcastManager.getInstance(WLSAPI.application);
                    isInit = true;
                }
                // Called on both outcomes with the same flag SignUtils gave, so initListener must
                // not be null.
                initListener.onResult(success);
            }
        });
    }

    /**
     * 无特殊情况不用调用这个方法
     * 查看初始化状态
     *
     * @return 是否已初始化
     */
    public static boolean isIsInit() {
        return isInit;
    }

    public static void setDebug(boolean debug) {//是否打印log日志
        // Only stores the flag; the field is public so other classes can read it directly.
        isShowLog = debug;
    }


    /***********************************************监听部分*******************************************************/

    /**
     * 绑定广播接收器
     *
     * @param activity 绑定的activity
     */
    public static void addWLSCmdListener(final Activity activity, final IBLEResponseListener ibleResponseListener) {
        // Before a successful init the manager is null. This guard logs and returns without
        // registering, so the given listener never receives callbacks.
        if (localBroadcastManager == null) {
            Log.e("BleSdk", "Please initialize the SDK first");
            return;
        }
        //蓝牙数据
        BroadcastReceiver broadcastReceiver_cmd = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    setIBLEResponseListener(intent.getByteArrayExtra("com.nokelock.y.ble_data_byte"), ibleResponseListener);
                }
            }
        };

        // Receivers an earlier call stored for this activity are removed first, so each activity
        // keeps one pair; removal relies on the map entries stored below.
        if (broadcastReceiverMap_cmd.containsKey(activity)) {
            removeWLSCmdListener(activity);
        }
        localBroadcastManager.registerReceiver(broadcastReceiver_cmd, new IntentFilter("com.nokelock.y.ble_data"));
        broadcastReceiverMap_cmd.put(activity, broadcastReceiver_cmd);

        //蓝牙连接状态
        BroadcastReceiver broadcastReceiver_bleStare = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // A missing extra reads as 0, which falls into the branch that does nothing.
                    int state = intent.getIntExtra("com.nokelock.y.ble_connect_state", 0);
                    // Ranges: 7 counts as connected, 1 to 6 as connecting, 8 to 11 as failed, and
                    // -2 as a command timeout. 0 and any other value are ignored. The state is
                    // passed through unchanged, so a broadcast with 9 calls
                    // wlsBleConnectionFailed(9).
                    switch (state) {
                        case 7:
                            ibleResponseListener.wlsBleConnectionSucceeded(state);
                            break;
                        // The position of case 0 and default in the middle is harmless, because
                        // every group ends in break and nothing falls through into another
                        // callback.
                        case 0:
                        default:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            ibleResponseListener.wlsBleConnecting(state);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            ibleResponseListener.wlsBleConnectionFailed(state);
                            break;
                        case -2:
                            ibleResponseListener.wlsCmdTimeOut();
                            break;
                    }
                }

            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver_bleStare, new IntentFilter("com.nokelock.y.ble_connect_state_change"));
        broadcastReceiverMap_bleStare.put(activity, broadcastReceiver_bleStare);

    }

    /**
     * 反注册
     *
     * @param activity 解绑的activity
     */
    public static void removeWLSCmdListener(Activity activity) {
        // Lookups happen before the entries are removed, because the maps hold the only references
        // to these receivers.
        localBroadcastManager.unregisterReceiver(broadcastReceiverMap_cmd.get(activity));
        localBroadcastManager.unregisterReceiver(broadcastReceiverMap_bleStare.get(activity));
        broadcastReceiverMap_cmd.remove(activity);
        broadcastReceiverMap_bleStare.remove(activity);
    }

    /**
     * 反注册
     */
    public static void clearWLSCmdListener() {
        // Uses keys from the cmd map to look up the bleStare map as well. This works because both
        // maps always gain and lose the same Activity keys together.
        for (Activity activity : broadcastReceiverMap_cmd.keySet()) {
            localBroadcastManager.unregisterReceiver(broadcastReceiverMap_cmd.get(activity));
            localBroadcastManager.unregisterReceiver(broadcastReceiverMap_bleStare.get(activity));
        }
        // Clearing happens after the loop; removing entries while iterating keySet would throw
        // ConcurrentModificationException.
        broadcastReceiverMap_cmd.clear();
        broadcastReceiverMap_bleStare.clear();
    }

    public static void sendBroadcast(Intent intent) {
        // Posts into the same local manager the receivers listen on, so it also requires a
        // successful init.
        localBroadcastManager.sendBroadcast(intent);
    }

    /***********************************************结果回调部分*******************************************************/

    /**
     * 拆解返回的数据
     *
     * @param bleResponse BLE响应的数据
     */
    private static void setIBLEResponseListener(byte[] bleResponse, IBLEResponseListener ibleResponseListener) {
        // Frames shorter than 16 bytes are dropped without any callback. The default path decrypts
        // exactly the first 16 bytes, so any bytes after them are ignored.
        if (bleResponse.length < 16) { //所有指令单包为16个字节，不足16个字段不予处理
            return;
        }
        // Logged before decryption, so this line shows the raw frame.
        String str_data = CMDUtils.toHexString(bleResponse);
        String cmd = "";
        byte databyte[] = null;
        Logger.show("BLEService", "===获取到响应数据=== " + str_data);

        // The device type decides how cmd and databyte are found. For types 6 and 7, cmd is the
        // first two hex characters of the raw frame. Type 9 returns without a callback. Every
        // other type decrypts the first 16 bytes and reads the first four hex characters of the
        // plaintext.
        if (GlobalParameterUtils.getInstance().getType() == 7 || GlobalParameterUtils.getInstance().getType() == 6) {
            str_data = CMDUtils.toHexString(bleResponse);
            cmd = str_data.substring(0, 2);
            // Only a 7B frame is decrypted here, with Decrypt2, starting at offset 1, so the
            // command byte itself stays in clear. Other type 6/7 frames are used raw, and index 0
            // of databyte is then the command byte.
            if (cmd.equalsIgnoreCase(CMD_BRACELET_SET_DEVICE)) {
                if (bleResponse.length < 17) {
                    return;
                }
                byte[] data = new byte[16];
                System.arraycopy(bleResponse, 1, data, 0, 16);
                databyte = CMDUtils.Decrypt2(data, GlobalParameterUtils.getInstance().getKey());
                // If Decrypt2 returns null, str_data keeps the raw hex for logging and databyte
                // stays null, so the check below ends the method with no callback.
                if (databyte != null) {
                    str_data = CMDUtils.toHexString(databyte);
                }
            } else {
                databyte = bleResponse;
            }
        } else if (GlobalParameterUtils.getInstance().getType() == 9) {
            str_data = CMDUtils.toHexString(bleResponse);
            cmd = str_data.substring(0, 2);
            // The code is computed, but the method returns before logging and dispatch, so type 9
            // frames never reach the listener.
            return;
        } else {
            // 所有指令均为先解密再处理
            byte[] data = new byte[16];
            System.arraycopy(bleResponse, 0, data, 0, 16);
            databyte = CMDUtils.Decrypt(data, GlobalParameterUtils.getInstance().getKey());
            // str_data is replaced by the decrypted hex, so cmd and any substring offsets below
            // refer to plaintext.
            str_data = CMDUtils.toHexString(databyte);
            cmd = str_data.substring(0, 4);
        }


        Logger.show("BLEService", "===str_data=== " + str_data);
        Logger.show("BLEService", "===cmd=== " + cmd);

        // Reached with null when 7B decryption failed; no callback is made in that case.
        if (databyte == null) return;

        // A single switch serves all device types. Byte indices below refer to databyte: the raw
        // frame for types 6/7 (except 7B), and the decrypted 16-byte block otherwise.
        switch (cmd) {

            case CMD_GET_POWER://0202 获取电量
                // Power is the signed byte at index 3. The flag is false only above 100, so 80
                // gives true and 101 gives false. A raw 0xFF arrives as -1 and gives true.
                byte tempByte = databyte[3];
                GlobalParameterUtils.getInstance().setPower(tempByte);
                ibleResponseListener.wlsGetPower(100 < tempByte ? false : true, tempByte);
                break;

            case CMD_TOKEN: // 0602 发送Token指令
                // Token
                byte Token[] = new byte[]{databyte[3], databyte[4], databyte[5], databyte[6]};
                // 状态
                byte TokenFlag = databyte[7];
                // 锁端软件版本
                String version = databyte[8] + "." + databyte[9];
                // 电池电量
                byte power = databyte[10];
                // 操作方式
                byte openType = databyte[11];
                // 开关锁标识
                byte openFlag = databyte[12];
                // 开门剩余可记录条数
                Integer openLog = Integer.parseInt(str_data.substring(26, 30), 16);

                // Token and version are stored in GlobalParameterUtils before the callback fires,
                // so the listener can read them back from there.
                GlobalParameterUtils.getInstance().setToken(Token);
                GlobalParameterUtils.getInstance().setVersion(version);
                ibleResponseListener.wlsGetToken(Token, version);
                break;

            case CMD_RESET_CLOSE_LOCK://050D //重置关闭锁
                byte result = databyte[3];
                // A zero result byte means success; the raw byte is passed along so callers can
                // see other codes.
                ibleResponseListener.wlsResetCloseLock(0 == result, result);
                break;
            case CMD_SET_TIME:// 0102 //设置时间
                byte resultsettime = databyte[3];
                ibleResponseListener.wlsSetTime(resultsettime == 0 ? true : false, resultsettime);
                break;
            case CMD_BRACELET_SET_DEVICE: // 7B 手环 设置设备信息
                // The 7B block here is the decrypted one. When byte 2 equals 1, no callback is
                // made. Otherwise byte 5 gives a length, and that many bytes from index 6 become a
                // hex string, so a length of 4 covers bytes 6 to 9. Bytes 3 and 4 are combined by
                // twoBytesToInteger.
                if (databyte[2] != 1) {//是否还存在数据
                    int len = databyte[5];
                    String str = new ByteKit().parseHexStringFormBytes(databyte, 6, len);

                    ibleResponseListener.wlsWriteCardResult(0 == databyte[0], databyte[2], ConvertUtils.twoBytesToInteger(new byte[]{databyte[3], databyte[4]}), str);
                }

                break;

            case SH_LOCK_RESULT: // 7E 开关锁返回
                // Byte 1 of the raw frame is the result; 0 is reported as a successful unlock.
                byte isClose = databyte[1];
                ibleResponseListener.wlsUnlock(isClose == 0, isClose);
                break;


            case CMD_LOG_INFO_RESULT:           //获取日志大小
                // Bytes 5 to 11 (seven bytes) are passed as a hex string. Bytes 12 to 15 are read
                // little-endian, so 10 00 00 00 gives a size of 16. Bytes 2, 3 and 4 are passed
                // raw.
                int len = 7;
                byte[] oldest = new byte[len];
                System.arraycopy(databyte, 5, oldest, 0, len);
                int len1 = 4;
                byte[] openLog_newoff = new byte[len1];
                System.arraycopy(databyte, 12, openLog_newoff, 0, len1);
                Logger.show("####", ConvertUtils.bytes2HexString(openLog_newoff));
                long openLogSize = fourBytesToLong(openLog_newoff);
                ibleResponseListener.wlsReadLogProgress(databyte[2], databyte[3], databyte[4], ConvertUtils.bytes2HexString(oldest), openLogSize);
                break;
            case CMD_PULL_UNLOCK_RESULT:
                // Unlike the other cases, success depends on byte 4 being 0, while byte 3 is the
                // value passed as the code.
                ibleResponseListener.wlsUnlock(databyte[4] != 0 ? false : true, databyte[3]);
                break;

            case CMD_READ_LOG_RESULT://日志
                // Passes byte 3, a flag that is true when byte 4 is 0, and byte 5.
                ibleResponseListener.wlsReadLogStart(databyte[3], databyte[4] == 0, databyte[5]);


                break;
            case CMD_UNLOCK://0502 开锁
                byte unlockResult = databyte[3];
                ibleResponseListener.wlsUnlock(unlockResult == 0 ? true : false, unlockResult);
                break;
            case CMD_CLOSE_LOCK://关锁
                byte result_s = databyte[3];
                ibleResponseListener.wlsLock(result_s == 0 ? true : false, result_s);

                break;
            case CMD_RESET_DEVICE: // E802 恢复出厂设置
                byte success = databyte[3];
                ibleResponseListener.wlsResetDevice(success == 0 ? true : false, success);
                break;
            //结果帧
            case CMD_START_AUTH_RESULT:    //添加授权起始帧
                byte errorCode = databyte[3];
                ibleResponseListener.wlsStartAuth(errorCode, errorCode == 0 ? true : false);
                break;
            case CMD_SEND_INFO_RESULT:    //添加授权推送信息帧
                byte errorCode2 = databyte[3];
                ibleResponseListener.wlsSendDeviceInfo(errorCode2, errorCode2 == 0 ? true : false);
                break;
            case CMD_END_AUTH_RESULT:    //添加授权结束帧
                byte errorCode3 = databyte[3];
                ibleResponseListener.wlsEndAuth(errorCode3, errorCode3 == 0 ? true : false);
                break;

            case CMD_DELETE_AUTH_RESULT://删除授权结果
                byte errorCode4 = databyte[3];
                ibleResponseListener.wlsDeleteAuth(errorCode4, errorCode4 == 0 ? true : false);
                break;

            case SH_GET_LOCK_STATUS: // 74 获取属性
                // The version from bytes 8 and 9 is both stored and reported through wlsGetToken
                // with a null token, so listeners must accept a null token. The power flag comes
                // from byte 1 and the power value from byte 4.
                GlobalParameterUtils.getInstance().setVersion(databyte[8] + "." + databyte[9]);
                ibleResponseListener.wlsGetToken(null, databyte[8] + "." + databyte[9]);
                ibleResponseListener.wlsGetPower(databyte[1] == 0 ? true : false, databyte[4]);

                break;
            case CMD_BRACELET_TOKEN: // 70 Token
                // Same pattern as 74, but at other offsets: version from bytes 9 and 10, power
                // flag from byte 2, power value from byte 13. Nothing is stored globally here.
                ibleResponseListener.wlsGetToken(null, databyte[9] + "." + databyte[10]);
                ibleResponseListener.wlsGetPower(databyte[2] == 0 ? true : false, databyte[13]);
                break;

            default:
                // Unmatched codes come with databyte, which is the raw frame for types 6/7 and the
                // decrypted block otherwise.
                ibleResponseListener.wlsUndefinedFeedback(cmd, databyte);
                break;
        }
    }


    /**************************************************发送指令部分************************************************/

    public static void SEND_CMD(String cmd, byte[] params) {//发送一条指令
        // Wraps code and payload in a BaseTxOrder; CMDUtils.exchangeInfo turns it into the bytes
        // sent. Every caller in this class puts the count of the following bytes in params[0]; for
        // example, UNLOCK_MORE sends 9 and then nine bytes.
        BaseTxOrder cmdTxOrder = new BaseTxOrder(cmd, params);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(cmdTxOrder));
    }

    public static void SEND_CMD(String s) {
        Logger.show("BLEService", "====发送指令=== " + s);
        // Converts the hex string straight to bytes without exchangeInfo; this form is used for
        // the strings ShangHaiTxOrder.generateString already builds.
        BLEService.sendCmd(application, CMDUtils.hexString2Bytes(s));
    }

    public static void SEND_CMD(byte[] cmd) {
        Logger.show("BLEService", "====发送指令=== " + CMDUtils.toHexString(cmd));
        BLEService.sendCmd(application, cmd);
    }

    public static void GET_TOKEN(long delayed) { //Token
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, or construction throws. delayed is in milliseconds.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GetTokenTxOrder getTokenTxOrder = new GetTokenTxOrder();
                BLEService.sendCmd(application, CMDUtils.exchangeInfo(getTokenTxOrder));
            }
        }, delayed);
    }

    public static void GET_POWER(long delayed) { //获取电量
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reply arrives as 0202 and is handled by the CMD_GET_POWER case.
                SEND_CMD("0201", (new byte[]{(byte) 1, (byte) 1}));
            }
        }, delayed);
    }

    public static void SET_TIME() {   //设置时间
        SetTimeTxOrder setTimeTxOrder = new SetTimeTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setTimeTxOrder));
    }

    public static void GET_LOCK_STATUS() {        //获取锁状态
        // Type 7 sends code "10" with the current Unix seconds in the first four bytes and zeros
        // after, unencrypted. Type 6 sends "16" with the seconds and the NFC password, encrypted
        // with Encrypt2. All other types use GetLockStatusTxOrder.
        if (GlobalParameterUtils.getInstance().getType() == 7) {
            byte[] data = new byte[16];
            byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
            System.arraycopy(datat, 0, data, 0, datat.length);
            System.out.println(ConvertUtils.bytes2HexString(data));
            ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("10", data);
            SEND_CMD(shangHaiTxOrder.generateString());
        } else if (GlobalParameterUtils.getInstance().getType() == 6) {
            byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
            byte[] datai = new byte[16];
            System.arraycopy(datat, 0, datai, 0, datat.length);
            // The password is copied right after the 4-byte time, so it must be at most 12 bytes
            // long to fit the 16-byte block; otherwise arraycopy throws.
            System.arraycopy(GlobalParameterUtils.getInstance().getNfcPassword(), 0, datai, datat.length, GlobalParameterUtils.getInstance().getNfcPassword().length);
            System.out.println(ConvertUtils.bytes2HexString(datai));
            datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
            ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("16", datai);
            SEND_CMD(shangHaiTxOrder.generateString());
        } else {
            GetLockStatusTxOrder getLockStatusTxOrder = new GetLockStatusTxOrder();
            BLEService.sendCmd(application, CMDUtils.exchangeInfo(getLockStatusTxOrder));
        }
    }

    /**
     * The lock's reply arrives as FE08 and is reported through wlsDeleteAuth.
     */
    public static void DELETE_AUTH(byte[] token) { //删除授权
        DeleteAuthTxOrder deleteAuthTxOrder = new DeleteAuthTxOrder(token);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(deleteAuthTxOrder));
    }

    //整数转字节数组
    public static byte[] integerTo4Bytes(long integer) {
        // Big-endian over the low 32 bits of the long: 0x12345678 gives 12 34 56 78, and higher
        // bits are dropped.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((integer >>> 24) & 0xFF);
        bytes[1] = (byte) ((integer >>> 16) & 0xFF);
        bytes[2] = (byte) ((integer >>> 8) & 0xFF);
        bytes[3] = (byte) (integer & 0xFF);
        return bytes;
    }

    public static void SEND_DEVICE_INFO(int type, byte[] TID, byte[] KEY) { //添加授权推送信息帧
        //发送信息帧
        byte[] bytes = new byte[11 + 1];
        // The payload is 12 bytes: the type, TID[0..3], then KEY[0..6]. TID needs at least 4
        // elements and KEY at least 7; any extra elements are ignored. The reply arrives as FE04.
        bytes[0] = (byte) type;
        bytes[1] = TID[0];
        bytes[2] = TID[1];
        bytes[3] = TID[2];
        bytes[4] = TID[3];
        bytes[5] = KEY[0];
        bytes[6] = KEY[1];
        bytes[7] = KEY[2];
        bytes[8] = KEY[3];
        bytes[9] = KEY[4];
        bytes[10] = KEY[5];
        bytes[11] = KEY[6];
        SendLockInfoTxOrder sendLockInfoTxOrder = new SendLockInfoTxOrder(bytes);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(sendLockInfoTxOrder));
    }

    public static void END_AUTH() { //授权结束帧
        // Sends an empty payload; the reply arrives as FE06.
        byte[] data = new byte[0];
        EndAuthTxOrder endAuthTxOrder = new EndAuthTxOrder(data);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(endAuthTxOrder));
    }

    public static void SET_KEY_PASSWORD(String pwd) { //设置键盘密码 （App Set Virtual PWD）
        // getBytes uses the platform default charset, so each ASCII digit becomes one byte.
        byte[] bytes = pwd.getBytes();
        SetKeyPasswordTxOrder setKeyPasswordTxOrder = new SetKeyPasswordTxOrder(bytes);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setKeyPasswordTxOrder));
    }

    public static void SET_KEY_PASSWORD(String pwd, int type, long startTime, long endTime) { //设置临时键盘密码(带参)
        char[] pwdChars = pwd.toCharArray();
        // Uses exactly the first six characters, so pwd must have at least six. The byte cast
        // keeps the low 8 bits, so '1' becomes 0x31.
        byte[] pwdBytes = new byte[]{(byte) pwdChars[0], (byte) pwdChars[1], (byte) pwdChars[2], (byte) pwdChars[3], (byte) pwdChars[4], (byte) pwdChars[5]};
        SetTemporaryPasswordTxOrder temporaryPasswordTxOrder = null;
        // The order gets a duration, not an end time. For example, start 1000 and end 4600 give
        // 3600 in the caller's unit, while an end of 0 passes a duration of 0.
        if (0 == endTime) { //代表长期有效
            temporaryPasswordTxOrder = new SetTemporaryPasswordTxOrder(pwdBytes, type, startTime, 0);
        } else {
            temporaryPasswordTxOrder = new SetTemporaryPasswordTxOrder(pwdBytes, type, startTime, endTime - startTime);
        }
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(temporaryPasswordTxOrder));
    }

    public static void RESET_DEVICE() { //恢复出厂设置
        // The reply arrives as E802 and is reported through wlsResetDevice.
        ResetDeviceTxOrder resetDeviceTxOrder = new ResetDeviceTxOrder(0);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(resetDeviceTxOrder));
    }

    public static void WRITE_DOOR_INFO() { //写入门信息
        UpdateLockDoorInfoTxOrder updateLockDoorInfoTxOrder = new UpdateLockDoorInfoTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(updateLockDoorInfoTxOrder));
    }

    public static void READ_OPEN_LOG_SIZE() {  //获取开门日志大小
        // Type 7 sends code "0E" with the seconds in bytes 0 to 3, then bytes 4 and 5 set to 2 and
        // 1. Every other type sends the same ReadOpenLogTxOrder that READ_OPEN_LOG uses in its
        // default branch.
        if (GlobalParameterUtils.getInstance().getType() == 7) {
            byte[] data = new byte[16];
            byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
            System.arraycopy(datat, 0, data, 0, datat.length);
            data[4] = 2;
            data[5] = 1;
            ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("0E", data);
            SEND_CMD(shangHaiTxOrder.generateString());
        } else {
            ReadOpenLogTxOrder readOpenLogTxOrder = new ReadOpenLogTxOrder();
            BLEService.sendCmd(application, CMDUtils.exchangeInfo(readOpenLogTxOrder));
        }
    }

    public static void READ_OPEN_LOG() {         //获取开门日志
        // Type 7 sends code "20" with sixteen zero bytes. Type 2 reads the log starting at address
        // FF FF FF FF. Every other type sends ReadOpenLogTxOrder.
        if (GlobalParameterUtils.getInstance().getType() == 7) {
            byte[] data = new byte[16];
            ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("20", data);
            SEND_CMD(shangHaiTxOrder.generateString());
        } else if (GlobalParameterUtils.getInstance().getType() == 2) {
            READ_LOG(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        } else {
            ReadOpenLogTxOrder readOpenLogTxOrder = new ReadOpenLogTxOrder();
            BLEService.sendCmd(application, CMDUtils.exchangeInfo(readOpenLogTxOrder));
        }

    }

    public static void RESET_CLOSE_LOCK() { //复位关锁
        // The reply arrives as 050D and is reported through wlsResetCloseLock.
        ResetLockTxOrder resetLockTxOrder = new ResetLockTxOrder();
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(resetLockTxOrder));
    }

    public static void SET_OPEN_DIRECTION(int direction) { //带参-设置安装方向（左开/右开）
        SetOpenDirectionTxOrder setOpenDirectionTxOrder = new SetOpenDirectionTxOrder(direction);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setOpenDirectionTxOrder));
    }

    public static void SET_MOTOR_TORQUE(int motorTorque) { //带参-设置锁力大小（低/中/高）
        SetMotorTorqueTxOrder setMotorTorqueTxOrder = new SetMotorTorqueTxOrder(motorTorque);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setMotorTorqueTxOrder));
    }

    public static void SET_LOCK_DELAY(int lockDelay) { //带参-设置锁定时延
        // The 3 to 8 range is only checked for a log line at level 6; the order is built and sent
        // whatever value is given.
        if (lockDelay < 3 || lockDelay > 8) {
            Logger.show("BLEService", "The delay must be 3 to 8 seconds", 6);
        }
        SetLockDelayTxOrder setLockDelayTxOrder = new SetLockDelayTxOrder(lockDelay);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(setLockDelayTxOrder));
    }

    public static void PAUSE_UNLOCK() { //中止开锁
        // Sends the 050F code with a one-byte payload. No case handles a 050F reply, so any reply
        // reaches wlsUndefinedFeedback.
        SEND_CMD(CMD_GET_LOCK_STATUS, (new byte[]{(byte) 1, (byte) 1}));
    }

    public static void UNLOCK_MORE(String pwd, int openNum) {    //多开
        char[] pwdChars = pwd.toCharArray();
        // The count is 2 to the power of openNum, so an openNum of 3 gives 8. Its three bytes go
        // out in reverse of the order integerTo3Bytes returns them, after a count byte of 9 and
        // the first six password characters.
        byte[] num = ConvertUtils.integerTo3Bytes((int) Math.pow(2, openNum));
        SEND_CMD("0581", (new byte[]{(byte) 9, (byte) pwdChars[0], (byte) pwdChars[1], (byte) pwdChars[2], (byte) pwdChars[3], (byte) pwdChars[4], (byte) pwdChars[5], num[2], num[1], num[0]}));
    }

    public static void GET_INFO() {
        // Waits a fixed 500 ms on the calling thread's Looper. It then sends code "0C" with only
        // the 4-byte time, unencrypted, and without checking the device type.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
                ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("0C", datat);
                SEND_CMD(shangHaiTxOrder.generateString());
            }

        }, 500);
    }

    public static void CLOSE_LOCK() {
        byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
        byte[] datai = new byte[16];
        System.arraycopy(datat, 0, datai, 0, datat.length);
        System.arraycopy(GlobalParameterUtils.getInstance().getNfcPassword(), 0, datai, datat.length, GlobalParameterUtils.getInstance().getNfcPassword().length);
        // Set after the password copy, so byte 8 holds 1 whatever was copied there. The block is
        // then encrypted and sent as "15".
        datai[8] = (byte) 1;
        System.out.println(ConvertUtils.bytes2HexString(datai));
        datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
        ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("15", datai);
        SEND_CMD(shangHaiTxOrder.generateString());

    }

    public static void WRITE_DEVICE(int note, int su, int sd) {
        byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
        byte[] datai = new byte[16];
        System.arraycopy(datat, 0, datai, 0, datat.length);
        System.arraycopy(GlobalParameterUtils.getInstance().getNfcPassword(), 0, datai, datat.length, GlobalParameterUtils.getInstance().getNfcPassword().length);
        // Integer division by ten: 125 becomes 12 and 9 becomes 0. The results go into bytes 8 to
        // 10, after the password, before encrypting and sending as "17".
        int note1 = note / 10;
        int su1 = su / 10;
        int sd1 = sd / 10;
        datai[8] = (byte) note1;
        datai[9] = (byte) su1;
        datai[10] = (byte) sd1;
        System.out.println(ConvertUtils.bytes2HexString(datai));
        datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
        ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("17", datai);
        SEND_CMD(shangHaiTxOrder.generateString());
    }

    public static void GET_DEVICE_INFO() {
        byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
        byte[] datai = new byte[16];
        System.arraycopy(datat, 0, datai, 0, datat.length);
        System.arraycopy(GlobalParameterUtils.getInstance().getNfcPassword(), 0, datai, datat.length, GlobalParameterUtils.getInstance().getNfcPassword().length);
        System.out.println(ConvertUtils.bytes2HexString(datai));
        datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
        // Same time and password block as CLOSE_LOCK, with no extra bytes, sent as "18".
        ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("18", datai);
        SEND_CMD(shangHaiTxOrder.generateString());
    }

    public static void GET_VERSION() {
        byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
        byte[] datai = new byte[16];
        System.arraycopy(datat, 0, datai, 0, datat.length);
        System.arraycopy(GlobalParameterUtils.getInstance().getNfcPassword(), 0, datai, datat.length, GlobalParameterUtils.getInstance().getNfcPassword().length);
        System.out.println(ConvertUtils.bytes2HexString(datai));
        datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
        // Same block again, sent as "19".
        ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("19", datai);
        SEND_CMD(shangHaiTxOrder.generateString());
    }

    public static void READ_CARD_INFO(int note, int su, int sd) {
        byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
        byte[] datai = new byte[16];
        System.arraycopy(datat, 0, datai, 0, datat.length);
        System.arraycopy(GlobalParameterUtils.getInstance().getNfcPassword(), 0, datai, datat.length, GlobalParameterUtils.getInstance().getNfcPassword().length);
        // Unlike WRITE_DEVICE, the values are not divided by ten; the byte cast keeps the low 8
        // bits. The block is sent as "1A".
        datai[8] = (byte) note;
        datai[9] = (byte) su;
        datai[10] = (byte) sd;
        System.out.println(ConvertUtils.bytes2HexString(datai));
        datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
        ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("1A", datai);
        SEND_CMD(shangHaiTxOrder.generateString());
    }

    public static void WRITE_CARD_INFO(int note, int su, byte[] data) {
        // The data is stored first so WRRITE_CARD_DATA can send it later. This "1B" header carries
        // only data.length, in byte 10, so it must be sent before WRRITE_CARD_DATA is called.
        GlobalParameterUtils.getInstance().setData(data);
        byte[] datat = ConvertUtils.integerTo4Bytes((int) (System.currentTimeMillis() / 1000));
        byte[] datai = new byte[16];
        System.arraycopy(datat, 0, datai, 0, datat.length);
        System.arraycopy(GlobalParameterUtils.getInstance().getNfcPassword(), 0, datai, datat.length, GlobalParameterUtils.getInstance().getNfcPassword().length);
        datai[8] = (byte) note;
        datai[9] = (byte) su;
        datai[10] = (byte) data.length;
        System.out.println(ConvertUtils.bytes2HexString(datai));
        datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
        ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("1B", datai);
        SEND_CMD(shangHaiTxOrder.generateString());
    }

    /**
     * Sends the data WRITE_CARD_INFO stored, as encrypted "1C" blocks. Each block holds a length
     * byte and up to 15 data bytes. For 20 bytes, [15, d0..d14] goes now and [5, d15..d19] follows
     * 1000 ms later on the main Looper. The rest must fit one block, so data can be at most 30
     * bytes. synchronized does not cover the delayed second send.
     */
    public synchronized static void WRRITE_CARD_DATA() {
        final byte[] data = GlobalParameterUtils.getInstance().getData();
        System.out.println("写入的数据：" + ConvertUtils.bytes2HexString(data));
        ShangHaiTxOrder shangHaiTxOrder;
        byte[] datai;
        if (data.length > 15) {
            datai = new byte[16];
            datai[0] = (byte) 15;
            System.arraycopy(data, 0, datai, 1, 15);
            System.out.println("第一包：" + ConvertUtils.bytes2HexString(datai));
            datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
            shangHaiTxOrder = new ShangHaiTxOrder("1C", datai);
            SEND_CMD(shangHaiTxOrder.generateString());
            System.out.println("发送完第一包");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Computed inside the runnable from the captured data, so it uses the array
                    // read when the first packet was sent.
                    int dl = data.length - 15;
                    byte[] datai = new byte[16];
                    datai[0] = (byte) dl;
                    System.arraycopy(data, 15, datai, 1, dl);
                    System.out.println("第二包：" + ConvertUtils.bytes2HexString(datai));
                    datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
                    ShangHaiTxOrder shangHaiTxOrder = new ShangHaiTxOrder("1C", datai);
                    SEND_CMD(shangHaiTxOrder.generateString());
                    System.out.println("发送完第二包");
                }
            }, 1000);
        } else {
            datai = new byte[16];
            // The single block is zero-padded after the data, so data must be at most 15 bytes on
            // this branch.
            datai[0] = (byte) data.length;
            System.arraycopy(data, 0, datai, 1, data.length);
            System.out.println(ConvertUtils.bytes2HexString(data));
            datai = CMDUtils.Encrypt2(datai, GlobalParameterUtils.getInstance().getKey());
            shangHaiTxOrder = new ShangHaiTxOrder("1C", datai);
            SEND_CMD(shangHaiTxOrder.generateString());
        }

    }

    public static void SET_FINGERPRINT_MODE(int mode) {
        // A count byte of 1, then the mode.
        SEND_CMD("F501", new byte[]{1, (byte) mode});
    }

    public static void QUERY_NORMAL_MODE() {
        // A count byte of 1 and one payload byte.
        SEND_CMD("0607", new byte[]{1, 1});
    }

    public static void SET_NORMAL_MODE(int mode) {
        SEND_CMD("0609", new byte[]{1, (byte) mode});
    }


    public static void READ_LOG(byte[] startAddress) {   //读日志
        // startAddress is passed unchanged to GetLockLogTxOrder; for type 2, READ_OPEN_LOG passes
        // FF FF FF FF.
        GetLockLogTxOrder getLockLogTxOrder = new GetLockLogTxOrder(startAddress);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(getLockLogTxOrder));
    }

    public static void START_AUTH(int lockNetStatus, int lockNetVersion, long overTime, int rssi, int type) { //开始授权
        // overTime is converted from milliseconds to seconds, and its big-endian bytes are
        // reversed, so 60000 becomes 3C 00 00 00. type is also sent with its two bytes reversed.
        // The payload is nine bytes; the reply arrives as FE02.
        byte[] overTimeBytes = integerTo4Bytes(overTime / 1000);
        System.out.println(ConvertUtils.bytes2HexString(overTimeBytes));
        byte[] data = new byte[]{(byte) lockNetStatus, (byte) lockNetVersion, overTimeBytes[3], overTimeBytes[2], overTimeBytes[1], overTimeBytes[0], (byte) rssi, ConvertUtils.integerTo2Bytes(type)[1], ConvertUtils.integerTo2Bytes(type)[0],};
        StartAuthLockTxOrder startAuthLockTxOrder = new StartAuthLockTxOrder(data);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(startAuthLockTxOrder));
    }

    //小端字节序的4字节转long
    public static long fourBytesToLong(byte[] bytesa) {
        // Little-endian: bytes 10 00 00 00 give 16. Masking each byte with 0xff stops signed bytes
        // from sign-extending, so the result lies in 0 to 2^32-1. The array needs at least four
        // elements.
        return (((long) bytesa[3] & 0xff) << 24) + (((long) bytesa[2] & 0xff) << 16) + (((long) bytesa[1] & 0xff) << 8) + (((long) bytesa[0] & 0xff) << 0);
    }

    public static void pullUnlock(String pwd) {
        // pwd is decoded by ConvertUtils.hexString2Bytes and must yield at least four bytes. The
        // payload is a count of 5, those four bytes, then 0; the reply arrives as 0802.
        SEND_CMD("0801", new byte[]{5, ConvertUtils.hexString2Bytes(pwd)[0], ConvertUtils.hexString2Bytes(pwd)[1], ConvertUtils.hexString2Bytes(pwd)[2], ConvertUtils.hexString2Bytes(pwd)[3], 0});
    }

}
