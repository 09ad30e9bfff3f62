/*
 * Drives the HNTT lock's BLE exchange through one shared instance: caller requests become
 * packetized write actions, and device notifications become results. A call such as startOpenLock
 * or negotiateKey builds an HnttSession, resets the packet reassembler and returns the session's
 * first negotiation writes. onNotify then reassembles incoming packets into frames and feeds
 * negotiation frames (commands 0x14 to 0x17) to the session; once the session is ready, it sends
 * the open/close command unless negotiateKey set keyNegotiationOnly. Other commands are matched by
 * code and decoded by per-command handlers, which use either the negotiated communication key or
 * the root key stored by readLockInfo or initLock. The session, pending request, digital key and
 * root key are instance state shared across calls, so a ready session lets later opens skip
 * negotiation until negotiateKey or reset() replaces it.
 */
package com.milalia.mkdkeruiaitelockunilib.protocol.hntt;

import android.util.Log;

import com.milalia.mkdkeruiaitelockunilib.entity.HnttDeviceLog;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttDigitalKeyPlain;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttLockDetail;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttLockInfo;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttOpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.KeRuiAiTeLockType;
import com.milalia.mkdkeruiaitelockunilib.entity.OpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.ProtocolAction;
import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;
import com.milalia.mkdkeruiaitelockunilib.protocol.BleLockProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HNTT 蓝牙门锁协议Handler — 单例
 *
 * ⚠️ 重要安全设计：
 *   - keyNegotiationOnly 标志防止协商完成后自动发送 CMD3（必须使用最新 digitalKey）
 *   - 已就绪的 Session 被缓存复用，不需重复协商
 *   - CMD3 前置条件：digitalKey != null && session.isReady()，任一不满足则拒绝发送
 */
public class HnttLockProtocol implements BleLockProtocol {

    // ===== 单例实现 =====

    /** 单例实例 */
    public static final HnttLockProtocol INSTANCE = new HnttLockProtocol();

    private static final String TAG = "HnttLockProtocol";

    // ==================== 操作类型常量 ====================

    /** 操作码：开锁 */
    private static final int OPERATION_OPEN = 1;
    /** 操作码：关锁 */
    private static final int OPERATION_CLOSE = 2;

    // ==================== CMD 码常量 ====================

    /** CMD 1：读锁信息 */
    private static final int CMD_READ_LOCK_INFO = 1;
    /** CMD 2：初始化锁 */
    private static final int CMD_INIT_LOCK = 2;
    /** CMD 3：开/关锁 */
    private static final int CMD_OPEN_CLOSE = 3;
    /** CMD 4：日志上传 */
    private static final int CMD_LOG_UPLOAD = 4;
    /** CMD 8：查锁详情 */
    private static final int CMD_READ_LOCK_DETAIL = 8;
    /** CMD 9：校时 */
    private static final int CMD_SYNC_TIME = 9;

    // ==================== 实例字段 ====================

    /** 协商会话 */
    private HnttSession session;

    /** 组包器 */
    private final HnttPacketCodec packetCodec = new HnttPacketCodec();

    /** 待处理的开关门请求 */
    private OpenLockRequest pendingOpenLockRequest;

    /** 待发送的数字钥匙串（用户传入或本地生成） */
    private byte[] pendingDigitalKey;

    /** 待处理的 rootKey（用于 CMD1/CMD2 加解密） */
    private String pendingRootKey;

    /** 设备日志回调监听器 */
    private DeviceLogListener deviceLogListener;

    /**
     * 仅协商标志：为 true 时协商完成后不自动发送 CMD3
     * 由 negotiateKey() 方法设置，startOpenLock() 或 reset() 时清除
     */
    private boolean keyNegotiationOnly;

    /** 私有构造器，防止外部实例化 */
    private HnttLockProtocol() {
    }

    // ==================== 公共方法：数字钥匙生成 ====================

    /**
     * 生成数字钥匙
     * 拼接 {用户ID(4B)} + {锁ID(8B)} + {授权开始时间(14B)} + {授权结束时间(14B)} + {添加时间(14B)} = 54B
     * 使用 initialKey 做 DES 加密后返回 hex 字符串
     *
     * @param userId        用户ID
     * @param lockId        锁ID（16位hex字符串，null则按全0处理）
     * @param authStartTime 授权开始时间（YYYYMMDDHHMMSS）
     * @param authEndTime   授权结束时间（YYYYMMDDHHMMSS）
     * @param addTime       添加时间（YYYYMMDDHHMMSS）
     * @param initialKey    初始密钥（用于DES加密）
     * @return 数字钥匙串的 hex 字符串
     */
    public String generateDigitalKey(int userId, String lockId,
                                     String authStartTime, String authEndTime,
                                     String addTime, String initialKey) {
        // Builds the same 54-byte record as buildDigitalKeyFromPlain, but takes the lock ID as a
        // hex string rather than a long and returns hex instead of bytes; nothing here is caught,
        // so exceptions thrown while building the record reach the caller.
        Log.d(TAG, "generateDigitalKey: userId=" + userId
                + ", lockId=" + lockId
                + ", initialKey=" + maskKey(initialKey));

        // 1. 构造用户ID(4字节, 大端序)
        byte[] userIdBytes = new byte[4];
        // Big-endian split: userId 0x01020304 gives bytes 01 02 03 04, and a negative ID keeps its
        // two's-complement bytes, e.g. -1 gives FF FF FF FF.
        userIdBytes[0] = (byte) ((userId >> 24) & 0xFF);
        userIdBytes[1] = (byte) ((userId >> 16) & 0xFF);
        userIdBytes[2] = (byte) ((userId >> 8) & 0xFF);
        userIdBytes[3] = (byte) (userId & 0xFF);

        // 2. 构造锁ID(8字节)
        byte[] lockIdBytes = hexToBytes(lockId != null ? lockId : "0000000000000000");

        // 3. 构造时间字段（ASCII 字符串 14 字节）
        String startStr = authStartTime != null ? authStartTime : "00000000000000";
        String endStr = authEndTime != null ? authEndTime : "00000000000000";
        String addStr = addTime != null ? addTime : "00000000000000";

        // 4. 拼接数字钥匙串: userId(4) + lockId(8) + startTime(14) + endTime(14) + addTime(14) = 54B
        byte[] digitalKeySerial = new byte[54];
        // Offsets 0, 4, 12, 26 and 40 each start where the previous field ends: 4+8=12, 12+14=26,
        // 26+14=40, 40+14=54.
        System.arraycopy(userIdBytes, 0, digitalKeySerial, 0, 4);
        // hexToBytes returns at least 8 bytes, so copying min(8, length) bytes fills the whole
        // lock-ID slot; digits past the sixteenth are dropped, and a short string leaves trailing
        // zeros, e.g. "0A1" gives 0A 10 then six zero bytes.
        System.arraycopy(lockIdBytes, 0, digitalKeySerial, 4, Math.min(8, lockIdBytes.length));
        // Each time string must encode to at least 14 UTF-8 bytes or System.arraycopy throws
        // IndexOutOfBoundsException; only the first 14 bytes are copied, so a longer string is
        // cut.
        System.arraycopy(startStr.getBytes(StandardCharsets.UTF_8), 0, digitalKeySerial, 12, 14);
        System.arraycopy(endStr.getBytes(StandardCharsets.UTF_8), 0, digitalKeySerial, 26, 14);
        System.arraycopy(addStr.getBytes(StandardCharsets.UTF_8), 0, digitalKeySerial, 40, 14);
        Log.d(TAG, "generateDigitalKey: plainHex=" + bytesToHex(digitalKeySerial)
                + ", plainLen=" + digitalKeySerial.length);

        // 5. 使用 initialKey DES 加密
        byte[] encrypted = HnttDesCipher.encrypt(digitalKeySerial, resolveKeyBytes(initialKey, null));

        // bytesToHex maps a null or empty cipher result to the empty string, so a failed
        // encryption comes back as "" rather than null.
        String encryptedHex = bytesToHex(encrypted);
        Log.d(TAG, "generateDigitalKey: encryptedHex=" + maskKey(encryptedHex)
                + ", encryptedLen=" + (encrypted != null ? encrypted.length : 0));

        return encryptedHex;
    }

