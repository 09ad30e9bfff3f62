/*
 * Splits an outgoing TLV frame into 20-byte BLE packets and rebuilds incoming frames from packets.
 * The static packetize method puts a 1-based sequence byte in front of each 19-byte chunk. A codec
 * instance keeps a reassembly buffer and the expected frame length across feedPacket calls. One
 * instance should therefore serve one notification stream, and reset discards a partial frame.
 */
package com.milalia.mkdkeruiaitelockunilib.protocol.hntt;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * HNTT 20 字节分包/组包工具。
 *
 * <p>TLV 帧按 20 字节拆分为多包：
 * <ul>
 *   <li>每包 20 字节：1 字节包序号 (S, 从 1 递增) + 19 字节数据</li>
 *   <li>最后一包数据不足 19 字节时补 0x00</li>
 *   <li>S 字节值 = 序号(1‑based)，最后一包不做特殊标识</li>
 * </ul>
 */
public final class HnttPacketCodec {

    private static final String TAG = "HnttPacketCodec";

    /** 单包总字节数。 */
    static final int PACKET_LENGTH = 20;

    /** 序号 S 占 1 字节。 */
    private static final int PACKET_HEADER_LENGTH = 1;

    /** 单包数据区最大字节数 = 20 - 1 = 19。 */
    private static final int MAX_D_LENGTH = PACKET_LENGTH - PACKET_HEADER_LENGTH;

    /**
     * 将 TLV 帧拆分为 20 字节包列表。
     *
     * @param frame TLV 帧（含 T/L/V/C）
     * @return 包列表，每包 20 字节（序号 + 19B 数据/补 0）
     */
    public static List<byte[]> packetize(byte[] frame) {
        List<byte[]> packets = new ArrayList<>();
        if (frame == null || frame.length == 0) {
            return packets;
        }

        int offset = 0;
        int sequence = 0;
        // Because empty frames return early, the loop runs at least once; a 40-byte frame yields 3
        // packets carrying 19, 19 and 2 bytes, the last padded with 17 zeros.
        while (offset < frame.length || sequence == 0) {
            sequence++;
            byte[] packet = new byte[PACKET_LENGTH];
            // Only the low 8 bits are kept, so packet 256 gets S = 0.
            packet[0] = (byte) (sequence & 0xFF);
            int available = Math.min(MAX_D_LENGTH, frame.length - offset);
            System.arraycopy(frame, offset, packet, PACKET_HEADER_LENGTH, available);
            // 剩余部分保持 0x00 填充
            packets.add(packet);
            offset += available;

            Log.d(TAG, "packetize: packet " + sequence + "/" + (int) Math.max(1,
                    (frame.length + MAX_D_LENGTH - 1) / MAX_D_LENGTH)
                    + ", dataLen=" + available
                    + ", padded=" + (MAX_D_LENGTH - available)
                    + ", frameTotal=" + frame.length);
        }
        return packets;
    }

    /** 当前已收集的包数据累积缓冲区（仅数据区，不含 S 字节）。 */
    private byte[] reassemblyBuffer;

    /** 从 TLV 帧头部解析出的期望总帧长度。-1 表示尚未解析。 */
    private int expectedFrameLength = -1;

    /**
     * 重组包序列为完整 TLV 帧。
     *
     * <p>按到达顺序拼接各包数据区，收齐帧头声明的长度后截取完整帧。
     * <p>重组完成后自动清空缓冲区。
     *
     * @param packet 单个 20 字节 BLE 包
     * @return 完整 TLV 帧；尚未收集完整返回 null
     */
    public byte[] feedPacket(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return null;
        }

        // packet[0] = S 字节（1-based）；packet[1..19] = 数据区
        byte[] data;
        // Java bytes are signed, so only S values 1–127 pass this test. Any other packet,
        // including shorter ones, is buffered whole.
        if (packet.length >= PACKET_LENGTH && packet[0] > 0) {
            data = new byte[MAX_D_LENGTH];
            System.arraycopy(packet, PACKET_HEADER_LENGTH, data, 0, MAX_D_LENGTH);
            // S is only logged; packets are joined in arrival order without checking sequence or
            // gaps.
            int sNum = packet[0] & 0xFF;
            Log.d(TAG, "feedPacket: S=" + sNum + ", dLen=" + data.length);
        } else {
            // 无分包标识，整包作为数据累积
            data = packet.clone();
            Log.d(TAG, "feedPacket: raw frame (no S header), len=" + data.length);
        }

        // 累积到缓冲区
        if (reassemblyBuffer == null) {
            reassemblyBuffer = data;
        } else {
            reassemblyBuffer = concat(reassemblyBuffer, data);
        }

        // 从帧头提取期望总帧长度：T(1B)+L(2B)+V+C(1B)
        if (expectedFrameLength < 0 && reassemblyBuffer.length >= 3) {
            // Once 3 bytes are buffered, the length in bytes 1–2 fixes the frame size as V + 4.
            // For example, 0x00 0x20 gives 36 bytes, which two packets (38 bytes) complete.
            int vLengthFromHeader = ((reassemblyBuffer[1] & 0xFF) << 8)
                    | (reassemblyBuffer[2] & 0xFF);
            expectedFrameLength = vLengthFromHeader + 4;
            Log.d(TAG, "feedPacket: T=0x" + Integer.toHexString(reassemblyBuffer[0] & 0xFF)
                    + ", V-Length=" + vLengthFromHeader
                    + ", expectedFrameLen=" + expectedFrameLength);
        }

        // 检测是否收齐
        if (expectedFrameLength > 0 && reassemblyBuffer.length >= expectedFrameLength) {
            // Only the declared length is copied, which drops the last packet's zero padding so
            // HnttFrameCodec.decode sees the exact length. Any extra buffered bytes are discarded
            // by reset.
            byte[] complete = new byte[expectedFrameLength];
            System.arraycopy(reassemblyBuffer, 0, complete, 0, expectedFrameLength);
            Log.d(TAG, "feedPacket: reassembly complete, frameLen=" + expectedFrameLength
                    + " (received " + reassemblyBuffer.length + " bytes total)");
            reset();
            return complete;
        }
        return null;
    }

    /** 清空重组缓冲区。 */
    public void reset() {
        reassemblyBuffer = null;
        expectedFrameLength = -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
