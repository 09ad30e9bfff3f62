/*
 * Builds the request frames sent to an electronic key and a lock, and turns their reply bytes into
 * entity objects. Every request has the same frame shape: a header byte (0x73 or 0x71), a
 * big-endian two-byte total length, a sub-command byte, the payload, and an LRC byte computed last
 * over the whole array. Most 0x73 payloads go through encryptLockPayload or
 * encryptProtocolPayload, which pick the SM4 or the other NativeLib cipher from the caller's
 * ElectronicKeyCryptoResolver.Result. The 0x71 payloads are plaintext or use NativeLib's default
 * key. Each get...Cmd method pairs with a deal... parser that reads fields at fixed offsets, after
 * decrypting with the same Result where the protocol is encrypted. The only shared state is the
 * static cacheLogs list, which dealReadCacheLog grows by one node per call.
 */
package com.milalia.mkdelectronickeylib.utils;

import android.util.Log;

import com.milalia.blelibrary.utils.StringUtils;
import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyInfo;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyToneType;
import com.milalia.mkdelectronickeylib.entity.HeartEntity;
import com.milalia.mkdelectronickeylib.entity.LockFirmwareVersionInfo;
import com.milalia.mkdelectronickeylib.entity.LockInfo;
import com.milalia.mkdelectronickeylib.entity.LockProtocolVersionInfo;
import com.milalia.mkdelectronickeylib.entity.LockStateEntity;
import com.milalia.mkdelectronickeylib.entity.LogAction;
import com.milalia.mkdelectronickeylib.entity.LogNode;
import com.milalia.mkdelectronickeylib.entity.ManageOfflineAuthResult;
import com.milalia.mkdelectronickeylib.entity.OtaPacketResult;
import com.milalia.mkdelectronickeylib.entity.ReserveNode;
import com.milalia.mkdelectronickeylib.entity.RuleNode;
import com.milalia.mkdelectronickeylib.entity.SyncTimeResult;
import com.milalia.mkdelectronickeylib.nativePackage.NativeLib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子钥匙命令工具类
 */
public class CmdUtils {
    private static final String TAG = "CmdUtils";

    /**
     * Action codes written into byte 8 of the KY53E open-lock payload. dealLockCmd compares byte 7
     * of the decrypted reply against KY53E_LOCK_ACTION_OPEN.
     */
    public static final int KY53E_LOCK_ACTION_OPEN = 0x03;
    public static final int KY53E_LOCK_ACTION_CLOSE = 0x0C;
    public static final int KY53E_LOCK_ACTION_CONFIG_THRESHOLD = 0x11;
    /**
     * The offline-auth payload is 96 bytes, made of six 16-byte fields: uid, kid, lid, password,
     * rule and secret. It is encrypted as six independent 16-byte blocks, so every length here
     * must stay a multiple of 16.
     */
    private static final int OFFLINE_AUTH_CMD = 0x09;
    private static final int OFFLINE_AUTH_PAYLOAD_LENGTH = 96;
    private static final int OFFLINE_AUTH_FIXED_FIELD_LENGTH = 16;
    private static final int OFFLINE_AUTH_RULE_LENGTH = 16;
    private static final int OFFLINE_AUTH_RESERVE_LENGTH = 16;
    /**
     * A manage request is 21 bytes: 4 header bytes, a 16-byte payload and the LRC. A reply
     * carrying an auth node must decrypt to at least 96 + 16 = 112 bytes: a 16-byte header
     * followed by the node fields.
     */
    private static final int MANAGE_OFFLINE_AUTH_REQUEST_LENGTH = 21;
    private static final int MANAGE_OFFLINE_AUTH_PAYLOAD_LENGTH = 16;
    private static final int MANAGE_OFFLINE_AUTH_AUTH_NODE_LENGTH = OFFLINE_AUTH_PAYLOAD_LENGTH + OFFLINE_AUTH_RULE_LENGTH;
    private static final int MANAGE_OFFLINE_AUTH_QUERY_SINGLE = 0x01;
    private static final int MANAGE_OFFLINE_AUTH_QUERY_ALL = 0x02;
    private static final int MANAGE_OFFLINE_AUTH_DELETE_SINGLE = 0x03;
    private static final int MANAGE_OFFLINE_AUTH_DELETE_ALL = 0x04;
    /**
     * OTA_PACKET_META_LENGTH counts the 4-byte packet index, the 4-byte total count and the 2-byte
     * data length. The packet frame adds the 5 framing bytes around them.
     */
    private static final int OTA_ENTER_MODE_CMD = 0x10;
    private static final int OTA_ENTER_MODE_REQUEST_LENGTH = 21;
    private static final int OTA_ENTER_MODE_PAYLOAD_LENGTH = 16;
    private static final int OTA_PACKET_CMD = 0x11;
    private static final int OTA_PACKET_META_LENGTH = 10;
    /**
     * A cache-log chunk is one flag byte followed by 64 encrypted bytes. Once decrypted, they
     * split into a 4-byte big-endian packet index and a 60-byte log node.
     */
    private static final int CACHE_LOG_PACKET_ENCRYPTED_LENGTH = 64;
    private static final int CACHE_LOG_PACKET_INDEX_LENGTH = 4;
    private static final int CACHE_LOG_PACKET_PAYLOAD_LENGTH = 60;
    private static final int CACHE_LOG_PACKET_FLAG_LENGTH = 1;
    /**
     * The node sizes sum to 52 bytes (uid 16, kid 16, lid 16, timestamp 4). Byte 52 holds the
     * action, and the last 4 bytes (56..59) hold the nid.
     */
    private static final int CACHE_LOG_NODE_LENGTH = 60;
    private static final int CACHE_LOG_UID_LENGTH = 16;
    private static final int CACHE_LOG_KID_LENGTH = 16;
    private static final int CACHE_LOG_LID_LENGTH = 16;
    private static final int CACHE_LOG_TIMESTAMP_LENGTH = 4;
    private static final int CACHE_LOG_NID_LENGTH = 4;
    /**
     * Shared across all callers and returned by reference from dealReadCacheLog. Nothing in this
     * class clears it, so a caller starting a new read must clear it first or earlier nodes
     * remain.
     */
    public static List<LogNode> cacheLogs = new ArrayList<>();

    private CmdUtils() {
    }

    /**
     * The payload puts the normalized type in bytes 0..3 and the version in bytes 4..7, both
     * truncated to 4 UTF-8 bytes; bytes 8..15 stay zero. For example, version "2.10.3" is written
     * as "2.10".
     */
    public static byte[] getEnterOtaModeCmd(String type, String version, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] cmd = new byte[OTA_ENTER_MODE_REQUEST_LENGTH];
        cmd[0] = (byte) 0x73;
        byte[] length = UtilFunction.shortToByteBig((short) OTA_ENTER_MODE_REQUEST_LENGTH);
        cmd[1] = length[0];
        cmd[2] = length[1];
        cmd[3] = (byte) OTA_ENTER_MODE_CMD;
        byte[] raw = new byte[OTA_ENTER_MODE_PAYLOAD_LENGTH];
        putFixedString(raw, 0, normalizeOtaVersion(type), 4);
        putFixedString(raw, 4, normalizeOtaVersion(version), 4);
        byte[] encrypted = encryptLockPayload(raw, cryptoResult);
        System.arraycopy(encrypted, 0, cmd, 4, encrypted.length);
        // The LRC is computed while cmd[20] is still zero, so it must stay the last write; any
        // byte changed afterwards would no longer match the checksum.
        cmd[20] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build enter ota mode cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * An invalid cryptoResult makes decryptLockPayload return an empty array, which yields false.
     * Otherwise the lock reports success only with status byte 0.
     */
    public static boolean dealEnterOtaMode(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse enter ota mode response: " + StringUtils.toHex(raw));
        return raw.length > 0 && raw[0] == 0;
    }

