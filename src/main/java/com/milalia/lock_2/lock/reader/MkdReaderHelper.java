/*
 * Lets the app drive an NFC lock through a Bluetooth LE card reader, and runs as a process-wide
 * singleton. Each lock request gets a fresh one-byte package index. A DataService observer is
 * registered under that index, then the command is written with MkdBleHelper.writeData. onReceive
 * rebuilds reader frames from notification fragments. It sends card-search and reader-status
 * frames to stored listeners and passes lock answers to DataService, whose observer turns the hex
 * payload into a result map. Higher flows chain these steps: wait until the lock's NFC voltage
 * changes, send a plain or page-encrypted open, close or threshold command, then poll charge level
 * and lock status. Retry counters live in shared fields, so only one such flow can run at a time.
 */
package com.milalia.lock_2.lock.reader;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.milalia.lock_2.ble.MkdBleHelper;
import com.milalia.lock_2.ble.listener.MkdBleDataReceiveListener;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.hall.HallCalibrationParser;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.lock.nfc.constant.LockConfig;
import com.milalia.lock_2.lock.reader.command.NfcProtocolCmdHeader;
import com.milalia.lock_2.lock.reader.command.impl.ISO14443AReaderProtocolImpl;
import com.milalia.lock_2.lock.reader.command.impl.ISO14443BNfcProtocolImpl;
import com.milalia.lock_2.lock.reader.command.impl.ISO15693NfcProtocolImpl;
import com.milalia.lock_2.lock.reader.constant.BLEDataReadState;
import com.milalia.lock_2.lock.reader.constant.NFCCardStateEnum;
import com.milalia.lock_2.lock.reader.constant.NFCLabelTypeEnum;
import com.milalia.lock_2.lock.reader.constant.NFCProtocolEnum;
import com.milalia.lock_2.lock.reader.constant.Nfc14443AMifareSectorEnum;
import com.milalia.lock_2.lock.reader.data.DataService;
import com.milalia.lock_2.lock.reader.electronic.ReaderElectronicKeyAdapter;
import com.milalia.lock_2.lock.reader.utils.ReaderWriteCmdUtils;
import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.pl56fl23.Pl56Fl23OperationRouter;
import com.milalia.lock_2.pl56fl23.Pl56Fl23SecureLockCodec;
import com.milalia.lock_2.pl56fl23.Pl56Fl23SecureResponseGate;
import com.milalia.lock_2.pl56fl23.Pl56Fl23SecureTiming;
import com.milalia.lock_2.pl56fl23.Pl56Fl23StatusCache;
import com.milalia.lock_2.status.NfcMcuStartPoller;
import com.milalia.lock_2.status.Pl56Fl23StatusParser;
import com.milalia.lock_2.util.MkdNfcConvertUtils;
import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyToneType;
import com.milalia.mkdelectronickeylib.entity.HeartEntity;
import com.milalia.mkdelectronickeylib.listener.OnClearCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnConfigCloseThresholdListener;
import com.milalia.mkdelectronickeylib.listener.OnExchangeKeyListener;
import com.milalia.mkdelectronickeylib.listener.OnHeartBeatListener;
import com.milalia.mkdelectronickeylib.listener.OnManageOfflineAuthListener;
import com.milalia.mkdelectronickeylib.listener.OnOtaUpgradeListener;
import com.milalia.mkdelectronickeylib.listener.OnReadCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnReadElectKeyInfoListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockFirmwareVersionListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockProtocolVersionListener;
import com.milalia.mkdelectronickeylib.listener.OnReadLockStateListener;
import com.milalia.mkdelectronickeylib.listener.OnReadSerialNoListener;
import com.milalia.mkdelectronickeylib.listener.OnRebootKeyListener;
import com.milalia.mkdelectronickeylib.listener.OnSendOfflineAuthListener;
import com.milalia.mkdelectronickeylib.listener.OnSyncElectronicKeyToneListener;
import com.milalia.mkdelectronickeylib.listener.OnSyncTimeListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

/**
 * Registered with the Bluetooth layer as the receiver of reader notifications, so every incoming
 * packet passes through onReceive. The electronic-key adapter sees each packet first, and only
 * packets it declines are treated as reader frames.
 */
public class MkdReaderHelper implements MkdBleDataReceiveListener {

    /**
     * Volatile is required by the double-checked locking in getInstance. Without it, another
     * thread could see a reference to an object that is not yet fully built.
     */
    private static volatile MkdReaderHelper instance;
    /**
     * Passed as the timeout to every DataService observer registered here. When DataService
     * reports an error for an index, DataCallback turns it into WriteDataFail.
     */
    private static final int TIMEOUT = 1000;  // 读超时时间（毫秒）
    /**
     * Pause taken before every status-read command. It blocks whichever thread calls the read.
     */
    private static final int SLEEP_TIME = 100;
    /**
     * Together with the interval below, this bounds the NfcMcuStartPoller gate in
     * readLocStatusAndElectricity to 25 reads, 200 ms apart.
     */
    private static final int STATUS_MCU_START_MAX_READS = 25;
    private static final int STATUS_MCU_START_INTERVAL_MS = 200;
    /**
     * Hex payload compared against every lock answer. A response equal to this string is treated
     * as an NFC read or write failure, never as data.
     */
    private static final String ERROR_RESPONSE = "010F";
    /**
     * Only the starting value of readMcuStatusCount. readMCUStatusNew and readMCUStatus overwrite
     * it with their own retry count before they read.
     */
    private static final int MCU_COUNT = 6;
    /**
     * First NFC page of the encrypted exchange area. Pages are written from here upward, so index
     * 0 goes to "14" and index 1 to "15", and the response is read back from "14".
     */
    private static final int PL56_FL23_SECURE_START_PAGE = 0x14;
    /**
     * Upper bound on response polls in both secure flows. Each unanswered poll sleeps 200 ms, so
     * the lock gets roughly five seconds plus read time to reply.
     */
    private static final int PL56_FL23_SECURE_POLL_MAX_TIMES = 25;

    /**
     * Ensures that the LK02N open flow sends its open command only once. The command goes out
     * either early, when charge progress starts moving, or after charging completes, whichever
     * happens first.
     */
    private boolean sendUnlock = false;
    private int CHECK_ELECTRICITY_TIMES = 200;

    private MkdLockManagerListener mkdSearchCardListener;
    private MkdLockManagerListener queryReaderInfoListener;
    private final int timeInterval = 200;
    /**
     * Polls left in checkElectricityAndCharge and checkElectricityAndChargeNew. Both decrement it
     * on every low or failed reading and report ChargePowerFail at zero. Callers reset it before
     * starting: 20 in readMcuAndUnlock and 200 elsewhere.
     */
    private int chargeTimes = 20;
    /**
     * Reassembly buffer for a reader frame split over several notifications. A header byte starts
     * it again, and continuation fragments are appended until the declared length is reached.
     */
    private byte[] tempArray;
    /**
     * Last index handed out by getPackageIndex. It starts at 0, so the first command uses index 1.
     */
    private byte packageIndex = 0x00;
    /**
     * Updated only by card-search frames, and read by failure handlers. When no card is present,
     * the charge and status loops stop retrying: the status checks report success with null data,
     * and the charge loops report ChargePowerFail.
     */
    private boolean hasCard = false;

    /**
     * Counts open readings during the legacy open-status confirmation.
     * readLocStatusAndElectricityOnce resets it, so each outer status read gets its own four
     * attempts.
     */
    private int readStatusTimes = 0;

    /**
     * Retries left for the check*Status loops, each of which sleeps 100 ms per retry. Every caller
     * sets it to 15 right before starting a check, so a check ends after at most 16 reads.
     */
    private int checkUnLockTimes = 15;

    /**
     * Protocol value placed in the auto card-search command. Changing it with setNfcProtocolEnum
     * restarts the search when a device is connected.
     */
    private NFCProtocolEnum nfcProtocolEnum = NFCProtocolEnum.DEFAULT;
    /**
     * Builds every lock command body. A card-search frame reporting a protocol replaces it, so
     * later lock commands follow the protocol of the card actually found.
     */
    private NfcProtocolCmdHeader nfcProtocolCmdHeader = new ISO15693NfcProtocolImpl();

    /**
     * Retries left while waiting for the lock MCU to wake, shared by readMCUStatusNew and
     * readMCUStatus.
     */
    int readMcuStatusCount = MCU_COUNT;

    /**
     * Baseline NFC voltage for MCU wake detection. -1 means no reading has been taken yet in the
     * current wait.
     */
    int readNfcBattery = -1;

    /**
     * Matches each 0x22 lock answer to the observer registered under the same package-index
     * string.
     */
    private final DataService dataService;

    private final ReaderElectronicKeyAdapter electronicKeyAdapter;

    /**
     * Same value as the frame-header byte that onReceive looks for.
     */
    public static final byte PREFIX_70 = 0x70;

    /**
     * 构造函数
     */
    private MkdReaderHelper() {
        // Both collaborators are final and are created once for the singleton's lifetime.
        // release() shuts them down but cannot replace them.
        this.dataService = new DataService();
        this.electronicKeyAdapter = new ReaderElectronicKeyAdapter();
    }

