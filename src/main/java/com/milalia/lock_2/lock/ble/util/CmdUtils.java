/*
 * Builds and parses byte frames for two lock protocols. The first three methods produce frames
 * that start with 0x66 and end with 0x86, with a checksum from Crc16Util.computeChecksum stored in
 * bytes 2 and 3. The remaining methods handle AX frames, which have a fixed four-byte header, one
 * command byte, a fixed-size payload and a fixed four-byte tail, and carry no checksum. A receiver
 * can check the header and tail, read the command byte, and ask getAXLockFrameLength how long a
 * complete frame of that kind is. Only then should it call the matching parseAXLock method,
 * because the parsers do no bounds checks of their own. The only shared state is the private
 * constant tables, which no method writes.
 */
package com.milalia.lock_2.lock.ble.util;

import com.milalia.lock_2.entity.MkdAXApnInfo;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

import java.nio.charset.StandardCharsets;

public class CmdUtils {
    /**
     * The frame is 0x66, the payload length, two checksum bytes, the command, the package number,
     * the payload, and then 0x86. A 3-byte payload therefore gives 6 + 3 + 1 = 10 bytes. The
     * length byte keeps only the low 8 bits, so a 300-byte payload is recorded as 44.
     */
    public static byte[] getWriteLockCmd(byte[] extraData, byte cmd, int packageNo) {
        byte[] cmdNo = new byte[]{(byte) 0x86};
        byte[] command = new byte[6];
        command[0] = 0x66;
        command[1] = (byte) (extraData.length & 0xff);
        // Only the low six bits of the command are kept, so 0x45 is sent as 0x05.
        command[4] = (byte) (cmd & 0x3f);
        // Only the first byte returned by MkdNfcConvertUtils.intToByte is kept as the package
        // number.
        command[5] = MkdNfcConvertUtils.intToByte(packageNo)[0];
        byte[] data = MkdNfcConvertUtils.add(command, extraData);
        data = MkdNfcConvertUtils.add(data, cmdNo);
        // The checksum is computed while bytes 2 and 3 are still zero from the array allocation,
        // and is then written into them. Anyone verifying the frame must zero those two bytes
        // before recomputing.
        int checkSumInt = Crc16Util.computeChecksum(data);
        byte[] checkSum = MkdNfcConvertUtils.intToByte(checkSumInt);
        data[2] = checkSum[0];
        data[3] = checkSum[1];
        return data;
    }

    /**
     * Uses the same layout as getWriteLockCmd, with no payload and a length byte of 0. The result
     * is 7 bytes: six header bytes plus the 0x86 terminator.
     */
    public static byte[] getCommonCmd(byte cmd, int packageNo) {
        byte[] cmdNo = new byte[]{(byte) 0x86};
        byte[] command = new byte[6];
        command[0] = 0x66;
        command[1] = 0x00;
        command[4] = (byte) (cmd & 0x3f);
        command[5] = MkdNfcConvertUtils.intToByte(packageNo)[0];
        byte[] data = MkdNfcConvertUtils.add(command, cmdNo);
        int checkSumInt = Crc16Util.computeChecksum(data);
        byte[] checkSum = MkdNfcConvertUtils.intToByte(checkSumInt);
        data[2] = checkSum[0];
        data[3] = checkSum[1];
        return data;
    }

    /**
     * Turns a received frame into its reply by editing the given array in place and returning that
     * same array, so the caller's copy of the received frame changes too. The array must hold at
     * least five bytes.
     */
    public static byte[] createResponseCmd(byte[] cmd) {
        cmd[1] = 0x02;
        // Bytes 2 and 3 are cleared first so the checksum is computed with its own slots zeroed,
        // matching how the outgoing frames are built.
        cmd[2] = 0x00;
        cmd[3] = 0x00;
        byte[] data = cmd;
        // Byte 4 is set before the checksum, so the stored checksum covers the reply as sent.
        data[4] = 0x01;
        int checkSumInt = Crc16Util.computeChecksum(data);
        byte[] checkSum = MkdNfcConvertUtils.intToByte(checkSumInt);
        data[2] = checkSum[0];
        data[3] = checkSum[1];
        return data;
    }