    // ==================== 公共方法：密钥协商 ====================

    /**
     * 执行密钥协商（仅协商模式，不发 CMD3）
     * 启动密钥协商流程，协商完成后会话缓存，但不会发送开关门指令。
     * 适用于 App 需要提前建立通信密钥但不立即执行开关门操作的场景。
     *
     * ⚠ 注意：协商完成后会设置 keyNegotiationOnly 标志，
     * 阻止 CMD3 自动发送，必须后续调用 startOpenLock() 才能发送开关门指令，
     * 确保使用最新的 digitalKey！
     *
     * @param initialKey 初始密钥
     * @param rootKey    根密钥（为空时使用默认值 TTMJ_123）
     * @return ProtocolAction，包含协商所需的 BLE 写入指令
     */
    public ProtocolAction negotiateKey(String initialKey, String rootKey) {
        Log.d(TAG, "negotiateKey: keyNegotiationOnly=true"
                + ", initialKey=" + maskKey(initialKey)
                + ", rootKey=" + maskKey(rootKey));

        // 标记为仅协商模式，防止 CMD3 自动发送
        keyNegotiationOnly = true;
        // Clearing the request and digital key makes buildAndSendCmd3 refuse to send until
        // startOpenLock supplies a fresh key.
        pendingOpenLockRequest = null;
        pendingDigitalKey = null;

        // 解析 rootKey，空则用默认值
        String actualRootKey = (rootKey != null && !rootKey.isEmpty()) ? rootKey : "TTMJ_123";

        // 创建会话并设置为仅协商模式
        session = new HnttSession(initialKey, actualRootKey);
        // Unlike startOpenLock, this path rebuilds the session even when a ready one exists, so
        // any cached communication key is dropped and a full negotiation runs.
        session.setNegotiationOnly(true);
        // The reassembler is reset together with the new session so that reassembly of
        // notifications starts fresh for this negotiation.
        packetCodec.reset();

        // The session supplies whole frames; packetizeAction splits each with
        // HnttPacketCodec.packetize before they are returned for writing.
        ProtocolAction action = session.startNegotiation();

        Log.d(TAG, "negotiateKey: started, state=" + session.getState());

        return packetizeAction(action);
    }

    /**
     * 获取当前协商后的通信密钥
     * 仅在协商已完成（session.isReady() == true）时返回有效值。
     *
     * @return 通信会话密钥，未就绪时返回 null
     */
    public byte[] getCommunicationKey() {
        // A key is read from the session only when isReady() is true, so callers never get the key
        // of a negotiation still in progress or one that failed.
        byte[] key = (session != null && session.isReady())
                ? session.getCommunicationKey()
                : null;
        Log.d(TAG, "getCommunicationKey: " + (key != null ? "present" : "null"));
        return key;
    }

    /**
     * 检查是否有可用的已协商会话（READY 状态）
     *
     * @return true 表示存在就绪的通信密钥
     */
    public boolean hasReadySession() {
        boolean ready = session != null && session.isReady();
        Log.d(TAG, "hasReadySession: " + ready);
        return ready;
    }

    // ==================== 公共方法：设置设备日志监听器 ====================

    /**
     * 设置设备日志监听器
     * 监听由门锁主动推送的操作日志（CMD4）
     *
     * @param listener 设备日志监听器
     */
    public void setDeviceLogListener(DeviceLogListener listener) {
        // Only one listener is kept: a new call replaces the old one, and with null set
        // handleCmd4Log still parses the log and builds the ACK.
        this.deviceLogListener = listener;
    }

    // ==================== BleLockProtocol 接口实现 ====================

    @Override
    public KeRuiAiTeLockType getType() {
        return KeRuiAiTeLockType.HNTT;
    }

    @Override
    public boolean matches(String broadcastName) {
        // Which advertised names count as HNTT is decided entirely by KeRuiAiTeLockType.resolve.
        return KeRuiAiTeLockType.resolve(broadcastName) == KeRuiAiTeLockType.HNTT;
    }

    @Override
    public ProtocolAction startOpenLock(OpenLockRequest request) {
        // 清除仅协商标志，允许 CMD3 自动发送
        keyNegotiationOnly = false;
        // The request is stored before validation and keyNegotiationOnly is already cleared, so
        // even a rejected call replaces the previous pending request.
        this.pendingOpenLockRequest = request;

        HnttOpenLockRequest hnttReq = request != null
                ? request.getHnttRequest() : null;

        // What counts as valid is decided by HnttOpenLockRequest.isValid; code 9 marks a parameter
        // error here.
        if (hnttReq == null || !hnttReq.isValid()) {
            Log.e(TAG, "startOpenLock: invalid request, hnttReq="
                    + (hnttReq != null ? "userId=" + hnttReq.getUserId() : "null"));
            return ProtocolAction.error(
                    new ResultEntity(9,
                            "HNTT参数错误：缺少 digitalKey/plain 或 initialKey 或 userId"),
                    new IllegalArgumentException("invalid HnttOpenLockRequest"));
        }

        // 解析 digitalKey：用户直接传入 > 本地生成
        byte[] digitalKey = resolveDigitalKey(hnttReq);
        // Stored even when null, so a failed resolution also clears any key from an earlier
        // request; buildAndSendCmd3 refuses to send while it is null.
        pendingDigitalKey = digitalKey;
        if (digitalKey == null || digitalKey.length == 0) {
            Log.e(TAG, "startOpenLock: digitalKey generation failed");
            return ProtocolAction.error(
                    new ResultEntity(11,
                            "加密失败：无法生成数字钥匙串"),
                    new IllegalStateException("digitalKey generation failed"));
        }

        Log.d(TAG, "startOpenLock: digitalKey ready, len=" + digitalKey.length
                + ", userId=" + hnttReq.getUserId());

        // 快速路径：如果会话已就绪，跳过协商直接发 CMD3
        if (hasReadySession()) {
            // A ready session from an earlier negotiateKey or open/close is reused, so this
            // request's rootKey is ignored and its initialKey serves only to build a digital key
            // from plain fields.
            Log.d(TAG, "startOpenLock: session already READY, skip negotiation → cmd3");
            return buildAndSendCmd3();
        }

        // 重建协商会话
        String rootKey = hnttReq.getRootKey() != null ? hnttReq.getRootKey() : "TTMJ_123";
        // A null rootKey falls back to the default string, while an empty one is passed through;
        // negotiateKey treats both as missing.
        session = new HnttSession(hnttReq.getInitialKey(), rootKey);
        packetCodec.reset();

        Log.d(TAG, "startOpenLock: starting key negotiation, rootKey=" + maskKey(rootKey));

        // 如果 session 未就绪，启动密钥协商；协商完成后 onNotify 中自动发 CMD3
        ProtocolAction negotiationAction = session.startNegotiation();
        // keyNegotiationOnly is false here, so when the session turns ready onNotify returns the
        // last negotiation writes and the CMD3 packets together.
        return packetizeAction(negotiationAction);
    }