    /**
     * Frame layout: 0 header, 1..2 total length, 3 sub-command, 4..7 packet index, 8..11 total
     * packets, 12..13 data length, 14.. data, last byte LRC. For 128 data bytes the frame is 10 +
     * 5 + 128 = 143 bytes, and its length field is 0x008F.
     */
    public static byte[] getOtaPacketCmd(int packetIndex, int totalPackets, byte[] packetData,
                                         ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Null data becomes an empty array, which gives a 15-byte frame with a zero data length.
        byte[] rawPacketData = packetData == null ? new byte[0] : packetData;
        byte[] cmd = new byte[OTA_PACKET_META_LENGTH + 5 + rawPacketData.length];
        cmd[0] = (byte) 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) cmd.length);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) OTA_PACKET_CMD;
        byte[] packetIndexBytes = UtilFunction.intToByte(packetIndex);
        System.arraycopy(packetIndexBytes, 0, cmd, 4, 4);
        byte[] totalPacketsBytes = UtilFunction.intToByte(totalPackets);
        System.arraycopy(totalPacketsBytes, 0, cmd, 8, 4);
        // The data length is written with shortToByteLittle, while the frame length above uses
        // shortToByteBig, so the two length fields have opposite byte orders.
        byte[] packetDataLengthBytes = UtilFunction.shortToByteLittle((short) rawPacketData.length);
        cmd[12] = packetDataLengthBytes[0];
        cmd[13] = packetDataLengthBytes[1];
        System.arraycopy(rawPacketData, 0, cmd, 14, rawPacketData.length);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        return cmd;
    }

    /**
     * success comes from status byte 0. The echoed packet index is read from bytes 1..4 only when
     * the decrypted reply has at least 5 bytes; otherwise it keeps the entity's default.
     */
    public static OtaPacketResult dealOtaPacket(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse ota packet response: " + StringUtils.toHex(raw));
        OtaPacketResult result = new OtaPacketResult();
        if (raw.length == 0) {
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(raw[0] == 0);
        if (raw.length >= 5) {
            result.setPacketIndex(UtilFunction.bytes2Int(copyOfRange(raw, 1, 5)));
        }
        return result;
    }

    /**
     * Null, empty or whitespace-only input falls back to "1.0". Any other value is trimmed before
     * putFixedString cuts it to 4 bytes.
     */
    private static String normalizeOtaVersion(String version) {
        if (version == null) {
            return "1.0";
        }
        String value = version.trim();
        return value.isEmpty() ? "1.0" : value;
    }

    /**
     * 构建心跳命令
     */
    public static byte[] getHeartbeatCmd(String uid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Frame: 0x73, length 0x0015, sub-command 0x01, 16 encrypted bytes, LRC. Inside the
        // plaintext block, bytes 0..11 hold up to 12 UTF-8 bytes of the uid, and bytes 12..15 hold
        // the current Unix time in seconds.
        byte[] cmd = new byte[21];
        // 命令头 0x73
        cmd[0] = (byte) 0x73;
        // 总长度=21
        byte[] totalLengthBytes = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = totalLengthBytes[0];
        cmd[2] = totalLengthBytes[1];
        // 子命令码 0x01
        cmd[3] = (byte) 0x01;
        // 操作数据（UID+时间戳）
        long timestamp = System.currentTimeMillis() / 1000;
        // The seconds value is narrowed to int, so it fits in the 4-byte timestamp field.
        byte[] timestampBytes = UtilFunction.intToByte((int) timestamp);
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 12);
        System.arraycopy(timestampBytes, 0, rawData, 12, 4);
        // Exactly 16 bytes are copied out of the cipher result. encryptLockPayload returns an
        // empty array for an invalid cryptoResult, so this builder needs a valid one.
        byte[] encryptedData = encryptLockPayload(rawData, cryptoResult);
        System.arraycopy(encryptedData, 0, cmd, 4, 16);
        // 校验码
        cmd[20] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build heartbeat cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * 解析心跳响应
     */
    public static HeartEntity dealHeartbeat(byte[] value) {
        // The reply is parsed as received, with no decryption step; all field decoding happens in
        // parseHeartbeatPayload.
        HeartEntity entity = parseHeartbeatResponseBody(value);
        Log.d(TAG, "parse heartbeat response"
                + ", lockSn=" + entity.getLockSN()
                + ", lockMac=" + entity.getLockMac()
                + ", keyTimeSec=" + entity.getElectronicKeyTimeSec()
                + ", keyEncryptMode=" + entity.getElectronicKeyEncryptMode()
                + ", lockEncryptMode=" + entity.getLockEncryptMode());
        return entity;
    }

    /**
     * A plain pass-through that keeps the response-body entry point separate from the payload
     * parser.
     */
    static HeartEntity parseHeartbeatResponseBody(byte[] value) {
        return parseHeartbeatPayload(value);
    }

    /**
     * Layout: 0 key battery, 1 key state, 2 cylinder state, 3 lock state, 4..15 lock SN, 16..24
     * length-prefixed MAC, 25..28 big-endian key time, 29 key encrypt mode, 30 lock encrypt mode,
     * 31 reserve. Bytes are read unsigned.
     */
    static HeartEntity parseHeartbeatPayload(byte[] payload) {
        HeartEntity entity = new HeartEntity();
        // A null payload or one under 4 bytes returns an empty HeartEntity rather than null, so
        // callers always get an object.
        if (payload == null || payload.length < 4) {
            Log.w(TAG, "parse heartbeat response failed, invalid payload");
            return entity;
        }
        entity.setElectronicKeyBattery(payload[0] & 0xFF);
        entity.setElectronicKeyState(payload[1] & 0xFF);
        entity.setLockCylinderState(payload[2] & 0xFF);
        entity.setLockState(payload[3] & 0xFF);
        // Each later field is set only when the payload reaches its end offset. A 20-byte reply
        // therefore fills the four status bytes and the SN, and leaves the MAC, time and mode
        // fields unset.
        if (payload.length >= 16) {
            entity.setLockSN(readFixedUtf8String(payload, 4, 12));
        }
        if (payload.length >= 25) {
            // The MAC field is 9 bytes: a count byte and up to 8 data bytes. If byte 16 is 0x06,
            // bytes 17..22 become a 12-character uppercase hex string.
            entity.setLockMac(readLengthPrefixedHex(payload, 16, 9));
        }
        if (payload.length >= 29) {
            entity.setElectronicKeyTimeSec(UtilFunction.bytesToIntBig(copyOfRange(payload, 25, 29)));
        }
        if (payload.length >= 30) {
            entity.setElectronicKeyEncryptMode(payload[29] & 0xFF);
        }
        if (payload.length >= 31) {
            entity.setLockEncryptMode(payload[30] & 0xFF);
        }
        if (payload.length >= 32) {
            entity.setReserve(payload[31] & 0xFF);
        }
        return entity;
    }

    /**
     * 构建获取电子钥匙状态命令（明文）
     */
    public static byte[] getElectronicKeyStateCmd(String uid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Sub-command 0x02 sends the uid as plaintext in a 0x71 frame; no cipher is applied.
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x71;
        byte[] totalLengthBytes = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = totalLengthBytes[0];
        cmd[2] = totalLengthBytes[1];
        cmd[3] = (byte) 0x02;
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);
        System.arraycopy(rawData, 0, cmd, 4, rawData.length);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build electronic key state cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * 解析电子钥匙状态响应（JSON）
     */
    public static ElectronicKeyInfo dealElectronicKeyState(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Delegates to the single-argument overload, which reads value as received.
        return dealElectronicKeyState(value);
    }

    public static ElectronicKeyInfo dealElectronicKeyState(byte[] value) {
        String jsonStr = new String(value, StandardCharsets.UTF_8);
        return parseElectronicKeyStateJson(jsonStr);
    }

    /**
     * Each key is copied only if present, so missing keys leave the info fields at their defaults.
     * Malformed JSON, or a non-numeric value under an int key, throws JSONException, and the
     * method then returns null.
     */
    private static ElectronicKeyInfo parseElectronicKeyStateJson(String jsonStr) {
        Log.i(TAG, "dealElectronicKeyState: " + jsonStr);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            ElectronicKeyInfo info = new ElectronicKeyInfo();
            if (jsonObject.has("dname")) info.setDname(jsonObject.getString("dname"));
            if (jsonObject.has("dtype")) info.setDtype(jsonObject.getString("dtype"));
            if (jsonObject.has("dhfversion")) info.setDhfversion(jsonObject.getString("dhfversion"));
            if (jsonObject.has("timezoo")) info.setTimezoo(jsonObject.getString("timezoo"));
            if (jsonObject.has("freememory")) info.setFreememory(jsonObject.getInt("freememory"));
            if (jsonObject.has("logesize")) info.setLogesize(jsonObject.getInt("logesize"));
            if (jsonObject.has("authsize")) info.setAuthsize(jsonObject.getInt("authsize"));
            Log.d(TAG, "parse electronic key state success");
            return info;
        } catch (JSONException e) {
            Log.e(TAG, "parse electronic key state failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 构建读取缓存日志命令
     */
    public static byte[] getReadCacheLogCmd(String uid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Sub-command 0x05. The uid fills up to 16 bytes of the block, which is encrypted with the
        // session cipher. Replies arrive as chunks handled by dealReadCacheLog.
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0x05;
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);
        byte[] encryptedData = encryptLockPayload(rawData, cryptoResult);
        System.arraycopy(encryptedData, 0, cmd, 4, 16);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build read cache log cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    public static byte[] getClearCacheLogCmd(String uid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Same frame as the read command, except for sub-command 0x08; dealClearCacheLog parses
        // the reply.
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0x08;
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);
        byte[] encryptedData = encryptLockPayload(rawData, cryptoResult);
        System.arraycopy(encryptedData, 0, cmd, 4, 16);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build clear cache log cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Needs at least 65 bytes with flag byte 0; any bytes past offset 64 are ignored. Bytes 1..64
     * are decrypted as four 16-byte blocks. The first 4 plaintext bytes are the packet index, and
     * the next 60 bytes form one LogNode.
     */
    public static LogNode appendCacheLog(byte[] cacheChunk, ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (cacheChunk == null || cacheChunk.length < CACHE_LOG_PACKET_FLAG_LENGTH + CACHE_LOG_PACKET_ENCRYPTED_LENGTH) {
            Log.w(TAG, "append cache log ignored, invalid packet length");
            return null;
        }
        // The flag is compared as a signed byte, so only exactly 0x00 passes.
        int responseFlag = cacheChunk[0];
        if (responseFlag != 0) {
            Log.w(TAG, "append cache log ignored, invalid packet flag");
            return null;
        }
        byte[] encryptedPayload = copyOfRange(cacheChunk, CACHE_LOG_PACKET_FLAG_LENGTH,
                CACHE_LOG_PACKET_FLAG_LENGTH + CACHE_LOG_PACKET_ENCRYPTED_LENGTH);
        // decryptProtocolPayload returns an empty array when decryption fails or the Result is
        // invalid. The length checks below then turn that into null.
        byte[] decryptedPayload = decryptProtocolPayload(encryptedPayload, cryptoResult);
        if (decryptedPayload.length < CACHE_LOG_PACKET_INDEX_LENGTH) {
            Log.w(TAG, "append cache log ignored, invalid decrypted payload length");
            return null;
        }
        // The index is used only for logging. Nodes are not ordered or deduplicated by it, so a
        // repeated chunk adds a duplicate node.
        int packetIndex = UtilFunction.bytesToIntBig(copyOfRange(decryptedPayload, 0, CACHE_LOG_PACKET_INDEX_LENGTH));
        byte[] packetPayload = copyOfRange(decryptedPayload, CACHE_LOG_PACKET_INDEX_LENGTH, decryptedPayload.length);
        if (packetPayload.length < CACHE_LOG_PACKET_PAYLOAD_LENGTH) {
            Log.w(TAG, "append cache log ignored, empty packet payload, index=" + packetIndex);
            return null;
        }
        Log.d(TAG, "append cache log packet, index=" + packetIndex
                + ", payload=" + packetPayload.length + "/" + CACHE_LOG_PACKET_PAYLOAD_LENGTH);
        // Passes exactly CACHE_LOG_PACKET_PAYLOAD_LENGTH bytes, which makes the nid at the node's
        // last 4 bytes fall at offsets 56..59.
        return parseCacheLogNode(copyOfRange(packetPayload, 0, CACHE_LOG_PACKET_PAYLOAD_LENGTH));
    }

    /**
     * Returns null for empty input or a nonzero first byte. Otherwise it returns the shared
     * cacheLogs list, which grows by one node only when appendCacheLog parses this chunk.
     */
    public static List<LogNode> dealReadCacheLog(byte[] cacheChunk, ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (cacheChunk == null || cacheChunk.length == 0) {
            Log.w(TAG, "parse cache log failed, empty data");
            return null;
        }
        if (cacheChunk[0] != 0x00) {
            return null;
        }
        LogNode logNode = appendCacheLog(cacheChunk, cryptoResult);
        // A chunk that fails parsing adds nothing, but the caller still gets the list back. A
        // non-null return therefore does not mean a node was added.
        if (logNode != null) cacheLogs.add(logNode);
        return cacheLogs;
    }

    public static boolean dealClearCacheLog(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // True only if the decrypted reply has status byte 0; an invalid cryptoResult yields an
        // empty array and false.
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse clear cache log response: " + StringUtils.toHex(raw));
        return raw.length > 0 && raw[0] == 0;
    }

    public static byte[] getRestartCmd(String uid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Sub-command 0x06, with the same uid-block layout and session encryption as the cache-log
        // commands.
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0x06;
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);
        byte[] encryptedData = encryptLockPayload(rawData, cryptoResult);
        System.arraycopy(encryptedData, 0, cmd, 4, 16);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build restart cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Like the other status-only replies, success means the first decrypted byte is 0.
     */
    public static boolean dealRestart(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse restart response: " + StringUtils.toHex(raw));
        return raw.length > 0 && raw[0] == 0;
    }

    public static byte[] getSyncTimeCmd(long timeSec, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Sub-command 0x07. Bytes 0..3 of the plaintext block hold the time big-endian, and bytes
        // 4..15 are zero.
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0x07;
        // timeSec is narrowed to int, so only its low 32 bits are sent.
        byte[] timeBytes = UtilFunction.intToByteBig((int) timeSec);
        byte[] rawData = new byte[16];
        System.arraycopy(timeBytes, 0, rawData, 0, timeBytes.length);
        byte[] encryptedData = encryptLockPayload(rawData, cryptoResult);
        System.arraycopy(encryptedData, 0, cmd, 4, 16);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build sync time cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Decrypts, then hands the plaintext to parseSyncTimePayload; an invalid Result gives an empty
     * payload and success false.
     */
    public static SyncTimeResult dealSyncTime(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        return parseSyncTimePayload(raw);
    }

    /**
     * Status byte 0 means success, and the device time is read big-endian from bytes 1..4. Any
     * other status sets success false and leaves timeSec unset.
     */
    static SyncTimeResult parseSyncTimePayload(byte[] payload) {
        SyncTimeResult result = new SyncTimeResult();
        if (payload == null || payload.length == 0) {
            result.setSuccess(false);
            return result;
        }
        int cmdRes = payload[0] & 0xFF;
        if (cmdRes == 0) {
            byte[] timeData = new byte[4];
            // With status 0 but fewer than 5 bytes, timeData stays all zero. For example, a 1-byte
            // reply {0x00} gives success true with timeSec 0.
            if (payload.length >= 5) {
                System.arraycopy(payload, 1, timeData, 0, 4);
            }
            result.setSuccess(true);
            result.setTimeSec(UtilFunction.bytesToIntBig(timeData));
        } else {
            result.setSuccess(false);
        }
        safeLogD("parse sync time response, success=" + result.isSuccess());
        return result;
    }

    public static byte[] getSyncToneCmd(ElectronicKeyToneType toneType,
                                        ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Returns an empty array instead of a frame when the tone or the crypto result is missing
        // or invalid, so callers must check the length before sending.
        if (toneType == null || cryptoResult == null || !cryptoResult.isValid()) {
            return new byte[0];
        }
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0x0B;

        // The plaintext block carries the tone value in byte 0 and zeros elsewhere.
        byte[] rawData = buildSyncTonePayload(toneType);
        byte[] encryptedData = encryptLockPayload(rawData, cryptoResult);
        // The cipher must return exactly 16 bytes. Anything else yields an empty array rather than
        // a partly filled frame.
        if (encryptedData == null || encryptedData.length != rawData.length) {
            Log.w(TAG, "build sync tone cmd failed, encrypted payload invalid");
            return new byte[0];
        }
        System.arraycopy(encryptedData, 0, cmd, 4, encryptedData.length);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        safeLogD("build sync tone cmd, tone=" + toneType
                + ", mode=" + cryptoResult.getMode()
                + ", cmd=" + toHex(cmd));
        return cmd;
    }

    /**
     * A null tone leaves an all-zero 16-byte block.
     */
    static byte[] buildSyncTonePayload(ElectronicKeyToneType toneType) {
        byte[] rawData = new byte[16];
        if (toneType != null) {
            rawData[0] = (byte) toneType.getValue();
        }
        return rawData;
    }

    /**
     * Takes no cryptoResult. The uid block is encrypted with NativeLib.encryptWithDefaultKey and
     * sent in a 0x71 frame with sub-command 0xA2.
     */
    public static byte[] getExchangeKeyCmd(String uid) {
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x71;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0xA2;
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);
        byte[] encryptedData = NativeLib.encryptWithDefaultKey(rawData);
        System.arraycopy(encryptedData, 0, cmd, 4, 16);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build exchange key cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Returns the default-key plaintext as is, with no field parsing; isUnsupportedExchangeKey can
     * test it.
     */
    public static byte[] dealExchangeKey(byte[] value) {
        byte[] raw = NativeLib.decryptWithDefaultKey(value);
        Log.d(TAG, "parse exchange key response, length=" + raw.length);
        return raw;
    }

    /**
     * True only for a non-empty array whose every byte is 0xFF. For example, {FF, FF} gives true,
     * {FF, 00} gives false, and an empty or null array gives false.
     */
    public static boolean isUnsupportedExchangeKey(byte[] value) {
        if (value == null || value.length == 0) {
            return false;
        }
        for (byte b : value) {
            if ((b & 0xFF) != 0xFF) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first 8 uid bytes become key id (0..3) and lock id (4..7), and kid is used directly as
     * an AES128 key. A shorter uid leaves the missing id bytes zero.
     */
    public static byte[] getOpenLockCmd(byte[] uid, byte[] kid) {
        return buildKy53EOpenLockCmd(
                copyOfLength(uid, 0, 4),
                copyOfLength(uid, 4, 4),
                KY53E_LOCK_ACTION_OPEN,
                0,
                ElectronicKeyCryptoResolver.Result.success(ElectronicKeyCryptoResolver.Mode.AES128, kid));
    }

    /**
     * Same id split as above; isOpen selects action 0x03 or 0x0C, with a zero threshold.
     */
    public static byte[] getOpenLockCmd(byte[] id, boolean isOpen, ElectronicKeyCryptoResolver.Result cryptoResult) {
        int lockAction = isOpen ? KY53E_LOCK_ACTION_OPEN : KY53E_LOCK_ACTION_CLOSE;
        return buildKy53EOpenLockCmd(
                copyOfLength(id, 0, 4),
                copyOfLength(id, 4, 4),
                lockAction,
                0,
                cryptoResult);
    }

    /**
     * Sends action 0x11 with thresholdMs in payload bytes 9..10.
     */
    public static byte[] getConfigCloseThresholdCmd(byte[] keyId, int thresholdMs,
                                                    ElectronicKeyCryptoResolver.Result cryptoResult) {
        return buildKy53EOpenLockCmd(
                copyOfLength(keyId, 0, 4),
                copyOfLength(keyId, 4, 4),
                KY53E_LOCK_ACTION_CONFIG_THRESHOLD,
                thresholdMs,
                cryptoResult);
    }

    /**
     * Returns the unsigned first byte of the decrypted reply, or -1 when decryption gives nothing.
     */
    public static int dealOpenLockStatus(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse open lock status, data=" + StringUtils.toHex(raw));
        return parseKy53EOpenLockStatusPayload(raw);
    }

    public static boolean dealOpenLock(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return dealOpenLockStatus(value, cryptoResult) == 0x00;
    }

    /**
     * Reads the action echoed at byte 7 and returns true only when it is 0x03. A reply shorter
     * than 8 bytes gives -1 and false.
     */
    public static boolean dealLockCmd(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse open lock action, data=" + StringUtils.toHex(raw));
        return parseKy53EOpenLockActionPayload(raw) == KY53E_LOCK_ACTION_OPEN;
    }

    /**
     * Sub-command 0xA3 in a 0x73 frame; the 16-byte payload comes from buildKy53EOpenLockPayload
     * and is encrypted with the session cipher.
     */
    private static byte[] buildKy53EOpenLockCmd(byte[] keyId, byte[] lockId, int lockAction, int thresholdMs,
                                                ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0xA3;

        byte[] rawData = buildKy53EOpenLockPayload(keyId, lockId, lockAction, thresholdMs);
        Log.d(TAG, "build open lock payload: " + StringUtils.toHex(rawData));
        byte[] encryptedData = encryptLockPayload(rawData, cryptoResult);
        System.arraycopy(encryptedData, 0, cmd, 4, 16);
        cmd[20] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build open lock cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Layout: 0..3 key id, 4..7 lock id, 8 action, 9..10 threshold big-endian, 11..15 zero.
     * putBytes copies at most 4 bytes of each id, so longer arrays are cut.
     */
    static byte[] buildKy53EOpenLockPayload(byte[] keyId, byte[] lockId, int lockAction, int thresholdMs) {
        byte[] payload = new byte[16];
        putBytes(payload, 0, keyId, 4);
        putBytes(payload, 4, lockId, 4);
        payload[8] = (byte) lockAction;
        // Only the low 16 bits are kept. For example, 1500 ms is written as 05 DC, and 70000
        // becomes 70000 - 65536 = 4464 (0x1170).
        byte[] thresholdBytes = UtilFunction.shortToByteBig((short) (thresholdMs & 0xFFFF));
        payload[9] = thresholdBytes[0];
        payload[10] = thresholdBytes[1];
        return payload;
    }

    /**
     * Equivalent to the open-lock payload with action KY53E_LOCK_ACTION_CONFIG_THRESHOLD.
     */
    static byte[] buildKy53EConfigCloseThresholdPayload(byte[] keyId, byte[] lockId, int thresholdMs) {
        return buildKy53EOpenLockPayload(keyId, lockId, KY53E_LOCK_ACTION_CONFIG_THRESHOLD, thresholdMs);
    }

    /**
     * -1 signals no data; any other result is the status byte, 0..255.
     */
    static int parseKy53EOpenLockStatusPayload(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return -1;
        }
        return payload[0] & 0xFF;
    }

    /**
     * The action sits at index 7, so at least 8 bytes are needed; anything shorter gives -1.
     */
    static int parseKy53EOpenLockActionPayload(byte[] payload) {
        if (payload == null || payload.length <= 7) {
            return -1;
        }
        return payload[7] & 0xFF;
    }

    /**
     * Sub-command 0xA5. Returns an empty array when the Result is missing or invalid.
     */
    public static byte[] getKy53NOpenLockCmd(byte[] qrKeyBytes, boolean open,
                                             ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (cryptoResult == null || !cryptoResult.isValid()) {
            return new byte[0];
        }
        byte[] cmd = new byte[21];
        cmd[0] = 0x73;
        byte[] length = UtilFunction.shortToByteBig((short) cmd.length);
        cmd[1] = length[0];
        cmd[2] = length[1];
        cmd[3] = (byte) 0xA5;
        byte[] raw = new byte[16];
        // Byte 0 selects the operation: 0x00 opens and 0xFF closes.
        raw[0] = open ? (byte) 0x00 : (byte) 0xFF;
        if (qrKeyBytes != null && qrKeyBytes.length > 0) {
            // Bytes 1..15 hold the start of qrKeyBytes. A 20-byte key contributes only its first
            // 15 bytes, and a shorter key leaves the rest zero.
            System.arraycopy(qrKeyBytes, 0, raw, 1, Math.min(15, qrKeyBytes.length));
        }
        byte[] encrypted = encryptLockPayload(raw, cryptoResult);
        System.arraycopy(encrypted, 0, cmd, 4, 16);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build KY53N open lock cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Same status convention as the KY53E parser: -1 for no data, otherwise the unsigned first
     * byte.
     */
    public static int dealKy53NOpenLockStatus(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse KY53N open lock response: " + StringUtils.toHex(raw));
        return raw == null || raw.length == 0 ? -1 : raw[0] & 0xFF;
    }

    public static boolean dealKy53NOpenLock(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return dealKy53NOpenLockStatus(value, cryptoResult) == 0x00;
    }

    /**
     * The flag is byte 1 of the decrypted reply; true needs at least 2 bytes with that byte equal
     * to 0.
     */
    public static boolean dealKy53NLockCmd(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = decryptLockPayload(value, cryptoResult);
        Log.d(TAG, "parse KY53N lock cmd flag: " + StringUtils.toHex(raw));
        return raw != null && raw.length > 1 && raw[1] == 0x00;
    }

    /**
     * The 96-byte payload is encrypted block by block. The frame is 96 + 5 = 101 bytes, with
     * length field 0x0065 and sub-command 0x09.
     */
    public static byte[] getOfflineAuthCmd(AuthNode authNode, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] rawPayload = buildOfflineAuthPayload(authNode);
        byte[] encryptedPayload = encryptProtocolPayload(rawPayload, cryptoResult);
        // A length mismatch, including the empty array returned for an invalid Result, aborts with
        // an empty command.
        if (encryptedPayload.length != rawPayload.length) {
            Log.w(TAG, "build offline auth cmd failed, encrypt length invalid=" + encryptedPayload.length);
            return new byte[0];
        }
        byte[] cmd = new byte[rawPayload.length + 5];
        cmd[0] = 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) cmd.length);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) OFFLINE_AUTH_CMD;
        System.arraycopy(encryptedPayload, 0, cmd, 4, encryptedPayload.length);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build offline auth cmd, payloadLength=" + rawPayload.length
                + ", totalLength=" + cmd.length
                + ", cmd=" + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Decrypts the reply in 16-byte blocks; success requires a non-empty result with status byte
     * 0.
     */
    public static boolean dealOfflineAuth(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] decryptedPayload = decryptProtocolPayload(value, cryptoResult);
        if (decryptedPayload.length == 0) {
            Log.w(TAG, "parse offline auth response failed, decrypt empty");
            return false;
        }
        if (decryptedPayload[0] != 0) {
            Log.w(TAG, "parse offline auth response failed, status=" + (decryptedPayload[0] & 0xFF));
            return false;
        }
        Log.d(TAG, "parse offline auth response success");
        return true;
    }

    /**
     * Layout: 0..15 uid, 16..31 kid, 32..47 lid (UTF-8, cut to 16 bytes), 48..63 password and
     * 80..95 lock secret (hex text converted to bytes), 64..79 rule node. A null authNode or null
     * field leaves that range zero.
     */
    private static byte[] buildOfflineAuthPayload(AuthNode authNode) {
        byte[] payload = new byte[OFFLINE_AUTH_PAYLOAD_LENGTH];
        putFixedString(payload, 0, authNode == null ? null : authNode.getUid(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putFixedString(payload, 16, authNode == null ? null : authNode.getKid(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putFixedString(payload, 32, authNode == null ? null : authNode.getLid(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putFixedHexString(payload, 48, authNode == null ? null : authNode.getPassword(), OFFLINE_AUTH_FIXED_FIELD_LENGTH);
        putBytes(payload, 64, buildOfflineAuthRuleNode(authNode == null ? null : authNode.getRuleNode()));
        putFixedHexString(payload, 80, authNode != null ? authNode.getLockSmSecret() : null, OFFLINE_AUTH_RESERVE_LENGTH);
        return payload;
    }

    /**
     * Layout: 0..3 start, 4..7 end, 8..11 nid, 12..13 count little-endian, 14 enable, 15 auth
     * mode. A null rule gives 16 zero bytes.
     */
    private static byte[] buildOfflineAuthRuleNode(RuleNode ruleNode) {
        byte[] raw = new byte[OFFLINE_AUTH_RULE_LENGTH];
        if (ruleNode == null) {
            return raw;
        }
        // The datetime values are narrowed to int before encoding, so only their low 32 bits reach
        // the lock.
        byte[] startDatetime = UtilFunction.intToByte((int) ruleNode.getStartDatetime());
        putBytes(raw, 0, startDatetime);
        byte[] endDatetime = UtilFunction.intToByte((int) ruleNode.getEndDatetime());
        putBytes(raw, 4, endDatetime);
        byte[] nid = UtilFunction.intToByte(ruleNode.getNid());
        putBytes(raw, 8, nid);
        // count keeps only its low 16 bits and is stored little-endian, unlike the frame length.
        byte[] count = UtilFunction.shortToByteLittle((short) ruleNode.getCount());
        putBytes(raw, 12, count);
        raw[14] = (byte) ruleNode.getEnable();
        raw[15] = (byte) ruleNode.getAuthMode();
        return raw;
    }

    @SuppressWarnings("unused")
    private static byte[] buildOfflineAuthReserveNode(ReserveNode reserveNode) {
        byte[] raw = new byte[OFFLINE_AUTH_RESERVE_LENGTH];
        if (reserveNode == null) {
            return raw;
        }
        raw[0] = (byte) reserveNode.getForever();
        raw[1] = (byte) reserveNode.getDisabled_user();
        raw[2] = (byte) reserveNode.getDisabled_key();
        raw[3] = (byte) reserveNode.getDisabled_lock();
        byte[] reserve = reserveNode.getReserve();
        if (reserve != null) {
            System.arraycopy(reserve, 0, raw, 4, Math.min(reserve.length, raw.length - 4));
        }
        return raw;
    }

    /**
     * Writes the UTF-8 bytes of value at offset, at most fixedLength of them. Shorter text leaves
     * the target's existing bytes, zero in fresh arrays, as padding. Null input writes nothing.
     */
    private static void putFixedString(byte[] target, int offset, String value, int fixedLength) {
        if (target == null || offset >= target.length || fixedLength <= 0 || value == null) {
            return;
        }
        byte[] rawBytes = value.getBytes(StandardCharsets.UTF_8);
        putBytes(target, offset, rawBytes, fixedLength);
    }

    /**
     * Reads up to length bytes, drops trailing 0x00 padding and decodes UTF-8. For example, "SN01"
     * followed by 8 zero bytes gives "SN01". A zero inside the text is kept.
     */
    private static String readFixedUtf8String(byte[] payload, int offset, int length) {
        if (payload == null || offset >= payload.length || length <= 0) {
            return "";
        }
        int end = Math.min(payload.length, offset + length);
        while (end > offset && payload[end - 1] == 0) {
            end--;
        }
        return new String(payload, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * Byte offset holds a count, followed by at most maxLength - 1 data bytes. If the count
     * exceeds the bytes available, or is zero, the result is "" rather than a partial value.
     */
    private static String readLengthPrefixedHex(byte[] payload, int offset, int maxLength) {
        if (payload == null || offset >= payload.length || maxLength <= 1) {
            return "";
        }
        int end = Math.min(payload.length, offset + maxLength);
        int availableLength = Math.max(0, end - offset - 1);
        int declaredLength = payload[offset] & 0xFF;
        if (declaredLength > availableLength) {
            return "";
        }
        if (declaredLength <= 0) {
            return "";
        }
        return toHex(copyOfRange(payload, offset + 1, offset + 1 + declaredLength));
    }

    /**
     * Uppercase, two digits per byte; null or empty input gives "".
     */
    private static String toHex(byte[] value) {
        if (value == null || value.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Returns 0 when fewer than two bytes remain at offset, so fields missing from short
     * lock-state replies read as zero.
     */
    private static int readLittleEndianShort(byte[] payload, int offset) {
        if (payload == null || offset + 1 >= payload.length) {
            return 0;
        }
        return UtilFunction.bytesToShortL(copyOfRange(payload, offset, offset + 2));
    }

    /**
     * Converts hexValue with StringUtils.toByteArray, then copies at most fixedLength of the
     * bytes; null input writes nothing.
     */
    private static void putFixedHexString(byte[] target, int offset, String hexValue, int fixedLength) {
        if (target == null || offset >= target.length || fixedLength <= 0 || hexValue == null) {
            return;
        }
        byte[] rawBytes = StringUtils.toByteArray(hexValue, "");
        putBytes(target, offset, rawBytes, fixedLength);
    }

    /**
     * Same truncating UTF-8 copy as putFixedString; a uid longer than fieldLength bytes is cut at
     * that byte count.
     */
    private static void putFixedUid(byte[] target, int offset, String uid, int fieldLength) {
        if (target == null || offset >= target.length || fieldLength <= 0 || uid == null) {
            return;
        }
        byte[] uidBytes = uid.getBytes(StandardCharsets.UTF_8);
        putBytes(target, offset, uidBytes, fieldLength);
    }

    private static void putBytes(byte[] target, int offset, byte[] source) {
        if (source == null) {
            return;
        }
        putBytes(target, offset, source, source.length);
    }

    /**
     * Copies the smallest of the source length, maxLength and the room left in target. Copying
     * stops at the array end instead of throwing, and nothing happens when offset is past the end.
     */
    private static void putBytes(byte[] target, int offset, byte[] source, int maxLength) {
        if (target == null || source == null || maxLength <= 0 || offset >= target.length) {
            return;
        }
        int copyLength = Math.min(Math.min(source.length, maxLength), target.length - offset);
        System.arraycopy(source, 0, target, offset, copyLength);
    }

    /**
     * The four manage commands differ only in the operation byte. A nid is sent only for single
     * query (0x01) and single delete (0x03); the all-variants send 0.
     */
    public static byte[] getManageOfflineAuthQueryCmd(int nid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return buildManageOfflineAuthCmd(MANAGE_OFFLINE_AUTH_QUERY_SINGLE, nid, cryptoResult);
    }

    public static byte[] getManageOfflineAuthQueryAllCmd(ElectronicKeyCryptoResolver.Result cryptoResult) {
        return buildManageOfflineAuthCmd(MANAGE_OFFLINE_AUTH_QUERY_ALL, 0, cryptoResult);
    }

    public static byte[] getManageOfflineAuthDeleteCmd(int nid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return buildManageOfflineAuthCmd(MANAGE_OFFLINE_AUTH_DELETE_SINGLE, nid, cryptoResult);
    }

    public static byte[] getManageOfflineAuthDeleteAllCmd(ElectronicKeyCryptoResolver.Result cryptoResult) {
        return buildManageOfflineAuthCmd(MANAGE_OFFLINE_AUTH_DELETE_ALL, 0, cryptoResult);
    }

    /**
     * Returns null for empty input or a failed decrypt; otherwise the decrypted bytes go to
     * parseManageOfflineAuthPayload.
     */
    public static ManageOfflineAuthResult dealManageOfflineAuth(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (value == null || value.length == 0) {
            Log.w(TAG, "parse manage offline auth response failed, empty data");
            return null;
        }
        byte[] decryptedPayload = decryptProtocolPayload(value, cryptoResult);
        if (decryptedPayload.length == 0) {
            Log.w(TAG, "parse manage offline auth response failed, decrypt result empty");
            return null;
        }
        safeLogD("parse manage offline auth response, length=" + decryptedPayload.length);
        return parseManageOfflineAuthPayload(decryptedPayload);
    }

    /**
     * Header: 0 status, 1 operation, 2..3 current index, 4..5 total count; bytes 6..15 are not
     * read. Fewer than 16 bytes gives null.
     */
    private static ManageOfflineAuthResult parseManageOfflineAuthPayload(byte[] decryptedPayload) {
        if (decryptedPayload.length < MANAGE_OFFLINE_AUTH_PAYLOAD_LENGTH) {
            Log.w(TAG, "parse manage offline auth response failed, invalid length=" + decryptedPayload.length);
            return null;
        }
        ManageOfflineAuthResult result = new ManageOfflineAuthResult();
        int status = decryptedPayload[0] & 0xFF;
        int operationType = decryptedPayload[1] & 0xFF;
        // Status 0x01 on a query-all means the list is exhausted and is treated as success. For
        // example, 01 02 gives success and queryAllFinished, 01 01 is a failure, and 00 03
        // (delete) is success with no node.
        boolean queryAllFinished = status == 0x01 && operationType == MANAGE_OFFLINE_AUTH_QUERY_ALL;
        boolean success = status == 0x00 || queryAllFinished;
        result.setStatus(status);
        result.setSuccess(success);
        result.setQueryAllFinished(queryAllFinished);
        result.setOperationType(operationType);
        result.setCurrentIndex(UtilFunction.bytesToShort(new byte[]{decryptedPayload[2], decryptedPayload[3]}));
        result.setTotalCount(UtilFunction.bytesToShort(new byte[]{decryptedPayload[4], decryptedPayload[5]}));
        safeLogD("parse manage offline auth header"
                + ", status=" + result.getStatus()
                + ", success=" + result.isSuccess()
                + ", queryAllFinished=" + result.isQueryAllFinished()
                + ", operationType=" + result.getOperationType()
                + ", currentIndex=" + result.getCurrentIndex()
                + ", totalCount=" + result.getTotalCount());

        // Only query operations can carry a node, and only when the reply holds at least 112
        // bytes. Otherwise the header-only result is returned.
        boolean hasAuthNode = result.getOperationType() == MANAGE_OFFLINE_AUTH_QUERY_SINGLE
                || result.getOperationType() == MANAGE_OFFLINE_AUTH_QUERY_ALL;
        if (!result.isQueryAllFinished() && result.isSuccess() && hasAuthNode
                && decryptedPayload.length >= MANAGE_OFFLINE_AUTH_AUTH_NODE_LENGTH) {
            AuthNode authNode = new AuthNode();
            // Node fields start 16 bytes later than in the request payload: uid 16..31, kid
            // 32..47, lid 48..63, password 64..79, rule 80..95, secret 96..111. Strings drop their
            // trailing zero padding.
            authNode.setUid(readFixedUid(decryptedPayload, 16, 16));
            authNode.setKid(readFixedUid(decryptedPayload, 32, 16));
            authNode.setLid(readFixedUid(decryptedPayload, 48, 16));
            authNode.setPassword(toHex(copyOfRange(decryptedPayload, 64, 80)));

            RuleNode ruleNode = new RuleNode();
            ruleNode.setStartDatetime(UtilFunction.bytesToInt(copyOfRange(decryptedPayload, 80, 84)));
            ruleNode.setEndDatetime(UtilFunction.bytesToInt(copyOfRange(decryptedPayload, 84, 88)));
            ruleNode.setNid(UtilFunction.bytes2Int(copyOfRange(decryptedPayload, 88, 92)));
            ruleNode.setCount(UtilFunction.bytesToShortL(copyOfRange(decryptedPayload, 92, 94)));
            ruleNode.setEnable(decryptedPayload[94] & 0xFF);
            ruleNode.setAuthMode(decryptedPayload[95] & 0xFF);
            authNode.setRuleNode(ruleNode);
            authNode.setLockSmSecret(toHex(copyOfRange(decryptedPayload, 96, 112)));
            result.setAuthNode(authNode);
            safeLogD("parse offline auth node"
                    + ", uid=" + authNode.getUid()
                    + ", kid=" + authNode.getKid()
                    + ", lid=" + authNode.getLid()
                    + ", startDatetime=" + ruleNode.getStartDatetime()
                    + ", endDatetime=" + ruleNode.getEndDatetime()
                    + ", nid=" + ruleNode.getNid()
                    + ", count=" + ruleNode.getCount()
                    + ", enable=" + ruleNode.getEnable()
                    + ", authMode=" + ruleNode.getAuthMode());
            return result;
        }
        safeLogD("parse manage offline auth no auth node"
                + ", success=" + result.isSuccess()
                + ", queryAllFinished=" + result.isQueryAllFinished()
                + ", isQueryOperation=" + hasAuthNode
                + ", dataLength=" + decryptedPayload.length);
        return result;
    }

    /**
     * Payload: byte 0 operation, bytes 1..4 big-endian nid for single operations, and zeros
     * elsewhere. It is sent in a 21-byte 0x73 frame with sub-command 0x0A.
     */
    private static byte[] buildManageOfflineAuthCmd(int operationType, int nid,
                                                    ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] raw = new byte[MANAGE_OFFLINE_AUTH_PAYLOAD_LENGTH];
        raw[0] = (byte) operationType;
        if (operationType == MANAGE_OFFLINE_AUTH_QUERY_SINGLE
                || operationType == MANAGE_OFFLINE_AUTH_DELETE_SINGLE) {
            byte[] nidBytes = UtilFunction.intToByteBig(nid);
            System.arraycopy(nidBytes, 0, raw, 1, nidBytes.length);
        }

        byte[] cmd = new byte[MANAGE_OFFLINE_AUTH_REQUEST_LENGTH];
        cmd[0] = 0x73;
        byte[] cmdLength = UtilFunction.shortToByteBig((short) MANAGE_OFFLINE_AUTH_REQUEST_LENGTH);
        cmd[1] = cmdLength[0];
        cmd[2] = cmdLength[1];
        cmd[3] = (byte) 0x0A;

        byte[] encrypted = encryptProtocolPayload(raw, cryptoResult);
        // An invalid Result yields a zero-length array, so this check also catches a missing
        // cryptoResult and returns an empty command.
        if (encrypted.length != MANAGE_OFFLINE_AUTH_PAYLOAD_LENGTH) {
            Log.w(TAG, "build manage offline auth cmd failed, encrypt length invalid=" + encrypted.length);
            return new byte[0];
        }
        System.arraycopy(encrypted, 0, cmd, 4, encrypted.length);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build manage offline auth cmd, type=" + operationType + ", nid=" + nid
                + ", cmd=" + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * Needs at least 60 bytes. The uid, kid and lid have their trailing zeros dropped, the
     * timestamp sits at 48..51 and the action at byte 52. Bytes 53..55 are not read.
     */
    static LogNode parseCacheLogNode(byte[] payload) {
        if (payload.length < CACHE_LOG_NODE_LENGTH) {
            return null;
        }
        LogNode logNode = new LogNode();
        logNode.setUid(readFixedUid(payload, 0, CACHE_LOG_UID_LENGTH));
        logNode.setKid(readFixedUid(payload, CACHE_LOG_UID_LENGTH, CACHE_LOG_KID_LENGTH));
        logNode.setLid(readFixedUid(payload, CACHE_LOG_UID_LENGTH + CACHE_LOG_KID_LENGTH, CACHE_LOG_LID_LENGTH));
        logNode.setTimestamp(UtilFunction.bytesToInt(copyOfRange(payload,
                CACHE_LOG_UID_LENGTH + CACHE_LOG_KID_LENGTH + CACHE_LOG_LID_LENGTH,
                CACHE_LOG_UID_LENGTH + CACHE_LOG_KID_LENGTH + CACHE_LOG_LID_LENGTH + CACHE_LOG_TIMESTAMP_LENGTH)));
        int actionOffset = CACHE_LOG_UID_LENGTH + CACHE_LOG_KID_LENGTH + CACHE_LOG_LID_LENGTH + CACHE_LOG_TIMESTAMP_LENGTH;
        logNode.setAction(LogAction.fromValue(payload[actionOffset] & 0xFF));
        // The nid is taken from the last 4 bytes of whatever length is passed. appendCacheLog
        // passes exactly 60, so it reads 56..59.
        logNode.setNid(UtilFunction.bytesToInt(copyOfRange(payload, payload.length - CACHE_LOG_NID_LENGTH, payload.length)));
        return logNode;
    }

    private static byte[] decryptDefaultKeyBlocks(byte[] encryptedPayload) {
        if (encryptedPayload == null || encryptedPayload.length == 0) {
            return new byte[0];
        }
        if (encryptedPayload.length % 16 != 0) {
            Log.w(TAG, "decrypt default key blocks ignored, invalid block length=" + encryptedPayload.length);
            return new byte[0];
        }
        byte[] output = new byte[encryptedPayload.length];
        for (int offset = 0; offset < encryptedPayload.length; offset += 16) {
            byte[] ciphertextBlock = copyOfRange(encryptedPayload, offset, offset + 16);
            byte[] plaintextBlock = NativeLib.decryptWithDefaultKey(ciphertextBlock);
            if (plaintextBlock == null || plaintextBlock.length != 16) {
                Log.w(TAG, "decrypt default key blocks failed at block offset=" + offset);
                return new byte[0];
            }
            System.arraycopy(plaintextBlock, 0, output, offset, plaintextBlock.length);
        }
        return output;
    }

    private static byte[] encryptDefaultKeyBlocks(byte[] rawPayload) {
        if (rawPayload == null || rawPayload.length == 0) {
            return new byte[0];
        }
        if (rawPayload.length % 16 != 0) {
            Log.w(TAG, "encrypt default key blocks ignored, invalid block length=" + rawPayload.length);
            return new byte[0];
        }
        byte[] output = new byte[rawPayload.length];
        for (int offset = 0; offset < rawPayload.length; offset += 16) {
            byte[] plaintextBlock = copyOfRange(rawPayload, offset, offset + 16);
            byte[] ciphertextBlock = NativeLib.encryptWithDefaultKey(plaintextBlock);
            if (ciphertextBlock == null || ciphertextBlock.length != 16) {
                Log.w(TAG, "encrypt default key blocks failed at block offset=" + offset);
                return new byte[0];
            }
            System.arraycopy(ciphertextBlock, 0, output, offset, ciphertextBlock.length);
        }
        return output;
    }

    /**
     * Unlike readFixedText, only trailing zeros are removed; a zero in the middle stays in the
     * string. copyOfRange clamps to the payload, so a short payload gives a shorter string instead
     * of throwing.
     */
    private static String readFixedString(byte[] payload, int start, int length) {
        byte[] rawData = copyOfRange(payload, start, start + length);
        // 去除末尾的0x00填充位
        int endIndex = rawData.length;
        while (endIndex > 0 && rawData[endIndex - 1] == (byte) 0x00) {
            endIndex--;
        }
        return new String(rawData, 0, endIndex, StandardCharsets.UTF_8);
    }

    // 等同于readFixedString
    private static String readFixedUid(byte[] payload, int start, int length) {
        return readFixedString(payload, start, length);
    }

    /**
     * end is clamped to the source length, and start at or past it gives an empty array. For
     * example, range 4..10 of a 6-byte array yields 2 bytes.
     */
    private static byte[] copyOfRange(byte[] source, int start, int end) {
        int safeEnd = Math.min(end, source.length);
        if (start >= safeEnd) {
            return new byte[0];
        }
        byte[] result = new byte[safeEnd - start];
        System.arraycopy(source, start, result, 0, result.length);
        return result;
    }

    /**
     * Null source or non-positive length gives an empty array. Otherwise it returns up to length
     * bytes starting at offset.
     */
    private static byte[] copyOfLength(byte[] source, int offset, int length) {
        if (source == null || length <= 0) {
            return new byte[0];
        }
        return copyOfRange(source, offset, offset + length);
    }

    /**
     * GM128 selects NativeLib's SM4 routine, and every other mode uses encryptDataBytes with the
     * same key bytes. An invalid or missing Result gives an empty array.
     */
    private static byte[] encryptLockPayload(byte[] rawData, ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (rawData == null || cryptoResult == null || !cryptoResult.isValid()) {
            return new byte[0];
        }
        if (cryptoResult.getMode() == ElectronicKeyCryptoResolver.Mode.GM128) {
            return NativeLib.encryptDataBytesBySm4(rawData, cryptoResult.getKeyBytes());
        }
        return NativeLib.encryptDataBytes(rawData, cryptoResult.getKeyBytes());
    }

    /**
     * Mirrors encryptLockPayload, so a reply must be decrypted with the same Result mode that
     * built the request.
     */
    private static byte[] decryptLockPayload(byte[] payload, ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (payload == null || cryptoResult == null || !cryptoResult.isValid()) {
            return new byte[0];
        }
        if (cryptoResult.getMode() == ElectronicKeyCryptoResolver.Mode.GM128) {
            return NativeLib.decryptDataBytesBySm4(payload, cryptoResult.getKeyBytes());
        }
        return NativeLib.decryptDataBytes(payload, cryptoResult.getKeyBytes());
    }

    /**
     * A 16-byte payload goes straight to encryptLockPayload. Longer multiples of 16 are encrypted
     * one block at a time with the same key; for example, the 96-byte offline-auth payload is six
     * separate calls.
     */
    private static byte[] encryptProtocolPayload(byte[] rawPayload, ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (rawPayload == null || cryptoResult == null || !cryptoResult.isValid()) {
            return new byte[0];
        }
        if (rawPayload.length == 16) {
            return encryptLockPayload(rawPayload, cryptoResult);
        }
        // Lengths that are not a multiple of 16 return an empty array. A zero-length payload
        // passes this check and returns an empty output.
        if (rawPayload.length % 16 != 0) {
            Log.w(TAG, "encrypt protocol payload ignored, invalid block length=" + rawPayload.length);
            return new byte[0];
        }
        byte[] output = new byte[rawPayload.length];
        for (int offset = 0; offset < rawPayload.length; offset += 16) {
            byte[] plaintextBlock = copyOfRange(rawPayload, offset, offset + 16);
            byte[] ciphertextBlock = encryptLockPayload(plaintextBlock, cryptoResult);
            if (ciphertextBlock == null || ciphertextBlock.length != 16) {
                Log.w(TAG, "encrypt protocol payload failed at block offset=" + offset);
                return new byte[0];
            }
            System.arraycopy(ciphertextBlock, 0, output, offset, ciphertextBlock.length);
        }
        return output;
    }

    /**
     * Block-wise inverse of encryptProtocolPayload. If any block fails to decrypt to 16 bytes, the
     * whole result is empty.
     */
    private static byte[] decryptProtocolPayload(byte[] encryptedPayload, ElectronicKeyCryptoResolver.Result cryptoResult) {
        if (encryptedPayload == null || cryptoResult == null || !cryptoResult.isValid()) {
            return new byte[0];
        }
        if (encryptedPayload.length == 16) {
            return decryptLockPayload(encryptedPayload, cryptoResult);
        }
        if (encryptedPayload.length % 16 != 0) {
            Log.w(TAG, "decrypt protocol payload ignored, invalid block length=" + encryptedPayload.length);
            return new byte[0];
        }
        byte[] output = new byte[encryptedPayload.length];
        for (int offset = 0; offset < encryptedPayload.length; offset += 16) {
            byte[] plaintextBlock = decryptLockPayload(copyOfRange(encryptedPayload, offset, offset + 16), cryptoResult);
            if (plaintextBlock == null || plaintextBlock.length != 16) {
                Log.w(TAG, "decrypt protocol payload failed at block offset=" + offset);
                return new byte[0];
            }
            System.arraycopy(plaintextBlock, 0, output, offset, plaintextBlock.length);
        }
        return output;
    }

    /**
     * 构建获取锁序列号命令（明文）
     *
     * @param uid 设备UID（最多16字节）
     */
    public static byte[] getLockSerialNumberCmd(String uid) {
        // 协议：71 + 总长度(00 15) + 子命令码(A1) + 操作数据(16字节) + 校验码(1字节)
        byte[] cmd = new byte[21];
        // 命令头
        cmd[0] = (byte) 0x71;
        // 总长度（21字节，固定）
        byte[] totalLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = totalLength[0];
        cmd[2] = totalLength[1];
        // 子命令码
        cmd[3] = (byte) 0xA1;

        // The uid block is copied without encryption, which matches the plaintext 0x71 framing.
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);
        byte[] encryptedData = rawData;
        // 填充命令
        System.arraycopy(encryptedData, 0, cmd, 4, encryptedData.length);
        // 校验码（LRC）
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        safeLogD("build lock serial number cmd: " + toHex(cmd));
        return cmd;
    }

    /**
     * 解析锁序列号响应
     * 规则：前12字节是序列号（UTF-8字符串），第12-15字节是硬件随机码
     * @param value 0xA1响应数据
     * @return LockInfo 解析后的锁信息（包含序列号和随机码）
     */
    public static LockInfo dealLockSerialNumber(byte[] value) {
        // The reply is read as received and must hold at least 16 bytes, since the two arraycopy
        // calls read offsets 0..15. The 12-byte serial keeps any zero padding as NUL characters.
        byte[] decryptedData = value;
        LockInfo lockInfo = new LockInfo();
        // 提取前12字节：序列号
        byte[] serialNoBytes = new byte[12];
        System.arraycopy(decryptedData, 0, serialNoBytes, 0, 12);
        String serialNo = new String(serialNoBytes, StandardCharsets.UTF_8);
        // 提取随后4字节：硬件随机码（转为HEX字符串）
        byte[] randomBytes = new byte[4];
        System.arraycopy(decryptedData, 12, randomBytes, 0, 4);
        // The 4 random bytes become 8 uppercase hex characters.
        String lockRandom = toHex(randomBytes);
        // 赋值
        lockInfo.setSerialNo(serialNo);
        lockInfo.setLockRandom(lockRandom);
        safeLogD("parse lock serial number success, serial=" + lockInfo.getSerialNo());
        return lockInfo;
    }

    /**
     * Any Throwable from logging is ignored, so the parsers that use this still return their
     * results when Log.d fails.
     */
    private static void safeLogD(String message) {
        try {
            Log.d(TAG, message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 构建获取锁状态命令（明文）
     */
    public static byte[] getLockStateCmd(String uid) {
        return buildPlainLockStateCmd(uid);
    }

    static byte[] buildPlainLockStateCmd(String uid) {
        byte[] cmd = new byte[21];
        // 命令头
        cmd[0] = (byte) 0x71;
        // 总长度（固定21字节）
        byte[] totalLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = totalLength[0];
        cmd[2] = totalLength[1];
        // 子命令码
        cmd[3] = (byte) 0xA4;

        // The uid is truncated to 16 UTF-8 bytes and zero-padded by the fresh array.
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);

        // 直接拼接，不加密
        System.arraycopy(rawData, 0, cmd, 4, rawData.length);
        // 校验码
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        return cmd;
    }

    public static byte[] getKy53NLockStateCmd(String uid, ElectronicKeyCryptoResolver.Result cryptoResult) {
        // Sub-command 0xA7 uses the same plaintext uid layout as the 0xA4 state command;
        // dealKy53NLockState parses the reply.
        byte[] cmd = new byte[21];
        cmd[0] = 0x71;
        byte[] totalLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = totalLength[0];
        cmd[2] = totalLength[1];
        cmd[3] = (byte) 0xA7;
        byte[] rawData = new byte[16];
        putFixedUid(rawData, 0, uid, 16);
        System.arraycopy(rawData, 0, cmd, 4, rawData.length);
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        Log.d(TAG, "build KY53N lock state cmd: " + StringUtils.toHex(cmd));
        return cmd;
    }

    /**
     * 解析锁状态响应
     * @param value 锁状态响应原始数据
     * @return LockStateEntity 锁状态实体
     */
    public static LockStateEntity dealLockState(byte[] value) {
        // 明文结构体，无需解密，直接解析
        LockStateEntity stateEntity = parseLockStatePayload(value);
        Log.d(TAG, "parse lock state success, cmdRes=" + stateEntity.getCmdRes());
        return stateEntity;
    }

    public static byte[] getLockProtocolVersionCmd() {
        return buildLockProtocolVersionCmd();
    }

    static byte[] buildLockProtocolVersionCmd() {
        // 协议：71 + 00 15 + A9 + 16字节0填充 + 校验码
        byte[] cmd = new byte[21];
        // 命令头
        cmd[0] = (byte) 0x71;
        // 总长度（固定21字节）
        byte[] totalLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = totalLength[0];
        cmd[2] = totalLength[1];
        // 子命令码
        cmd[3] = (byte) 0xA9;
        // The 16 payload bytes are left zero, so the LRC covers only the header, length and
        // sub-command.
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        return cmd;
    }

    /**
     * 解析锁协议版本响应
     * @param value 协议版本响应数据
     * @return LockProtocolVersionInfo 解析后的协议版本信息
     */
    public static LockProtocolVersionInfo dealLockProtocolVersion(byte[] value) {
        return parseLockProtocolVersion(value);
    }

    /**
     * Layout: 0 status, 1 type, 2 key length, 3 main version, 4 sub version, then all remaining
     * bytes as reserved. Missing fields read as 0, and empty input returns an entity with an empty
     * reserved array.
     */
    static LockProtocolVersionInfo parseLockProtocolVersion(byte[] value) {
        LockProtocolVersionInfo versionInfo = new LockProtocolVersionInfo();
        if (value == null || value.length == 0) {
            versionInfo.setRes(new byte[0]);
            return versionInfo;
        }

        versionInfo.setCmdRes(value[0] & 0xFF);
        versionInfo.setType(value.length > 1 ? value[1] & 0xFF : 0);
        versionInfo.setKeyLength(value.length > 2 ? value[2] & 0xFF : 0);
        versionInfo.setMainVersion(value.length > 3 ? value[3] & 0xFF : 0);
        versionInfo.setSubVersion(value.length > 4 ? value[4] & 0xFF : 0);
        // For example, a 7-byte reply gives 7 - 5 = 2 reserved bytes; anything up to 5 bytes gives
        // an empty array.
        byte[] reserved = new byte[Math.max(value.length - 5, 0)];
        versionInfo.setRes(reserved);
        if (reserved.length > 0) {
            System.arraycopy(value, 5, reserved, 0, reserved.length);
        }
        return versionInfo;
    }

    /**
     * Sub-command 0xA6 with an all-zero payload.
     */
    public static byte[] getLockFirmwareVersionCmd() {
        byte[] cmd = new byte[21];
        cmd[0] = (byte) 0x71;
        byte[] totalLength = UtilFunction.shortToByteBig((short) 21);
        cmd[1] = totalLength[0];
        cmd[2] = totalLength[1];
        cmd[3] = (byte) 0xA6;
        cmd[cmd.length - 1] = UtilFunction.calculateLRC(cmd);
        return cmd;
    }

    /**
     * Needs at least 48 bytes, otherwise it returns null. The date is read from 0..7, firmware
     * from 16..26 and hardware from 32..35; the first 48 bytes are kept as rawPayload.
     */
    public static LockFirmwareVersionInfo dealLockFirmwareVersion(byte[] value) {
        if (value == null || value.length < 48) {
            return null;
        }
        LockFirmwareVersionInfo info = new LockFirmwareVersionInfo();
        byte[] rawPayload = copyOfRange(value, 0, 48);
        info.setRawPayload(rawPayload);
        info.setProductionDate(readFixedText(rawPayload, 0, 8));
        info.setFirmwareVersion(readFixedText(rawPayload, 16, 11));
        info.setHardwareVersion(readFixedText(rawPayload, 32, 4));
        return info;
    }

    /**
     * Stops at the first zero byte in the window, not just at trailing ones, then trims
     * whitespace. For example, "V1.2" followed by 0x00 and more bytes yields "V1.2".
     */
    private static String readFixedText(byte[] payload, int offset, int length) {
        int end = offset + length;
        int textEnd = offset;
        while (textEnd < end && payload[textEnd] != 0) {
            textEnd++;
        }
        return new String(payload, offset, textEnd - offset, StandardCharsets.UTF_8).trim();
    }

    /**
     * Layout: 0 status, 1 state set, 2 temperature, 3..7 flags, then five 2-byte values at 8, 10,
     * 12, 14 and 16, and reserved bytes from 18. Short replies leave later fields at zero.
     */
    static LockStateEntity parseLockStatePayload(byte[] value) {
        LockStateEntity lockState = new LockStateEntity();
        if (value == null || value.length == 0) {
            lockState.setRes(new byte[0]);
            return lockState;
        }
        lockState.setCmdRes(value[0] & 0xFF);
        lockState.setLockStaDatSet(value.length > 1 ? value[1] & 0xFF : 0);
        // The byte is widened as signed, so 0xF6 reads as -10 here. The KY53N parser reads its
        // temperature unsigned instead.
        lockState.setTempNow(value.length > 2 ? (int) value[2] : 0);
        lockState.setWriteSnSupported(value.length > 3 ? value[3] & 0xFF : 0);
        lockState.setUnlockCompleteFlag(value.length > 4 ? value[4] & 0xFF : 0);
        lockState.setCommKeyReadyFlag(value.length > 5 ? value[5] & 0xFF : 0);
        lockState.setA3VerifyPassedFlag(value.length > 6 ? value[6] & 0xFF : 0);
        lockState.setSensorConfig(value.length > 7 ? value[7] & 0xFF : 0);
        lockState.setSystemVoltageMv(readLittleEndianShort(value, 8));
        lockState.setHall1ThresholdMv(readLittleEndianShort(value, 10));
        lockState.setHall1VoltageMv(readLittleEndianShort(value, 12));
        lockState.setHall2ThresholdMv(readLittleEndianShort(value, 14));
        lockState.setHall2VoltageMv(readLittleEndianShort(value, 16));
        // The older field names are filled from the newly parsed ones, so both sets of getters
        // return the same values.
        lockState.setDyKeyOkFlg(lockState.getWriteSnSupported());
        lockState.setPwdVerifyOkFlg(lockState.getUnlockCompleteFlag());
        lockState.setProDataGet(lockState.getCommKeyReadyFlag());
        lockState.setProDataRdy(lockState.getA3VerifyPassedFlag());
        lockState.setPwdOkFlg(lockState.getSensorConfig());
        lockState.setVolHall1(lockState.getHall1VoltageMv());
        lockState.setVolHall2(lockState.getHall2VoltageMv());
        // For example, a 20-byte reply leaves 2 reserved bytes; a reply of 18 bytes or fewer gives
        // an empty array.
        byte[] dataRes = new byte[Math.max(value.length - 18, 0)];
        lockState.setRes(dataRes);
        if (dataRes.length > 0) {
            System.arraycopy(value, 18, dataRes, 0, dataRes.length);
        }
        return lockState;
    }

    /**
     * The reply is parsed as received. Bytes 0..1 hold the NFC voltage, byte 2 the status and byte
     * 3 the temperature, and bytes from 4 on become res. Under 4 bytes, only an empty res is set.
     */
    public static LockStateEntity dealKy53NLockState(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        byte[] rawPayload = safePayload(value);
        LockStateEntity lockState = new LockStateEntity();
        if (rawPayload.length < 4) {
            Log.w(TAG, "parse KY53N lock state failed, invalid length=" + rawPayload.length);
            lockState.setRes(new byte[0]);
            return lockState;
        }
        byte[] voltageBytes = new byte[2];
        System.arraycopy(rawPayload, 0, voltageBytes, 0, 2);
        int voltage = UtilFunction.bytesToShortL(voltageBytes);
        lockState.setNfcVolt(voltage);
        lockState.setNfcStatus(rawPayload[2] & 0xFF);
        lockState.setTempNow(rawPayload[3] & 0xFF);
        // cmdRes is fixed at 0, and volHall1 mirrors the NFC voltage. The remaining legacy fields
        // are zeroed so callers of the shared entity see defined values.
        lockState.setCmdRes(0);
        lockState.setVolHall1(voltage);
        lockState.setVolHall2(0);
        lockState.setDyKeyOkFlg(0);
        lockState.setPwdVerifyOkFlg(0);
        lockState.setProDataGet(0);
        lockState.setProDataRdy(0);
        lockState.setRes(copyOfRange(rawPayload, 4, rawPayload.length));
        Log.d(TAG, "parse KY53N lock state success, nfcVolt=" + voltage
                + ", status=" + lockState.getNfcStatus());
        return lockState;
    }

    /**
     * Maps null to an empty array, so the length check above runs without a null test.
     */
    private static byte[] safePayload(byte[] value) {
        return value == null ? new byte[0] : value;
    }
}