    /**
     * These are the request codes for AX frames, placed right after the four-byte header. Each
     * matching response code below is the request code plus one.
     */
    private static final byte AX_LOCK_CMD_QUERY_LOCK_ID = 0x01;
    private static final byte AX_LOCK_CMD_OPEN_LOCK = 0x03;
    private static final byte AX_LOCK_CMD_QUERY_PASSWORD = 0x10;
    private static final byte AX_LOCK_CMD_QUERY_VERSION = 0x14;
    private static final byte AX_LOCK_CMD_QUERY_BATTERY = 0x16;
    private static final byte AX_LOCK_CMD_QUERY_STATUS = 0x18;
    private static final byte AX_LOCK_CMD_SET_NETWORK_PARAM = 0x30;
    private static final byte AX_LOCK_CMD_READ_NETWORK_PARAM = 0x32;
    private static final byte AX_LOCK_CMD_SET_APN_PARAM = 0x34;
    private static final byte AX_LOCK_CMD_READ_APN_PARAM = 0x36;
    /**
     * Every AX frame begins with these four bytes and ends with the four tail bytes.
     * isAXLockFrameHeader and isAXLockFrameTail compare against them byte by byte.
     */
    private static final byte[] AX_LOCK_FRAME_HEADER = new byte[]{0x78, 0x68, 0x6B, 0x79};
    private static final byte[] AX_LOCK_FRAME_TAIL = new byte[]{0x77, (byte) 0x88, 0x55, (byte) 0xAA};
    /**
     * Each expected response length is header plus command byte plus payload plus tail. For the
     * lock ID response that is 4 + (1 + 4) + 4 = 13 bytes, and the four payload bytes are what
     * parseAXLockSn reads.
     */
    private static final int AX_LOCK_QUERY_LOCK_ID_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 5 + AX_LOCK_FRAME_TAIL.length;
    private static final int AX_LOCK_OPEN_LOCK_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 2 + AX_LOCK_FRAME_TAIL.length;
    /**
     * One command byte plus the 8 bytes read by parseAXLockPassword gives 17 bytes in total.
     */
    private static final int AX_LOCK_QUERY_PASSWORD_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 9 + AX_LOCK_FRAME_TAIL.length;
    private static final int AX_LOCK_QUERY_VERSION_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 5 + AX_LOCK_FRAME_TAIL.length;
    private static final int AX_LOCK_QUERY_BATTERY_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 2 + AX_LOCK_FRAME_TAIL.length;
    private static final int AX_LOCK_QUERY_STATUS_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 2 + AX_LOCK_FRAME_TAIL.length;
    /**
     * One command byte, 4 IPv4 bytes and 4 port bytes, which is the layout read by parseAXLockIp
     * and parseAXLockPort.
     */
    private static final int AX_LOCK_READ_NETWORK_PARAM_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 9 + AX_LOCK_FRAME_TAIL.length;
    private static final int AX_LOCK_SET_NETWORK_PARAM_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 9 + AX_LOCK_FRAME_TAIL.length;
    /**
     * 225 is one command byte plus seven 32-byte APN fields (1 + 7 * 32), for 233 bytes overall.
     * getAXLockSetApnParamCmd also uses this as the size of the outgoing request, because the
     * request has the same layout.
     */
    private static final int AX_LOCK_SET_APN_PARAM_RESPONSE_LENGTH = AX_LOCK_FRAME_HEADER.length + 225 + AX_LOCK_FRAME_TAIL.length;
    private static final int AX_LOCK_READ_APN_PARAM_RESPONSE_LENGTH = AX_LOCK_SET_APN_PARAM_RESPONSE_LENGTH;
    /**
     * Each APN text field occupies exactly 32 bytes, zero padded.
     */
    private static final int AX_LOCK_APN_PARAM_FIELD_LENGTH = 32;
    private static final int AX_LOCK_APN_PARAM_FIELD_COUNT = 7;

    /**
     * These are the response codes as returned by getAXLockResponseCmd. They are compared as
     * unsigned ints, which is why they are int rather than byte.
     */
    public static final int AX_LOCK_CMD_QUERY_LOCK_ID_RESPONSE = 0x02;
    public static final int AX_LOCK_CMD_OPEN_LOCK_RESPONSE = 0x04;
    public static final int AX_LOCK_CMD_QUERY_PASSWORD_RESPONSE = 0x11;
    public static final int AX_LOCK_CMD_QUERY_VERSION_RESPONSE = 0x15;
    public static final int AX_LOCK_CMD_QUERY_BATTERY_RESPONSE = 0x17;
    public static final int AX_LOCK_CMD_QUERY_STATUS_RESPONSE = 0x19;
    public static final int AX_LOCK_CMD_SET_NETWORK_PARAM_RESPONSE = 0x31;
    public static final int AX_LOCK_CMD_READ_NETWORK_PARAM_RESPONSE = 0x33;
    public static final int AX_LOCK_CMD_SET_APN_PARAM_RESPONSE = 0x35;
    public static final int AX_LOCK_CMD_READ_APN_PARAM_RESPONSE = 0x37;

