/*
 * Turns the byte streams that a connected BLE lock sends back into result maps and listener
 * callbacks, and builds the request commands that the public methods send through MkdBleHelper.
 * Two wire formats are handled: frames that start with 0x66, and the AX format, which applies when
 * the connected device name starts with "LOCK-". Each chunk that arrives goes into the shared
 * tempArray buffer until a whole frame is there. The frame is then dispatched by its command
 * number. Several queries are chains: the handler for one reply sends the next read, fills
 * lockInfo, lockState or lockVersion as it goes, and hands a copy to the waiting listener after
 * the last step.
 */
package com.milalia.lock_2.lock.ble;

import android.text.TextUtils;

import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.utils.StringUtils;
import com.milalia.lock_2.ble.MkdBleHelper;
import com.milalia.lock_2.ble.listener.MkdBleDataReceiveListener;
import com.milalia.lock_2.entity.MkdAXApnInfo;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.lock.ble.listener.MkdOperateInterface;
import com.milalia.lock_2.lock.ble.util.CmdUtils;
import com.milalia.lock_2.lock.nfc.constant.LockConfig;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every request stores its listener in a single field per operation, so a new call replaces the
 * listener of a request that is still pending. Most fields are never cleared after they fire, so a
 * later reply with the same command reaches the same listener again.
 */
public class MkdBleLockHelper implements MkdBleDataReceiveListener, MkdOperateInterface {

    /**
     * Lazily created by getInstance; the constructor also registers the instance as the BLE
     * receive observer.
     */
    private static MkdBleLockHelper instance;

    /**
     * Collects "sn" and then "mac" over two replies; a copy is delivered and the map cleared only
     * when the info listener is set, otherwise the values stay for the next query.
     */
    private final Map<String, String> lockInfo = new HashMap<>();
    /**
     * Collects lockStatus, battery and birth values across the status chain; it is cleared before
     * each new status query and after each delivery.
     */
    private final Map<String, String> lockState = new HashMap<>();
    /**
     * Collects firmware and then hardware version; cleared after it is delivered.
     */
    private final Map<String, String> lockVersion = new HashMap<>();
    /**
     * Exactly 16 hex digits, which decode to the 8 bytes that the AX open command carries.
     */
    private static final Pattern HEX_PASSWORD_PATTERN = Pattern.compile("^[0-9A-Fa-f]{16}$");
    /**
     * Name prefix that selects the AX protocol for every receive and for the AX-specific requests.
     */
    private static final String AX_LOCK_NAME_PREFIX = "LOCK-";

    /**
     * Reassembly buffer shared by both protocols; it holds the bytes of a frame not yet complete,
     * or bytes left over after a complete frame was cut out.
     */
    private byte[] tempArray;

    //锁上报状态
    private MkdLockManagerListener mkdLockReportListener;

    private MkdLockManagerListener mkdQueryLockInfoListener;//查询用户锁信息，sn，mac
    private MkdLockManagerListener mkdQueryLockStatePowerListener;//查询用户锁状态，电池等信息
    private MkdLockManagerListener mkdReadLockStatusOnlyListener;
    private MkdLockManagerListener mkdQueryLockCountListener;//查询开锁次数
    private MkdLockManagerListener mkdQueryLockFWVersionListener;//查询固件版本
    private MkdLockManagerListener mkdQueryLockPasswordListener;//查询开锁密码
    private MkdLockManagerListener mkdSetAXNetworkParamListener;//设置AX锁网络参数
    private MkdLockManagerListener mkdReadAXNetworkParamListener;//查询AX锁网络参数
    private MkdLockManagerListener mkdSetAXApnParamListener;//设置AX锁APN参数
    private MkdLockManagerListener mkdReadAXApnParamListener;//查询AX锁APN参数

    private MkdLockManagerListener mkdLockOpenListener;//开锁
    private MkdLockManagerListener mkdLockCloseListener;//关锁
    private MkdLockManagerListener mkdReadIdlTimeListener;//读锁息屏时间
    private MkdLockManagerListener mkdWriteIdlTimeListener;//设置锁息屏时间
    private MkdLockManagerListener mkdRestartListener;//锁重启
    private MkdLockManagerListener mkdSleepListener;//锁休眠