    @Override
    public ProtocolAction onNotify(byte[] raw) {
        // Empty input yields no action and never reaches the reassembler.
        if (raw == null || raw.length == 0) return ProtocolAction.none();

        Log.d(TAG, "onNotify: rawLen=" + raw.length);

        // 1. 拆包
        byte[] frame = packetCodec.feedPacket(raw);
        // A null frame means the reassembler is still collecting packets; its buffered bytes stay
        // in packetCodec between calls.
        if (frame == null) {
            Log.d(TAG, "onNotify: waiting for more packets");
            return ProtocolAction.none();
        }

        // 2. 解码帧
        HnttFrameCodec.DecodeResult decoded = HnttFrameCodec.decode(frame);
        // An undecodable frame is dropped with an empty action, not an error, so the caller simply
        // keeps waiting.
        if (!decoded.isSuccess()) {
            Log.w(TAG, "onNotify: frame decode failed: " + decoded.getError());
            return ProtocolAction.none();
        }

        int cmd = decoded.getCmd();
        byte[] vBytes = decoded.getV();

        Log.d(TAG, "onNotify: decoded cmd=0x" + Integer.toHexString(cmd)
                + " (dec=" + cmd + "), vLen=" + (vBytes != null ? vBytes.length : 0)
                + ", sessionState=" + (session != null ? session.getState() : "null")
                + ", keyNegOnly=" + keyNegotiationOnly);

        // 3. 协商帧（CMD20/21/22/23）分发到 session
        if (session != null && !session.isReady() && !session.isFailed()
                && (cmd >= 0x14 && cmd <= 0x17)) {
            // Codes 0x14 to 0x17 (20 to 23) reach the session only while it is neither ready nor
            // failed; after that they match none of the checks below and return no action.
            ProtocolAction sessionAction = session.onNotify(cmd, vBytes);
            Log.d(TAG, "onNotify: session.onNotify done, newState=" + session.getState());

            // 协商完成后自动发送 CMD3（除非处于仅协商模式）
            if (session.isReady() && !keyNegotiationOnly) {
                // The merged list holds the session's writes first and the CMD3 packets after, so
                // the device receives the end of negotiation before the command; an error from
                // buildAndSendCmd3 takes precedence in mergeActions.
                Log.d(TAG, "onNotify: session READY, auto-building cmd3");
                ProtocolAction cmd3Action = buildAndSendCmd3();
                // CMD3 arrives already packetized; only the session's frames are cut here.
                return mergeActions(packetizeAction(sessionAction), cmd3Action);
            }

            // Negotiation is still running, or negotiateKey set negotiation-only mode; either way
            // only the session's writes go out, and CMD3 waits for startOpenLock.
            return packetizeAction(sessionAction);
        }

        // 4. 应用层帧处理（CMD3 响应 / CMD4 日志）
        if (cmd == CMD_OPEN_CLOSE && session != null && session.isReady()) {
            // A CMD3 frame counts as an open/close reply only while the session is ready;
            // otherwise it matches no other code and yields no action.
            Log.d(TAG, "onNotify: cmd3 response");
            return handleCmd3Response(vBytes);
        }

        // Log pushes are routed in any session state; handleCmd4Log itself drops them when no
        // ready session exists.
        if (cmd == CMD_LOG_UPLOAD) {
            Log.d(TAG, "onNotify: cmd4 device log, vLen=" + (vBytes != null ? vBytes.length : 0));
            return handleCmd4Log(vBytes);
        }

        // 8. CMD8 查锁详情响应
        if (cmd == CMD_READ_LOCK_DETAIL) {
            // CMD8, CMD2 and CMD1 replies are routed regardless of session state, since they use
            // either no key or the stored root key.
            Log.d(TAG, "onNotify: cmd8 lock detail response");
            return handleCmd8Response(vBytes);
        }

        // 4.5 CMD2 初始化锁响应
        if (cmd == CMD_INIT_LOCK) {
            Log.d(TAG, "onNotify: cmd2 init lock response");
            return handleCmd2Response(vBytes);
        }

        // 4.6 CMD1 读锁信息响应
        if (cmd == CMD_READ_LOCK_INFO) {
            Log.d(TAG, "onNotify: cmd1 lock info response");
            return handleCmd1Response(vBytes);
        }

        // 4.7 CMD9 校时响应
        if (cmd == CMD_SYNC_TIME) {
            Log.d(TAG, "onNotify: cmd9 sync time response");
            return handleCmd9Response(vBytes);
        }

        // Any other code is logged and ignored. This includes negotiation codes that arrive after
        // the session is ready or failed.
        Log.d(TAG, "onNotify: unhandled cmd=0x" + Integer.toHexString(cmd));
        return ProtocolAction.none();
    }

    // ==================== 公共方法：外部读锁信息 ====================

    /**
     * 读取锁信息（CMD1）
     * 发送 CMD1 指令到设备，使用 rootKey 加密 8B 零值，返回锁的基本信息
     * （锁 ID、锁状态、安装状态、系统时间）。
     *
     * @param rootKey 根密钥（8B），用于加密 CMD1 请求
     * @return ProtocolAction 包含分包后的发送指令，等待通知响应
     */
    public ProtocolAction readLockInfo(String rootKey) {
        Log.d(TAG, "readLockInfo: rootKey=" + maskKey(rootKey));
        // Stored as given, not resolved, so handleCmd1Response can derive the same 8 key bytes
        // again, including the default when it is null or empty.
        pendingRootKey = rootKey;

        // Null or empty falls back to the default string, which resolveKeyBytes then cuts or
        // zero-pads to 8 bytes.
        byte[] rootKeyBytes = resolveKeyBytes(rootKey, "TTMJ_123");
        // The request body is eight zero bytes enciphered under the root key; the reply is
        // decrypted later with the same key.
        byte[] zeros = new byte[8];
        byte[] encrypted = HnttDesCipher.encrypt(zeros, rootKeyBytes);
        // Code 11 is the encryption-failure code used throughout this class.
        if (encrypted == null) {
            return ProtocolAction.error(
                    new ResultEntity(11, "加密失败"), null);
        }

        byte[] frame = HnttFrameCodec.encode(CMD_READ_LOCK_INFO, encrypted);
        return ProtocolAction.writeAndWait(packetizeFrame(frame));
    }

    // ==================== 公共方法：初始化锁（CMD2） ====================

    /**
     * 初始化锁（CMD2）
     * 发送 CMD2 指令到设备，使用 rootKey 加密 {initialKey(8B) + extra(2B)}。
     *
     * @param rootKey     根密钥（8B），用于加密 CMD2 请求
     * @param initialKey  初始密钥字符串（将转换为 8B 字节）
     * @param extraBytes  额外 2 字节数据，为 null 时使用 [0x00, 0x00]
     * @return ProtocolAction 包含分包后的发送指令，等待通知响应
     */
    public ProtocolAction initLock(String rootKey, String initialKey, byte[] extraBytes) {
        Log.d(TAG, "initLock: rootKey=" + maskKey(rootKey)
                + ", initialKey=" + maskKey(initialKey));
        // pendingRootKey is shared with readLockInfo, so if both are issued before either reply
        // arrives, only the later root key is left for decrypting replies.
        pendingRootKey = rootKey;

        // 1. 解析密钥字节
        byte[] rootKeyBytes = resolveKeyBytes(rootKey, "TTMJ_123");
        // Unlike the root key, initialKey has no default: null or empty makes resolveKeyBytes
        // return null, and the call fails with code 11 before anything is sent.
        byte[] initialKeyBytes = resolveKeyBytes(initialKey, null);
        if (initialKeyBytes == null) {
            return ProtocolAction.error(
                    new ResultEntity(11, "加密失败"), null);
        }

        // 2. extra 默认 [0x00, 0x00]
        if (extraBytes == null) {
            extraBytes = new byte[]{0x00, 0x00};
        }

        // 3. 拼明文 V: initialKey(8B) + extra(2B) = 10B
        byte[] vPlain = new byte[10];
        // resolveKeyBytes always yields 8 bytes here, so the whole key fills V[0..7]; extra bytes
        // past two are ignored, and a one-byte extra leaves V[9] zero.
        System.arraycopy(initialKeyBytes, 0, vPlain, 0,
                Math.min(8, initialKeyBytes.length));
        System.arraycopy(extraBytes, 0, vPlain, 8,
                Math.min(2, extraBytes.length));

        // 4. 用 rootKey 加密 V
        byte[] encryptedV = HnttDesCipher.encrypt(vPlain, rootKeyBytes);
        if (encryptedV == null) {
            return ProtocolAction.error(
                    new ResultEntity(11, "加密失败"), null);
        }

        // 5. 编码帧 → 拆包
        byte[] frame = HnttFrameCodec.encode(CMD_INIT_LOCK, encryptedV);
        return ProtocolAction.writeAndWait(packetizeFrame(frame));
    }