    /**
     * 获取锁ID指令
     */
    public static byte[] getAXLockReadLockIdCmd() {
        // Every one-byte request has the same shape: header, command byte, tail, 9 bytes in all.
        // The tail is copied at offset 5, right after the command byte.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        command[AX_LOCK_FRAME_HEADER.length] = AX_LOCK_CMD_QUERY_LOCK_ID;
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                AX_LOCK_FRAME_HEADER.length + 1,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 获取电量指令
     */
    public static byte[] getAXLockReadBatteryCmd() {
        // Uses the same 9-byte shape as the lock ID request and differs only in the command byte.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        command[AX_LOCK_FRAME_HEADER.length] = AX_LOCK_CMD_QUERY_BATTERY;
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                AX_LOCK_FRAME_HEADER.length + 1,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 获取开锁密码指令
     */
    public static byte[] getAXLockReadPasswordCmd() {
        // Uses the same 9-byte shape. The reply carries the 8 password bytes.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        command[AX_LOCK_FRAME_HEADER.length] = AX_LOCK_CMD_QUERY_PASSWORD;
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                AX_LOCK_FRAME_HEADER.length + 1,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 获取版本号指令
     */
    public static byte[] getAXLockReadVersionCmd() {
        // Uses the same 9-byte shape. The reply carries four version bytes.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        command[AX_LOCK_FRAME_HEADER.length] = AX_LOCK_CMD_QUERY_VERSION;
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                AX_LOCK_FRAME_HEADER.length + 1,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 获取开锁指令
     */
    public static byte[] getAXLockOpenCmd(long lockId, byte[] password) {
        // The payload is 13 bytes: the command, the lock ID as four big-endian bytes, then an
        // 8-byte password field. Only the low 32 bits of lockId are sent, so 0x1_0000_0001 goes
        // out as 00 00 00 01.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 13 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        int fieldOffset = AX_LOCK_FRAME_HEADER.length;
        command[fieldOffset++] = AX_LOCK_CMD_OPEN_LOCK;
        command[fieldOffset++] = (byte) ((lockId >> 24) & 0xFF);
        command[fieldOffset++] = (byte) ((lockId >> 16) & 0xFF);
        command[fieldOffset++] = (byte) ((lockId >> 8) & 0xFF);
        command[fieldOffset++] = (byte) (lockId & 0xFF);
        // A null password leaves the eight bytes zero. A shorter one is zero padded, and a longer
        // one is cut to its first 8 bytes.
        if (password != null) {
            System.arraycopy(password, 0, command, fieldOffset, Math.min(password.length, 8));
        }
        // The tail is placed from the end of the array, so its position does not depend on how
        // many password bytes were copied.
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                command.length - AX_LOCK_FRAME_TAIL.length,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 获取状态指令
     */
    public static byte[] getAXLockReadStatusCmd() {
        // Uses the same 9-byte shape as the other read requests.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        command[AX_LOCK_FRAME_HEADER.length] = AX_LOCK_CMD_QUERY_STATUS;
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                AX_LOCK_FRAME_HEADER.length + 1,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 设置网络参数指令
     * command 区为 IPv4(4B) + port(4B)
     */
    public static byte[] getAXLockSetNetworkParamCmd(String ip, long port) {
        // The payload is the command byte, 4 address bytes and 4 port bytes, matching
        // AX_LOCK_SET_NETWORK_PARAM_RESPONSE_LENGTH. Port 8080 is sent as 00 00 1F 90.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 9 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        int fieldOffset = AX_LOCK_FRAME_HEADER.length;
        command[fieldOffset++] = AX_LOCK_CMD_SET_NETWORK_PARAM;
        // parseIPv4ToBytes throws NumberFormatException for text that is neither four dotted
        // numbers nor one plain number, and the exception reaches the caller.
        byte[] ipBytes = parseIPv4ToBytes(ip);
        byte[] portBytes = longTo4Bytes(port);
        System.arraycopy(ipBytes, 0, command, fieldOffset, ipBytes.length);
        System.arraycopy(portBytes, 0, command, fieldOffset + ipBytes.length, portBytes.length);
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                command.length - AX_LOCK_FRAME_TAIL.length,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 读取网络参数指令
     */
    public static byte[] getAXLockReadNetworkParamCmd() {
        // Uses the same 9-byte shape as the other read requests.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        command[AX_LOCK_FRAME_HEADER.length] = AX_LOCK_CMD_READ_NETWORK_PARAM;
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                AX_LOCK_FRAME_HEADER.length + 1,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 设置 APN 指令。
     */
    public static byte[] getAXLockSetApnParamCmd(MkdAXApnInfo apnInfo) {
        // The array is new and all zero, so any part of a field not filled by its string stays
        // zero. A null apnInfo yields a frame whose seven fields are all zeros.
        byte[] command = new byte[AX_LOCK_SET_APN_PARAM_RESPONSE_LENGTH];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        int fieldOffset = AX_LOCK_FRAME_HEADER.length;
        command[fieldOffset++] = AX_LOCK_CMD_SET_APN_PARAM;
        // The fields are written in a fixed order, each at the offset returned by the previous
        // call. The name is at 5, the APN at 37, the user name at 69, the password at 101, the
        // auth type at 133, the APN type at 165 and the last field at 197. They end at 229, where
        // the tail starts.
        fieldOffset = writeFixedString(command, fieldOffset, apnInfo == null ? null : apnInfo.getApnName(),
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
        fieldOffset = writeFixedString(command, fieldOffset, apnInfo == null ? null : apnInfo.getApn(),
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
        fieldOffset = writeFixedString(command, fieldOffset, apnInfo == null ? null : apnInfo.getUserName(),
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
        fieldOffset = writeFixedString(command, fieldOffset, apnInfo == null ? null : apnInfo.getUserPsw(),
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
        fieldOffset = writeFixedString(command, fieldOffset, apnInfo == null ? null : apnInfo.getAuthType(),
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
        fieldOffset = writeFixedString(command, fieldOffset, apnInfo == null ? null : apnInfo.getApnType(),
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
        // The return value is not needed because the tail is positioned from the end of the array.
        writeFixedString(command, fieldOffset, apnInfo == null ? null : apnInfo.getApnRever1(),
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                command.length - AX_LOCK_FRAME_TAIL.length,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * 读取 APN 指令。
     */
    public static byte[] getAXLockReadApnParamCmd() {
        // Uses the same 9-byte shape as the other read requests.
        byte[] command = new byte[AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_FRAME_TAIL.length];
        System.arraycopy(AX_LOCK_FRAME_HEADER, 0, command, 0, AX_LOCK_FRAME_HEADER.length);
        command[AX_LOCK_FRAME_HEADER.length] = AX_LOCK_CMD_READ_APN_PARAM;
        System.arraycopy(
                AX_LOCK_FRAME_TAIL,
                0,
                command,
                AX_LOCK_FRAME_HEADER.length + 1,
                AX_LOCK_FRAME_TAIL.length
        );
        return command;
    }

    /**
     * Only the first four bytes are checked, so a buffer that merely starts with a header passes
     * even if the rest of the frame has not arrived.
     */
    public static boolean isAXLockFrameHeader(byte[] data) {
        if (data == null || data.length < AX_LOCK_FRAME_HEADER.length) {
            return false;
        }
        return data[0] == AX_LOCK_FRAME_HEADER[0]
                && data[1] == AX_LOCK_FRAME_HEADER[1]
                && data[2] == AX_LOCK_FRAME_HEADER[2]
                && data[3] == AX_LOCK_FRAME_HEADER[3];
    }

    /**
     * The tail is matched against the last four bytes of the array, so the array must end exactly
     * at the frame end. Any trailing bytes make this false.
     */
    public static boolean isAXLockFrameTail(byte[] data) {
        if (data == null || data.length < AX_LOCK_FRAME_TAIL.length) {
            return false;
        }
        return data[data.length - 4] == AX_LOCK_FRAME_TAIL[0]
                && data[data.length - 3] == AX_LOCK_FRAME_TAIL[1]
                && data[data.length - 2] == AX_LOCK_FRAME_TAIL[2]
                && data[data.length - 1] == AX_LOCK_FRAME_TAIL[3];
    }

    /**
     * Returns the command byte as an unsigned value from 0 to 255, or -1 when data is null or
     * shorter than five bytes.
     */
    public static int getAXLockResponseCmd(byte[] data) {
        if (data == null || data.length < AX_LOCK_FRAME_HEADER.length + 1) {
            return -1;
        }
        return data[AX_LOCK_FRAME_HEADER.length] & 0xFF;
    }

    /**
     * Maps a response code to the total length a complete frame of that kind must have, for
     * example 10 for an open-lock response (0x04) and 233 for either APN response. Returns -1 when
     * the code is unknown or data is too short to hold a code.
     */
    public static int getAXLockFrameLength(byte[] data) {
        int cmd = getAXLockResponseCmd(data);
        if (cmd == AX_LOCK_CMD_QUERY_LOCK_ID_RESPONSE) {
            return AX_LOCK_QUERY_LOCK_ID_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_OPEN_LOCK_RESPONSE) {
            return AX_LOCK_OPEN_LOCK_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_QUERY_PASSWORD_RESPONSE) {
            return AX_LOCK_QUERY_PASSWORD_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_QUERY_VERSION_RESPONSE) {
            return AX_LOCK_QUERY_VERSION_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_QUERY_BATTERY_RESPONSE) {
            return AX_LOCK_QUERY_BATTERY_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_QUERY_STATUS_RESPONSE) {
            return AX_LOCK_QUERY_STATUS_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_SET_NETWORK_PARAM_RESPONSE) {
            return AX_LOCK_SET_NETWORK_PARAM_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_READ_NETWORK_PARAM_RESPONSE) {
            return AX_LOCK_READ_NETWORK_PARAM_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_SET_APN_PARAM_RESPONSE) {
            return AX_LOCK_SET_APN_PARAM_RESPONSE_LENGTH;
        }
        if (cmd == AX_LOCK_CMD_READ_APN_PARAM_RESPONSE) {
            return AX_LOCK_READ_APN_PARAM_RESPONSE_LENGTH;
        }
        return -1;
    }

    /**
     * Reads the four bytes after the command byte as a big-endian unsigned number and returns it
     * in decimal. The long accumulator keeps FF FF FF FF as 4294967295 instead of a negative
     * value.
     */
    public static String parseAXLockSn(byte[] data) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[AX_LOCK_FRAME_HEADER.length + 1 + i] & 0xFFL);
        }
        return String.valueOf(value);
    }

    /**
     * Returns the single payload byte as a value from 0 to 255. parseAXLockStatus and
     * parseAXLockBattery read the same offset, so which one applies depends on the response code.
     * None of these parsers check the array length, so data must already be known to be complete.
     */
    public static int parseAXLockOpenStatus(byte[] data) {
        return data[AX_LOCK_FRAME_HEADER.length + 1] & 0xFF;
    }

    /**
     * Copies the 8 bytes after the command byte and returns them through
     * MkdNfcConvertUtils.bytes2HexString.
     */
    public static String parseAXLockPassword(byte[] data) {
        byte[] internalData = new byte[8];
        System.arraycopy(data, AX_LOCK_FRAME_HEADER.length + 1, internalData, 0, internalData.length);
        return MkdNfcConvertUtils.bytes2HexString(internalData);
    }

    public static String parseAXLockVersion(byte[] data) {
        StringBuilder version = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                version.append(".");
            }
            version.append(data[AX_LOCK_FRAME_HEADER.length + 1 + i] & 0xFF);
        }
        return version.toString();
    }

    public static int parseAXLockStatus(byte[] data) {
        return data[AX_LOCK_FRAME_HEADER.length + 1] & 0xFF;
    }

    public static int parseAXLockBattery(byte[] data) {
        return data[AX_LOCK_FRAME_HEADER.length + 1] & 0xFF;
    }

    /**
     * 解析 IPv4：command 区前 4 字节直接解析为 a.b.c.d
     */
    public static String parseAXLockIp(byte[] data) {
        // The address starts at offset 5, right after the command byte.
        return bytesToIPv4(data, AX_LOCK_FRAME_HEADER.length + 1);
    }

    /**
     * 解析端口号：解析为 4 字节无符号整数
     */
    public static long parseAXLockPort(byte[] data) {
        // The port follows the four address bytes, at offset 9.
        return bytesToUnsignedInt(data, AX_LOCK_FRAME_HEADER.length + 5);
    }

    /**
     * APN fields are read from the same offsets they are written at (5, 37, 69 and so on up to
     * 197), each up to 32 bytes.
     */
    public static String parseAXLockApnName(byte[] data) {
        return readFixedString(data, AX_LOCK_FRAME_HEADER.length + 1, AX_LOCK_APN_PARAM_FIELD_LENGTH);
    }

    public static String parseAXLockApn(byte[] data) {
        return readFixedString(data, AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_APN_PARAM_FIELD_LENGTH,
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
    }

    public static String parseAXLockUserName(byte[] data) {
        return readFixedString(data, AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_APN_PARAM_FIELD_LENGTH * 2,
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
    }

    public static String parseAXLockUserPsw(byte[] data) {
        return readFixedString(data, AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_APN_PARAM_FIELD_LENGTH * 3,
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
    }

    public static String parseAXLockAuthType(byte[] data) {
        return readFixedString(data, AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_APN_PARAM_FIELD_LENGTH * 4,
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
    }

    public static String parseAXLockApnType(byte[] data) {
        return readFixedString(data, AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_APN_PARAM_FIELD_LENGTH * 5,
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
    }

    public static String parseAXLockApnRever1(byte[] data) {
        return readFixedString(data, AX_LOCK_FRAME_HEADER.length + 1 + AX_LOCK_APN_PARAM_FIELD_LENGTH * 6,
                AX_LOCK_APN_PARAM_FIELD_LENGTH);
    }

    /**
     * Null yields four zero bytes. Dotted input must have exactly four parts, and each part is
     * parsed as an int and masked to its low 8 bits, so "300" is stored as 44 and "-1" as 255.
     * Only the whole string is trimmed, so a space inside a part makes Integer.parseInt throw. Any
     * other text is read as one decimal number whose low 32 bits become the four bytes, so
     * "3232235777" gives C0 A8 01 01.
     */
    private static byte[] parseIPv4ToBytes(String ip) {
        byte[] result = new byte[4];
        if (ip == null) {
            return result;
        }
        String normalizedIp = ip.trim();
        String[] segments = normalizedIp.split("\\.");
        if (segments.length == 4) {
            for (int i = 0; i < segments.length; i++) {
                result[i] = (byte) (Integer.parseInt(segments[i]) & 0xFF);
            }
            return result;
        }
        // 非点分格式时按纯数字解析为 4 字节。
        return longTo4Bytes(Long.parseLong(normalizedIp));
    }

    /**
     * Writes the low 32 bits in big-endian order and drops the higher bits, so 0x1_0000_1F90 gives
     * 00 00 1F 90.
     */
    private static byte[] longTo4Bytes(long value) {
        byte[] result = new byte[4];
        result[0] = (byte) ((value >> 24) & 0xFF);
        result[1] = (byte) ((value >> 16) & 0xFF);
        result[2] = (byte) ((value >> 8) & 0xFF);
        result[3] = (byte) (value & 0xFF);
        return result;
    }

    /**
     * Reverses the dotted branch of parseIPv4ToBytes, printing each byte as a value from 0 to 255.
     * It needs four readable bytes from offset.
     */
    private static String bytesToIPv4(byte[] data, int offset) {
        return (data[offset] & 0xFF) + "."
                + (data[offset + 1] & 0xFF) + "."
                + (data[offset + 2] & 0xFF) + "."
                + (data[offset + 3] & 0xFF);
    }

    /**
     * Each byte is masked and shifted as a long, so a leading byte of 0x80 or more does not make
     * the result negative.
     */
    private static long bytesToUnsignedInt(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 24)
                | ((long) (data[offset + 1] & 0xFF) << 16)
                | ((long) (data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    /**
     * Copies at most fieldLength UTF-8 bytes and leaves the rest of the field as it was, which is
     * zero in a fresh array. A string of 32 or more bytes fills the field with no zero terminator.
     * It always returns offset + fieldLength whatever the text length, so field positions stay
     * fixed.
     */
    private static int writeFixedString(byte[] target, int offset, String text, int fieldLength) {
        byte[] sourceBytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(sourceBytes, 0, target, offset, Math.min(sourceBytes.length, fieldLength));
        return offset + fieldLength;
    }

    /**
     * Reads up to the first zero byte, the field end or the array end, whichever comes first, and
     * decodes those bytes as UTF-8. A field with no zero byte yields all 32 bytes.
     */
    private static String readFixedString(byte[] source, int offset, int fieldLength) {
        int length = 0;
        int maxLength = Math.min(source.length, offset + fieldLength);
        for (int i = offset; i < maxLength; i++) {
            if (source[i] == 0) {
                break;
            }
            length++;
        }
        return new String(source, offset, Math.max(length, 0), StandardCharsets.UTF_8);
    }
}