    /**
     * Protected so a subclass can extend the helper; every construction registers the new object
     * as the single data observer, replacing any earlier one.
     */
    protected MkdBleLockHelper() {
        init();
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build only one
     * instance.
     */
    public static MkdBleLockHelper getInstance() {
        if (instance == null) {
            synchronized (MkdBleLockHelper.class) {
                if (instance == null) {
                    instance = new MkdBleLockHelper();
                }
            }
        }
        return instance;
    }

    /**
     * After this call, MkdBleHelper forwards every received chunk to onReceive on this object.
     */
    public void init() {
        //实现BLE连接数据的接收监听
        MkdBleHelper.getInstance().setBleDataReceiveObserver(this);
    }

    /**
     * Called once per received BLE chunk, which may hold part of a frame, one frame or more than
     * one. Legacy frames start with 0x66; byte 1 gives the length of the data area, byte 4 holds
     * the command in its low 6 bits, byte 5 marks a lock report when it is 0x6f, and the data area
     * starts at byte 6.
     */
    @Override
    public void onReceive(byte[] data) {
        //BLE连接锁的返回指令，解析出相应的业务数据
        if (data == null || data.length == 0) {
            return;
        }
        // The protocol is chosen from the device connected now, not from the frame bytes, so AX
        // frames never reach the 0x66 parser.
        if (isAXLockDevice()) {
            handleAXLockReceive(data);
            return;
        }
        int totalLength;//完整的指令字节流长度
        //以0x66开头，完整指令长度 = 第二位（数据区长度）+ 7
        if ((data[0] & 0xFF) == 0x66) {
            // A chunk that starts with 0x66 always starts a new frame, and any partial bytes
            // buffered before are dropped.
            tempArray = data;
            // Fewer than 3 bytes: the length byte may be missing, so the code waits; the next
            // chunk is appended because the buffer still starts with 0x66.
            if (tempArray.length < 3) {
                return;
            }
        } else {
            //数据区的长度不够指令要求，拼接剩余字节流
            if (tempArray != null && (tempArray[0] & 0xff) == 0x66) {
                // A chunk that continues a frame is appended only when the buffer holds a frame
                // start; stray bytes with no header are ignored.
                tempArray = MkdNfcConvertUtils.add(tempArray, data);
            } else {
                return;
            }
        }
        // Example: a length byte of 0x02 gives 2 + 7 = 9 bytes, which is 6 header bytes, 2 data
        // bytes and 1 closing byte.
        totalLength = (tempArray[1] & 0xFF) + 7;
        System.out.println("------total = " + totalLength + "----current = " + tempArray.length);
        byte[] byteResultInfo;
        // Partial frame: the buffered bytes stay in tempArray and later chunks are appended to
        // them.
        if (tempArray.length < totalLength) {
            //指令字节流长度不够,继续接收
            return;
        } else {
            byteResultInfo = new byte[totalLength];
            // Only the first frame is parsed now; the rest stays buffered and is only examined
            // when the next chunk arrives and is appended.
            if (tempArray.length > totalLength) {
                //收到多于一条指令，先解析第一条
                System.arraycopy(tempArray, 0, byteResultInfo, 0, totalLength);
                //取剩余的字节流
                byte[] bt2 = new byte[tempArray.length - totalLength];
                System.arraycopy(tempArray, totalLength, bt2, 0, bt2.length);
                //把未处理的字节流赋值给全局的数组
                tempArray = bt2;
            } else {
                // Exact fit: the frame is parsed and tempArray is cleared, as on the AX path.
                byteResultInfo = tempArray;
                tempArray = null;
            }
        }
        // A frame of exactly 7 bytes has an empty data area and is dropped without a callback.
        // Example: a byte 4 of 0x45 gives command 0x45 & 0x3F = 0x05.
        if (byteResultInfo.length > 7) {
            //命令号取低6位，具体见协议
            byte cmd = (byte) (byteResultInfo[4] & 0x3F);
            MkdLog.d("serialNum = " + cmd + "-----" + (byteResultInfo[4] & 0x3f));
            // The data area runs from byte 6 and leaves out the final byte; for the 9-byte example
            // that is bytes 6 and 7.
            byte[] dataRegion = new byte[byteResultInfo.length - 7];
            System.arraycopy(byteResultInfo, 6, dataRegion, 0, dataRegion.length);
            // Unsolicited lock report: bit 0x10 of the first data byte clear means success (status
            // 0); set, as in a data byte of 0x10, means onFailed(null). The lock is always
            // answered with a response built from the same frame, and command dispatch is skipped.
            if ((byteResultInfo[5] & 0xFF) == 0x6f) {
                //锁状态改变上报
                int on_offStatus = ((dataRegion[0] & 0x10) != 0) ? 1 : 0; //锁开关状态
                MkdLog.e("on_offStatus = " + on_offStatus);
                boolean status = on_offStatus == 0;
                if (mkdLockReportListener != null) {
                    if (status) {
                        mkdLockReportListener.onSuccess(null);
                    } else {
                        mkdLockReportListener.onFailed(null);
                    }
                }
                //应答锁的上报指令
                writeData(CmdUtils.createResponseCmd(byteResultInfo));
                return;
            }

            MkdLog.d("data = " + StringUtils.toHex(dataRegion, " "));

            // The command checks below are independent ifs, but a frame carries one command, so at
            // most one branch runs.
            if (cmd == 0x01) {
                //获取息屏时间
                int readIdleTime = MkdNfcConvertUtils.bytesToShort(dataRegion);
                MkdLog.d("readIdleTime = " + readIdleTime);
                Map<String, String> devMap = new HashMap<>();
                devMap.put("idleTime", String.valueOf(readIdleTime));
                if (mkdReadIdlTimeListener != null) {
                    mkdReadIdlTimeListener.onSuccess(devMap);
                }
            }
            // Any nonzero first data byte counts as failure; the write reply is ignored when no
            // listener is set.
            if (cmd == 0x02 && mkdWriteIdlTimeListener != null) {
                //写入息屏时间
                if (dataRegion[0] == 0) {
                    MkdLog.d("writeIdleTime success");
                    mkdWriteIdlTimeListener.onSuccess(null);
                } else {
                    MkdLog.e("writeIdleTime failed");
                    mkdWriteIdlTimeListener.onFailed(null);
                }
            }
            if (cmd == 0x05) {
                //获取开锁次数:
                int readOpenCount = MkdNfcConvertUtils.bytesToShort(dataRegion);
                MkdLog.d("readOpenCount = " + readOpenCount);
                if (mkdQueryLockCountListener != null) {
                    Map<String, String> devMap = new HashMap<>();
                    devMap.put("unlockTimes", readOpenCount + "");
                    mkdQueryLockCountListener.onSuccess(devMap); //获取锁开锁次数成功
                }
            }
            // Only a 2-byte data area is used. The bytes are swapped so the second byte leads,
            // e.g. {0x2C, 0x0E} becomes the hex text for 0x0E2C, which is then turned into a
            // decimal string.
            if (cmd == 0x06) {
                //获取电池电压
                if (dataRegion.length == 2) {
                    String batteryElectricity = MkdNfcConvertUtils.bytes2HexString(new byte[]{dataRegion[1], dataRegion[0]});
                    String decBatteryElectricity = MkdNfcConvertUtils.hexStringToDecString(batteryElectricity);
                    MkdLog.d("电池电压 = " + decBatteryElectricity);
                    //电池电压
                    lockState.put("batteryElectricity", decBatteryElectricity);

                    // Third step of the status chain (status, battery, birth); the birth reply
                    // delivers the collected state.
                    readLockBirth();
                }
            }
            // First step of the status chain. The decoding depends on the serial number in
            // LockConfig.LOCK_SN, which the 0x0B reply sets.
            if (cmd == 0x07) {
                int lockStatus;
                // For CL01 serials the upper four bits of the first data byte are the status, e.g.
                // 0x10 gives 1.
                if (LockConfig.LOCK_SN.startsWith("CL01")) {
                    //获取锁门状态
                    lockStatus = ((dataRegion[0] & 0xFF) >> 4);
                    MkdLog.d("锁状态 = " + lockStatus);
                    lockState.put("lockStatus", String.valueOf(lockStatus));
                } else {
                    // Other models pack one flag per low bit; e.g. 0x11 gives lock 1, beam 0,
                    // typeC 0, ble 0 and lockStatus 1. The lock bit is only logged, and bit 0x10
                    // is stored as lockStatus.
                    int lock = (dataRegion[0] & 0x01) == 0x00 ? 0 : 1;//锁门状态
                    int beam = (dataRegion[0] & 0x02) == 0x00 ? 0 : 1;//锁beam状态
                    int lockType = (dataRegion[0] & 0x04) == 0x00 ? 0 : 1;//锁typeC状态
                    int lockBle = (dataRegion[0] & 0x08) == 0x00 ? 0 : 1;//锁bleb状态
                    lockStatus = (dataRegion[0] & 0x10) == 0x00 ? 0 : 1;//锁状态

                    MkdLog.d("锁状态 = " + lock + "锁 beam状态 = " + beam + "锁类型 = " + lockType +
                            "锁蓝牙 = " + lockBle + " 锁状态 = " + lockStatus);

                    lockState.put("lockStatus", String.valueOf(lockStatus));
                    lockState.put("lockBeamStatus", String.valueOf(beam));
                    lockState.put("lockTypeC", String.valueOf(lockType));
                    lockState.put("lockBle", String.valueOf(lockBle));
                }

                // A status-only request is one-shot: its listener is cleared before it is called,
                // gets a copy of the state, and the return stops the chain before battery is read.
                if (mkdReadLockStatusOnlyListener != null) {
                    MkdLockManagerListener listener = mkdReadLockStatusOnlyListener;
                    mkdReadLockStatusOnlyListener = null;
                    listener.onSuccess(new HashMap<>(lockState));
                    lockState.clear();
                    return;
                }

                // Otherwise the chain goes on to the battery read, whose reply then reads the
                // birth date.
                readBattery();

            }

            // The data bytes are read as ASCII text. The serial is stored both for this query and
            // in LockConfig.LOCK_SN, which later status decoding and the AX open command read.
            if (cmd == 0x0B) {
                //锁序列号，用做唯一标识
                String lockSN = MkdNfcConvertUtils.asciiToString(MkdNfcConvertUtils.bytes2HexString(dataRegion));
                MkdLog.d("锁序列号 = " + lockSN);
                LockConfig.LOCK_SN = lockSN;
                lockInfo.put("sn", lockSN);

                //查询锁mac地址
                readLockMac();
            }

            if (cmd == 0x0C) {
                //获取锁开锁密码
                String lockCode = MkdNfcConvertUtils.bytes2HexString(dataRegion);
                MkdLog.d("锁开锁密码已读取");
                if (mkdQueryLockPasswordListener != null) {
                    Map<String, String> devMap = new HashMap<>();
                    devMap.put("password", lockCode);
                    mkdQueryLockPasswordListener.onSuccess(devMap);
                }
            }

            if (cmd == 0x0D) {
                //获取锁mac地址：
                String lockMac = MkdNfcConvertUtils.bytes2HexString(dataRegion);
                MkdLog.d("锁MAC地址 = " + lockMac);
                this.lockInfo.put("mac", lockMac);
                if (mkdQueryLockInfoListener != null) {
                    mkdQueryLockInfoListener.onSuccess(new HashMap<>(this.lockInfo));
                    this.lockInfo.clear();
                }

            }
            // Last step of the status chain; the listener gets lockStatus, batteryElectricity and
            // birth that were collected on the way.
            if (cmd == 0x0E) {
                //获取锁出厂日期
                String date = MkdNfcConvertUtils.asciiToString(MkdNfcConvertUtils.bytes2HexString(dataRegion));
                MkdLog.d("锁出厂日期 = " + date);
                lockState.put("birth", date);

                if (mkdQueryLockStatePowerListener != null) {
                    mkdQueryLockStatePowerListener.onSuccess(new HashMap<>(lockState));
                    lockState.clear();
                }
            }

            // First step of the version chain; the hardware reply delivers both values.
            if (cmd == 0x0F) {
                //获取锁固件版本
                String firmwareVersion = MkdNfcConvertUtils.asciiToString(MkdNfcConvertUtils.bytes2HexString(dataRegion));
                MkdLog.d("锁固件版本 = " + firmwareVersion);
                lockVersion.put("version", firmwareVersion);

                readLockHardwareVersion();
            }
            if (cmd == 0x10) {
                //获取锁硬件版本
                String hardwareVersion = MkdNfcConvertUtils.asciiToString(MkdNfcConvertUtils.bytes2HexString(dataRegion));
                MkdLog.d("锁硬件版本 = " + hardwareVersion);
                lockVersion.put("hardwareVersion", hardwareVersion);
                if (mkdQueryLockFWVersionListener != null) {
                    mkdQueryLockFWVersionListener.onSuccess(new HashMap<>(lockVersion));
                    lockVersion.clear();
                }
            }

            // A zero first data byte means opened; any other value is reported as PasswordError.
            if (cmd == 0x11) {
                //控制锁开
                if (mkdLockOpenListener != null) {
                    if (dataRegion[0] == 0x00) {
                        mkdLockOpenListener.onSuccess(null);
                    } else {
                        mkdLockOpenListener.onFailed(MkdLockResult.PasswordError);
                    }
                }
            }
            // 0x02 and 0x03 map to CheckLockStatusFail; other nonzero values map to PasswordError.
            if (cmd == 0x16) {
                //控制锁关
                if (mkdLockCloseListener != null) {
                    if (dataRegion[0] == 0x00) {
                        mkdLockCloseListener.onSuccess(null);
                    } else if (dataRegion[0] == 0x02 || dataRegion[0] == 0x03) {
                        mkdLockCloseListener.onFailed(MkdLockResult.CheckLockStatusFail);
                    } else {
                        mkdLockCloseListener.onFailed(MkdLockResult.PasswordError);
                    }
                }
            }
            // Reboot result: zero means success and anything else onFailed(null).
            if (cmd == 0x12 && mkdRestartListener != null) {
                //锁重启结果
                if (dataRegion[0] == 0) {
                    MkdLog.d("writeIdleTime success");
                    mkdRestartListener.onSuccess(null);
                } else {
                    MkdLog.e("writeIdleTime failed");
                    mkdRestartListener.onFailed(null);
                }
            }
            // Sleep result, coded the same way as the reboot reply.
            if (cmd == 0x13 && mkdSleepListener != null) {
                //锁休眠结果
                if (dataRegion[0] == 0) {
                    MkdLog.d("writeIdleTime success");
                    mkdSleepListener.onSuccess(null);
                } else {
                    MkdLog.e("writeIdleTime failed");
                    mkdSleepListener.onFailed(null);
                }
            }

        }
    }

    /**
     * Reassembles and dispatches AX frames. The header, length, tail and field layout all come
     * from CmdUtils; this method only buffers bytes, cuts out a frame and routes it by command
     * number.
     */
    private void handleAXLockReceive(byte[] data) {
        // A chunk with a frame header always starts a new frame, and older buffered bytes are
        // dropped.
        if (CmdUtils.isAXLockFrameHeader(data)) {
            tempArray = data;
        } else if (tempArray != null && CmdUtils.isAXLockFrameHeader(tempArray)) {
            tempArray = MkdNfcConvertUtils.add(tempArray, data);
        } else {
            return;
        }

        // A value of zero or less means no usable length. With at least 5 bytes buffered the frame
        // is taken as bad and dropped; with fewer bytes the code waits for more.
        int totalLength = CmdUtils.getAXLockFrameLength(tempArray);
        if (totalLength <= 0) {
            if (tempArray.length >= 5) {
                tempArray = null;
            }
            return;
        }
        if (tempArray.length < totalLength) {
            return;
        }

        byte[] frame = new byte[totalLength];
        // Extra bytes after one frame are kept for the next call; an exact fit clears the buffer
        // so the next chunk must start with a header.
        if (tempArray.length > totalLength) {
            System.arraycopy(tempArray, 0, frame, 0, totalLength);
            byte[] remain = new byte[tempArray.length - totalLength];
            System.arraycopy(tempArray, totalLength, remain, 0, remain.length);
            tempArray = remain;
        } else {
            frame = tempArray;
            tempArray = null;
        }

        // The frame has already been removed from the buffer, so a bad tail drops it with no
        // callback.
        if (!CmdUtils.isAXLockFrameTail(frame)) {
            MkdLog.e("AX lock frame tail invalid");
            return;
        }

        int cmd = CmdUtils.getAXLockResponseCmd(frame);
        // Lock id reply. There is no MAC read on AX, so the MAC is taken from the connected device
        // address with colons removed, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
        if (cmd == 0x02) {
            String lockSN = CmdUtils.parseAXLockSn(frame);
            LockConfig.LOCK_SN = lockSN;
            lockInfo.put("sn", lockSN);
            Device device = MkdBleHelper.getInstance().getConnectedDevice();
            if (device != null && !TextUtils.isEmpty(device.getAddress())) {
                lockInfo.put("mac", device.getAddress().replace(":", ""));
            }
            MkdLog.d("AX lock sn = " + lockSN);
            if (mkdQueryLockInfoListener != null) {
                mkdQueryLockInfoListener.onSuccess(new HashMap<>(lockInfo));
                lockInfo.clear();
            }
            return;
        }

        // Status 0 means opened and 2 means PasswordError; every other code is reported as
        // WriteDataFail.
        if (cmd == 0x04) {
            int statusCode = CmdUtils.parseAXLockOpenStatus(frame);
            MkdLog.d("AX lock open statusCode = " + statusCode);
            if (mkdLockOpenListener != null) {
                if (statusCode == 0x00) {
                    mkdLockOpenListener.onSuccess(null);
                } else if (statusCode == 0x02) {
                    mkdLockOpenListener.onFailed(MkdLockResult.PasswordError);
                } else {
                    mkdLockOpenListener.onFailed(MkdLockResult.WriteDataFail);
                }
            }
            return;
        }

        // Password reply; it reaches the same listener field as the legacy 0x0C path.
        if (cmd == 0x11) {
            String password = CmdUtils.parseAXLockPassword(frame);
            MkdLog.d("AX lock password read");
            if (mkdQueryLockPasswordListener != null) {
                Map<String, String> devMap = new HashMap<>();
                devMap.put("password", password);
                mkdQueryLockPasswordListener.onSuccess(devMap);
            }
            return;
        }

        // AX gives a single version reply, so the listener gets only "version" and no
        // hardwareVersion.
        if (cmd == 0x15) {
            String version = CmdUtils.parseAXLockVersion(frame);
            lockVersion.put("version", version);
            MkdLog.d("AX lock version = " + version);
            if (mkdQueryLockFWVersionListener != null) {
                mkdQueryLockFWVersionListener.onSuccess(new HashMap<>(lockVersion));
                lockVersion.clear();
            }
            return;
        }

        // The set reply carries the ip and port that the lock now holds, and the listener gets
        // those values; a failure callback never comes from this path.
        if (cmd == 0x31) {
            Map<String, String> devMap = new HashMap<>();
            devMap.put("ip", CmdUtils.parseAXLockIp(frame));
            devMap.put("port", String.valueOf(CmdUtils.parseAXLockPort(frame)));
            MkdLog.d("AX lock set network param ip = " + devMap.get("ip") + ", port = " + devMap.get("port"));
            if (mkdSetAXNetworkParamListener != null) {
                mkdSetAXNetworkParamListener.onSuccess(devMap);
            }
            return;
        }

        // Read reply, with the same ip/port layout as the set reply.
        if (cmd == 0x33) {
            Map<String, String> devMap = new HashMap<>();
            devMap.put("ip", CmdUtils.parseAXLockIp(frame));
            devMap.put("port", String.valueOf(CmdUtils.parseAXLockPort(frame)));
            MkdLog.d("AX lock read network param ip = " + devMap.get("ip") + ", port = " + devMap.get("port"));
            if (mkdReadAXNetworkParamListener != null) {
                mkdReadAXNetworkParamListener.onSuccess(devMap);
            }
            return;
        }

        // The set reply holds all seven APN fields, which are passed on as parsed.
        if (cmd == 0x35) {
            Map<String, String> devMap = new HashMap<>();
            devMap.put("apnName", CmdUtils.parseAXLockApnName(frame));
            devMap.put("apn", CmdUtils.parseAXLockApn(frame));
            devMap.put("userName", CmdUtils.parseAXLockUserName(frame));
            devMap.put("userPsw", CmdUtils.parseAXLockUserPsw(frame));
            devMap.put("authType", CmdUtils.parseAXLockAuthType(frame));
            devMap.put("apnType", CmdUtils.parseAXLockApnType(frame));
            devMap.put("apnRever1", CmdUtils.parseAXLockApnRever1(frame));
            MkdLog.d("AX lock set apn param apnName = " + devMap.get("apnName") + ", apn = " + devMap.get("apn"));
            if (mkdSetAXApnParamListener != null) {
                mkdSetAXApnParamListener.onSuccess(devMap);
            }
            return;
        }

        // The read reply has the same seven-field layout as the set reply.
        if (cmd == 0x37) {
            Map<String, String> devMap = new HashMap<>();
            devMap.put("apnName", CmdUtils.parseAXLockApnName(frame));
            devMap.put("apn", CmdUtils.parseAXLockApn(frame));
            devMap.put("userName", CmdUtils.parseAXLockUserName(frame));
            devMap.put("userPsw", CmdUtils.parseAXLockUserPsw(frame));
            devMap.put("authType", CmdUtils.parseAXLockAuthType(frame));
            devMap.put("apnType", CmdUtils.parseAXLockApnType(frame));
            devMap.put("apnRever1", CmdUtils.parseAXLockApnRever1(frame));
            MkdLog.d("AX lock read apn param apnName = " + devMap.get("apnName") + ", apn = " + devMap.get("apn"));
            if (mkdReadAXApnParamListener != null) {
                mkdReadAXApnParamListener.onSuccess(devMap);
            }
            return;
        }

        // First step of the AX status chain; the battery reply delivers the result. Unlike the
        // legacy path, this never delivers to a status-only listener.
        if (cmd == 0x19) {
            int lockStatus = CmdUtils.parseAXLockStatus(frame);
            lockState.put("lockStatus", String.valueOf(lockStatus));
            MkdLog.d("AX lock status = " + lockStatus);
            readBattery();
            return;
        }

        // The AX battery value is already numeric; it is delivered with lockStatus and no birth
        // entry.
        if (cmd == 0x17) {
            int battery = CmdUtils.parseAXLockBattery(frame);
            lockState.put("batteryElectricity", String.valueOf(battery));
            MkdLog.d("AX lock battery = " + battery);
            if (mkdQueryLockStatePowerListener != null) {
                mkdQueryLockStatePowerListener.onSuccess(new HashMap<>(lockState));
                lockState.clear();
            }
        }
    }

    /**
     * False when no device is connected or the name is empty, so every request then falls back to
     * the legacy commands.
     */
    private boolean isAXLockDevice() {
        Device device = MkdBleHelper.getInstance().getConnectedDevice();
        return device != null && !TextUtils.isEmpty(device.getName())
                && device.getName().startsWith(AX_LOCK_NAME_PREFIX);
    }

    public void setMkdLockReportListener(MkdLockManagerListener mkdLockReportListener) {
        this.mkdLockReportListener = mkdLockReportListener;
    }

    /**
     * Starts the info chain: sn first, then on legacy locks the MAC; both reach this listener
     * together.
     */
    public void readLockInfo(MkdLockManagerListener mkdQueryLockInfoListener) {
        this.mkdQueryLockInfoListener = mkdQueryLockInfoListener;
        readLockSn();
    }

    /**
     * A null argument keeps the listener stored earlier, so a repeat query without a listener
     * still reports to the last caller.
     */
    public void readLocStatusAndElectricity(MkdLockManagerListener mkdQueryLockStatePowerListener) {
        if (mkdQueryLockStatePowerListener != null) {
            this.mkdQueryLockStatePowerListener = mkdQueryLockStatePowerListener;
        }
        lockState.clear();
        readLockStatus();
    }

    /**
     * Sets the one-shot listener that the 0x07 branch takes and clears before the battery step.
     */
    protected void readLockStatusOnly(MkdLockManagerListener mkdReadLockStatusOnlyListener) {
        this.mkdReadLockStatusOnlyListener = mkdReadLockStatusOnlyListener;
        lockState.clear();
        readLockStatus();
    }

    public void readOpenLockCounts(MkdLockManagerListener mkdQueryLockCountListener) {
        this.mkdQueryLockCountListener = mkdQueryLockCountListener;
        //发送查询指令
        readOpenCount();
    }

    public void readLockFirmwareVersion(MkdLockManagerListener mkdQueryLockFWVersionListener) {
        this.mkdQueryLockFWVersionListener = mkdQueryLockFWVersionListener;
        readLockFirmwareVersion();
    }

    /**
     * The listener is stored before the connection check, and a failure is sent to it directly.
     * Non-AX locks use readLockOpenCode, which checks the connection again.
     */
    public void readAXLockPassword(MkdLockManagerListener mkdQueryLockPasswordListener) {
        this.mkdQueryLockPasswordListener = mkdQueryLockPasswordListener;
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            if (mkdQueryLockPasswordListener != null) {
                mkdQueryLockPasswordListener.onFailed(MkdLockResult.BLENoConnect);
            }
            return;
        }
        if (isAXLockDevice()) {
            writeData(CmdUtils.getAXLockReadPasswordCmd());
            return;
        }
        readLockOpenCode();
    }

