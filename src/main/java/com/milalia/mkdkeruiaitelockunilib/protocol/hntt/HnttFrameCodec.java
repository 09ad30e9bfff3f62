/*
 * Converts between a command plus value bytes and one TLV frame. encode writes a type byte and a
 * big-endian 2-byte length, then appends the value and an XOR checksum over it. decode checks the
 * length and checksum and returns a DecodeResult holding either the command and value or an error
 * message. Both directions share the same header offsets and checksum routine. Both methods are
 * static and keep no state.
 */
package com.milalia.mkdkeruiaitelockunilib.protocol.hntt;

import android.util.Log;

import com.milalia.mkdkeruiaitelockunilib.utils.FunctionUtils;

/**
 * HNTT TLV 帧编解码工具。
 *
 * <p>TLV 格式：
 * <pre>
 * | 1B Type(命令字) | 2B Length(Value长度,大端序) | 变长 Value | 1B Checksum |
 * </pre>
 *
 * <ul>
 *   <li>Checksum = V 逐字节异或</li>
 *   <li>Length 为 2 字节大端序</li>
 * </ul>
 */
public final class HnttFrameCodec {

    private static final String TAG = "HnttFrameCodec";

    private static final int T_OFFSET = 0;
    private static final int T_LENGTH = 1;
    private static final int L_OFFSET = T_OFFSET + T_LENGTH;
    private static final int L_LENGTH = 2;
    private static final int C_LENGTH = 1;
    /**
     * The header is 3 bytes, so a frame is at least 4 bytes; an empty value encodes as type, 0x00,
     * 0x00 and checksum 0x00.
     */
    private static final int HEADER_LENGTH = T_LENGTH + L_LENGTH;

    private HnttFrameCodec() {
    }

    /**
     * 编码 TLV 帧。
     *
     * @param cmd   命令字（T）
     * @param value Value 字节数组（可为 null → 按空数组处理）
     * @return 完整 TLV 帧字节：T + L_hi + L_lo + V + Checksum
     */
    public static byte[] encode(int cmd, byte[] value) {
        // The value is copied, so later changes to the caller's array don't alter the frame; a
        // null value encodes with length 0.
        byte[] safeValue = value != null ? value.clone() : new byte[0];
        int frameLength = HEADER_LENGTH + safeValue.length + C_LENGTH;
        byte[] frame = new byte[frameLength];

        // T
        frame[T_OFFSET] = (byte) (cmd & 0xFF);
        // L（2 字节大端序）
        byte[] lengthBytes = FunctionUtils.shortToByteBig((short) safeValue.length);
        frame[L_OFFSET] = lengthBytes[0];
        frame[L_OFFSET + L_LENGTH - 1] = lengthBytes[1];
        // V
        System.arraycopy(safeValue, 0, frame, HEADER_LENGTH, safeValue.length);
        // C
        frame[frameLength - C_LENGTH] = computeChecksum(safeValue);

        Log.d(TAG, "encode cmd=0x" + Integer.toHexString(cmd)
                + ", vLen=" + safeValue.length
                + ", frameLen=" + frameLength
                + ", checksum=0x" + Integer.toHexString(frame[frameLength - 1] & 0xFF));
        return frame;
    }

    /**
     * 解码 TLV 帧。
     *
     * @param frame 完整 TLV 帧字节（含 T/L/V/C）
     * @return 解码结果；长度或校验失败时返回带错误信息的结果
     */
    public static DecodeResult decode(byte[] frame) {
        // Anything under 4 bytes cannot hold a header and checksum, so it is rejected before any
        // index is read; null reports length 0.
        if (frame == null || frame.length < HEADER_LENGTH + C_LENGTH) {
            return DecodeResult.error("帧长度不足，frameLen=" + (frame != null ? frame.length : 0));
        }

        int cmd = frame[T_OFFSET] & 0xFF;
        // The length is read big-endian: bytes 0x01 0x2C give 256 + 44 = 300 value bytes, so the
        // frame must be exactly 3 + 300 + 1 = 304 bytes.
        int vLength = ((frame[L_OFFSET] & 0xFF) << 8) | (frame[L_OFFSET + L_LENGTH - 1] & 0xFF);
        int expectedFrameLength = HEADER_LENGTH + vLength + C_LENGTH;
        // An exact match is required, so the caller must pass the frame trimmed to its declared
        // length, as HnttPacketCodec.feedPacket does.
        if (frame.length != expectedFrameLength) {
            return DecodeResult.error("帧长度不匹配，expected=" + expectedFrameLength
                    + ", actual=" + frame.length + ", cmd=0x" + Integer.toHexString(cmd));
        }

        byte[] value = new byte[vLength];
        if (vLength > 0) {
            System.arraycopy(frame, HEADER_LENGTH, value, 0, vLength);
        }

        // 校验和
        byte computedChecksum = computeChecksum(value);
        byte declaredChecksum = frame[frame.length - C_LENGTH];
        // The checksum covers only the value bytes, not the type or length bytes.
        if (computedChecksum != declaredChecksum) {
            Log.w(TAG, "checksum mismatch, expected=0x" + Integer.toHexString(computedChecksum & 0xFF)
                    + ", actual=0x" + Integer.toHexString(declaredChecksum & 0xFF)
                    + ", cmd=0x" + Integer.toHexString(cmd));
            return DecodeResult.error("校验失败，cmd=0x" + Integer.toHexString(cmd));
        }

        Log.d(TAG, "decode cmd=0x" + Integer.toHexString(cmd) + ", vLen=" + vLength + ", checksum OK");
        return DecodeResult.success(cmd, value);
    }

    /**
     * 计算 TLV 帧校验和。
     *
     * <p>Checksum = V 逐字节异或；V 为 null 时为 0
     */
    static byte computeChecksum(byte[] value) {
        // XOR of all value bytes, e.g. 0x12 ^ 0x34 = 0x26; an empty or null value gives 0.
        byte checksum = 0;
        if (value != null) {
            for (byte b : value) {
                checksum ^= b;
            }
        }
        return checksum;
    }

    /**
     * 解码结果。
     */
    public static class DecodeResult {
        private final int cmd;
        private final byte[] payload;
        private final String error;

        private DecodeResult(int cmd, byte[] payload, String error) {
            this.cmd = cmd;
            this.payload = payload;
            this.error = error;
        }

        public static DecodeResult success(int cmd, byte[] payload) {
            return new DecodeResult(cmd, payload, null);
        }

        /**
         * Error results carry cmd 0 and a null payload, so check isSuccess before reading getCmd
         * or getV.
         */
        public static DecodeResult error(String error) {
            return new DecodeResult(0, null, error);
        }

        public int getCmd() {
            return cmd;
        }

        /**
         * Returns the internal array itself, not a copy.
         */
        public byte[] getV() {
            return payload;
        }

        public String getError() {
            return error;
        }

        public boolean isSuccess() {
            return error == null;
        }
    }
}