    // ==================== 公共方法：查锁详情（CMD8） ====================

    /**
     * 读取锁详情（CMD8）
     * 发送 CMD8 指令（无参数），设备返回锁扩展信息，包含：
     * - lockId(8B)：锁唯一 ID
     * - vendorId(1B)：厂商 ID
     * - hardwareVersion(2B)：硬件版本
     * - softwareVersion(2B)：软件版本
     * - encryptType(1B)：加密算法类型
     *
     * @return ProtocolAction 包含分包后的发送指令，等待通知响应
     */
    public ProtocolAction readLockDetail() {
        Log.d(TAG, "readLockDetail");

        // CMD8 carries an empty V with no encryption, so it needs neither a session nor a root
        // key.
        byte[] frame = HnttFrameCodec.encode(CMD_READ_LOCK_DETAIL, new byte[0]);

        return ProtocolAction.writeAndWait(packetizeFrame(frame));
    }

    // ==================== 公共方法：校时（CMD9） ====================

    /**
     * 同步锁端时间（CMD9）
     * 使用 session 协商的通信密钥（非 rootKey），将时间字符串
     * 加密后通过蓝牙发送至设备进行校时。
     *
     * <p>前置条件：session 必须已协商就绪（hasReadySession() == true）。</p>
     *
     * @param timeStr 时间字符串（格式：yyyyMMddHHmmss），由调用方传入
     * @return ProtocolAction - 发送 CMD9 指令并等待设备响应，若通信密钥未就绪则返回错误
     */
    public ProtocolAction syncTime(String timeStr) {
        Log.d(TAG, "syncTime: time=" + timeStr
                + ", sessionReady=" + hasReadySession());

        // Unlike CMD1 and CMD2, CMD9 is encrypted with the negotiated communication key, so a
        // ready session is required; code 10 signals its absence.
        if (session == null || !session.isReady()) {
            return ProtocolAction.error(
                    new ResultEntity(10, "通信密钥未协商"),
                    new IllegalStateException("session not ready"));
        }

        // The time string is encrypted as its UTF-8 bytes with no length check; a 14-character
        // yyyyMMddHHmmss value gives 14 plaintext bytes.
        byte[] plain = timeStr.getBytes(StandardCharsets.UTF_8);
        byte[] comKey = session.getCommunicationKey();
        byte[] encrypted = HnttDesCipher.encrypt(plain, comKey);

        if (encrypted == null) {
            return ProtocolAction.error(
                    new ResultEntity(11, "加密失败"), null);
        }

        return ProtocolAction.writeAndWait(
                packetizeFrame(HnttFrameCodec.encode(CMD_SYNC_TIME, encrypted)));
    }

    // ==================== 内部方法：CMD3 响应处理 ====================

    /**
     * 处理 CMD3 响应
     * 响应 V[0] 为操作结果明文（非加密）：
     * - 1 = 开锁/关锁成功
     * - 其他 = 开锁/关锁失败
     *
     * ⚠️ 安全设计：处理完 CMD3 后只清理请求相关状态（pendingOpenLockRequest、
     * pendingDigitalKey），不清理 session。通信密钥被缓存复用，避免重复协商。
     * 仅在主动 reset() 时才清理 session。
     */
    private ProtocolAction handleCmd3Response(byte[] vBytes) {
        // An empty V is reported as an open failure (code 7) whatever operation was requested, and
        // the pending request is left in place.
        if (vBytes == null || vBytes.length == 0) {
            Log.w(TAG, "handleCmd3Response: empty V");
            return ProtocolAction.finish(
                    new ResultEntity(7, "开锁失败"));
        }

        int resultByte = vBytes[0] & 0xFF;
        // The operation comes from the stored request; if none is stored, the reply is reported
        // with the close codes.
        boolean isOpen = pendingOpenLockRequest != null
                && pendingOpenLockRequest.getOperation() == OpenLockRequest.Operation.OPEN;

        Log.d(TAG, "handleCmd3Response: 明文响应 V[0]=0x"
                + Integer.toHexString(resultByte) + "(" + resultByte + ")"
                + ", isOpen=" + isOpen + ", raw=" + bytesToHex(vBytes)
                + ", session preserved=" + (session != null && session.isReady()));

        // 只清理请求状态，保留 session 的密钥协商缓存
        pendingOpenLockRequest = null;
        pendingDigitalKey = null;

        // Codes: open success 6, close success 14, open failure 7, close failure 15; only V[0] ==
        // 0x01 counts as success, so 0x00 on an open gives 7.
        if (resultByte == 0x01) {
            return ProtocolAction.finish(
                    new ResultEntity(
                            isOpen ? 6 : 14,
                            isOpen ? "开锁成功" : "关锁成功"));
        } else {
            return ProtocolAction.finish(
                    new ResultEntity(
                            isOpen ? 7 : 15,
                            isOpen ? "开锁失败" : "关锁失败"));
        }
    }

    // ==================== 内部方法：CMD4 日志处理 ====================

    /**
     * 处理 CMD4 设备日志推送
     * 流程：DES解密 V → 解析日志 → 通知监听器 → 构造 ACK(CMD4) → 返回
     *
     * <p>ACK 包格式：DES加密 { 日志ID(4B) + 0x01 ACK标志 }</p>
     */
    private ProtocolAction handleCmd4Log(byte[] vBytes) {
        Log.d(TAG, "handleCmd4Log: len=" + (vBytes != null ? vBytes.length : 0));

        // The payload is encrypted with the communication key, so without a ready session it
        // cannot be read and is dropped with no ACK.
        if (session == null || !session.isReady()) {
            Log.w(TAG, "handleCmd4Log: session not ready, drop");
            return ProtocolAction.none();
        }

        if (vBytes == null || vBytes.length == 0) {
            Log.w(TAG, "handleCmd4Log: empty v");
            return ProtocolAction.none();
        }

        // V 经通信密钥 DES 解密得到日志明文
        byte[] communicationKey = session.getCommunicationKey();
        byte[] plain = HnttDesCipher.decrypt(vBytes, communicationKey);

        Log.d(TAG, "handleCmd4Log: raw=" + bytesToHex(vBytes));
        Log.d(TAG, "handleCmd4Log: decrypted=" + bytesToHex(plain));

        // parseDeviceLog reads fixed offsets up to index 31, so plaintext under 32 bytes is
        // rejected here; extra bytes beyond 32 are ignored.
        if (plain == null || plain.length < 32) {
            Log.w(TAG, "handleCmd4Log: decrypt failed or too short, len="
                    + (plain != null ? plain.length : 0));
            return ProtocolAction.none();
        }

        // 解析日志明文
        HnttDeviceLog log = parseDeviceLog(plain);

        // 回调通知 App
        if (deviceLogListener != null) {
            // The listener runs synchronously on the thread that called onNotify, before the ACK
            // is built.
            deviceLogListener.onDeviceLog(log);
        }

        // 构造 ACK 明文: logId(4B) + success(1B=0x01)
        byte[] ackPlain = new byte[5];
        // Echoes the parsed log ID big-endian, e.g. log ID 258 gives 00 00 01 02, followed by the
        // 0x01 flag.
        ackPlain[0] = (byte) ((log.getLogId() >> 24) & 0xFF);
        ackPlain[1] = (byte) ((log.getLogId() >> 16) & 0xFF);
        ackPlain[2] = (byte) ((log.getLogId() >> 8) & 0xFF);
        ackPlain[3] = (byte) (log.getLogId() & 0xFF);
        ackPlain[4] = 0x01; // ACK 标志

        // ACK 加密
        byte[] ackEncrypted = HnttDesCipher.encrypt(ackPlain, communicationKey);
        // If the ACK cannot be encrypted, the parsed log is still returned with keepWaiting, but
        // nothing is written back.
        if (ackEncrypted == null || ackEncrypted.length == 0) {
            Log.w(TAG, "handleCmd4Log: ack encrypt failed");
            return new ProtocolAction.Builder()
                    .deviceLog(log)
                    .keepWaiting(true)
                    .build();
        }

        // 封帧 + 分包
        List<byte[]> ackPackets = packetizeFrame(
                HnttFrameCodec.encode(CMD_LOG_UPLOAD, ackEncrypted));

        Log.d(TAG, "handleCmd4Log: ackPlain=" + bytesToHex(ackPlain)
                + ", ackEncrypted=" + bytesToHex(ackEncrypted)
                + ", packets=" + ackPackets.size());

        return new ProtocolAction.Builder()
                .pendingWrites(ackPackets)
                .deviceLog(log)
                .keepWaiting(true)
                .build();
    }

