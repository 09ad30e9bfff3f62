/*
 * Builds lock command byte arrays from fixed hex codes: codes starting with 1221 write or act, and
 * codes starting with 1223 read. Some codes are followed by caller text, and the whole string is
 * converted with MkdNfcConvertUtils.hexString2Bytes. Besides the classic open and close, this
 * class supplies the getNew* commands: a combined open/close built on 122111, and a password write
 * that reuses the open code. The methods keep no state and depend only on the constants, so call
 * order does not matter. getCommandSelectModeCmd is the only one that copies the tag id instead of
 * using hex text.
 */
package com.milalia.lock_2.lock.reader.command.impl;

import android.nfc.Tag;

import com.milalia.lock_2.lock.reader.command.NfcProtocolCmdHeader;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

public class ISO15693NfcProtocolImpl extends NfcProtocolCmdHeader {

    private final static String READ_LOCK_SERIAL_NO = "12230B03"; //Gets the lock's serial number (characteristic code)
    private final static String OPEN_LOCK = "122110"; //Open the lock
    private final static String OPEN_NEW_LOCK = "122111";
    private final static String CLOSE_LOCK = "122114"; //Close the lock
    private final static String CHECK_PWD_STATUS = "12231000"; //Check password status
    private final static String READ_LOCK_STATUS = "12231201"; //Read lock status
    /**
     * Same text as READ_LOCK_STATUS, so getNewReadLockStatusCmd matches
     * getReadLockStatusAndElectricityCmd.
     */
    private final static String READ_NEW_LOCK_STATUS = "12231201";
    private final static String READ_UNLOCK_TIMES = "12230900"; //The lock information (parts number, software version number, lock the number of times, etc.)
    private final static String READ_LOCK_VERSION = "12230F00"; //Read the lock firmware version number
    /**
     * Same text as OPEN_LOCK, so getNewWritePwdCmd and getOpenLockCmd produce identical bytes for
     * one password.
     */
    private final static String WRITE_NEW_LOCK_PWD = "122110"; //122110 8位密码
    private final static String READ_HEAD = "1223";
    private final static String WRITE_HEAD = "1221";
    private final static String RESET_NETWORK = "12212055AA7AC3";

    private final static String READ_NET_STATE = "12232100";
    private final static String READ_RUN_LOG_ADDRESS = "12232200";
    private final static String READ_DEVICE_PARAM_ADDRESS = "12232300";

    private final static String READ_MCU_START_STATUS = "12231400";
    /**
     * Ends in 01, while the three 14443 classes end their reset code in 00.
     */
    private final static String RESET_MCU_STATUS = "12211455AA7A01";
    private final static String READ_SENSOR_STATUS = "12231500";
    private final static String READ_MQTT_PWD = "12232400";
    private final static String READ_SIM_CARD_ICCID = "12232505";


    @Override
    public byte[] getCommandSelectModeCmd(Tag tag) {
        byte[] rid = tag.getId();
        byte[] cmd = new byte[]{(byte) 0x20, (byte) 0x25, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        // Copies exactly 8 id bytes into positions 2 to 9, after 0x20 and 0x25. An ISO 15693 UID
        // is 8 bytes; any shorter id makes arraycopy throw ArrayIndexOutOfBoundsException.
        System.arraycopy(rid, 0, cmd, 2, 8);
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
        // Takes the first 8 characters of pwd and throws StringIndexOutOfBoundsException when
        // fewer exist. For example, pwd 1234567890 gives 12211012345678.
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
    public byte[] getRunLogAddressCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_RUN_LOG_ADDRESS);
    }

    @Override
    public byte[] getDeviceParamsCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_DEVICE_PARAM_ADDRESS);
    }

    @Override
    public byte[] getReaderDataByAppointPieceCmd(String address, int size) {
        // The result is 1223, then address, then size as decimal text passed through stringToHex.
        // For example, size 4 is appended as the stringToHex form of "4".
        return MkdNfcConvertUtils.hexString2Bytes(READ_HEAD + address + MkdNfcConvertUtils.stringToHex("" + size));
    }

    @Override
    public byte[] getWriteDateByAppointCmd(String address, String value) {
        // address and value are appended unchanged after 1221, with no validation, so the caller
        // must supply ready hex text.
        return MkdNfcConvertUtils.hexString2Bytes(WRITE_HEAD + address + value);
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
    public byte[] getMqttLoginPwdCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_MQTT_PWD);
    }

    @Override
    public byte[] getSimCardIccIdCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_SIM_CARD_ICCID);
    }

    @Override
    public byte[] getNewReadLockStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_NEW_LOCK_STATUS);
    }

    @Override
    public byte[] getNewWritePwdCmd(String pwd) {
        // Truncates or rejects pwd exactly as getOpenLockCmd does.
        return MkdNfcConvertUtils.hexString2Bytes(WRITE_NEW_LOCK_PWD + pwd.substring(0, 8));
    }

    @Override
    public byte[] getNewOpenCloseLockCmd(boolean isOpen) {
        // isOpen true gives 12211103000000 and false gives 1221110c000000. Only the byte after
        // 122111 changes.
        return isOpen ? MkdNfcConvertUtils.hexString2Bytes(OPEN_NEW_LOCK+"03000000")
            : MkdNfcConvertUtils.hexString2Bytes(OPEN_NEW_LOCK+"0c000000");
    }


}
