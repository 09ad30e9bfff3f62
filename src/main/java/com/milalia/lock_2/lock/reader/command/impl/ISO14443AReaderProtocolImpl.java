/*
 * Builds lock commands as byte arrays. Each method picks a fixed hex code, may append caller text,
 * and converts the whole string with MkdNfcConvertUtils.hexString2Bytes. Every code here starts
 * with 12, and most read codes carry one more trailing byte than their ISO14443ANfcProtocolImpl
 * counterparts, e.g. 300B there becomes 12300B03 here. The methods share only these constants,
 * keep no state and can be called in any order. getCommandSelectModeCmd is the only method that
 * skips hex text; it copies the tag id into a byte array.
 */
package com.milalia.lock_2.lock.reader.command.impl;

import android.nfc.Tag;

import com.milalia.lock_2.lock.reader.command.NfcProtocolCmdHeader;
import com.milalia.lock_2.lock.reader.constant.Nfc14443AMifareSectorEnum;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

public class ISO14443AReaderProtocolImpl extends NfcProtocolCmdHeader {

    private final static String READ_LOCK_SERIAL_NO = "12300B03"; //Gets the lock's serial number(characteristic code)
    private final static String OPEN_CLOSE_LOCK = "12A211";  //Open or close the lock
    private final static String OPEN_LOCK = "12A210"; //Open the lock
    private final static String CLOSE_LOCK = "12A214"; //Close the lock
    private final static String CHECK_PWD_STATUS = "12301000"; //The check password status
    private final static String READ_LOCK_STATUS = "12301201"; //Read the lock status
    private final static String READ_UNLOCK_TIMES = "12302400"; //The lock information (parts number, software version, lock the number of times, etc.)
    private final static String READ_LOCK_VERSION = "12300F00"; //The lock firmware version number
    private final static String CHECK_PWD = "1260";
    private final static String READ_HEAD = "1230";
    private final static String WRITE_HEAD = "12A2";
    private final static String RESET_NETWORK = "12A22055AA7AC3";

    private final static String READ_NET_STATE = "12302100";
    private final static String READ_RUN_LOG_ADDRESS = "12302200";
    private final static String READ_DEVICE_PARAM_ADDRESS = "12302300";

    private final static String READ_MCU_START_STATUS = "12301400";
    private final static String RESET_MCU_STATUS = "12A21455AA7A00";
    private final static String READ_SENSOR_STATUS = "12301500";
    private final static String READ_SIM_CARD_ICCID = "12302500";
    /**
     * Same text as READ_LOCK_STATUS, so getNewReadLockStatusCmd and
     * getReadLockStatusAndElectricityCmd build identical commands.
     */
    private final static String READ_LOCK_STATUS_NEW = "12301201";
    /**
     * Same text as OPEN_LOCK, so getNewWritePwdCmd and getOpenLockCmd produce the same bytes for
     * one password.
     */
    private final static String WRITE_PWD = "12A210"; //12A210+8位密码
    /**
     * Same text as READ_UNLOCK_TIMES, so getMqttLoginPwdCmd and getReadOpenLockCountsCmd send
     * identical bytes.
     */
    private final static String READ_MQTT_PWD = "12302400";

    private final static String CHECK_14443_ASIDE_PWD = "1260";
    private final static String CHECK_14443_BSIDE_PWD = "1261";

    /**
     * Select the mode of instruction
     */
    @Override
    public byte[] getCommandSelectModeCmd(Tag tag) {
        byte[] rid = tag.getId();
        byte[] cmd = new byte[]{(byte) 0x20, (byte) 0x25,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00
        };
        // Copies at most 8 id bytes into positions 2 to 9, after the fixed 0x20, 0x25 pair. A
        // 7-byte id leaves byte 9 at zero. An id longer than 8 bytes is truncated rather than
        // overflowing the ten-byte array.
        System.arraycopy(rid, 0, cmd, 2, Math.min(rid.length, 8));
        return cmd;
    }