    /**
     * 解析 CMD4 设备日志明文
     *
     * 数据结构（32 字节）：
     * [0-3]  日志ID(4B, 大端序)
     * [4-17] 日志发生时间(14B, YYYYMMDDHHMMSS 字符串)
     * [18]   操作类型(1B)
     * [19]   操作结果(1B)
     * [20-23] 操作用户ID(4B, 大端序)
     * [24-31] 锁ID(8B, 大端序)
     */
    private HnttDeviceLog parseDeviceLog(byte[] plain) {
        // No bounds check is done here; handleCmd4Log only calls this with at least 32 bytes.
        HnttDeviceLog log = new HnttDeviceLog();
        int pos = 0;

        // [0-3] 日志ID (4B, 大端序)
        int logId = ((plain[pos] & 0xFF) << 24)
                | ((plain[pos + 1] & 0xFF) << 16)
                | ((plain[pos + 2] & 0xFF) << 8)
                | (plain[pos + 3] & 0xFF);
        pos += 4;

        // [4-17] 日志发生时间 (14B, ASCII)
        String logTime = new String(plain, pos, 14, StandardCharsets.UTF_8);
        pos += 14;

        // [18] 操作类型
        int operationType = plain[pos] & 0xFF;
        pos += 1;

        // [19] 操作结果
        int operationResult = plain[pos] & 0xFF;
        pos += 1;

        // [20-23] 操作用户ID (4B, 大端序)
        int userId = ((plain[pos] & 0xFF) << 24)
                | ((plain[pos + 1] & 0xFF) << 16)
                | ((plain[pos + 2] & 0xFF) << 8)
                | (plain[pos + 3] & 0xFF);
        pos += 4;

        // [24-31] 锁ID (8B, 大端序)
        long lockId = ((long) (plain[pos] & 0xFF) << 56)
                | ((long) (plain[pos + 1] & 0xFF) << 48)
                | ((long) (plain[pos + 2] & 0xFF) << 40)
                | ((long) (plain[pos + 3] & 0xFF) << 32)
                | ((long) (plain[pos + 4] & 0xFF) << 24)
                | ((long) (plain[pos + 5] & 0xFF) << 16)
                | ((long) (plain[pos + 6] & 0xFF) << 8)
                | ((long) (plain[pos + 7] & 0xFF));

        // lockId was built by widening each byte to long before shifting, since int shifts of 32
        // or more wrap around modulo 32.
        log.setLogId(logId);
        log.setLogTime(logTime);
        log.setOperationType(operationType);
        log.setOperationResult(operationResult);
        log.setUserId(userId);
        log.setLockId(lockId);

        Log.d(TAG, "parseDeviceLog: logId=" + logId
                + ", logTime=" + logTime
                + ", operationType=" + operationType
                + ", operationResult=" + operationResult
                + ", userId=" + userId
                + ", lockId=0x" + Long.toHexString(lockId));

        return log;
    }

    // ==================== 内部方法：CMD2 响应处理 ====================

    /**
     * 处理 CMD2 响应（初始化锁）
     * 响应 V = DES加密(rootKey, [校验结果(1B) + 额外数据])
     * 需用 rootKey 解密后读取校验结果：
     *   0x01 = 初始化成功
     *   0x02 = 锁已安装
     */
    private ProtocolAction handleCmd2Response(byte[] vBytes) {
        Log.d(TAG, "handleCmd2Response: vLen=" + (vBytes != null ? vBytes.length : 0));

        if (vBytes == null || vBytes.length == 0) {
            return ProtocolAction.finish(
                    new ResultEntity(7, "初始化锁失败：响应为空"));
        }

        // Without a stored root key, the reply cannot be decrypted; it is reported as code 0 with
        // only the ciphertext length as data.
        if (pendingRootKey == null) {
            Log.w(TAG, "handleCmd2Response: no pendingRootKey, cannot decrypt");
            return ProtocolAction.finish(
                    new ResultEntity(0, "初始化锁成功(密文)", vBytes.length));
        }

        // 用保存的 rootKey 解密
        byte[] rootKeyBytes = resolveKeyBytes(pendingRootKey, "TTMJ_123");
        byte[] plain = HnttDesCipher.decrypt(vBytes, rootKeyBytes);
        // The root key is cleared before the decrypt result is checked, so a failed decrypt also
        // consumes it; handleCmd1Response instead keeps it on failure.
        pendingRootKey = null; // 清理

        Log.d(TAG, "handleCmd2Response: raw=" + bytesToHex(vBytes));
        Log.d(TAG, "handleCmd2Response: decrypted=" + bytesToHex(plain));

        if (plain == null || plain.length == 0) {
            return ProtocolAction.finish(
                    new ResultEntity(11, "初始化锁响应解密失败"));
        }

        int status = plain[0] & 0xFF;
        Log.d(TAG, "handleCmd2Response: status=" + status);

        // Status 0x01 and 0x02 both map to code 0; any other status, e.g. 0x03, gives code 7 with
        // the status in the message.
        if (status == 0x01) {
            return ProtocolAction.finish(
                    new ResultEntity(0, "初始化锁成功"));
        } else if (status == 0x02) {
            return ProtocolAction.finish(
                    new ResultEntity(0, "锁已安装"));
        } else {
            return ProtocolAction.finish(
                    new ResultEntity(7,
                            "初始化锁失败, status=" + status));
        }
    }

    // ==================== 内部方法：CMD1 响应处理 ====================