    /**
     * 获取单例实例
     *
     * @return MkdReaderHelper 实例
     */
    public static MkdReaderHelper getInstance() {
        // The unsynchronized first check keeps later calls cheap. The second check inside the lock
        // stops two threads that raced past the first from each building an instance.
        if (instance == null) {
            synchronized (MkdReaderHelper.class) {
                if (instance == null) {
                    instance = new MkdReaderHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 设置NFC协议枚举
     *
     * @param nfcProtocolEnum NFC协议枚举
     */
    public void setNfcProtocolEnum(NFCProtocolEnum nfcProtocolEnum) {
        this.nfcProtocolEnum = nfcProtocolEnum;

        // Restarts auto search at 200 ms, the smallest interval
        // startAutoSearchCardWithTimeInterval accepts, so the reader starts using the new protocol
        // at once. Nothing is sent while disconnected.
        if (MkdBleHelper.getInstance().isDeviceConnect()) {
            startAutoSearchCardWithTimeInterval(200);
        }
    }

    // 处理接收到的数据，根据数据类型进行不同处理
    @Override
    public void onReceive(byte[] data) {
        byte flag = (byte) 0x70;
        // When the adapter claims a packet, processing stops here and the queued-write completion
        // at the end of this method is skipped.
        if (electronicKeyAdapter.onReceive(data)) {
            return;
        }

        // 判断数据是否为空或长度为0，如果是则直接返回
        if (data == null || data.length == 0) {
            return;
        }

        // 判断数据帧
        if (data[0] == flag) {
            // A packet starting with the header byte always opens a new frame, discarding any
            // half-built one. At least three bytes are needed before the two-byte length can be
            // read.
            tempArray = data;
            if (tempArray.length < 3) return;
        } else {
            // 非帧头
            if (tempArray == null || tempArray[0] != flag) return;
            // Reached only when a frame is already under construction. Fragments arriving without
            // a started frame were dropped by the previous check.
            tempArray = MkdNfcConvertUtils.add(tempArray, data);
        }

        // 获取数据长度截取数据
        int length = MkdNfcConvertUtils.bytesToShort(new byte[]{tempArray[1], tempArray[2]});
        if (tempArray.length < length) return;
        byte[] temp = new byte[length];
        byte[] pending = null;
        // When more bytes arrived than declared, the first length bytes form this frame. The tail
        // is kept as the start of the next frame only if it begins with the header byte.
        if (tempArray.length > length) {
            // 复制完整数据帧
            System.arraycopy(tempArray, 0, temp, 0, length);
            // 如果源字节数组长度大于指定长度，判断长度后的数据是否为帧头
            if ((tempArray[length] & 0xFF) == flag) {
                // 计算剩余数据长度
                int remaining = tempArray.length - length;
                // 创建一个新的字节数组来存储剩余数据
                byte[] tempData = new byte[remaining];
                // 复制剩余数据到新数组
                System.arraycopy(tempArray, length, tempData, 0, remaining);
                // 更新tempArray为剩余数据
                tempArray = tempData;
                pending = tempData;
            }
        } else {
            // Exact fit: the buffer itself is the frame, and nothing is left to build on.
            temp = tempArray;
            tempArray = null;
        }

        // A frame that fails the checksum still completes the queued Bluetooth write. The write
        // queue advances even when the answer is discarded.
        if (!MkdNfcConvertUtils.checkSumData(temp)) {
            MkdLog.e("数据校验未通过");
            MkdBleHelper.getInstance().completeQueuedWriteForCurrentDevice();
            return;
        }

        // Byte 3 is the frame type: 0x21 is card search, 0x22 is a lock answer and 0x20 is reader
        // status. Any other type is only acknowledged to the write queue.
        switch (temp[3] & 0xFF) {
            // Each field is read only when the declared length also covers the byte after it. Byte
            // 4 is card state, byte 5 protocol, byte 6 MIFARE type, byte 7 UID length and byte 8
            // onward the UID.
            case 0x21: {
                Map<String, String> map = new HashMap<>();
                // 卡片状态
                if (length > 5) {
                    if ((temp[4] & 0xFF) == NFCCardStateEnum.STATE_NO_CARD.getValue()) {
                        hasCard = false;
                        map.put("hasCard", "0");
                    }
                    if ((temp[4] & 0xFF) == NFCCardStateEnum.STATE_ACTIVATED.getValue()) {
                        hasCard = true;
                        map.put("hasCard", "1");
                    }
                    // A password-check failure reaches the listener through onFailed, yet the same
                    // listener still receives the map through onSuccess at the end of this case.
                    if ((temp[4] & 0xFF) == NFCCardStateEnum.STATE_CHECK_PWD_FAILED.getValue()) {
                        if (mkdSearchCardListener != null)
                            mkdSearchCardListener.onFailed(MkdLockResult.VerifyPwdFail);
                    }
                }


                // 协议
                if (length > 6) {
                    if ((temp[5] & 0xFF) == NFCProtocolEnum.ISO_14443_A.getValue()) {
                        this.nfcProtocolCmdHeader = new ISO14443AReaderProtocolImpl();
                        map.put("protocol", NFCProtocolEnum.ISO_14443_A.getKey());
                    }
                    if ((temp[5] & 0xFF) == NFCProtocolEnum.ISO_14443_B.getValue()) {
                        map.put("protocol", NFCProtocolEnum.ISO_14443_B.getKey());
                        this.nfcProtocolCmdHeader = new ISO14443BNfcProtocolImpl();
                    }
                    if ((temp[5] & 0xFF) == NFCProtocolEnum.ISO_15693.getValue()) {
                        map.put("protocol", NFCProtocolEnum.ISO_15693.getKey());
                        this.nfcProtocolCmdHeader = new ISO15693NfcProtocolImpl();
                    }
                }

                //MIFARE
                if (length > 7) {
                    if ((temp[6] & 0xFF) == NFCLabelTypeEnum.MIFARE_0.getValue()) {
                        map.put("mifare", NFCLabelTypeEnum.MIFARE_0.getKey());
                    }
                    if ((temp[6] & 0xFF) == NFCLabelTypeEnum.MIFARE_1.getValue()) {
                        map.put("mifare", NFCLabelTypeEnum.MIFARE_1.getKey());
                    }
                    if ((temp[6] & 0xFF) == NFCLabelTypeEnum.MIFARE_2.getValue()) {
                        map.put("mifare", NFCLabelTypeEnum.MIFARE_2.getKey());
                    }
                }

                //uid
                if (length > 8) {
                    // The UID is copied only when 8 leading bytes, the UID and one trailing byte
                    // fit. For example, uidLen 7 needs a length of at least 16 and copies bytes 8
                    // to 14.
                    int uidLen = temp[7] & 0xff;
                    byte[] uidByte = new byte[uidLen];
                    MkdLog.e("uidByte = " + uidByte);
                    if (length >= uidLen + 9) {
                        System.arraycopy(temp, 8, uidByte, 0, uidLen);
                        String uidStr = MkdNfcConvertUtils.bytes2HexString(uidByte);
                        MkdLog.e("uidStr = " + uidStr);
                        map.put("uid", uidStr);
                    }
                }

                // Called even when no field matched, in which case the map is empty.
                if (mkdSearchCardListener != null)
                    mkdSearchCardListener.onSuccess(map);
                break;
            }
            // Lock answers carry a status byte at 4 and the echoed package index at 5. Status 0x7A
            // and any non-success status dispatch nothing to DataService.
            case 0x22: {
                byte statusByte = temp[4];
                if ((statusByte & 0xFF) == 0x7A) {
                    // 0x7A 状态不处理
                } else {
                    if ((statusByte & 0xFF) == BLEDataReadState.SUCCESS.getValue()) {
                        if (length > 5) {
                            // The payload runs from byte 6 to the byte before the last.
                            // Subtracting 7 drops the six header bytes and the trailing byte: a
                            // 12-byte frame yields 5 payload bytes.
                            int userByteLen = temp.length - 7;
                            byte[] byteData = new byte[userByteLen];
                            System.arraycopy(temp, 6, byteData, 0, userByteLen);
                            String data2HexStr = MkdNfcConvertUtils.bytes2HexString(byteData);
                            // The echoed index is turned into a string the same way as at
                            // registration. Index 0x85 becomes "-123" on both sides, so the two
                            // keys match.
                            byte t = temp[5];
                            dataService.fetchData(new DataService.DataWithIdentifier(data2HexStr, String.valueOf(t)));
                        }
                    }
                }
                break;
            }
            // Reader status: bytes 4 and 5 are the voltage with the low byte first, byte 6 is the
            // percentage, and bytes 7 up to the byte before the last are the version text.
            case 0x20: {
                Map<String, String> map = new HashMap<>();
                if (length > 7) {
                    // Low byte first. Bytes 0x10 and 0x0E give 0x0E10, which is 3600.
                    int power = (temp[4] & 0xFF) | ((temp[5] & 0xFF) << 8);
                    int percent = temp[6] & 0xFF;
                    MkdLog.e("power = " + power + "--powerPercent = " + percent);
                    map.put("rwPowerMV", String.valueOf(power));
                    map.put("rwPowerPercent", String.valueOf(percent));
                }
                if (length > 8) {
                    int versionLen = temp.length - 8;
                    byte[] versionByte = new byte[versionLen];
                    System.arraycopy(temp, 7, versionByte, 0, versionByte.length);
                    String version = new String(versionByte, StandardCharsets.UTF_8);
                    // The text is lowercased and split on "v". For example, "v1.0v2.3" splits into
                    // "", "1.0" and "2.3", giving rwHW "V1.0" and rwSW "V2.3".
                    if (!TextUtils.isEmpty(version) && version.toLowerCase().contains("v")) {
                        String[] split = version.toLowerCase().split("v");
                        if (split.length > 1) {
                            map.put("rwHW", "V" + split[1]);
                        }
                        if (split.length > 2) {
                            map.put("rwSW", "V" + split[2]);
                        }
                    }
                    MkdLog.e("version = " + version);
                }

                // The answer goes to whichever listener was stored last. Reader-status queries use
                // no package index, so overlapping queries share one slot.
                if (queryReaderInfoListener != null) queryReaderInfoListener.onSuccess(map);
                break;
            }
            default:
                break;
        }

        // 处理完指令后，调用BleHelper类的对应方法完成队列中的写操作
        MkdBleHelper.getInstance().completeQueuedWriteForCurrentDevice();

        // A complete frame left over from the same notification is handled now.
        if (pending != null && pending == tempArray && pending.length >= 3
                && pending.length >= MkdNfcConvertUtils.bytesToShort(new byte[]{pending[1], pending[2]})) {
            onReceive(pending);
        }
    }

    /**
     * 查询读写器状态（电量与版本号）.
     *
     * @param mkdQueryLockFWVersionListener 回调监听器，用于反馈查询结果.
     * @note 该方法会向蓝牙写入一条查询读写器状态的命令，
     * 并将结果通过监听器反馈。
     */
    public void queryBleReaderWriterStatus(MkdLockManagerListener mkdQueryLockFWVersionListener) {
        // The reply arrives later as a 0x20 frame in onReceive. No DataService observer is
        // involved, so a missing reply produces no timeout callback.
        this.queryReaderInfoListener = mkdQueryLockFWVersionListener;
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getBleReaderWriterStatusCmd());
    }
    /**
     * 读取霍尔位置原始校准值.
     * <p>
     * 分两次读取 NFC 页地址 0x1C 和 0x1D，交给 {@link HallCalibrationParser} 解析后回传。
     * 解析失败时回调 {@link MkdLockResult#READ_NFC_DATA_FAIL}。
     *
     * @param listener 回调，成功返回解析结果，失败返回 failure。
     */
    public void readHallCalibrationValues(MkdLockManagerListener listener) {
        // Reads page 1C, and only after it succeeds reads 1D. The first value is held in the
        // closure until the second read completes. Both are then parsed together, and a parse
        // rejection becomes READ_NFC_DATA_FAIL.
        readNfcAppointPieceData("1C", 0, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                listener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                // A null map or missing "read" entry is passed on as null, which leaves
                // HallCalibrationParser to accept or reject it.
                String first = data == null ? null : data.get("read");
                readNfcAppointPieceData("1D", 0, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult mkdLockResult) {
                        listener.onFailed(mkdLockResult);
                    }

                    @Override
                    public void onSuccess(Map<String, String> secondData) {
                        String second = secondData == null ? null : secondData.get("read");
                        try {
                            listener.onSuccess(HallCalibrationParser.parse(first, second));
                        } catch (IllegalArgumentException ignored) {
                            listener.onFailed(MkdLockResult.READ_NFC_DATA_FAIL);
                        }
                    }
                });
            }
        });
    }
    /**
     * 电子钥匙已连接门锁时，从心跳信息读取门锁SN和MAC.
     *
     * @param mkdQueryLockInfoListener 回调监听器，用于反馈查询结果.
     */
    public void readElectronicKeyHeartLockInfo(MkdLockManagerListener mkdQueryLockInfoListener) {
        // Uses the last heartbeat cached by the adapter and sends no command. Only a cylinder
        // state of 1 counts as connected; anything else, including no heartbeat yet, yields
        // ELECTRONIC_KEY_NOT_CONNECT_LOCK.
        HeartEntity heartEntity = electronicKeyAdapter.getHeartEntity();
        if (heartEntity != null && heartEntity.getLockCylinderState() == 1) {
            String sn = heartEntity.getLockSN();
            String mac;
            if (TextUtils.isEmpty(heartEntity.getLockMac())) {
                mac = "";
            } else {
                mac = heartEntity.getLockMac();
            }
            if (TextUtils.isEmpty(sn)) {
                if (mkdQueryLockInfoListener != null) {
                    mkdQueryLockInfoListener.onFailed(MkdLockResult.NET_EMPTY_SN);
                }
                return;
            }
            // Writing the globals makes every later SN-prefix routing decision in this class
            // follow this lock. An empty MAC is stored as "" rather than null.
            LockConfig.LOCK_SN = sn;
            LockConfig.LOCK_MAC = mac;
            Map<String, String> map = new HashMap<>();
            map.put("sn", sn);
            map.put("mac", mac);
            if (mkdQueryLockInfoListener != null) {
                mkdQueryLockInfoListener.onSuccess(map);
            }
            return;
        }

        if (mkdQueryLockInfoListener != null) {
            mkdQueryLockInfoListener.onFailed(MkdLockResult.ELECTRONIC_KEY_NOT_CONNECT_LOCK);
        }
    }
    /**
     * 同步electronic key时间.
     *
     * @param timestamp 时间戳.
     * @param onSyncTimeListener 回调监听器.
     */
    public void syncElectronicKeyTime(long timestamp,
                                      OnSyncTimeListener onSyncTimeListener) {
        // This method and the electronic-key methods below only forward to the adapter. None of
        // them uses dataService, packageIndex or the retry counters here.
        electronicKeyAdapter.syncTime(timestamp, onSyncTimeListener);
    }

    /**
     * 设置electronic key提示音.
     *
     * @param electronicKeyToneType 提示音类型.
     * @param onSyncElectronicKeyToneListener 回调监听器.
     */
    public void syncElectronicKeyTone(ElectronicKeyToneType electronicKeyToneType,
                                      OnSyncElectronicKeyToneListener onSyncElectronicKeyToneListener) {
        electronicKeyAdapter.syncTone(electronicKeyToneType, onSyncElectronicKeyToneListener);
    }

    /**
     * 交换electronic key公钥.
     *
     * @param manufacturerCode 生产商代码.
     * @param onExchangeKeyListener 回调监听器.
     */
    public void exchangeElectronicKey(String manufacturerCode,
                                      OnExchangeKeyListener onExchangeKeyListener) {
        electronicKeyAdapter.exchangeKey(manufacturerCode, onExchangeKeyListener);
    }


    /**
     * Overload that also hands the target lock SN to the adapter.
     */
    public void exchangeElectronicKey(String manufacturerCode, String sn,
                                      OnExchangeKeyListener onExchangeKeyListener) {
        electronicKeyAdapter.exchangeKey(manufacturerCode, sn, onExchangeKeyListener);
    }
    /**
     * 设置electronic key国密密钥.
     *
     * @param smSecret 国密密钥.
     */
    public void setElectronicKeySmSecret(String smSecret) {
        electronicKeyAdapter.setElectronicKeySmSecret(smSecret);
    }

    /**
     * Forwards the crypto-support type and manufacturer code to the adapter.
     */
    public void setElectronicKeyCrypto(int cryptoSupportedType, String manufacturerCode) {
        electronicKeyAdapter.setElectronicKeyCrypto(cryptoSupportedType, manufacturerCode);
    }
    /**
     * 发送electronic key心跳.
     *
     * @param lockSN 门锁SN.
     * @param listener 心跳回调监听器.
     */
    public void sendElectronicKeyHeart(String lockSN, OnHeartBeatListener listener) {
        electronicKeyAdapter.sendHeart(lockSN, listener);
    }
    /**
     * 设置electronic key心跳监听器.
     *
     * @param onHeartBeatListener 心跳监听器.
     */
    public void setOnElectronicKeyHeartBeatListener(OnHeartBeatListener onHeartBeatListener) {
        electronicKeyAdapter.setOnHeartBeatListener(onHeartBeatListener);
    }
    /**
     * 读取electronic key信息.
     *
     * @param lockSN 门锁SN.
     * @param onReadElectKeyInfoListener 回调监听器.
     */
    public void readElectronicKeyInfo(String lockSN, OnReadElectKeyInfoListener onReadElectKeyInfoListener) {
        electronicKeyAdapter.readElectKeyInfo(lockSN, onReadElectKeyInfoListener);
    }
    /**
     * 读取electronic key缓存日志.
     *
     * @param lockSN 门锁SN.
     * @param onReadCacheLogListener 回调监听器.
     */
    public void readElectronicKeyCacheLog(String lockSN, OnReadCacheLogListener onReadCacheLogListener) {
        electronicKeyAdapter.readCacheLog(lockSN, onReadCacheLogListener);
    }
    /**
     * 清空electronic key缓存日志.
     *
     * @param lockSN 门锁SN.
     * @param onClearCacheLogListener 回调监听器.
     */
    public void clearElectronicKeyCacheLog(String lockSN, OnClearCacheLogListener onClearCacheLogListener) {
        electronicKeyAdapter.clearCacheLog(lockSN, onClearCacheLogListener);
    }
    /**
     * 发送electronic key离线鉴权数据
     *
     * @param authNode 离线鉴权节点数据.
     * @param onSendOfflineAuthListener 回调监听器.
     */
    public void sendElectronicKeyOfflineAuth(AuthNode authNode,
                                             OnSendOfflineAuthListener onSendOfflineAuthListener) {
        electronicKeyAdapter.sendOfflineAuth(authNode, onSendOfflineAuthListener);
    }

    /**
     * Overload that also names the target lock SN. The offline-auth query and delete overloads
     * that follow work the same way.
     */
    public void sendElectronicKeyOfflineAuth(AuthNode authNode, String lockSN,
                                             OnSendOfflineAuthListener onSendOfflineAuthListener) {
        electronicKeyAdapter.sendOfflineAuth(authNode, lockSN, onSendOfflineAuthListener);
    }
    /**
     * 查询electronic key离线鉴权节点数据.
     *
     * @param nodeIndex 节点序号
     * @param onManageOfflineAuthListener 回调监听器.
     */
    public void queryElectronicKeyOfflineAuth(int nodeIndex, OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.queryOfflineAuth(nodeIndex, onManageOfflineAuthListener);
    }

    public void queryElectronicKeyOfflineAuth(int nodeIndex, String lockSN, OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.queryOfflineAuth(nodeIndex, lockSN, onManageOfflineAuthListener);
    }
    /**
     * 查询所有electronic key离线鉴权节点数据.
     *
     * @param onManageOfflineAuthListener 回调监听器.
     */
    public void queryAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.queryAllOfflineAuth(onManageOfflineAuthListener);
    }

    public void queryAllElectronicKeyOfflineAuth(String lockSN, OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.queryAllOfflineAuth(lockSN, onManageOfflineAuthListener);
    }
    /**
     * 删除electronic key单个离线鉴权节点数据.
     *
     * @param nodeIndex 节点序号.
     * @param onManageOfflineAuthListener 回调监听器.
     */
    public void deleteElectronicKeyOfflineAuth(int nodeIndex, OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.deleteOfflineAuth(nodeIndex, onManageOfflineAuthListener);
    }

    public void deleteElectronicKeyOfflineAuth(int nodeIndex, String lockSN, OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.deleteOfflineAuth(nodeIndex, lockSN, onManageOfflineAuthListener);
    }
    /**
     * 删除electronic key所有离线鉴权节点数据.
     *
     * @param onManageOfflineAuthListener 回调监听器.
     */
    public void deleteAllElectronicKeyOfflineAuth(OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.deleteAllOfflineAuth(onManageOfflineAuthListener);
    }

    public void deleteAllElectronicKeyOfflineAuth(String lockSN, OnManageOfflineAuthListener onManageOfflineAuthListener) {
        electronicKeyAdapter.deleteAllOfflineAuth(lockSN, onManageOfflineAuthListener);
    }
    /**
     * 读取electronic key门锁SN.
     *
     * @param lockSN 门锁SN.
     * @param onReadSerialNoListener 回调监听器.
     */
    public void readElectronicKeyLockSN(String lockSN, OnReadSerialNoListener onReadSerialNoListener) {
        electronicKeyAdapter.readSerialNo(lockSN, onReadSerialNoListener);
    }
    /**
     * 读取electronic key门锁状态.
     *
     * @param lockSN 门锁SN.
     * @param onReadLockStateListener 回调监听器.
     */
    public void readElectronicKeyLockState(String lockSN, OnReadLockStateListener onReadLockStateListener) {
        electronicKeyAdapter.readLockState(lockSN, onReadLockStateListener);
    }
    /**
     * 读取electronic key门锁协议版本.
     *
     * @param onReadLockProtocolVersionListener 回调监听器.
     */
    public void readElectronicKeyLockProtocolVersion(OnReadLockProtocolVersionListener onReadLockProtocolVersionListener) {
        electronicKeyAdapter.readLockProtocolVersion(onReadLockProtocolVersionListener);
    }
    /**
     * 读取electronic key门锁固件版本.
     *
     * @param onReadLockFirmwareVersionListener 回调监听器.
     */
    public void readElectronicKeyLockFirmwareVersion(OnReadLockFirmwareVersionListener onReadLockFirmwareVersionListener) {
        electronicKeyAdapter.readLockFirmwareVersion(onReadLockFirmwareVersionListener);
    }
    /**
     * 重启electronic key.
     *
     * @param lockSN 门锁SN.
     * @param onRebootKeyListener 回调监听器.
     */
    public void rebootElectronicKey(String lockSN, OnRebootKeyListener onRebootKeyListener) {
        electronicKeyAdapter.rebootKey(lockSN, onRebootKeyListener);
    }
    /**
     * 升级electronic key固件.
     *
     * @param firmwareFile 固件文件.
     * @param onOtaUpgradeListener 回调监听器.
     */
    public void upgradeElectronicKeyFirmware(File firmwareFile, OnOtaUpgradeListener onOtaUpgradeListener) {
        electronicKeyAdapter.upgradeFirmware(firmwareFile, onOtaUpgradeListener);
    }

    /**
     * Electronic-key open or close. The boolean chooses the direction, and progress and result go
     * to the progress listener.
     */
    public void openCloseElectronicKeyLock(String lockSN, String cmd, boolean openLockCmd,
                                           MkdLockManagerProgressListener mkdLockOpenListener) {
        electronicKeyAdapter.openCloseLock(lockSN, cmd, openLockCmd, mkdLockOpenListener);
    }

    /**
     * Same as the previous method, with a manufacturer code passed through as well.
     */
    public void openCloseElectronicKeyLock(String lockSN, String cmd, boolean openLockCmd,
                                           String manufacturerCode,
                                           MkdLockManagerProgressListener mkdLockOpenListener) {
        electronicKeyAdapter.openCloseLock(lockSN, cmd, openLockCmd, manufacturerCode, mkdLockOpenListener);
    }

    /**
     * 通过电子钥匙配置门锁关锁阈值.
     *
     * @param lockSN 门锁 SN.
     * @param cmd 门锁密码.
     * @param thresholdMv 阈值 mV.
     * @param manufacturerCode 生产商代码.
     * @param listener 配置结果回调.
     */
    public void configElectronicKeyCloseThreshold(String lockSN,
                                                  String cmd,
                                                  int thresholdMv,
                                                  String manufacturerCode,
                                                  OnConfigCloseThresholdListener listener) {
        electronicKeyAdapter.configCloseThreshold(lockSN, cmd, thresholdMv, manufacturerCode, listener);
    }

    /**
     * 设置读写器寻卡结果监听
     *
     * @param mkdSearchCardListener 监听器
     */
    public void addReceiveRWSearchCardListener(MkdLockManagerListener mkdSearchCardListener) {
        // Single listener slot: a later call replaces the earlier listener, and null stops
        // card-search delivery.
        this.mkdSearchCardListener = mkdSearchCardListener;
    }

    /**
     * 读取锁信息
     *
     * @param mkdQueryLockInfoListener 锁信息监听器
     */
    public void readLockInfo(MkdLockManagerListener mkdQueryLockInfoListener) {
        // The observer is registered before the write, so the reply has a matching observer
        // whenever it arrives. The reply's first byte, two hex characters, is skipped and the rest
        // is decoded as ASCII into the SN.
        byte indexByte = getPackageIndex();

        //注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), new DataService.DataCallback() {
            @Override
            public void onDataReceived(DataService.DataWithIdentifier dataWithIdentifier) {
                MkdLog.e("read_serial_no:" + dataWithIdentifier.getData());
                MkdLog.e("read_serial_no:" + MkdNfcConvertUtils.asciiToString(dataWithIdentifier.getData()));
                // 验证返回的数据是否有效
                if (!dataWithIdentifier.getData().equals(ERROR_RESPONSE) && dataWithIdentifier.getData().length() >= 2) {
                    // The SN is stored globally even when the decoded text is empty, which then
                    // falls to the default profile.
                    String read = MkdNfcConvertUtils.asciiToString(dataWithIdentifier.getData().substring(2));
                    LockConfig.LOCK_SN = read;
                    // The SN prefix picks the charge target and poll interval used by every later
                    // charge loop. For example, "LK01" gives 13000 and 200 ms, the FL series and
                    // PL56N give 10000 and 150 ms, and unknown prefixes give 12000 and 200 ms.
                    if (!TextUtils.isEmpty(read) && read.startsWith("LK01")) {
                        LockConfig.deviceMV = 13000;
                        LockConfig.timeInterval = 200;
                    } else if (!TextUtils.isEmpty(read) && (read.startsWith("LK02") || read.startsWith("CL01"))) {
                        LockConfig.deviceMV = 12000;
                        LockConfig.timeInterval = 500;
                    } else if (!TextUtils.isEmpty(read) && (read.startsWith("EL01") || read.startsWith("EL02"))) {
                        LockConfig.deviceMV = 14000;
                        LockConfig.timeInterval = 500;
                    } else if (!TextUtils.isEmpty(read) && (LockConfig.isFlSeries(read) || read.startsWith("PL56N"))) {
                        LockConfig.deviceMV = 10000;
                        LockConfig.timeInterval = 150;
                    } else {
                        LockConfig.deviceMV = 12000;
                        LockConfig.timeInterval = 200;
                    }
                    MkdLog.e("read_serial_no:" + read);
                    Map<String, String> map = new HashMap<>();
                    map.put("sn", read);
                    map.put("mac", "");
                    MkdLog.e("获取SN成功");
                    if (mkdQueryLockInfoListener != null) {
                        mkdQueryLockInfoListener.onSuccess(map);
                    }
                    return;
                }
                // The error payload or an answer shorter than one byte is reported as
                // NEED_CONNECT_NFC. A DataService error becomes WriteDataFail instead.
                MkdLog.e("read_serial_no:NFC读写错误，请移开重试");
                if (mkdQueryLockInfoListener != null) {
                    mkdQueryLockInfoListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                }
            }

            @Override
            public void onError(String error) {
                MkdLog.e("read_serial_no:" + error);
                if (mkdQueryLockInfoListener != null) {
                    mkdQueryLockInfoListener.onFailed(MkdLockResult.WriteDataFail);
                }
            }

            @Override
            public void onComplete() {
            }
        }, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getReadLockInfoCmd()));
    }

    /**
     * 读取锁状态和电量
     *
     * @param mkdQueryLockStatePowerListener 锁状态电量监听器
     */
    public void readLocStatusAndElectricity(MkdLockManagerListener mkdQueryLockStatePowerListener) {
        // Locks that LockConfig marks for direct reading get one status read without open
        // confirmation. All others go through the MCU start gate first.
        if (LockConfig.shouldReadStatusDirectly(LockConfig.LOCK_SN)) {
            MkdLog.i("read status route"
                    + ", transport=READER"
                    + ", sn=" + LockConfig.LOCK_SN
                    + ", directRead=true"
                    + ", skipMcuStartupCheck=true");
            readLocStatusAndElectricityOnce(mkdQueryLockStatePowerListener, false);
            return;
        }
        MkdLog.i("reader_status_mcu_gate start, sn=" + LockConfig.LOCK_SN
                + ", maxReads=" + STATUS_MCU_START_MAX_READS
                + ", intervalMs=" + STATUS_MCU_START_INTERVAL_MS);
        // The poller repeats the unconfirmed single read up to 25 times at 200 ms. A successful
        // result is also cached for PL56/FL23 locks before the caller receives it.
        NfcMcuStartPoller.poll(
                STATUS_MCU_START_MAX_READS,
                STATUS_MCU_START_INTERVAL_MS,
                this::readLocStatusAndElectricityForMcuStart,
                new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult mkdLockResult) {
                        // This listener is called without a null check, so callers must pass one.
                        mkdQueryLockStatePowerListener.onFailed(mkdLockResult);
                    }

                    @Override
                    public void onSuccess(Map<String, String> data) {
                        cachePl56Fl23Status(data, "reader_status_mcu_gate");
                        mkdQueryLockStatePowerListener.onSuccess(data);
                    }
                });
    }

    /**
     * Variant with confirmation enabled, used by the charge and status-check loops: an open
     * reading is re-read before it is believed.
     */
    private void readLocStatusAndElectricityOnce(MkdLockManagerListener mkdQueryLockStatePowerListener) {
        readLocStatusAndElectricityOnce(mkdQueryLockStatePowerListener, true);
    }

    /**
     * Method-reference target for the MCU start poller, without open confirmation.
     */
    private void readLocStatusAndElectricityForMcuStart(MkdLockManagerListener mkdQueryLockStatePowerListener) {
        readLocStatusAndElectricityOnce(mkdQueryLockStatePowerListener, false);
    }

    private void readLocStatusAndElectricityOnce(MkdLockManagerListener mkdQueryLockStatePowerListener,
                                                 boolean confirmLegacyOpenStatus) {
        // Resets the confirmation counter, so each outer read starts with a full four attempts.
        readStatusTimes = 0;
        readLocStatusAndElectricityInternal(mkdQueryLockStatePowerListener, confirmLegacyOpenStatus);
    }

    private void readLocStatusAndElectricityInternal(MkdLockManagerListener mkdQueryLockStatePowerListener,
                                                     boolean confirmLegacyOpenStatus) {
        // LK02N answers are decoded only into the generic fields. The other branch adds
        // model-specific parsing for PL56/FL23 and CL01.
        if (LockConfig.LOCK_SN.startsWith("LK02N")) {
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            byte indexByte = getPackageIndex();

            // 定义数据回调类
            DataCallback callback = createDataCallback(mkdQueryLockStatePowerListener, new DataProcessor() {
                @Override
                public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                    String data = dataWithIdentifier.getData();

                    MkdLog.i("read_status:" + data);

                    // 验证返回的数据是否有效
                    if (!data.equals(ERROR_RESPONSE) && data.length() >= 18) {
                        // Hex characters 2 to 5 (bytes 1–2) give the NFC voltage, 6 to 7 (byte 3)
                        // the lock byte, 10 to 13 the solar voltage and 14 to 17 the battery
                        // voltage. At least 18 characters are required.
                        String nfc = MkdNfcConvertUtils.hexStringToDecString(data.substring(2, 6));
                        String lock = MkdNfcConvertUtils.hexStringToDecString(data.substring(6, 8));
                        String lockStatus = "0";
                        // The raw lock byte is inverted: a raw 0 is reported as lockStatus "1"
                        // (open), and any other value as "0".
                        if (lock.equals("0")) {
                            lockStatus = "1"; // 锁打开
                        }

                        String solar = MkdNfcConvertUtils.hexStringToDecString(data.substring(10, 14));
                        String battery = MkdNfcConvertUtils.hexStringToDecString(data.substring(14, 18));
                        MkdLog.i("read_unlock_electricity:NFC电量" + nfc);
                        MkdLog.i("read_unlock_electricity:太阳能电量" + solar);
                        MkdLog.i("read_unlock_electricity:电池电量" + battery);
                        Map<String, String> map = new HashMap<>();
                        map.put("nfcElectricity", nfc);
                        map.put("lockStatus", lockStatus);
                        map.put("solarEnergyElectricity", solar);
                        map.put("batteryElectricity", battery);

                        // An open reading is delivered only after four in a row. Each repeat
                        // sleeps LockConfig.timeInterval and sends a new read under a new index. A
                        // closed reading in between, such as open, open, closed, is returned at
                        // once.
                        if (confirmLegacyOpenStatus && "1".equals(lockStatus)) {
                            readStatusTimes++;
                            if (readStatusTimes < 4) {
                                try {
                                    Thread.sleep(LockConfig.timeInterval);
                                } catch (InterruptedException ignored) {
                                }
                                readLocStatusAndElectricityInternal(mkdQueryLockStatePowerListener, confirmLegacyOpenStatus);
                                return null;
                            }
                        }
                        return map;
                    }
                    // The processor reports the failure itself and returns null, so DataCallback
                    // does not also call onSuccess.
                    MkdLog.i("read_status:NFC读写错误，请移开重试");
                    if (mkdQueryLockStatePowerListener != null)
                        mkdQueryLockStatePowerListener.onFailed(MkdLockResult.WriteDataFail);
                    return null;
                }


            });

            //注册数据服务信息
            dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

            // 写入蓝牙数据
            MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, getReadLockStatusCommandForCurrentLock()));
        } else {
            // Same read as the LK02N branch. Before the map is returned, it is filled in one of
            // three ways depending on the SN.
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            byte indexByte = getPackageIndex();

            // 定义数据回调类
            DataCallback callback = createDataCallback(mkdQueryLockStatePowerListener, new DataProcessor() {
                @Override
                public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                    String data = dataWithIdentifier.getData();

                    MkdLog.i("read_status:" + data);

                    // 验证返回的数据是否有效
                    if (!data.equals(ERROR_RESPONSE) && data.length() >= 18) {
                        String nfc = MkdNfcConvertUtils.hexStringToDecString(data.substring(2, 6));
                        String lock = MkdNfcConvertUtils.hexStringToDecString(data.substring(6, 8));
                        String lockStatus = "0";
                        if (lock.equals("0")) {
                            lockStatus = "1"; // 锁打开
                        }
                        String solar = MkdNfcConvertUtils.hexStringToDecString(data.substring(10, 14));
                        String battery = MkdNfcConvertUtils.hexStringToDecString(data.substring(14, 18));
                        MkdLog.i("read_unlock_electricity:NFC电量" + nfc);
                        MkdLog.i("read_unlock_electricity:太阳能电量" + solar);
                        MkdLog.i("read_unlock_electricity:电池电量" + battery);
                        Map<String, String> map = new HashMap<>();
                        map.put("nfcElectricity", nfc);
                        map.put("solarEnergyElectricity", solar);

                        // For PL56/FL23 the generic fields are discarded and the parser's map is
                        // used instead. lockStatus comes from the parser, and the snapshot cache
                        // is refreshed with every such read.
                        if (Pl56Fl23StatusParser.isSupportedLock(LockConfig.LOCK_SN)) {
                            byte[] payload = MkdNfcConvertUtils.hexString2Bytes(data);
                            map.clear();
                            map.putAll(Pl56Fl23StatusParser.parse(payload));
                            cachePl56Fl23Status(map, "read_status");
                            lockStatus = map.get("lockStatus");
                            MkdLog.i("pl56_fl23_status_reader parsed"
                                    + ", sn=" + LockConfig.LOCK_SN
                                    + ", raw=" + data
                                    + ", nfc=" + map.get("nfcElectricity")
                                    + ", lockStatus=" + lockStatus
                                    + ", temp=" + map.get("temperature")
                                    + ", mode=" + map.get("communicationEncryptionMode")
                                    + "/" + map.get("communicationEncryptionModeName")
                                    + ", sensor=0x" + Integer.toHexString(payload[6] & 0xFF)
                                    + ", param=0x" + Integer.toHexString(payload[7] & 0xFF)
                                    + ", solar=0, battery=0");
                        } else if (LockConfig.LOCK_SN.startsWith("CL01")) {
                            // CL01 reports the raw byte 3 without inverting it. Byte 4 is a
                            // sign-and-magnitude temperature: 0x85 gives -5 and 0x05 gives 5. This
                            // map carries no batteryElectricity.
                            byte[] payload = MkdNfcConvertUtils.hexString2Bytes(data);
                            lockStatus = String.valueOf(payload[3] & 0xFF);
                            MkdLog.i("read_status:lockStatus ----- " + lockStatus);
                            // 最高位为符号位
                            int tem = payload[4] & 0b01111111;
                            if ((payload[4] & 0b10000000) == 0b10000000) {
                                tem = -tem;
                            }

                            map.put("lockStatus", lockStatus);
                            map.put("temperature", String.valueOf(tem));
                        } else {
                            // The remaining models keep the inverted lockStatus and add the
                            // battery voltage.
                            map.put("lockStatus", lockStatus);
                            map.put("batteryElectricity", battery);
                        }

                        // PL56/FL23 status is never re-read for confirmation, because its
                        // lockStatus comes from the parser rather than the inverted byte.
                        if (confirmLegacyOpenStatus
                                && !Pl56Fl23StatusParser.isSupportedLock(LockConfig.LOCK_SN)
                                && "1".equals(lockStatus)) {
                            readStatusTimes++;
                            if (readStatusTimes < 4) {
                                try {
                                    Thread.sleep(LockConfig.timeInterval);
                                } catch (InterruptedException ignored) {
                                }
                                readLocStatusAndElectricityInternal(mkdQueryLockStatePowerListener, confirmLegacyOpenStatus);
                                return null;
                            }
                        }
                        return map;
                    }
                    MkdLog.i("read_status:NFC读写错误，请移开重试");
                    if (mkdQueryLockStatePowerListener != null)
                        mkdQueryLockStatePowerListener.onFailed(MkdLockResult.WriteDataFail);
                    return null;
                }
            });

            //注册数据服务信息
            dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

            // 写入蓝牙数据
            MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, getReadLockStatusCommandForCurrentLock()));
        }
    }

    /**
     * Lock-model test based on the SN that readLockInfo or the heartbeat last stored.
     */
    private boolean isPl56Fl23Lock() {
        return Pl56Fl23StatusParser.isSupportedLock(LockConfig.LOCK_SN);
    }

    /**
     * PL56/FL23 locks use their own status-read command. Every other lock uses the combined
     * status-and-voltage command.
     */
    private byte[] getReadLockStatusCommandForCurrentLock() {
        if (isPl56Fl23Lock()) {
            return nfcProtocolCmdHeader.getPl56Fl23ReadLockStatusCmd();
        }
        return nfcProtocolCmdHeader.getReadLockStatusAndElectricityCmd();
    }

    /**
     * 读取开门次数
     *
     * @param mkdQueryLockCountListener 开门次数监听器
     */
    public void readOpenLockCounts(MkdLockManagerListener mkdQueryLockCountListener) {
        // The open count is taken from hex characters 6 to 9, bytes 3 and 4 of the answer. Answers
        // shorter than 10 characters, or equal to the error payload, give NEED_CONNECT_NFC.
        byte indexByte = getPackageIndex();

        // 定义数据回调类
        DataCallback callback = createDataCallback(mkdQueryLockCountListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                MkdLog.i("read_unlock_times:" + dataWithIdentifier.getData());
                // 验证返回的数据是否有效
                if (!dataWithIdentifier.getData().equals(ERROR_RESPONSE) && dataWithIdentifier.getData().length() >= 10) {
                    String times = MkdNfcConvertUtils.hexStringToDecString(dataWithIdentifier.getData().substring(6, 10));
                    MkdLog.i("read_unlock_times:" + times);
                    Map<String, String> map = new HashMap<>();
                    map.put("unlockTimes", times);
                    return map;
                } else {
                    MkdLog.e("read_unlock_times:NFC读写错误，请移开重试");
                    if (mkdQueryLockCountListener != null) {
                        mkdQueryLockCountListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                    }
                }
                return null;
            }
        });

        //注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getReadOpenLockCountsCmd()));

    }

    /**
     * 读取lock FW版本号
     *
     * @param mkdQueryLockFWVersionListener lock FW版本号监听器
     */
    public void readLockFirmwareVersion(MkdLockManagerListener mkdQueryLockFWVersionListener) {
        // The version is the answer after its first byte, decoded as ASCII.
        byte indexByte = getPackageIndex();

        // 定义数据回调类
        DataCallback callback = createDataCallback(mkdQueryLockFWVersionListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                String data = dataWithIdentifier.getData();
                MkdLog.i("read_version:" + data);

                // 验证返回的数据是否有效
                if (!data.equals(ERROR_RESPONSE) && data.length() >= 2) {
                    String version = MkdNfcConvertUtils.asciiToString(data.substring(2));
                    Map<String, String> map = new HashMap<>();
                    map.put("version", version);
                    return map;
                } else {
                    MkdLog.e("read_version:NFC读写错误，请移开重试");
                    if (mkdQueryLockFWVersionListener != null) {
                        mkdQueryLockFWVersionListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                    }
                }
                return null;
            }
        });

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getReadLockFirmwareVersionCmd()));
    }

    /**
     * 充电后解锁
     *
     * @param cmd               密码
     * @param mkdLockOpenListener 回调监听器
     */

    public void readMcuAndUnlock(String cmd, MkdLockManagerProgressListener mkdLockOpenListener) {
        // Runs on its own executor thread, so the blocking sleeps in the charge loop never hold up
        // the caller. The open command goes out only after charging reports success.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Caps this flow at 20 charge polls, far fewer than the 200 used by the other open
                // paths.
                chargeTimes = 20;
                // 读取锁状态和电量
                checkElectricityAndCharge(new MkdLockManagerProgressListener() {

                    @Override
                    public void onFailed(MkdLockResult mkdLockResult) {
                        mkdLockOpenListener.onFailed(mkdLockResult);
                    }

                    @Override
                    public void onSuccess(Map<String, String> data) {
                        MkdLog.i("openLock:checkElectricityAndCharge onSuccess");
                        // 解锁操作
                        unlock(cmd, mkdLockOpenListener);
                    }

                    @Override
                    public void onChargeProgress(int progress) {
                        mkdLockOpenListener.onChargeProgress(progress);
                    }
                });
            }

        });
    }

    /**
     * 解锁
     *
     * @param cmd               密码
     * @param mkdLockOpenListener 回调监听器
     */
    @Deprecated
    public void openLock(String cmd, MkdLockManagerProgressListener mkdLockOpenListener) {
        // Delegates with a null smSecret.
        openLock(cmd, null, mkdLockOpenListener);
    }

    /**
     * 解锁。
     *
     * @param cmd               门锁密码
     * @param smSecret          国密密钥，PL56/FL23 加密模式开锁时使用
     * @param mkdLockOpenListener 回调监听器
     */
    public void openLock(String cmd, String smSecret, MkdLockManagerProgressListener mkdLockOpenListener) {
        // A password shorter than eight characters is rejected before any Bluetooth traffic. So is
        // a session that must use the electronic key for opening.
        if (TextUtils.isEmpty(cmd) || cmd.length() < 8) {
            mkdLockOpenListener.onFailed(MkdLockResult.PasswordError);
            return;
        }
        if (electronicKeyAdapter.shouldUseElectronicKeyUnlock()) {
            mkdLockOpenListener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        // LK02N charges with up to 200 polls. The open command can go out early from
        // onChargeProgress; once charging succeeds, the status check runs if the command has
        // already been sent, or the command is sent otherwise.
        if (LockConfig.LOCK_SN.startsWith("LK02N")) {
            sendUnlock = false;
            chargeTimes = 200;
            checkElectricityAndCharge(new MkdLockManagerProgressListener() {
                // Progress from the first callback, kept per flow. A later different value means
                // the lock has started drawing power.
                private int chargeProgress = -1;

                @Override
                public void onFailed(MkdLockResult mkdLockResult) {
                    mkdLockOpenListener.onFailed(mkdLockResult);
                    chargeTimes = 200;
                }

                @Override
                public void onSuccess(Map<String, String> data) {
                    chargeTimes = 200;
                    // 等待200毫秒
                    try {
                        // Always true for LK02N, so this flow always pauses 200 ms before acting
                        // on charge success.
                        if (LockConfig.LOCK_SN.startsWith("LK02") || LockConfig.LOCK_SN.startsWith("CL01")) {
                            Thread.sleep(200);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Whichever path flips sendUnlock first sends the command. The other path then
                    // only checks the lock status, with 15 retries.
                    if (!sendUnlock) {
                        sendUnlock = true;
                        // 解锁操作
                        unlock(cmd, mkdLockOpenListener);
                    } else {
                        checkUnLockTimes = 15;
                        checkUnLockStatus(mkdLockOpenListener);
                    }
                }

                @Override
                public void onChargeProgress(int progress) {
                    mkdLockOpenListener.onChargeProgress(progress);
                    if (chargeProgress == -1) {
                        chargeProgress = progress;
                    }
                    // 电量开始变化后提前发送开锁指令
                    if (chargeProgress != progress && !sendUnlock) {
                        // Sends the early open command. Its reply is used only to report a
                        // failure; success is left to the status check that follows charging.
                        sendUnlock = true;
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        unlockLK02(cmd, new MkdLockManagerListener() {
                            @Override
                            public void onFailed(MkdLockResult mkdLockResult) {
                                mkdLockOpenListener.onFailed(mkdLockResult);
                            }

                            @Override
                            public void onSuccess(Map<String, String> data) {

                            }
                        });
                    }
                }
            });
        } else if (isPl56Fl23Lock()) {
            // PL56/FL23 and CL01 use the four-argument flow: wait for MCU wake, then send the
            // command. All other models charge first and then send the legacy open command.
            MkdLog.i("MkdBleNfcLock：读取MCU并按加密模式开锁");
            openLock(cmd, smSecret, true, mkdLockOpenListener);
        } else if (LockConfig.LOCK_SN.startsWith("CL01")){
            MkdLog.i("MkdBleNfcLock：读取MCU并开锁");
            openLock(cmd, null, true, mkdLockOpenListener);
        } else {
            MkdLog.i("MkdBleNfcLock：读取MCU并开锁");
            readMcuAndUnlock(cmd, mkdLockOpenListener);
        }
    }

    /**
     * 发送开关锁指令（新协议，仅支持CL01、FL系列、PL56N）
     *
     * @param isUnlockCmd       开锁或关锁
     * @param mkdLockManagerListener 回调监听器
     */
    private void sendUnlockCmd(boolean isUnlockCmd, MkdLockManagerListener mkdLockManagerListener) {
        // New-protocol direction command. Any reply other than the error payload counts as success
        // and is returned raw under "read".
        if (!LockConfig.LOCK_SN.startsWith("CL01")
                && !LockConfig.isFlSeries(LockConfig.LOCK_SN)
                && !LockConfig.LOCK_SN.startsWith("PL56N")) {
            mkdLockManagerListener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        byte indexByte = getPackageIndex();

        DataCallback callback = createDataCallback(mkdLockManagerListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                String data = dataWithIdentifier.getData();

                MkdLog.i("MkdBleNfcLock：sendUnlockCmd read_unlock:" + data);

                // 验证返回的数据是否有效
                if (data.equals(ERROR_RESPONSE)) {
                    MkdLog.e("MkdBleNfcLock：NFC读写错误，请移开重试");
                    mkdLockManagerListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                map.put("read", data);
                return map;
            }
        });

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getNewOpenCloseLockCmd(isUnlockCmd)));
    }

    /**
     * 输入密码（新协议，仅支持CL01、FL系列、PL56N）
     *
     * @param cmd               密码
     * @param mkdLockManagerListener 回调监听器
     */
    public void setOperationPwd(String cmd, MkdLockManagerListener mkdLockManagerListener) {
        // Sends the password in the new protocol's format. As above, any reply except the error
        // payload is success.
        if (!LockConfig.LOCK_SN.startsWith("CL01")
                && !LockConfig.isFlSeries(LockConfig.LOCK_SN)
                && !LockConfig.LOCK_SN.startsWith("PL56N")) {
            mkdLockManagerListener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        byte indexByte = getPackageIndex();

        DataCallback callback = createDataCallback(mkdLockManagerListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                String data = dataWithIdentifier.getData();
                // 验证返回的数据是否有效
                if (data.equals(ERROR_RESPONSE)) {
                    MkdLog.e("MkdBleNfcLock：NFC读写错误，请移开重试");
                    mkdLockManagerListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                map.put("read", data);
                return map;
            }
        });

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getNewWritePwdCmd(cmd)));
    }

    /**
     * Order matters: the open or close direction is sent and acknowledged first, then the
     * password. The password reply is the final result.
     */
    public void openCloseLock(String cmd, boolean isUnlockCmd,
                               MkdLockManagerListener mkdLockOpenListener) {
        if (!LockConfig.LOCK_SN.startsWith("CL01")
                && !LockConfig.isFlSeries(LockConfig.LOCK_SN)
                && !LockConfig.LOCK_SN.startsWith("PL56N")) {
            mkdLockOpenListener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        sendUnlockCmd(isUnlockCmd, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                MkdLog.e("MkdNfcReaderLock：sendUnlockCmd NFC读写错误，请移开重试");
                mkdLockOpenListener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                setOperationPwd(cmd, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult mkdLockResult) {
                        MkdLog.e("MkdNfcReaderLock：setOperationPwd NFC读写错误，请移开重试");
                        mkdLockOpenListener.onFailed(mkdLockResult);
                    }

                    @Override
                    public void onSuccess(Map<String, String> data) {
                        mkdLockOpenListener.onSuccess(data);
                    }
                });
            }
        });
    }

    public void openLock(String cmd, String SM, boolean unlockCmd,
                                   MkdLockManagerProgressListener mkdLockOpenListener) {
        // Waits up to 25 reads for the MCU to wake, recognised by a change in NFC voltage. That
        // read also supplies the status this flow checks before sending anything.
        readMCUStatusNew(25, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                mkdLockOpenListener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                // For PL56/FL23 the cached snapshot decides between the encrypted exchange and the
                // plain new-protocol path. A missing snapshot or an unknown crypto mode gives
                // CheckStatusFail.
                if (isPl56Fl23Lock()) {
                    Pl56Fl23StatusCache.Snapshot snapshot = requirePl56Fl23Snapshot(data);
                    if (snapshot == null) {
                        mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                        return;
                    }
                    // Action code 3 for open and 12 for close are given to the router together
                    // with the lock's crypto mode.
                    int action = unlockCmd ? 3 : 12;
                    Pl56Fl23OperationRouter.Route route;
                    try {
                        route = Pl56Fl23OperationRouter.resolve(snapshot.getCryptoMode(), action);
                    } catch (IllegalArgumentException e) {
                        mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                        return;
                    }
                    MkdLog.i("pl56 route reader"
                            + ", action=" + secureActionDesc(unlockCmd)
                            + ", mode=" + snapshot.getCryptoMode() + "/" + snapshot.getCryptoModeName()
                            + ", route=" + route);
                    // Only LEGACY_PLAIN continues to the plain direction-plus-password path. Every
                    // other route uses the encrypted page exchange.
                    if (route != Pl56Fl23OperationRouter.Route.LEGACY_PLAIN) {
                        openClosePl56Fl23Secure(unlockCmd, cmd, SM, mkdLockOpenListener, snapshot);
                        return;
                    }
                }
                // Closing requires a status the model accepts: CL01 accepts "0" or "1", the FL
                // series "0" or "2", and PL56N only "0". Other prefixes skip the check, and
                // opening never checks.
                if (!unlockCmd) {
                    String lockStatus = data.get("lockStatus");
                    if (TextUtils.isEmpty(lockStatus)) {
                        mkdLockOpenListener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                        return;
                    }
                    if (LockConfig.LOCK_SN.startsWith("CL01")) {
                        if (!lockStatus.equals("0") && !lockStatus.equals("1")) {
                            mkdLockOpenListener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                            return;
                        }
                    } else if (LockConfig.isFlSeries(LockConfig.LOCK_SN)) {
                        if (!lockStatus.equals("0") && !lockStatus.equals("2")) {
                            mkdLockOpenListener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                            return;
                        }
                    } else if (LockConfig.LOCK_SN.startsWith("PL56N")) {
                        if (!lockStatus.equals("0")) {
                            mkdLockOpenListener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
                            return;
                        }
                    }
                }
                // Blocks the current thread for 200 ms between the status read and the command
                // write.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // ignore
                }
                openCloseLock(cmd, unlockCmd, new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult mkdLockResult) {
                        mkdLockOpenListener.onFailed(mkdLockResult);
                    }

                    @Override
                    public void onSuccess(Map<String, String> data) {
                        // After the command, the lock is charged up to LockConfig.deviceMV with up
                        // to 200 polls. Only CL01 then confirms the result by reading the lock
                        // status; other models succeed once charged.
                        chargeTimes = 200;
                        checkElectricityAndChargeNew(new MkdLockManagerProgressListener() {
                            @Override
                            public void onFailed(MkdLockResult mkdLockResult) {
                                mkdLockOpenListener.onFailed(mkdLockResult);
                            }

                            @Override
                            public void onChargeProgress(int progress) {
                                MkdLog.i("MkdNfcReaderLock：openLock 充电中。。。。。"+progress);
                                mkdLockOpenListener.onChargeProgress(progress);
                            }

                            @Override
                            public void onSuccess(Map<String, String> data) {
                                if (LockConfig.LOCK_SN.startsWith("CL01")) {
                                    MkdLog.i("MkdNfcReaderLock：openLock 开始读取锁状态。。。。。");
                                    checkUnLockTimes = 15;
                                    checkUnLockStatus(unlockCmd, mkdLockOpenListener);
                                } else {
                                    mkdLockOpenListener.onSuccess(data);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 上锁（仅支持CL01、FL系列、PL56N）。
     *
     * @param cmd               门锁密码
     * @param smSecret          国密密钥，PL56/FL23 加密模式关锁时使用
     * @param mkdLockOpenListener 回调监听器
     */
    public void closeLock(String cmd, String smSecret, MkdLockManagerProgressListener mkdLockOpenListener) {
        // Same password and electronic-key guards as openLock. Only CL01, the FL series and PL56N
        // reach the close flow.
        if (TextUtils.isEmpty(cmd) || cmd.length() < 8) {
            mkdLockOpenListener.onFailed(MkdLockResult.PasswordError);
            return;
        }
        if (electronicKeyAdapter.shouldUseElectronicKeyUnlock()) {
            mkdLockOpenListener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        if (LockConfig.LOCK_SN.startsWith("CL01")
                || LockConfig.isFlSeries(LockConfig.LOCK_SN)
                || LockConfig.LOCK_SN.startsWith("PL56N")) {
            openLock(cmd, smSecret, false, mkdLockOpenListener);
        } else {
            mkdLockOpenListener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
        }
    }

    /**
     * 上锁
     *
     * @param cmd               门锁密码
     * @param mkdLockOpenListener 回调监听器
     */
    @Deprecated
    public void closeLock(String cmd, MkdLockManagerProgressListener mkdLockOpenListener) {
        // Delegates with a null smSecret.
        closeLock(cmd, null, mkdLockOpenListener);
    }

    /**
     * 配置门锁关锁阈值（仅支持 PL56/FL23 加密模式）。
     *
     * @param cmd               门锁密码
     * @param closeValue        关锁阈值 mV
     * @param smSecret          国密密钥
     * @param listener          回调监听器，配置结果通过 {@link OnConfigCloseThresholdListener#onConfigCloseThreshold(boolean, int)} 反馈
     */
    public void configLockCloseThreshold(String cmd, int closeValue, String smSecret, OnConfigCloseThresholdListener listener) {
        // Every failure is reported through notifyThresholdError as onError. The password and lock
        // model are checked before any Bluetooth traffic.
        if (TextUtils.isEmpty(cmd) || cmd.length() < 8) {
            notifyThresholdError(listener, MkdLockResult.PasswordError);
            return;
        }
        if (!isPl56Fl23Lock()) {
            notifyThresholdError(listener, MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        // Waits for the MCU to wake, then needs a cached snapshot whose crypto mode accepts action
        // 17.
        readMCUStatusNew(25, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                notifyThresholdError(listener, mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                Pl56Fl23StatusCache.Snapshot snapshot = requirePl56Fl23Snapshot(data);
                if (snapshot == null) {
                    notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
                    return;
                }
                // The router result is not kept; the call only validates.
                // UnsupportedOperationException gives UNSUPPORTED_DEVICE, and
                // IllegalArgumentException gives CheckStatusFail.
                try {
                    Pl56Fl23OperationRouter.resolve(snapshot.getCryptoMode(), 17);
                } catch (UnsupportedOperationException e) {
                    notifyThresholdError(listener, MkdLockResult.UNSUPPORTED_DEVICE);
                    return;
                } catch (IllegalArgumentException e) {
                    notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
                    return;
                }
                // The secret is validated only after the MCU wait, so a bad secret costs one
                // wake-up read before PasswordError.
                if (!Pl56Fl23SecureLockCodec.isValidSmSecret(smSecret)) {
                    notifyThresholdError(listener, MkdLockResult.PasswordError);
                    return;
                }
                executeReaderSecureThreshold(cmd, closeValue, smSecret, snapshot, listener);
            }
        });
    }

    /**
     * LK02N 充电过程中发送开锁指令
     *
     * @param cmd      密码
     * @param listener 回调监听器
     */
    private void unlockLK02(String cmd, MkdLockManagerListener listener) {
        // Sends the legacy open command while charging continues. Any reply is passed on as
        // success under "read", because the status check after charging decides the outcome.
        byte indexByte = getPackageIndex();

        DataCallback callback = createDataCallback(listener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                MkdLog.e("MkdBleNfcLock：开锁指令发送成功" + dataWithIdentifier.getData());
                Map<String, String> map = new HashMap<>();
                map.put("read", dataWithIdentifier.getData());
                return map;
            }
        });

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getOpenLockCmd(cmd)));
    }

    /**
     * 关锁（仅支持CL01、FL系列、PL56N）
     *
     * @param cmd      密码
     * @param listener 回调监听器
     */
    private void lock(String cmd, MkdLockManagerProgressListener listener) {
        // Closes only CL01, FL-series and PL56N locks, through the four-argument flow without a
        // secret. Other models get UNSUPPORTED_DEVICE.
        if (!LockConfig.LOCK_SN.startsWith("CL01")
                && !LockConfig.isFlSeries(LockConfig.LOCK_SN)
                && !LockConfig.LOCK_SN.startsWith("PL56N")) {
            if (listener != null) {
                listener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            }
            return;
        }
        if (LockConfig.LOCK_SN.startsWith("CL01")
                || LockConfig.isFlSeries(LockConfig.LOCK_SN)
                || LockConfig.LOCK_SN.startsWith("PL56N")) {
            MkdLog.i("MkdBleNfcLock：新协议锁型关锁");
            openLock(cmd, null, false, listener);
        }
    }

    /**
     * 发送开锁指令并检查锁状态
     *
     * @param cmd                 密码
     * @param mkdLockOpenListener 回调监听器
     */
    private void unlock(String cmd, MkdLockManagerProgressListener mkdLockOpenListener) {
        // Sends the legacy open command. Once it is acknowledged, the result comes from polling
        // the lock status rather than from this reply.
        byte indexByte = getPackageIndex();

        DataCallback callback = createDataCallback(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                mkdLockOpenListener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                // With no card present no status can be read, so the flow ends as success with
                // null data and 100% progress.
                if (!hasCard) {
                    MkdLog.i("checkUnLockStatus：无卡~~~~");
                    mkdLockOpenListener.onChargeProgress(100);
                    mkdLockOpenListener.onSuccess(null);
                    return;
                }
                // Waits 100 ms on the main thread before starting a status check with 15 retries.
                // The check itself then moves to an executor thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkUnLockTimes = 15;
                        checkUnLockStatus(mkdLockOpenListener);
                    }
                }, 100);
            }
        }, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                MkdLog.e("MkdBleNfcLock：开锁成功" + dataWithIdentifier.getData());
                Map<String, String> map = new HashMap<>();
                map.put("read", dataWithIdentifier.getData());
                return map;
            }
        });

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getOpenLockCmd(cmd)));
    }

    /**
     * 内部接口：处理数据结果回调。
     */
    private interface DataProcessor {
        /**
         * Returning a map makes DataCallback call onSuccess with it. Returning null means the
         * processor has already reported a failure or started a retry, so no further callback is
         * made.
         */
        Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier);
    }

    /**
     * 回调类，用于处理接收到的数据并通过监听器返回结果
     */
    private class DataCallback implements DataService.DataCallback {
        /**
         * Adapts a DataProcessor and an MkdLockManagerListener to DataService's callback shape, so
         * each command only has to describe how its reply is parsed.
         */
        private final MkdLockManagerListener listener;
        private final DataProcessor processor;

        public DataCallback(MkdLockManagerListener listener, DataProcessor processor) {
            this.listener = listener;
            this.processor = processor;
        }

        @Override
        public void onDataReceived(DataService.DataWithIdentifier dataWithIdentifier) {
            // The try also covers listener.onSuccess. A parse error, or an exception thrown inside
            // the listener, reaches the same listener as WriteDataFail.
            try {
                Map<String, String> map = processor.process(dataWithIdentifier);
                if (map != null && this.listener != null) {
                    this.listener.onSuccess(map);
                }
            } catch (Exception e) {
                handleException(this.listener, e);
            }
        }

        @Override
        public void onError(String error) {
            // 记录错误信息
            MkdLog.e("Error: " + error);
            // Every DataService error, including the observer timeout, is reported as
            // WriteDataFail. The error text only goes to the log.
            if (this.listener != null) {
                this.listener.onFailed(MkdLockResult.WriteDataFail);
            }
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * 读取当前的包序号
     *
     * @return 当前的包序号
     */
    public byte getPackageIndex() {
        // 获取包序号
        byte msg_id = packageIndex;
        // 包序号自增
        msg_id += 1;
        // 确保包序号为单字节
        msg_id = (byte) (msg_id & 0xFF);
        // Stored before it is returned, so the next call continues from here. The sequence runs 1
        // to 127, then -128 to -1, then 0, repeating every 256 calls, so observer keys repeat only
        // after 256 commands.
        packageIndex = msg_id;
        // 返回包序号
        return msg_id;
    }

    // 扫描电量是否充足，不充足自动充电
    public void checkElectricityAndCharge(MkdLockManagerProgressListener mkdLockOpenListener) {
        // Needs all three voltages below their limits to keep charging: battery and solar below
        // 2600, NFC below LockConfig.deviceMV. Each retry nests inside the previous callback and
        // shares chargeTimes.
        readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                // Without a card, further reads cannot succeed, so the loop ends at once with
                // ChargePowerFail instead of using up its retries.
                if (!hasCard) {
                    MkdLog.i("readLocStatusAndElectricity：无卡~~~~");
                    if (mkdLockOpenListener != null)
                        mkdLockOpenListener.onFailed(MkdLockResult.ChargePowerFail);
                    return;
                }
                chargeTimes -= 1;
                if (chargeTimes > 0) {
                    try {
                        Thread.sleep(LockConfig.timeInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkElectricityAndCharge(mkdLockOpenListener);
                } else {
                    if (mkdLockOpenListener != null)
                        mkdLockOpenListener.onFailed(MkdLockResult.ChargePowerFail);
                }
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String nfcElectricity = data.get("nfcElectricity");
                String solarEnergyElectricity = data.get("solarEnergyElectricity");
                String batteryElectricity = data.get("batteryElectricity");
                // If either the battery or the solar voltage reaches 2600, charging is considered
                // done even when the NFC voltage is still low.
                if ((batteryElectricity == null || Integer.parseInt(batteryElectricity) < 2600)
                        && Integer.parseInt(solarEnergyElectricity) < 2600
                        && Integer.parseInt(nfcElectricity) < LockConfig.deviceMV) {
                    // Progress is the NFC voltage as a percentage of the target. For example, 9000
                    // out of 12000 gives 75.
                    float f = Float.parseFloat(nfcElectricity) / LockConfig.deviceMV * 100;

                    MkdLog.i("read_unlock_electricity：第" + chargeTimes + "次当前电量进度：" + (int) f);
                    if (mkdLockOpenListener != null)
                        mkdLockOpenListener.onChargeProgress((int) f);
                    chargeTimes -= 1;
                    if (chargeTimes > 0) {
                        try {
                            Thread.sleep(LockConfig.timeInterval);
                        } catch (InterruptedException ignored) {
                        }
                        checkElectricityAndCharge(mkdLockOpenListener);
                    } else {
                        if (mkdLockOpenListener != null)
                            mkdLockOpenListener.onFailed(MkdLockResult.ChargePowerFail);
                    }
                } else {
                    // onSuccess comes before the 100% progress report. The new-protocol and LK02N
                    // prefixes get an extra one-second pause between the two.
                    try {
                        if (mkdLockOpenListener != null)
                            mkdLockOpenListener.onSuccess(data);
                        if (LockConfig.LOCK_SN.startsWith("LK02N") || LockConfig.LOCK_SN.startsWith("CL01") ||
                                LockConfig.isFlSeries(LockConfig.LOCK_SN) || LockConfig.LOCK_SN.startsWith("PL56N")) {
                            Thread.sleep(1000);
                        }
                        if (mkdLockOpenListener != null)
                            mkdLockOpenListener.onChargeProgress(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 扫描电量是否充足，不充足自动充电
    private void checkElectricityAndChargeNew(MkdLockManagerProgressListener mkdLockOpenListener) {
        // Variant for the new-protocol and secure flows that looks only at the NFC voltage. The
        // battery and solar fields may be absent from their status maps.
        readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                if (!hasCard) {
                    MkdLog.i("readLocStatusAndElectricityNew：无卡~~~~");
                    if (mkdLockOpenListener != null)
                        mkdLockOpenListener.onFailed(MkdLockResult.ChargePowerFail);
                    return;
                }
                chargeTimes -= 1;
                if (chargeTimes > 0) {
                    try {
                        Thread.sleep(LockConfig.timeInterval);
                    } catch (InterruptedException ignored) {
                    }
                    checkElectricityAndChargeNew(mkdLockOpenListener);
                } else {
                    if (mkdLockOpenListener != null)
                        mkdLockOpenListener.onFailed(MkdLockResult.ChargePowerFail);
                }
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String nfcElectricity = data.get("nfcElectricity");
                // Reaching LockConfig.deviceMV reports 100% first and then success, the reverse of
                // checkElectricityAndCharge.
                if (Integer.parseInt(nfcElectricity) >= LockConfig.deviceMV) {
                    if (mkdLockOpenListener != null) {
                        mkdLockOpenListener.onChargeProgress(100);
                        mkdLockOpenListener.onSuccess(data);
                    }
                } else {
                    // For example, 5000 out of a 10000 target reports 50 and polls again after
                    // LockConfig.timeInterval.
                    float f = Float.parseFloat(nfcElectricity) / LockConfig.deviceMV * 100;

                    MkdLog.i("read_unlock_electricity_new：第" + chargeTimes + "次当前电量进度：" + (int) f);
                    if (mkdLockOpenListener != null)
                        mkdLockOpenListener.onChargeProgress((int) f);
                    chargeTimes -= 1;
                    if (chargeTimes > 0) {
                        try {
                            Thread.sleep(LockConfig.timeInterval);
                        } catch (InterruptedException ignored) {
                        }
                        checkElectricityAndChargeNew(mkdLockOpenListener);
                    } else {
                        if (mkdLockOpenListener != null)
                            mkdLockOpenListener.onFailed(MkdLockResult.ChargePowerFail);
                    }
                }
            }
        });
    }

    // 检查锁的状态
    public void checkUnLockStatus(MkdLockManagerProgressListener mkdLockOpenListener) {
        // Runs each round on a new executor thread and re-reads every 100 ms while
        // checkUnLockTimes lasts. A failed read with no card present ends as success with null
        // data.
        Executors.newSingleThreadExecutor().submit(() -> {
            MkdLog.i("checkUnLockStatus：第" + checkUnLockTimes + "次检查锁状态");
            readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
                @Override
                public void onFailed(MkdLockResult mkdLockResult) {
                    if (!hasCard) {
                        MkdLog.i("checkUnLockStatus：无卡~~~~");
                        mkdLockOpenListener.onChargeProgress(100);
                        mkdLockOpenListener.onSuccess(null);
                    } else {
                        if (checkUnLockTimes > 0) {
                            checkUnLockTimes--;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            checkUnLockStatus(mkdLockOpenListener);
                        } else {
                            mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                        }

                    }
                }

                @Override
                public void onSuccess(Map<String, String> data) {
                    // The check is done when the open bit is clear or the closed bit is set.
                    // Status 6 ends it, while status 2 (open set, closed clear) triggers another
                    // read.
                    if (LockConfig.isFlSeries(LockConfig.LOCK_SN)
                            || LockConfig.LOCK_SN.startsWith("PL56N")) {
                        int lockStatus = Integer.parseInt(Objects.requireNonNull(data.get("lockStatus")));
                        // FL and PL56N status is a bit mask: value 2 is taken as the open flag and
                        // value 4 as the closed flag. For example, 6 sets both flags.
                        String opLockStatus = (lockStatus & 2) == 2 ? "1" : "0";
                        String clLockStatus = (lockStatus & 4) == 4 ? "1" : "0";
                        if ("0".equals(opLockStatus) || "1".equals(clLockStatus)) {
                            mkdLockOpenListener.onChargeProgress(100);
                            mkdLockOpenListener.onSuccess(data);
                        } else {
                            if (checkUnLockTimes > 0) {
                                checkUnLockTimes--;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }
                                checkUnLockStatus(mkdLockOpenListener);
                            } else {
                                mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                            }
                        }
                    } else {
                        // Other models are done only when the decoded lockStatus is "1".
                        String openLockStatus = data.get("lockStatus");
                        if ("1".equals(openLockStatus)) {
                            mkdLockOpenListener.onChargeProgress(100);
                            mkdLockOpenListener.onSuccess(data);
                        } else {
                            if (checkUnLockTimes > 0) {
                                checkUnLockTimes--;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }
                                checkUnLockStatus(mkdLockOpenListener);
                            } else {
                                mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                            }
                        }
                    }
                }
            });
        });
    }

    // 检查锁的状态（通用）
    public void checkLockStatus(MkdLockManagerProgressListener mkdLockOpenListener) {
        // The close-side check: for FL and PL56N it is done when the open bit (2) is set or the
        // closed bit (4) is clear. Status 2 ends it, while status 4 triggers another read.
        Executors.newSingleThreadExecutor().submit(() -> {
            MkdLog.i("checkLockStatus：第" + checkUnLockTimes + "次检查锁状态");
            readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
                @Override
                public void onFailed(MkdLockResult mkdLockResult) {
                    if (!hasCard) {
                        MkdLog.i("checkLockStatus：无卡~~~~");
                        mkdLockOpenListener.onChargeProgress(100);
                        mkdLockOpenListener.onSuccess(null);
                    } else {
                        if (checkUnLockTimes > 0) {
                            checkUnLockTimes--;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            checkLockStatus(mkdLockOpenListener);
                        } else {
                            mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                        }

                    }
                }

                @Override
                public void onSuccess(Map<String, String> data) {
                    if (LockConfig.isFlSeries(LockConfig.LOCK_SN)
                            || LockConfig.LOCK_SN.startsWith("PL56N")) {
                        int lockStatus = Integer.parseInt(Objects.requireNonNull(data.get("lockStatus")));
                        String opLockStatus = (lockStatus & 2) == 2 ? "1" : "0";
                        String clLockStatus = (lockStatus & 4) == 4 ? "1" : "0";
                        MkdLog.i("openLockStatus:" + opLockStatus + " closeLockStatus:" + clLockStatus);
                        if ("1".equals(opLockStatus) || "0".equals(clLockStatus)) {
                            mkdLockOpenListener.onChargeProgress(100);
                            mkdLockOpenListener.onSuccess(data);
                        } else {
                            if (checkUnLockTimes > 0) {
                                checkUnLockTimes--;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // IGNORE
                                }
                                checkLockStatus(mkdLockOpenListener);
                            } else {
                                mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                            }
                        }
                    } else {
                        // Models outside FL and PL56N fail on the first successful read; this
                        // check has no rule for them.
                        mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                    }
                }
            });
        });
    }

    // 检查锁的状态（通用）
    public void checkUnLockStatus(boolean openLock, MkdLockManagerProgressListener mkdLockOpenListener) {
        // Direction-aware check used by the new-protocol flow. For FL and PL56N it follows the
        // same bit rule as the one-argument check regardless of direction.
        Executors.newSingleThreadExecutor().submit(() -> {
            MkdLog.i("checkUnLockStatus：第" + checkUnLockTimes + "次检查锁状态");
            readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
                @Override
                public void onFailed(MkdLockResult mkdLockResult) {
                    if (!hasCard) {
                        MkdLog.i("checkUnLockStatus：无卡~~~~");
                        mkdLockOpenListener.onChargeProgress(100);
                        mkdLockOpenListener.onSuccess(null);
                    } else {
                        if (checkUnLockTimes > 0) {
                            checkUnLockTimes--;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            checkUnLockStatus(openLock, mkdLockOpenListener);
                        } else {
                            mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                        }

                    }
                }

                @Override
                public void onSuccess(Map<String, String> data) {
                    if (LockConfig.isFlSeries(LockConfig.LOCK_SN) 
                            || LockConfig.LOCK_SN.startsWith("PL56N")) {
                        int lockStatus = Integer.parseInt(Objects.requireNonNull(data.get("lockStatus")));
                        String opLockStatus = (lockStatus & 2) == 2 ? "1" : "0";
                        String clLockStatus = (lockStatus & 4) == 4 ? "1" : "0";
                        if ("0".equals(opLockStatus) || "1".equals(clLockStatus)) {
                            mkdLockOpenListener.onChargeProgress(100);
                            mkdLockOpenListener.onSuccess(data);
                        } else {
                            if (checkUnLockTimes > 0) {
                                checkUnLockTimes--;
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }
                                checkUnLockStatus(openLock, mkdLockOpenListener);
                            } else {
                                mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                            }
                        }
                    } else if (LockConfig.LOCK_SN.startsWith("CL01")) {
                        // CL01 compares the raw lock byte: opening is done at "2" or "3", and
                        // closing at "1". Any other value retries with the shared counter.
                        String lockStatus = data.get("lockStatus");
                        MkdLog.i("openLockStatus:" + lockStatus + " isOpenLock:" + openLock);
                        if (openLock) {
                            if (!"2".equals(lockStatus) && !"3".equals(lockStatus)) {
                                if (checkUnLockTimes > 0) {
                                    checkUnLockTimes--;
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ignored) {
                                    }
                                    checkUnLockStatus(openLock, mkdLockOpenListener);
                                } else {
                                    mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                                }
                            } else {
                                mkdLockOpenListener.onSuccess(data);
                            }
                        } else {
                            if ("1".equals(lockStatus)) {
                                mkdLockOpenListener.onSuccess(data);
                            } else {
                                if (checkUnLockTimes > 0) {
                                    checkUnLockTimes--;
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ignored) {
                                    }
                                    checkUnLockStatus(openLock, mkdLockOpenListener);
                                } else {
                                    mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                                }
                            }
                        }
                    }
                }
            });
        });
    }


    // 检查锁的状态
    public void checkResetStatus(MkdLockManagerListener mkdLockOpenListener) {
        // Unlike the other checks, a failed read is retried even with no card present. Running out
        // on failed reads gives CheckStatusFail, while running out on wrong status gives
        // RESET_LOCK_STATUS_FAIL.
        Executors.newSingleThreadExecutor().submit(() -> {
            MkdLog.i("checkUnLockStatus：第" + checkUnLockTimes + "次检查锁状态");
            readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
                @Override
                public void onFailed(MkdLockResult mkdLockResult) {
                    if (checkUnLockTimes > 0) {
                        checkUnLockTimes--;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                        checkResetStatus(mkdLockOpenListener);
                    } else {
                        mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                    }
                }

                @Override
                public void onSuccess(Map<String, String> data) {
                    String openLockStatus = data.get("lockStatus");
                    MkdLog.i("openLockStatus:" + openLockStatus);
                    // "0" or "2" counts as reset, the same values resetLock accepts without doing
                    // anything.
                    if ("0".equals(openLockStatus) || "2".equals(openLockStatus)) {
                        mkdLockOpenListener.onSuccess(data);
                    } else {
                        if (checkUnLockTimes > 0) {
                            checkUnLockTimes--;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                            checkResetStatus(mkdLockOpenListener);
                        } else {
                            mkdLockOpenListener.onFailed(MkdLockResult.RESET_LOCK_STATUS_FAIL);
                        }
                    }
                }
            });
        });
    }


    /**
     * 读取所有锁信息，电量和状态
     */
    public void readMCUStatusNew(int retryCount, MkdLockManagerListener mkdLockOpenListener) {
        // Clears the voltage baseline and sets the retry budget before the recursive wait starts.
        readNfcBattery = -1;
        readMcuStatusCount = retryCount;
        readMCUStatusNew(mkdLockOpenListener);
    }
    /**
     * 读取所有锁信息，电量和状态
     *
     * @param mkdLockOpenListener 电量监听
     */
    private void readMCUStatusNew(MkdLockManagerListener mkdLockOpenListener) {
        // The connection is checked on every round, so a drop during the wait ends it with
        // BLENoConnect.
        MkdLog.i("read_mcu_status:读取MCU状态第" + readMcuStatusCount + "次");
        //判断蓝牙是否连接，没有连接直接返回错误
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            mkdLockOpenListener.onFailed(MkdLockResult.BLENoConnect);
            return;
        }
        readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                // A failed read costs one retry and sleeps LockConfig.timeInterval. When the
                // budget is used up, the result is MCU_START_FAILED.
                if (readMcuStatusCount > 0) {
                    readMcuStatusCount--;
                    try {
                        Thread.sleep(LockConfig.timeInterval);
                    } catch (InterruptedException ignored) {
                    }
                    readMCUStatusNew(mkdLockOpenListener);
                } else {
                    // 通知结果
                    mkdLockOpenListener.onFailed(MkdLockResult.MCU_START_FAILED);
                }
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String nfcElectricity = data.get("nfcElectricity");
                String lockStatus = data.get("lockStatus");
                MkdLog.i("read_unlock_electricity：第" + readMcuStatusCount + "次当前电量：" + nfcElectricity);
                // The first reading only sets the baseline. A later reading with a different NFC
                // voltage means the MCU has woken, and that reading's map is returned. For
                // example, 3000, 3000, 3100 succeeds on the third read.
                if (readNfcBattery == -1) {
                    readNfcBattery = Integer.parseInt(nfcElectricity);
                } else {
                    // 电量发生变化视为MCU已启动
                    if (readNfcBattery != Integer.parseInt(nfcElectricity)) {
                        // 通知结果
                        mkdLockOpenListener.onSuccess(data);
                        return;
                    }
                }
                // An unchanged reading costs one retry and reads again with no sleep beyond the
                // read's own pause.
                readMcuStatusCount--;
                if (readMcuStatusCount > 0) {
                    readMCUStatusNew(mkdLockOpenListener);
                } else {
                    mkdLockOpenListener.onFailed(MkdLockResult.MCU_START_FAILED);
                }
            }
        });
    }

    /**
     * 读取所有锁信息，电量和状态
     */
    public void readMCUStatus(int readMcuStatusCount, MkdLockManagerListener mkdLockOpenListener) {
        // Same wake wait as readMCUStatusNew, but it always ends with onSuccess(null), even when
        // the budget runs out. Callers only use it to wait before continuing.
        readNfcBattery = -1;
        this.readMcuStatusCount = readMcuStatusCount;
        readMCUStatus(mkdLockOpenListener);
    }

    /**
     * 读取所有锁信息，电量和状态
     *
     * @param mkdLockOpenListener 电量监听
     */
    private void readMCUStatus(MkdLockManagerListener mkdLockOpenListener) {
        MkdLog.i("read_mcu_status:读取MCU状态第" + readMcuStatusCount + "次");
        //判断蓝牙是否连接，没有连接直接返回错误
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            mkdLockOpenListener.onFailed(MkdLockResult.BLENoConnect);
            return;
        }
        readLocStatusAndElectricityOnce(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                if (readMcuStatusCount > 0) {
                    readMcuStatusCount--;
                    try {
                        Thread.sleep(LockConfig.timeInterval);
                    } catch (InterruptedException ignored) {
                    }
                    readMCUStatus(mkdLockOpenListener);
                } else {
                    // 通知结果
                    mkdLockOpenListener.onSuccess(null);
                }
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String nfcElectricity = data.get("nfcElectricity");
                String solarEnergyElectricity = data.get("solarEnergyElectricity");
                String batteryElectricity = data.get("batteryElectricity");
                MkdLog.i("read_unlock_electricity：第" + readMcuStatusCount + "次当前电量：" + nfcElectricity);
                if (readNfcBattery == -1) {
                    readNfcBattery = Integer.parseInt(nfcElectricity);
                } else {
                    if (readNfcBattery != Integer.parseInt(nfcElectricity)) {
                        // 通知结果
                        mkdLockOpenListener.onSuccess(null);
                        return;
                    }
                }
                readMcuStatusCount--;
                if (readMcuStatusCount > 0) {
                    readMCUStatus(mkdLockOpenListener);
                } else {
                    mkdLockOpenListener.onSuccess(null);
                }
            }
        });
    }

    /**
     * 重置锁状态（仅支持CL01）
     *
     * @param cmd                 门锁密码
     * @param mkdLockOpenListener 回调监听器
     */
    public void resetLock(String cmd, MkdLockManagerProgressListener mkdLockOpenListener) {
        //判断蓝牙是否连接，没有连接直接返回错误
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            mkdLockOpenListener.onFailed(MkdLockResult.BLENoConnect);
            return;
        }
        // Only CL01 supports reset. The MCU wake read both wakes the lock and supplies the raw
        // lock byte.
        if (!LockConfig.LOCK_SN.startsWith("CL01")) {
            mkdLockOpenListener.onFailed(MkdLockResult.UNSUPPORTED_DEVICE);
            return;
        }
        readMCUStatusNew(25, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                if (mkdLockOpenListener != null)
                    mkdLockOpenListener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                int lockStatus = Integer.parseInt(Objects.requireNonNull(data.get("lockStatus")));
                // Status 0 or 2 already counts as reset, so the status is returned without sending
                // anything.
                if (lockStatus == 0 || lockStatus == 2) {
                    if (mkdLockOpenListener != null) {
                        Map<String, String> map = new HashMap<>();
                        map.put("lockStatus", "" + lockStatus);
                        mkdLockOpenListener.onSuccess(map);
                    }
                } else {
                    MkdLog.i("reset_lock:开始重置锁");
                    // Only status 3 triggers the reset sequence: open command, charging, then a
                    // status check until "0" or "2". Any other value gives CheckStatusFail.
                    if (lockStatus == 3) {
                        // 发送开锁指令
                        openCloseLock(cmd, true, new MkdLockManagerListener() {
                            @Override
                            public void onFailed(MkdLockResult mkdLockResult) {
                                if (mkdLockOpenListener != null)
                                    mkdLockOpenListener.onFailed(mkdLockResult);
                            }

                            @Override
                            public void onSuccess(Map<String, String> data) {
                                // The charge budget starts fresh at 200 polls on this path.
                                chargeTimes = 200;
                                checkElectricityAndCharge(new MkdLockManagerProgressListener() {
                                    @Override
                                    public void onFailed(MkdLockResult mkdLockResult) {
                                        if (mkdLockOpenListener != null)
                                            mkdLockOpenListener.onFailed(mkdLockResult);
                                    }

                                    @Override
                                    public void onChargeProgress(int progress) {
                                        if (mkdLockOpenListener != null)
                                            mkdLockOpenListener.onChargeProgress(progress);
                                    }

                                    @Override
                                    public void onSuccess(Map<String, String> data) {
                                        // The status check starts with a fresh budget of 15
                                        // retries.
                                        checkUnLockTimes = 15;
                                        // 通过状态来判断是否操作成功
                                        checkResetStatus(new MkdLockManagerListener() {
                                            @Override
                                            public void onFailed(MkdLockResult mkdLockResult) {
                                                if (mkdLockOpenListener != null)
                                                    mkdLockOpenListener.onFailed(mkdLockResult);
                                            }

                                            @Override
                                            public void onSuccess(Map<String, String> data) {
                                                if (mkdLockOpenListener != null)
                                                    mkdLockOpenListener.onSuccess(data);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } else {
                        MkdLog.i("reset_lock:锁未关锁");
                        if (mkdLockOpenListener != null)
                            mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                    }
                }
            }
        });
    }


    /**
     * 重置MCU状态
     *
     * @param mkdLockOpenListener 回调监听器
     */
    public void resetMCUStatus(MkdLockManagerListener mkdLockOpenListener) {
        //判断蓝牙是否连接，没有连接直接返回错误
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            mkdLockOpenListener.onFailed(MkdLockResult.BLENoConnect);
            return;
        }
        // Writes a fixed four-byte value to page 14. Any reply other than the error payload,
        // including an empty one, counts as a successful MCU reset.
        writeNfcAppointPieceData("14", "55AA7A00", new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                if (mkdLockOpenListener != null)
                    mkdLockOpenListener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String write = data.get("write");
                if (mkdLockOpenListener == null) return;
                if (TextUtils.isEmpty(write)) {
                    mkdLockOpenListener.onSuccess(null);
                } else {
                    if (write.equals(ERROR_RESPONSE)) {
                        mkdLockOpenListener.onFailed(MkdLockResult.MCU_RESET_FAILED);
                    } else {
                        mkdLockOpenListener.onSuccess(null);
                    }
                }
            }
        });
    }

    /**
     * 读取传感器状态
     *
     * @param mkdLockOpenListener 传感器监听
     */
    public void readSensorStatus(MkdLockManagerListener mkdLockOpenListener) {
        //判断蓝牙是否连接，没有连接直接返回错误
        if (!MkdBleHelper.getInstance().isDeviceConnect()) {
            mkdLockOpenListener.onFailed(MkdLockResult.BLENoConnect);
            return;
        }
        // Page 15 must start with bytes 55 AA. After that, byte 2 equal to 0x01 reports the door
        // open ("开门"), and byte 3 equal to 0x00 reports "到位".
        readNfcAppointPieceData("15", 0, new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                // 通知结果
                if (mkdLockOpenListener != null) {
                    mkdLockOpenListener.onFailed(mkdLockResult);
                }
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                if (mkdLockOpenListener == null) return;
                String read = data.get("read");
                byte[] bytes = MkdNfcConvertUtils.hexString2Bytes(read);
                // Fewer than four decoded bytes, or an undecodable string, gives
                // READ_SENSOR_FAILED.
                if (bytes == null || bytes.length < 4) {
                    mkdLockOpenListener.onFailed(MkdLockResult.READ_SENSOR_FAILED);
                    return;
                }
                if ((bytes[0] & 0xFF) != 0x55 || (bytes[1] & 0xFF) != 0xAA) {
                    mkdLockOpenListener.onFailed(MkdLockResult.READ_SENSOR_FAILED);
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("open", (bytes[2] & 0xFF) == 0x01 ? "开门" : "闭门");
                map.put("localStatus", (bytes[3] & 0xFF) == 0x00 ? "到位" : "未到位");
                mkdLockOpenListener.onSuccess(map);
            }
        });
    }

    /**
     * 重置网络
     *
     * @param mkdLockManagerListener 重置网络监听
     */
    public void resetNetwork(MkdLockManagerListener mkdLockManagerListener) {

        // 获取包索引
        byte indexByte = getPackageIndex();

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), new DataService.DataCallback() {
            @Override
            public void onDataReceived(DataService.DataWithIdentifier dataWithIdentifier) {
                // Any reply for this index counts as success, and its content is not inspected.
                if (mkdLockManagerListener != null) {
                    mkdLockManagerListener.onSuccess(null);
                }
            }

            @Override
            public void onError(String error) {
                if (mkdLockManagerListener != null) {
                    mkdLockManagerListener.onFailed(MkdLockResult.WriteDataFail);
                }
            }

            @Override
            public void onComplete() {
            }
        }, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.resetNetwork()));
    }

    /**
     * 查询网络信息
     *
     * @param mkdQueryNetworkStateListener 网络信息监听
     */
    public void readNetworkStatus(MkdLockManagerListener mkdQueryNetworkStateListener) {

        // 获取包序号
        byte indexByte = getPackageIndex();

        // 定义数据回调类
        DataCallback callback = createDataCallback(mkdQueryNetworkStateListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                String data = dataWithIdentifier.getData();
                byte[] bytes = MkdNfcConvertUtils.hexString2Bytes(data);
                MkdLog.e("readNetworkStatus:" + data);
                // Byte 3 is the network state code 0 to 4, and byte 4 is returned as a signed
                // decimal under "msg", so 0xFF becomes "-1". Codes above 4 leave out the "status"
                // key.
                if (bytes.length > 4) {
                    byte b = bytes[3];
                    byte bb = bytes[4];
                    Map<String, String> map = new HashMap<>();
                    if ((b & 0xFF) == 0) {
                        map.put("status", "已关机");
                    } else if ((b & 0xFF) == 1) {
                        map.put("status", "已开机");
                    } else if ((b & 0xFF) == 2) {
                        map.put("status", "网络自检中");
                    } else if ((b & 0xFF) == 3) {
                        map.put("status", "联网中");
                    } else if ((b & 0xFF) == 4) {
                        map.put("status", "已连接网络");
                    }
                    map.put("msg", String.valueOf(bb));
                    return map;
                }
                if (mkdQueryNetworkStateListener != null) {
                    mkdQueryNetworkStateListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                }
                return null;
            }
        });
        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);
        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getNetworkStatus()));
    }

    /**
     * An empty address or negative length returns at once with no callback. A positive length is
     * reduced by one for the command builder, so 4 is sent as 3 and 0 stays 0.
     */
    public void readNfcAppointPieceData(String pieceAddress, int length, MkdLockManagerListener mkdQueryLockFWVersionListener) {
        if (TextUtils.isEmpty(pieceAddress) || length < 0) return;
        if (length > 0) {
            length--;
        }
        byte indexByte = getPackageIndex();

        // 定义数据回调类
        DataCallback callback = createDataCallback(mkdQueryLockFWVersionListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                String data = dataWithIdentifier.getData();
                MkdLog.i("read nfc appoint data:" + data);

                // 验证返回的数据是否有效
                if (!data.equals(ERROR_RESPONSE) && data.length() >= 2) {
                    Map<String, String> map = new HashMap<>();
                    // The reply's first byte, two hex characters, is dropped and the rest is
                    // returned as the page data.
                    map.put("read", data.substring(2));
                    return map;
                } else {
                    MkdLog.i("read_version:NFC读写错误，请移开重试");
                    if (mkdQueryLockFWVersionListener != null) {
                        mkdQueryLockFWVersionListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                    }
                }
                return null;
            }
        });

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getReaderDataByAppointPieceCmd(pieceAddress, length)));
    }

    /**
     * An empty address or value returns at once with no callback. The raw reply is returned under
     * "write" without being checked against the error payload, so each caller interprets it.
     */
    public void writeNfcAppointPieceData(String pieceAddress, String value, MkdLockManagerListener mkdLockSetServerListener) {

        if (TextUtils.isEmpty(pieceAddress) || TextUtils.isEmpty(value)) return;

        // 获取包序号
        byte indexByte = getPackageIndex();

        // 定义数据回调类
        DataCallback callback = new DataCallback(mkdLockSetServerListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                Map<String, String> map = new HashMap<>();
                map.put("write", dataWithIdentifier.getData());
                return map;
            }
        });

        // 注册数据服务信息
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);

        // 写入蓝牙数据
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(indexByte, nfcProtocolCmdHeader.getWriteDateByAppointCmd(pieceAddress, value)));
    }

    /**
     * 设置NFC扫描时间间隔并开启自动寻卡
     *
     * @param interval 时间间隔，单位为毫秒
     */
    public void startAutoSearchCardWithTimeInterval(int interval) {
        //时间间隔小于200毫秒的不设置
        if (interval < 200) return;
        // Intervals below 200 ms are ignored silently. The command uses the protocol currently set
        // in nfcProtocolEnum.
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getSearchCardWithTimeCmd(true, interval, nfcProtocolEnum.getValue()));
    }

    /**
     * 停止自动搜索卡片
     */
    public void stopAutoSearchCard() {
        // Stop uses the same command with enable=false. The 200 ms interval only fills the field.
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getSearchCardWithTimeCmd(false, 200, nfcProtocolEnum.getValue()));
    }

    /**
     * 设置NFC MIFARE密码
     *
     * @param nfc14443AMifareSectorEnum 扇区
     * @param uid                       UID
     * @param pwd                       密码
     */
    public void setNfcMifarePwd(Nfc14443AMifareSectorEnum nfc14443AMifareSectorEnum, String uid, String pwd) {
        //判断参数是否为空
        if (TextUtils.isEmpty(pwd) || nfc14443AMifareSectorEnum == null || TextUtils.isEmpty(uid)) return;
        // Nothing is sent when the builder returns null for this sector, UID and password.
        byte[] nfcMifarePwdCmd = nfcProtocolCmdHeader.getMifare14443_ACheckPwd(nfc14443AMifareSectorEnum, uid, pwd);
        if (nfcMifarePwdCmd == null) return;
        // Sent under fixed index 0x09 with no observer registered, so no reply is matched back to
        // a caller.
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd((byte)0x09, nfcMifarePwdCmd));
    }

    /**
     * 创建 DataCallback 对象。
     *
     * @param listener  锁管理监听器，用于回调结果。
     * @param processor 数据处理器，用于处理接收到的数据包。
     * @return 返回一个 DataCallback 实例。
     */
    private DataCallback createDataCallback(MkdLockManagerListener listener,
                                            DataProcessor processor) {
        // Single construction point for response handlers built from a listener and a processor.
        return new DataCallback(listener, processor);
    }

    /**
     * 验证响应是否有效。
     *
     * @param data 接收到的数据。
     * @return 如果数据有效，返回 true；否则返回 false。
     */
    private boolean isValidResponse(String data) {
        // Valid means not the error payload and at least 10 hex characters, that is 5 bytes.
        return !ERROR_RESPONSE.equals(data) && data.length() >= 10;
    }

    /**
     * 通用异常处理方法。
     *
     * @param listener 锁管理监听器，用于回调结果。
     * @param e        异常对象。
     */
    private void handleException(MkdLockManagerListener listener, Exception e) {
        // Every processor exception reaches the listener as WriteDataFail. The exception message
        // only goes to the log.
        if (listener != null) {
            listener.onFailed(MkdLockResult.WriteDataFail);
        }
        MkdLog.e("Error occurred: " + e.getMessage());
    }

    /**
     * 注册数据服务观察者。
     *
     * @param indexByte 数据包索引。
     * @param callback  数据回调。
     * @param timeout   超时时间。
     * @param listener  锁管理监听器，用于回调结果。
     */
    private void registerObserver(byte indexByte, DataCallback callback, int timeout,
                                  MkdLockManagerListener listener) {
        // Wraps observer registration so that a registration exception reaches the listener as
        // WriteDataFail instead of propagating.
        try {
            dataService.registerObserver(String.valueOf(indexByte), callback, timeout);
        } catch (Exception e) {
            handleException(listener, e);
        }
    }

    /**
     * Releases both collaborators. The singleton itself is kept, so later calls reuse the same
     * instances.
     */
    public void release() {
        if (dataService != null) {
            dataService.release();
        }
        if (electronicKeyAdapter != null) {
            electronicKeyAdapter.release();
        }
    }

    /**
     * Caches only for PL56/FL23 serials and non-null maps, keyed by the current
     * LockConfig.LOCK_SN. A map from one lock never overwrites another lock's snapshot.
     */
    private void cachePl56Fl23Status(Map<String, String> data, String source) {
        if (!isPl56Fl23Lock() || data == null) {
            return;
        }
        Pl56Fl23StatusCache.getInstance().update(LockConfig.LOCK_SN, data);
        MkdLog.i(source + " pl56_status_cache"
                + ", lockSn=" + LockConfig.LOCK_SN
                + ", random=" + data.get("randomHex")
                + ", cryptoMode=" + data.get("communicationEncryptionMode")
                + "/" + data.get("communicationEncryptionModeName")
                + ", lockStatus=" + data.get("lockStatus")
                + ", nfcElectricity=" + data.get("nfcElectricity"));
    }

    /**
     * Encrypted open or close: validate the secret, check close eligibility, build and encrypt the
     * request, write it page by page from 0x14, wait, then poll until the lock replaces the
     * request with its response.
     */
    private void openClosePl56Fl23Secure(boolean unlockCmd, String password, String smSecret,
                                         MkdLockManagerProgressListener mkdLockOpenListener,
                                         Pl56Fl23StatusCache.Snapshot snapshot) {
        // The secret is masked before logging, so log output never carries it in full.
        if (!Pl56Fl23SecureLockCodec.isValidSmSecret(smSecret)) {
            MkdLog.e("pl56_secure_reader invalid key"
                    + ", action=" + secureActionDesc(unlockCmd)
                    + ", key=" + Pl56Fl23SecureLockCodec.maskSecret(smSecret));
            mkdLockOpenListener.onFailed(MkdLockResult.PasswordError);
            return;
        }
        // Closing uses the cached snapshot's status: the FL series needs "0" or "2", and PL56N
        // needs "0".
        if (!unlockCmd && !isAllowedCloseLockStatus(snapshot.getLockStatus())) {
            mkdLockOpenListener.onFailed(MkdLockResult.LOCK_STATUS_NOT_SUPPORT_OPERATION);
            return;
        }

        byte[] requestPlain;
        byte[] encryptedPayload;
        try {
            // The plain request combines the snapshot's random value, the password and the
            // direction, with 0 in the value field. An encoding or encryption rejection gives
            // CheckStatusFail.
            requestPlain = Pl56Fl23SecureLockCodec.buildPlainPayload(
                    snapshot.getRandomHex(),
                    password,
                    unlockCmd,
                    0);
            encryptedPayload = Pl56Fl23SecureLockCodec.encrypt(
                    requestPlain,
                    snapshot.getCryptoMode(),
                    smSecret);
        } catch (IllegalArgumentException e) {
            mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
            return;
        }
        // Kept so polling can tell an untouched request area (same cipher) from a lock response
        // (different cipher).
        String requestCipherHex = MkdNfcConvertUtils.bytes2HexString(encryptedPayload);
        MkdLog.i("pl56_secure_reader send"
                + ", action=" + secureActionDesc(unlockCmd)
                + ", mode=" + snapshot.getCryptoModeName()
                + ", random=" + snapshot.getRandomHex()
                + ", cipher=" + requestCipherHex
                + ", key=" + Pl56Fl23SecureLockCodec.maskSecret(smSecret));
        writePl56Fl23SecurePages(Pl56Fl23SecureLockCodec.splitToPageHex(encryptedPayload), 0,
                new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult mkdLockResult) {
                        mkdLockOpenListener.onFailed(mkdLockResult);
                    }

                    @Override
                    public void onSuccess(Map<String, String> data) {
                        // Waits the codec's initial delay before the first poll, giving the lock
                        // time to process the written pages.
                        sleepQuietly(Pl56Fl23SecureTiming.getInitialPollDelayMillis());
                        pollPl56Fl23SecureResponse(unlockCmd, snapshot, smSecret,
                                requestCipherHex, requestPlain, 0, mkdLockOpenListener);
                    }
                });
    }

    /**
     * Same exchange as the open/close path, with action 17 and the threshold in the value field.
     * Failures go to the threshold listener's onError.
     */
    private void executeReaderSecureThreshold(String password, int closeValue, String smSecret,
                                              Pl56Fl23StatusCache.Snapshot snapshot,
                                              OnConfigCloseThresholdListener listener) {
        byte[] requestPlain;
        byte[] encryptedPayload;
        try {
            requestPlain = Pl56Fl23SecureLockCodec.buildPlainPayload(
                    snapshot.getRandomHex(),
                    password,
                    17,
                    closeValue);
            encryptedPayload = Pl56Fl23SecureLockCodec.encrypt(
                    requestPlain,
                    snapshot.getCryptoMode(),
                    smSecret);
        } catch (IllegalArgumentException e) {
            notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
            return;
        }
        String requestCipherHex = MkdNfcConvertUtils.bytes2HexString(encryptedPayload);
        MkdLog.i("pl56_secure_reader threshold send"
                + ", mode=" + snapshot.getCryptoModeName()
                + ", random=" + snapshot.getRandomHex()
                + ", threshold=" + closeValue
                + ", cipher=" + requestCipherHex
                + ", key=" + Pl56Fl23SecureLockCodec.maskSecret(smSecret));
        writePl56Fl23SecurePages(Pl56Fl23SecureLockCodec.splitToPageHex(encryptedPayload), 0,
                new MkdLockManagerListener() {
                    @Override
                    public void onFailed(MkdLockResult mkdLockResult) {
                        notifyThresholdError(listener, mkdLockResult);
                    }

                    @Override
                    public void onSuccess(Map<String, String> data) {
                        sleepQuietly(Pl56Fl23SecureTiming.getInitialPollDelayMillis());
                        pollPl56Fl23ThresholdResponse(snapshot, smSecret, closeValue,
                                requestCipherHex, 0, listener);
                    }
                });
    }

    /**
     * Writes one page per call and recurses only after the codec accepts the acknowledgement, so
     * the pages arrive in order. After the last page it reports onSuccess(null).
     */
    private void writePl56Fl23SecurePages(String[] pageHexList, int index,
                                          MkdLockManagerListener listener) {
        if (index >= pageHexList.length) {
            listener.onSuccess(null);
            return;
        }
        // Page number is the start page plus the index, as two uppercase hex digits. Index 2
        // writes page "16".
        final String page = String.format("%02X", PL56_FL23_SECURE_START_PAGE + index);
        writeNfcAppointPieceData(page, pageHexList[index], new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                listener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String writeResult = data == null ? null : data.get("write");
                MkdLog.i("pl56_secure_reader write page"
                        + ", page=" + page
                        + ", resp=" + writeResult);
                // A reply of "FFFF" means the tag was lost and takes priority over the
                // acknowledgement check.
                if ("FFFF".equalsIgnoreCase(writeResult)) {
                    listener.onFailed(MkdLockResult.TAG_LOST);
                    return;
                }
                if (!Pl56Fl23SecureLockCodec.isReaderWriteAckSuccess(writeResult)) {
                    listener.onFailed(MkdLockResult.WriteDataFail);
                    return;
                }
                writePl56Fl23SecurePages(pageHexList, index + 1, listener);
            }
        });
    }

    /**
     * Each poll reads the whole secure area. A successful decision reports the requested direction
     * as lockStatus and then charges the lock before final success.
     */
    private void pollPl56Fl23SecureResponse(boolean unlockCmd,
                                            Pl56Fl23StatusCache.Snapshot snapshot,
                                            String smSecret,
                                            String requestCipherHex,
                                            byte[] requestPlain,
                                            int pollCount,
                                            MkdLockManagerProgressListener mkdLockOpenListener) {
        // After 25 unanswered polls the exchange ends with CheckStatusFail.
        if (pollCount >= PL56_FL23_SECURE_POLL_MAX_TIMES) {
            mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
            return;
        }
        readPl56Fl23SecureArea(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                mkdLockOpenListener.onFailed(mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String readCipherHex = data == null ? null : data.get("read");
                MkdLog.i("pl56_secure_reader poll"
                        + ", action=" + secureActionDesc(unlockCmd)
                        + ", count=" + (pollCount + 1)
                        + ", cipher=" + readCipherHex);
                // 读回的仍是请求密文，说明锁端尚未响应
                if (requestCipherHex.equalsIgnoreCase(readCipherHex)) {
                    // The lock has not replied yet, so the same request is polled again after 200
                    // ms with the count raised by one.
                    sleepQuietly(200);
                    pollPl56Fl23SecureResponse(unlockCmd, snapshot, smSecret,
                            requestCipherHex, requestPlain, pollCount + 1, mkdLockOpenListener);
                    return;
                }

                // A response must decode to exactly 16 bytes; any other size is WriteDataFail.
                byte[] responseEncrypted = MkdNfcConvertUtils.hexString2Bytes(readCipherHex);
                if (responseEncrypted == null || responseEncrypted.length != 16) {
                    mkdLockOpenListener.onFailed(MkdLockResult.WriteDataFail);
                    return;
                }
                byte[] responsePlain;
                try {
                    responsePlain = Pl56Fl23SecureLockCodec.decrypt(
                            responseEncrypted,
                            snapshot.getCryptoMode(),
                            smSecret);
                } catch (IllegalArgumentException e) {
                    mkdLockOpenListener.onFailed(MkdLockResult.CheckStatusFail);
                    return;
                }
                MkdLog.i("pl56_secure_reader response"
                        + ", responsePlain=" + MkdNfcConvertUtils.bytes2HexString(responsePlain));
                // The decrypted response is judged by the response gate; a FAIL decision passes on
                // the gate's own failure code.
                Pl56Fl23SecureResponseGate.Decision decision =
                        Pl56Fl23SecureResponseGate.resolve(responsePlain);
                if (decision.getNextStep() == Pl56Fl23SecureResponseGate.NextStep.FAIL) {
                    mkdLockOpenListener.onFailed(decision.getFailure());
                    return;
                }
                MkdLog.i("pl56_secure_reader response accepted"
                        + ", action=" + secureActionDesc(unlockCmd)
                        + ", mode=" + snapshot.getCryptoModeName()
                        + ", random=" + snapshot.getRandomHex()
                        + ", resultM0=" + (responsePlain[0] & 0xFF));
                Map<String, String> result = new HashMap<>();
                // lockStatus comes from the requested direction, not from a fresh read: open
                // reports "1" and close reports "0".
                result.put("lockStatus", unlockCmd ? "1" : "0");
                chargeAfterPl56Fl23SecureResponse(unlockCmd, result, mkdLockOpenListener);
            }
        });
    }

    /**
     * Same polling as the open/close path for the threshold exchange. On acceptance the lock is
     * charged before the threshold is reported as set.
     */
    private void pollPl56Fl23ThresholdResponse(Pl56Fl23StatusCache.Snapshot snapshot,
                                               String smSecret,
                                               int closeValue,
                                               String requestCipherHex,
                                               int pollCount,
                                               OnConfigCloseThresholdListener listener) {
        if (pollCount >= PL56_FL23_SECURE_POLL_MAX_TIMES) {
            notifyThresholdError(listener, MkdLockResult.CheckStatusFail);
            return;
        }
        readPl56Fl23SecureArea(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                notifyThresholdError(listener, mkdLockResult);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                String readCipherHex = data == null ? null : data.get("read");
                if (requestCipherHex.equalsIgnoreCase(readCipherHex)) {
                    sleepQuietly(200);
                    pollPl56Fl23ThresholdResponse(snapshot, smSecret, closeValue,
                            requestCipherHex, pollCount + 1, listener);
                    return;
                }
                byte[] responseEncrypted = MkdNfcConvertUtils.hexString2Bytes(readCipherHex);
                if (responseEncrypted == null || responseEncrypted.length != 16) {
                    notifyThresholdError(listener, MkdLockResult.WriteDataFail);
                    return;
                }
                byte[] responsePlain;
                try {
                    responsePlain = Pl56Fl23SecureLockCodec.decrypt(
                            responseEncrypted,
                            snapshot.getCryptoMode(),
                            smSecret);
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
                MkdLog.i("pl56_secure_reader threshold response accepted"
                        + ", mode=" + snapshot.getCryptoModeName()
                        + ", random=" + snapshot.getRandomHex()
                        + ", threshold=" + closeValue
                        + ", resultM0=" + (responsePlain[0] & 0xFF));
                // Success is reported only after charging completes, through
                // chargeAfterPl56Fl23SecureThreshold.
                chargeAfterPl56Fl23SecureThreshold(closeValue, listener);
            }
        });
    }

    /**
     * Charges with up to 200 new-protocol polls. The caller gets progress updates and, after
     * charging, the direction-derived result map rather than the charge reading.
     */
    private void chargeAfterPl56Fl23SecureResponse(boolean unlockCmd,
                                                   Map<String, String> resultData,
                                                   MkdLockManagerProgressListener mkdLockOpenListener) {
        chargeTimes = 200;
        MkdLog.i("pl56_secure_reader charge start"
                + ", action=" + secureActionDesc(unlockCmd)
                + ", deviceMv=" + LockConfig.deviceMV);
        checkElectricityAndChargeNew(new MkdLockManagerProgressListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                MkdLog.e("pl56_secure_reader charge failed"
                        + ", action=" + secureActionDesc(unlockCmd)
                        + ", reason=" + mkdLockResult.getValue());
                mkdLockOpenListener.onFailed(mkdLockResult);
            }

            @Override
            public void onChargeProgress(int progress) {
                mkdLockOpenListener.onChargeProgress(progress);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                MkdLog.i("pl56_secure_reader charge complete"
                        + ", action=" + secureActionDesc(unlockCmd)
                        + ", nfcElectricity=" + data.get("nfcElectricity"));
                mkdLockOpenListener.onSuccess(resultData);
            }
        });
    }

    /**
     * Charges after a threshold change. Progress only goes to the log, since the threshold
     * listener has no progress callback.
     */
    private void chargeAfterPl56Fl23SecureThreshold(int closeValue,
                                                    OnConfigCloseThresholdListener listener) {
        chargeTimes = 200;
        MkdLog.i("pl56_secure_reader threshold charge start"
                + ", threshold=" + closeValue
                + ", deviceMv=" + LockConfig.deviceMV);
        checkElectricityAndChargeNew(new MkdLockManagerProgressListener() {
            @Override
            public void onFailed(MkdLockResult mkdLockResult) {
                MkdLog.e("pl56_secure_reader threshold charge failed"
                        + ", threshold=" + closeValue
                        + ", reason=" + mkdLockResult.getValue());
                notifyThresholdError(listener, mkdLockResult);
            }

            @Override
            public void onChargeProgress(int progress) {
                MkdLog.i("pl56_secure_reader threshold charge progress=" + progress);
            }

            @Override
            public void onSuccess(Map<String, String> data) {
                MkdLog.i("pl56_secure_reader threshold charge complete"
                        + ", threshold=" + closeValue
                        + ", nfcElectricity=" + data.get("nfcElectricity"));
                if (listener != null) {
                    listener.onConfigCloseThreshold(true, closeValue);
                }
            }
        });
    }

    /**
     * Reads the secure area from page 14. Passing 3 straight to the builder equals a length of 4
     * through readNfcAppointPieceData.
     */
    private void readPl56Fl23SecureArea(MkdLockManagerListener mkdLockManagerListener) {
        byte indexByte = getPackageIndex();
        DataCallback callback = createDataCallback(mkdLockManagerListener, new DataProcessor() {
            @Override
            public Map<String, String> process(DataService.DataWithIdentifier dataWithIdentifier) {
                String data = dataWithIdentifier.getData();
                // "FFFF" is checked before the error payload, so a lost tag gives TAG_LOST rather
                // than NEED_CONNECT_NFC.
                if ("FFFF".equals(data)) {
                    mkdLockManagerListener.onFailed(MkdLockResult.TAG_LOST);
                    return null;
                }
                if (ERROR_RESPONSE.equals(data) || data.length() < 2) {
                    mkdLockManagerListener.onFailed(MkdLockResult.NEED_CONNECT_NFC);
                    return null;
                }
                Map<String, String> result = new HashMap<>();
                // The first byte, two hex characters, is dropped and the remaining hex is what the
                // poll compares with the request cipher.
                result.put("read", data.substring(2));
                return result;
            }
        });
        dataService.registerObserver(String.valueOf(indexByte), callback, TIMEOUT);
        MkdBleHelper.getInstance().writeData(ReaderWriteCmdUtils.getOperationLockCmd(
                indexByte,
                nfcProtocolCmdHeader.getReaderDataByAppointPieceCmd("14", 3)));
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, unlike the other sleeps in this class that swallow the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The FL-series rule is tested before the PL56N rule; other prefixes are never allowed to
     * close through the secure path.
     */
    private boolean isAllowedCloseLockStatus(String status) {
        if (TextUtils.isEmpty(status)) {
            return false;
        }
        if (LockConfig.isFlSeries(LockConfig.LOCK_SN)) {
            return "0".equals(status) || "2".equals(status);
        }
        if (LockConfig.LOCK_SN.startsWith("PL56N")) {
            return "0".equals(status);
        }
        return false;
    }

    /**
     * Caches the fresh status, then reads it back. The result is null when nothing was cached for
     * this SN, for example a null map or a non-PL56/FL23 serial.
     */
    private Pl56Fl23StatusCache.Snapshot requirePl56Fl23Snapshot(Map<String, String> data) {
        cachePl56Fl23Status(data, "reader_operation_status");
        return Pl56Fl23StatusCache.getInstance().get(LockConfig.LOCK_SN);
    }

    /**
     * Label used only in log lines.
     */
    private String secureActionDesc(boolean unlockCmd) {
        return unlockCmd ? "OPEN" : "CLOSE";
    }

    /**
     * Errors are reported as the result's key and value through onError. A null listener is
     * ignored.
     */
    private void notifyThresholdError(OnConfigCloseThresholdListener listener,
                                      MkdLockResult result) {
        if (listener != null) {
            listener.onError(result.getKey(), result.getValue());
        }
    }
}