    /**
     * AX-only. The connection check runs before the device check, so a device that is not
     * connected reports BLENoConnect and not UNSUPPORTED_DEVICE.
     */
    public void setAXNetworkParameter(String ip, long port, MkdLockManagerListener listener) {
        this.mkdSetAXNetworkParamListener = listener;
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            if (listener != null) {
                listener.onFailed(MkdLockResult.BLENoConnect);
            }
            return;
        }
        if (!isAXLockDevice()) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            }
            return;
        }
        writeData(CmdUtils.getAXLockSetNetworkParamCmd(ip, port));
    }

    /**
     * AX-only read, with the same failure order as the set: not connected first, then unsupported
     * device.
     */
    public void readAXNetworkParameter(MkdLockManagerListener listener) {
        this.mkdReadAXNetworkParamListener = listener;
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            if (listener != null) {
                listener.onFailed(MkdLockResult.BLENoConnect);
            }
            return;
        }
        if (!isAXLockDevice()) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            }
            return;
        }
        writeData(CmdUtils.getAXLockReadNetworkParamCmd());
    }

    /**
     * AX-only; apnInfo is passed unchanged to CmdUtils to build the frame.
     */
    public void setAXApnParameter(MkdAXApnInfo apnInfo, MkdLockManagerListener listener) {
        this.mkdSetAXApnParamListener = listener;
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            if (listener != null) {
                listener.onFailed(MkdLockResult.BLENoConnect);
            }
            return;
        }
        if (!isAXLockDevice()) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            }
            return;
        }
        writeData(CmdUtils.getAXLockSetApnParamCmd(apnInfo));
    }

    /**
     * AX-only read; the reply fills all seven APN fields.
     */
    public void readAXApnParameter(MkdLockManagerListener listener) {
        this.mkdReadAXApnParamListener = listener;
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            if (listener != null) {
                listener.onFailed(MkdLockResult.BLENoConnect);
            }
            return;
        }
        if (!isAXLockDevice()) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            }
            return;
        }
        writeData(CmdUtils.getAXLockReadApnParamCmd());
    }

    //开锁密码长度至少为8
    public void openLock(String openLockCode, MkdLockManagerListener openLockListener) {
        // Codes that are empty or shorter than 8 characters are rejected at once; the listener is
        // called directly here, so it must be non-null.
        if (TextUtils.isEmpty(openLockCode) || openLockCode.length() < 8) {
            openLockListener.onFailed(MkdLockResult.PasswordError);
            return;
        }
        //开锁
        this.mkdLockOpenListener = openLockListener;
        operateOpenLock(openLockCode);
    }

    /**
     * Same length rule as openLock. There is no AX branch below, so an AX lock is sent the legacy
     * close frame.
     */
    public void closeLock(String openLockCode, MkdLockManagerListener closeLockListener) {
        if (TextUtils.isEmpty(openLockCode) || openLockCode.length() < 8) {
            closeLockListener.onFailed(MkdLockResult.PasswordError);
            return;
        }
        //关锁
        this.mkdLockCloseListener = closeLockListener;
        operateCloseLock(openLockCode);
    }

    /**
     * When the device is not connected the call returns before the listener is stored, so that
     * caller gets no callback at all.
     */
    @Override
    public void readIdleTime(MkdLockManagerListener mkdReadIdlTimeListener) {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        this.mkdReadIdlTimeListener = mkdReadIdlTimeListener;
        writeData(CmdUtils.getCommonCmd((byte) 0x01, 0x01));
    }

    @Override
    public void writeIdleTime(int time, MkdLockManagerListener mkdWriteIdlTimeListener) {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        this.mkdWriteIdlTimeListener = mkdWriteIdlTimeListener;
        // The time is converted through intToByte and sent as command 0x02.
        writeData(CmdUtils.getWriteLockCmd(MkdNfcConvertUtils.intToByte(time), (byte) 0x02, -1));
    }

    /**
     * Sends only the request; the 0x05 reply goes to the listener set by readOpenLockCounts, if
     * any.
     */
    @Override
    public void readOpenCount() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x05, 0x03));
    }

    /**
     * Part of both status chains; called directly, the reply is still collected into lockState and
     * goes on to the next step.
     */
    @Override
    public void readBattery() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        if (isAXLockDevice()) {
            writeData(CmdUtils.getAXLockReadBatteryCmd());
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x06, 0x04));
    }

    @Override
    public void readLockStatus() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        if (isAXLockDevice()) {
            writeData(CmdUtils.getAXLockReadStatusCmd());
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x07, 0x05));
    }

    /**
     * Entry to the info chain; on AX the id reply also completes it.
     */
    @Override
    public void readLockSn() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        if (isAXLockDevice()) {
            writeData(CmdUtils.getAXLockReadLockIdCmd());
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x0B, 0x41));
    }

    /**
     * Both protocols report the password to mkdQueryLockPasswordListener.
     */
    @Override
    public void readLockOpenCode() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        if (isAXLockDevice()) {
            writeData(CmdUtils.getAXLockReadPasswordCmd());
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x0C, 0x42));
    }

    /**
     * Legacy only; the AX chain takes the MAC from the device address.
     */
    @Override
    public void readLockMac() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x0D, 0x43));
    }

    @Override
    public void readLockBirth() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x0E, 0x44));
    }

    @Override
    public void readLockFirmwareVersion() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        if (isAXLockDevice()) {
            writeData(CmdUtils.getAXLockReadVersionCmd());
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x0F, 0x45));
    }

    @Override
    public void readLockHardwareVersion() {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        writeData(CmdUtils.getCommonCmd((byte) 0x10, 0x46));
    }

    @Override
    public void operateUpdate() {

    }

    @Override
    public void operateBackToFactory() {

    }

    /**
     * On legacy locks the code must be hex text, since it is sent as the bytes hexString2Bytes
     * decodes from it. On AX locks it is packed by buildAXLockPassword next to the numeric lock
     * id.
     */
    @Override
    public void operateOpenLock(String openCode) {
        if (TextUtils.isEmpty(openCode)) {
            return;
        }
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        if (isAXLockDevice()) {
            writeData(CmdUtils.getAXLockOpenCmd(parseAXLockId(), buildAXLockPassword(openCode)));
            return;
        }
        writeData(CmdUtils.getWriteLockCmd(MkdNfcConvertUtils.hexString2Bytes(openCode), (byte) 0x11, 0x65));
    }

    @Override
    public void operateCloseLock(String openCode) {
        if (TextUtils.isEmpty(openCode)) {
            return;
        }
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        // Legacy close frame built from the same hex password bytes as opening, with command 0x16.
        writeData(CmdUtils.getWriteLockCmd(MkdNfcConvertUtils.hexString2Bytes(openCode), (byte) 0x16, 0x6A));
    }

    @Override
    public void operateReset(MkdLockManagerListener mkdRestartListener) {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        this.mkdRestartListener = mkdRestartListener;
        writeData(CmdUtils.getCommonCmd((byte) 0x12, 0x66));
    }

    @Override
    public void operateSleep(MkdLockManagerListener mkdSleepListener) {
        if (!bleDeviceIsConnected()) {
            MkdLog.e("未连接蓝牙设备");
            return;
        }
        this.mkdSleepListener = mkdSleepListener;
        writeData(CmdUtils.getCommonCmd((byte) 0x13, 0x67));
    }

    @Override
    public void readAdvTime() {

    }

    @Override
    public void writeAdvTime(int time) {

    }

    /**
     * Only outgoing path; protected so a subclass can route the bytes elsewhere.
     */
    protected void writeData(byte[] data) {
        MkdBleHelper.getInstance().writeData(data);
    }

    /**
     * The class name is compared, so only an exact MkdBleLockHelper asks MkdBleHelper; for any
     * subclass every request proceeds as if connected.
     */
    private boolean bleDeviceIsConnected() {
        if ((getClass().getName()).equals(MkdBleLockHelper.class.getName())) {
            return MkdBleHelper.getInstance().isDeviceConnect();
        } else {
            return true;
        }

    }

    /**
     * The stored serial is parsed as a decimal long; an empty or non-numeric serial such as
     * "CL01..." gives 0.
     */
    private long parseAXLockId() {
        if (TextUtils.isEmpty(LockConfig.LOCK_SN)) {
            return 0L;
        }
        try {
            return Long.parseLong(LockConfig.LOCK_SN);
        } catch (NumberFormatException e) {
            MkdLog.e("AX lock id parse failed:" + e.getMessage());
            return 0L;
        }
    }

    /**
     * Always returns exactly 8 bytes.
     */
    private byte[] buildAXLockPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return new byte[8];
        }
        // Example: "0011223344556677" is decoded to bytes 0x00 through 0x77.
        if (HEX_PASSWORD_PATTERN.matcher(password).matches()) {
            byte[] bytes = MkdNfcConvertUtils.hexString2Bytes(password);
            if (bytes != null && bytes.length == 8) {
                return bytes;
            }
        }
        // Any other text uses its bytes in the platform default charset, cut or zero-padded to 8;
        // e.g. "abc" gives 0x61 0x62 0x63 followed by five zeros.
        byte[] ascii = password.getBytes();
        byte[] result = new byte[8];
        System.arraycopy(ascii, 0, result, 0, Math.min(ascii.length, result.length));
        return result;
    }

}