    /**
     * 处理 CMD1 响应
     * 响应 V = DES加密(rootKey, [lockId(8B) + lockState(1B) + installState(1B) + currentTime(14B)])
     * 需用 rootKey 解密后解析锁信息字段：
     *   0-7:  lockId 锁ID, 8字节
     *   8:    lockState 锁状态, 1字节 (高4位锁舌状态, 低4位门状态)
     *   9:    installState 安装状态, 1字节
     *   10-23: currentTime 系统时间, 14字节ASCII (YYYYMMDDHHMMSS)
     */
    private ProtocolAction handleCmd1Response(byte[] vBytes) {
        Log.d(TAG, "handleCmd1Response: vLen=" + (vBytes != null ? vBytes.length : 0));

        if (vBytes == null || vBytes.length == 0) {
            return ProtocolAction.finish(
                    new ResultEntity(7, "读锁信息失败：响应为空"));
        }

        if (pendingRootKey == null) {
            Log.w(TAG, "handleCmd1Response: no pendingRootKey, cannot decrypt");
            return ProtocolAction.finish(
                    new ResultEntity(0, "读锁信息成功(密文)", vBytes.length));
        }

        // 用保存的 rootKey 解密
        byte[] rootKeyBytes = resolveKeyBytes(pendingRootKey, "TTMJ_123");
        byte[] plain = HnttDesCipher.decrypt(vBytes, rootKeyBytes);

        // Ten bytes cover lockId, lockState and installState; the 14-byte time is optional and
        // read only when the plaintext reaches 24 bytes.
        if (plain == null || plain.length < 10) {
            Log.w(TAG, "handleCmd1Response: decrypt failed or too short, len="
                    + (plain != null ? plain.length : 0));
            return ProtocolAction.finish(
                    new ResultEntity(7, "读锁信息解密失败"));
        }

        // Cleared only after a usable decrypt, so a short or failed reply leaves the root key for
        // a later CMD1 or CMD2 reply.
        pendingRootKey = null; // 解密成功后清理

        Log.d(TAG, "handleCmd1Response: raw=" + bytesToHex(vBytes));
        Log.d(TAG, "handleCmd1Response: decrypted=" + bytesToHex(plain));

        // 解析锁信息
        int offset = 0;

        // 8字节 lockId
        byte[] lockIdBytes = new byte[8];
        System.arraycopy(plain, offset, lockIdBytes, 0, 8);
        String lockId = bytesToHex(lockIdBytes);
        offset += 8;

        // 1字节 lockState — 高4位锁舌状态, 低4位门状态
        int lockStateByte = plain[offset] & 0xFF;
        // For lockState 0x21, latchState is 2 and doorState is 1; HnttLockInfo receives the whole
        // byte, not the split nibbles.
        int latchState = (lockStateByte >> 4) & 0x0F;
        int doorState = lockStateByte & 0x0F;
        offset += 1;

        // 1字节 installState
        int installState = plain[offset] & 0xFF;
        offset += 1;

        // 14字节 currentTime — ASCII 时间 YYYYMMDDHHMMSS
        String timeStr = "";
        // When the time is absent, currentTime stays the empty string rather than null.
        if (plain.length >= offset + 14) {
            byte[] timeBytes = new byte[14];
            System.arraycopy(plain, offset, timeBytes, 0, 14);
            timeStr = new String(timeBytes, StandardCharsets.UTF_8);
        }

        String summary = String.format("lockId=%s, latchState=%d, doorState=%d, installed=%d, time=%s",
                lockId, latchState, doorState, installState, timeStr);
        Log.d(TAG, "handleCmd1Response: " + summary);

        HnttLockInfo lockInfo = new HnttLockInfo();
        // bytesToLong packs the 8 ID bytes big-endian, so 00 00 00 00 00 00 01 02 becomes 258.
        lockInfo.setLockId(bytesToLong(lockIdBytes));
        lockInfo.setLockState(lockStateByte);
        lockInfo.setInstallState(installState);
        lockInfo.setCurrentTime(timeStr);

        return ProtocolAction.finish(
                new ResultEntity(0, summary, lockInfo));
    }

    // ==================== 内部方法：CMD8 响应处理 ====================

    /**
     * 处理 CMD8 响应（查锁详情）
     * 响应 V 按明文解析：lockId(8B) + vendorId(1B) + hardwareVersion(2B) +
     *                  softwareVersion(2B) + encryptType(1B)
     */
    private ProtocolAction handleCmd8Response(byte[] vBytes) {
        Log.d(TAG, "handleCmd8Response: vLen=" + (vBytes != null ? vBytes.length : 0));

        if (vBytes == null || vBytes.length == 0) {
            return ProtocolAction.finish(
                    new ResultEntity(7, "查锁详情失败：响应为空"));
        }

        Log.d(TAG, "handleCmd8Response: raw=" + bytesToHex(vBytes));

        // 不足 14B 时仅返回长度
        if (vBytes.length >= 14) {
            // 14 bytes is 8+1+2+2+1; the summary and HnttLockDetail are built only when every
            // field is present.
            int offset = 0;

            // 8字节 lockId
            byte[] lockIdBytes = new byte[8];
            System.arraycopy(vBytes, offset, lockIdBytes, 0, 8);
            offset += 8;

            // 1字节 vendorId
            int vendorId = vBytes[offset] & 0xFF;
            offset += 1;

            // 2字节 hardwareVersion (大端序)
            int hardwareVersion = ((vBytes[offset] & 0xFF) << 8)
                    | (vBytes[offset + 1] & 0xFF);
            // Big-endian pair: bytes 01 02 give 258, and softwareVersion below is read the same
            // way.
            offset += 2;

            // 2字节 softwareVersion (大端序)
            int softwareVersion = ((vBytes[offset] & 0xFF) << 8)
                    | (vBytes[offset + 1] & 0xFF);
            offset += 2;

            // 1字节 encryptType
            int encryptType = vBytes[offset] & 0xFF;

            String summary = String.format(
                    "lockId=%s, vendor=%d, hwVer=%d, swVer=%d, encType=%d",
                    bytesToHex(lockIdBytes), vendorId,
                    hardwareVersion, softwareVersion, encryptType);
            Log.d(TAG, "handleCmd8Response: " + summary);

            HnttLockDetail lockDetail = new HnttLockDetail();
            lockDetail.setLockId(bytesToLong(lockIdBytes));
            lockDetail.setVendorId(vendorId);
            lockDetail.setHardwareVersion(hardwareVersion);
            lockDetail.setSoftwareVersion(softwareVersion);
            lockDetail.setEncryptType(encryptType);

            return ProtocolAction.finish(
                    new ResultEntity(0, summary, lockDetail));
        }

        // A short but non-empty reply still counts as success (code 0), with only its length in
        // the message and no detail entity.
        return ProtocolAction.finish(
                new ResultEntity(0, "查锁详情成功, len=" + vBytes.length));
    }

    // ==================== 内部方法：CMD9 响应处理 ====================

    /**
     * 处理 CMD9 校时响应
     * 响应 V 经通信密钥 DES 解密后读取 V[0]：0x01=校时成功，其他值=失败
     * session 未就绪时返回错误
     */
    private ProtocolAction handleCmd9Response(byte[] vBytes) {
        if (session == null || !session.isReady()) {
            Log.w(TAG, "handleCmd9Response: session not ready");
            return ProtocolAction.finish(
                    new ResultEntity(10, "通信密钥未协商"));
        }

        // Success needs decryption to return at least one byte with V[0] equal to 0x01; anything
        // else, including a null decrypt result, gives code 7.
        byte[] plain = HnttDesCipher.decrypt(vBytes, session.getCommunicationKey());
        boolean success = plain != null && plain.length > 0 && plain[0] == 0x01;

        Log.d(TAG, "handleCmd9Response: success=" + success);

        if (success) {
            return ProtocolAction.finish(
                    new ResultEntity(0, "校时成功"));
        } else {
            return ProtocolAction.finish(
                    new ResultEntity(7, "校时失败"));
        }
    }

    // ==================== 内部方法：构建 CMD3 并发送 ====================