    /**
     * Gets the lock's serial number
     */
    @Override
    public byte[] getReadLockInfoCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_SERIAL_NO);
    }

    /**
     * Read the lock status
     */
    @Override
    public byte[] getReadLockStatusAndElectricityCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_STATUS);
    }

    /**
     * Lock the number of times
     */
    @Override
    public byte[] getReadOpenLockCountsCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_UNLOCK_TIMES);
    }

    /**
     * Read the firmware version number
     */
    @Override
    public byte[] getReadLockFirmwareVersionCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_VERSION);
    }

    /**
     * Open the lock
     */
    @Override
    public byte[] getOpenLockCmd(String pwd) {
        // pwd needs at least 8 characters, or substring throws. Only those 8 are kept, so pwd
        // 1234567890 gives 12A21012345678.
        return MkdNfcConvertUtils.hexString2Bytes(OPEN_LOCK + pwd.substring(0, 8));
    }

    /**
     * Close the lock
     */
    @Override
    public byte[] getCloseLockCmd(String pwd) {
        return MkdNfcConvertUtils.hexString2Bytes(CLOSE_LOCK + pwd.substring(0, 8));
    }

    /**
     * Check password status
     */
    @Override
    public byte[] getCheckPwdStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(CHECK_PWD_STATUS);
    }

    @Override
    public byte[] resetNetwork() {
        return MkdNfcConvertUtils.hexString2Bytes(RESET_NETWORK);
    }

    @Override
    public byte[] getNetworkStatus() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_NET_STATE);
    }

    @Override
    public byte[] getReaderDataByAppointPieceCmd(String address, int size) {
        // size is first turned into decimal text, e.g. 16 becomes "16", and that text goes through
        // stringToHex. The command is then 1230, followed by address as given, followed by the
        // converted size.
        return MkdNfcConvertUtils.hexString2Bytes(READ_HEAD + address + MkdNfcConvertUtils.stringToHex("" + size));
    }

    @Override
    public byte[] getWriteDateByAppointCmd(String address, String value) {
        return MkdNfcConvertUtils.hexString2Bytes(WRITE_HEAD + address + value);
    }

    @Override
    public byte[] getMifareCheckPwd(String sector, String pwd) {
        // sector and pwd are appended as given, with no length check. The result equals
        // getMifare14443_ACheckPwd with SECTOR_A, because both codes are 1260.
        return MkdNfcConvertUtils.hexString2Bytes(CHECK_PWD + sector + pwd);
    }

    @Override
    public byte[] getRunLogAddressCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_RUN_LOG_ADDRESS);
    }

    @Override
    public byte[] getDeviceParamsCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_DEVICE_PARAM_ADDRESS);
    }

    @Override
    public byte[] getDeviceMCUStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_MCU_START_STATUS);
    }

    @Override
    public byte[] getResetMCUStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(RESET_MCU_STATUS);
    }

    @Override
    public byte[] getDeviceSensorStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_SENSOR_STATUS);
    }

    @Override
    public byte[] getSimCardIccIdCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_SIM_CARD_ICCID);
    }

    @Override
    public byte[] getMqttLoginPwdCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_MQTT_PWD);
    }

    @Override
    public byte[] getMifare14443_ACheckPwd(Nfc14443AMifareSectorEnum mode, String sector, String pwd) {
        // Any mode other than SECTOR_A, null included, picks the 1261 code.
        String cmd = mode == Nfc14443AMifareSectorEnum.SECTOR_A ? CHECK_14443_ASIDE_PWD : CHECK_14443_BSIDE_PWD;
        return MkdNfcConvertUtils.hexString2Bytes(cmd+sector + pwd);
    }

    @Override
    public byte[] getNewReadLockStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_STATUS_NEW);
    }

    @Override
    public byte[] getNewWritePwdCmd(String pwd) {
        return MkdNfcConvertUtils.hexString2Bytes(WRITE_PWD + pwd.substring(0, 8));
    }

    @Override
    public byte[] getNewOpenCloseLockCmd(boolean isOpen) {
        // Open and close differ only in the byte after 12A211: isOpen true gives 12A21103000000
        // and false gives 12A2110c000000.
        return MkdNfcConvertUtils.hexString2Bytes(OPEN_CLOSE_LOCK+ (isOpen ?  "03000000" : "0c000000"));

    }
}