    /**
     * 构建 CMD3 指令并启动蓝牙发送
     * V = DES加密(comKey, [digitalKey(NB) + userId(4B大端) + operateType(1B)])
     *
     * ⚠️ 安全检查：
     * 1. digitalKey 必须非 null（用户传的或 SDK 生成的）
     * 2. session 必须就绪（通信密钥可用）
     * 以上任一不满足则返回错误，不会发送指令
     */
    private ProtocolAction buildAndSendCmd3() {
        // === 安全检查 ===
        if (pendingDigitalKey == null || session == null || !session.isReady()) {
            // Reached from startOpenLock's fast path and from onNotify once negotiation completes;
            // a null pendingDigitalKey, as after negotiateKey or a handled CMD3 reply, blocks
            // sending here.
            Log.e(TAG, "buildAndSendCmd3: prerequisites not met"
                    + ", digitalKey=" + (pendingDigitalKey != null)
                    + ", sessionReady=" + hasReadySession());
            return ProtocolAction.error(
                    new ResultEntity(10, "通信密钥未就绪，无法发送开关门指令"),
                    new IllegalStateException("session not ready or no digitalKey"));
        }

        // 获取用户ID
        int userId = pendingOpenLockRequest != null && pendingOpenLockRequest.getHnttRequest() != null
                ? pendingOpenLockRequest.getHnttRequest().getUserId() : 0;

        // userId → 4字节大端序
        byte[] userIdBytes = new byte[4];
        // userId falls back to 0 when no HNTT request is stored; the bytes follow the same
        // big-endian order as in generateDigitalKey.
        userIdBytes[0] = (byte) ((userId >> 24) & 0xFF);
        userIdBytes[1] = (byte) ((userId >> 16) & 0xFF);
        userIdBytes[2] = (byte) ((userId >> 8) & 0xFF);
        userIdBytes[3] = (byte) (userId & 0xFF);

        // 操作类型：1=开, 2=关
        int isOpen = pendingOpenLockRequest != null
                && pendingOpenLockRequest.getOperation() == OpenLockRequest.Operation.OPEN ? 1 : 2;

        // 拼接 V 明文: digitalKey(N字节) + userId(4字节大端) + operateType(1字节)
        byte[] vPlain = new byte[pendingDigitalKey.length + 4 + 1];
        // V is digitalKey, then the 4-byte userId, then 1 for open or 2 for close (2 also when no
        // request is stored); e.g. a 16-byte digitalKey gives 21 bytes with the operation at index
        // 20.
        System.arraycopy(pendingDigitalKey, 0, vPlain, 0, pendingDigitalKey.length);
        System.arraycopy(userIdBytes, 0, vPlain, pendingDigitalKey.length, 4);
        vPlain[pendingDigitalKey.length + 4] = (byte) isOpen;

        Log.d(TAG, "buildAndSendCmd3: isOpen=" + (isOpen == 1) + ", userId=" + userId
                + ", vPreEncryptLen=" + vPlain.length
                + " (digitalKey=" + pendingDigitalKey.length + " + 4 + 1)");
        Log.d(TAG, "buildAndSendCmd3: digitalKey=" + maskKey(bytesToHex(pendingDigitalKey)));
        Log.d(TAG, "buildAndSendCmd3: V before encrypt=" + maskKey(bytesToHex(vPlain)));

        // 使用通信密钥 DES 加密 V
        byte[] communicationKey = session.getCommunicationKey();
        byte[] encryptedV = HnttDesCipher.encrypt(vPlain, communicationKey);

        if (encryptedV == null || encryptedV.length == 0) {
            Log.e(TAG, "buildAndSendCmd3: DES encrypt failed");
            return ProtocolAction.error(
                    new ResultEntity(11, "加密失败：通信密钥加密指令3失败"),
                    new IllegalStateException("encrypt cmd3 failed"));
        }

        Log.d(TAG, "buildAndSendCmd3: V after encrypt=" + bytesToHex(encryptedV)
                + ", encryptedVLen=" + encryptedV.length);

        // 组帧 CMD3
        byte[] cmd3Frame = HnttFrameCodec.encode(CMD_OPEN_CLOSE, encryptedV);

        // 分包
        List<byte[]> packets = packetizeFrame(cmd3Frame);

        Log.d(TAG, "buildAndSendCmd3: encryptedVLen=" + encryptedV.length
                + ", frameLen=" + cmd3Frame.length
                + ", packets=" + packets.size());

        // These packets are already split, which is why onNotify does not packetize this action
        // again before merging.
        return ProtocolAction.writeAndWait(packets);
    }

    // ==================== 内部工具方法 ====================

    /**
     * 合并两个 ProtocolAction
     * 用于协商完成 + CMD3 首包同时产生的情况
     *
     * @param first  前序动作（可能为空动作）
     * @param second 后序动作（主要关注其结果）
     * @return 合并后的动作
     */
    private ProtocolAction mergeActions(ProtocolAction first, ProtocolAction second) {
        // Writes keep their order: all of first's, then all of second's.
        List<byte[]> merged = new java.util.ArrayList<>();
        if (first.getPendingWrites() != null) {
            merged.addAll(first.getPendingWrites());
        }
        if (second.getPendingWrites() != null) {
            merged.addAll(second.getPendingWrites());
        }

        Log.d(TAG, "mergeActions: firstWrites=" + first.getPendingWrites().size()
                + ", secondWrites=" + second.getPendingWrites().size()
                + ", merged=" + merged.size());

        // For result, error and device log, second wins when non-null; keepWaiting is true if
        // either is, and the larger timeout is kept, e.g. 0 and 5000 give 5000.
        return new ProtocolAction.Builder()
                .pendingWrites(merged)
                .result(second.getResult() != null ? second.getResult() : first.getResult())
                .keepWaiting(second.isKeepWaiting() || first.isKeepWaiting())
                .timeoutMs(Math.max(first.getTimeoutMs(), second.getTimeoutMs()))
                .error(second.getError() != null ? second.getError() : first.getError())
                .deviceLog(second.getDeviceLog() != null ? second.getDeviceLog() : first.getDeviceLog())
                .build();
    }

    /**
     * 对 ProtocolAction 中的所有 pendingWrites 进行分包处理
     *
     * @param action 原始动作
     * @return 分包后的新动作（无写入时保持不变）
     */
    private ProtocolAction packetizeAction(ProtocolAction action) {
        // Returns the same instance unchanged when there is nothing to split.
        if (action == null || action.getPendingWrites().isEmpty()) {
            return action;
        }
        List<byte[]> allPackets = new java.util.ArrayList<>();
        for (byte[] write : action.getPendingWrites()) {
            List<byte[]> pkts = HnttPacketCodec.packetize(write);
            allPackets.addAll(pkts);
        }
        // The rebuilt action copies result, keepWaiting, timeout and error, but not the device
        // log.
        return new ProtocolAction.Builder()
                .pendingWrites(allPackets)
                .result(action.getResult())
                .keepWaiting(action.isKeepWaiting())
                .timeoutMs(action.getTimeoutMs())
                .error(action.getError())
                .build();
    }

    /**
     * 对单个帧进行分包处理，返回分包后的片段列表
     *
     * @param frame 完整的帧数据
     * @return 分包后的写入片段列表
     */
    private List<byte[]> packetizeFrame(byte[] frame) {
        return HnttPacketCodec.packetize(frame);
    }

    /**
     * 根据优先级解析数字钥匙串
     * 优先级：用户直接传入 digitalKey > 本地生成 DigitalKeyPlain
     *
     * @param hnttReq HNTT开门请求
     * @return 数字钥匙串字节，解析失败返回 null
     */
    private byte[] resolveDigitalKey(HnttOpenLockRequest hnttReq) {
        // 1. 用户直接传入 digitalKey（优先级最高）
        if (hnttReq.hasDigitalKey()) {
            // The provided key is cloned, so later changes to the caller's array do not alter what
            // CMD3 sends; it is used as is, not encrypted again.
            byte[] result = hnttReq.getDigitalKey().clone();
            Log.d(TAG, "resolveDigitalKey: using provided digitalKey, len=" + result.length);
            return result;
        }

        // 2. 本地生成 DigitalKeyPlain
        if (hnttReq.hasDigitalKeyPlain()) {
            Log.d(TAG, "resolveDigitalKey: building from plain...");
            // Plain fields are encrypted with the request's initialKey, so the same plain fields
            // under a different initialKey give a different key.
            return buildDigitalKeyFromPlain(hnttReq.getDigitalKeyPlain(), hnttReq.getInitialKey());
        }

        // Returning null here makes startOpenLock fail with code 11.
        return null;
    }

    /**
     * 从明文数字钥匙串参数构建加密数字钥匙串
     * 拼接格式：{用户ID(4字节大端), 锁ID(8字节大端), 授权开始时间(14字节ASCII),
     *            授权结束时间(14字节ASCII), 添加时间(14字节ASCII)} 共54字节
     * 然后使用 initialKey 做 DES 加密
     *
     * @param plain     数字钥匙明文
     * @param initialKey 初始密钥（用于 DES 加密）
     * @return 加密后的数字钥匙串
     */
    private byte[] buildDigitalKeyFromPlain(HnttDigitalKeyPlain plain, String initialKey) {
        // Any exception, such as a time string shorter than 14 UTF-8 bytes, is caught and turned
        // into null, which startOpenLock reports as a key generation failure.
        try {
            int userId = plain.getUserId();
            long lockId = plain.getLockId();

            Log.d(TAG, "buildDigitalKeyFromPlain: userId=" + userId
                    + ", lockId=0x" + Long.toHexString(lockId)
                    + ", initialKey=" + maskKey(initialKey));

            // 用户ID 4字节大端序
            byte[] userIdBytes = new byte[4];
            userIdBytes[0] = (byte) ((userId >> 24) & 0xFF);
            userIdBytes[1] = (byte) ((userId >> 16) & 0xFF);
            userIdBytes[2] = (byte) ((userId >> 8) & 0xFF);
            userIdBytes[3] = (byte) (userId & 0xFF);

            // 锁ID 8字节大端序
            byte[] lockIdBytes = new byte[8];
            // Big-endian split, e.g. lockId 0x0102 yields 00 00 00 00 00 00 01 02.
            lockIdBytes[0] = (byte) ((lockId >> 56) & 0xFF);
            lockIdBytes[1] = (byte) ((lockId >> 48) & 0xFF);
            lockIdBytes[2] = (byte) ((lockId >> 40) & 0xFF);
            lockIdBytes[3] = (byte) ((lockId >> 32) & 0xFF);
            lockIdBytes[4] = (byte) ((lockId >> 24) & 0xFF);
            lockIdBytes[5] = (byte) ((lockId >> 16) & 0xFF);
            lockIdBytes[6] = (byte) ((lockId >> 8) & 0xFF);
            lockIdBytes[7] = (byte) (lockId & 0xFF);

            // 时间字段（ASCII字节，默认全零）
            String startTime = plain.getAuthStartTime() != null ? plain.getAuthStartTime() : "00000000000000";
            String endTime = plain.getAuthEndTime() != null ? plain.getAuthEndTime() : "00000000000000";
            // The add-time slot of the record is filled from getAuthTime.
            String addTime = plain.getAuthTime() != null ? plain.getAuthTime() : "00000000000000";

            byte[] record = new byte[54];
            System.arraycopy(userIdBytes, 0, record, 0, 4);
            System.arraycopy(lockIdBytes, 0, record, 4, 8);
            System.arraycopy(startTime.getBytes(StandardCharsets.UTF_8), 0, record, 12, 14);
            System.arraycopy(endTime.getBytes(StandardCharsets.UTF_8), 0, record, 26, 14);
            System.arraycopy(addTime.getBytes(StandardCharsets.UTF_8), 0, record, 40, 14);

            Log.d(TAG, "buildDigitalKeyFromPlain: plainHex=" + bytesToHex(record)
                    + ", plainLen=" + record.length);

            // 使用 initialKey 做 DES 加密，与 generateDigitalKey() 一致
            byte[] encrypted = HnttDesCipher.encrypt(record, resolveKeyBytes(initialKey, null));

            Log.d(TAG, "buildDigitalKeyFromPlain: encryptedHex=" + maskKey(bytesToHex(encrypted))
                    + ", encryptedLen=" + (encrypted != null ? encrypted.length : 0));
            // A null result from encryption is passed back as is; startOpenLock treats null and
            // empty the same way.
            return encrypted;
        } catch (Exception e) {
            Log.e(TAG, "buildDigitalKeyFromPlain: failed", e);
            return null;
        }
    }

    /**
     * 解析密钥字节
     * 密钥不足 8 字节时补零，超过 8 字节只取前 8 字节
     *
     * @param keyStr        密钥字符串
     * @param defaultValue 密钥为空时的默认值
     * @return 标准化后的 8 字节密钥，密钥与默认值都为空时返回 null
     */
    private byte[] resolveKeyBytes(String keyStr, String defaultValue) {
        try {
            // An empty string counts as missing and takes the default; with no default, the
            // IllegalArgumentException is caught below and null is returned.
            String actualKey = (keyStr != null && !keyStr.isEmpty()) ? keyStr : defaultValue;
            if (actualKey == null) {
                throw new IllegalArgumentException("key is null");
            }
            // Length is counted in UTF-8 bytes, so a non-ASCII character uses several of the 8
            // slots.
            byte[] raw = actualKey.getBytes(StandardCharsets.UTF_8);
            byte[] result;
            if (raw.length >= 8) {
                result = new byte[8];
                System.arraycopy(raw, 0, result, 0, 8);
            } else {
                result = new byte[8];
                // A shorter key keeps its bytes at the front with zero fill, e.g. "abc" gives 61
                // 62 63 and five zero bytes.
                System.arraycopy(raw, 0, result, 0, raw.length);
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "resolveKeyBytes: failed", e);
            return null;
        }
    }

    /**
     * 十六进制字符串转字节数组
     *
     * @param hex 十六进制字符串
     * @return 字节数组（至少 8 字节），输入为空时返回 8 个零字节
     */
    private static byte[] hexToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return new byte[8]; // 返回8个零字节作为默认值
        }
        int len = hex.length();
        // Sized to at least 8 bytes so a short hex ID still fills the lock-ID slot; e.g. "0102"
        // gives 01 02 followed by six zeros.
        byte[] data = new byte[Math.max(8, (len + 1) / 2)];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    | (i + 1 < len ? Character.digit(hex.charAt(i + 1), 16) : 0));
        }
        return data;
    }

    /**
     * 字节数组转十六进制字符串
     *
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two uppercase digits per byte, e.g. {0x0A, 0xFF} becomes "0AFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 字节数组转 long（大端序）
     *
     * @param bytes 字节数组
     * @return long 值，输入为空时返回 0
     */
    private static long bytesToLong(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }
        long result = 0;
        for (byte b : bytes) {
            // For input longer than 8 bytes, only the last 8 survive, because earlier bytes shift
            // out of the long.
            result = (result << 8) | (b & 0xFFL);
        }
        return result;
    }

    /**
     * 脱敏显示密钥
     *
     * @param key 密钥字符串
     * @return 脱敏后的字符串
     */
    private static String maskKey(String key) {
        if (key == null || key.isEmpty()) return "null";
        // Short keys show at most two characters, e.g. "abc" gives "ab***"; longer ones show four
        // plus the length, e.g. "abcdefgh" gives "abcd...(len=8)".
        if (key.length() <= 4) return key.substring(0, Math.min(2, key.length())) + "***";
        return key.substring(0, 4) + "...(len=" + key.length() + ")";
    }

    /**
     * 重置所有状态
     * ⚠️ 安全关键：必须调用此方法才能清除缓存的 session/key。
     * 此方法也会清除 keyNegotiationOnly 标志。
     */
    public void reset() {
        Log.d(TAG, "reset: clearing session, wasReady="
                + (session != null && session.isReady()));
        // Besides negotiateKey, this is the only way a ready session's key is discarded, since
        // startOpenLock reuses a ready session; the log listener stays registered.
        session = null;
        keyNegotiationOnly = false;
        pendingOpenLockRequest = null;
        pendingDigitalKey = null;
        pendingRootKey = null;
        packetCodec.reset();
    }

    // ==================== 内部接口定义 ====================

    /**
     * 设备日志监听器
     * 当门锁主动推送操作日志（CMD4）时回调
     */
    public interface DeviceLogListener {

        /**
         * 设备日志回调
         *
         * @param log 解析后的设备日志
         */
        void onDeviceLog(com.milalia.mkdkeruiaitelockunilib.entity.HnttDeviceLog log);
    }
}
