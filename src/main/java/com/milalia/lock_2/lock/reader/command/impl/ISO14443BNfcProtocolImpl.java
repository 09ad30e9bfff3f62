/*
 * Builds lock command byte arrays by joining a fixed hex code with optional caller text and
 * converting the result with MkdNfcConvertUtils.hexString2Bytes. Two prefix families coexist here.
 * The lock serial, status, open, close, password and version codes start with 12. The network,
 * log, parameter, MCU, sensor, MQTT and ICCID codes start with 07 or 08 instead. The methods are
 * stateless overrides of NfcProtocolCmdHeader that share only these constants, and
 * getCommandSelectModeCmd is the only one that works on the tag id rather than hex text.
 */
package com.milalia.lock_2.lock.reader.command.impl;

import android.nfc.Tag;

import com.milalia.lock_2.lock.reader.command.NfcProtocolCmdHeader;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

public class ISO14443BNfcProtocolImpl extends NfcProtocolCmdHeader {

    private final static String READ_LOCK_SERIAL_NO = "12070B03"; //Gets the lock's serial number(characteristic code)
    private final static String OPEN_LOCK = "120810"; //Open Lock
    private final static String CLOSE_LOCK = "120814"; //Close the lock
    private final static String CHECK_PWD_STATUS = "12071000"; //Check password status
    private final static String READ_LOCK_STATUS = "12071201"; //Read lock status
    private final static String READ_UNLOCK_TIMES = "12072400"; //The lock information (parts number, software version number, lock the number of times, etc.)
    private final static String READ_LOCK_VERSION = "12070F00"; //读取锁的固件版本号
    private final static String CHECK_PWD = "1261";
    private final static String READ_HEAD = "1207";
    private final static String WRITE_HEAD = "1208";
    private final static String RESET_NETWORK = "072055AA7AC3";

    private final static String READ_NET_STATE = "0821";
    private final static String READ_RUN_LOG_ADDRESS = "0822";
    private final static String READ_DEVICE_PARAM_ADDRESS = "0823";

    private final static String READ_MCU_START_STATUS = "0814";
    private final static String RESET_MCU_STATUS = "071455AA7A00";
    private final static String READ_SENSOR_STATUS = "0815";
    private final static String READ_MQTT_PWD = "0824";
    /**
     * The other 08 read codes in this group are two bytes, but this one carries a third byte.
     */
    private final static String READ_SIM_CARD_ICCID = "082505";

    @Override
    public byte[] getCommandSelectModeCmd(Tag tag) {
        byte[] rid = tag.getId();
        byte[] cmd = new byte[]{(byte) 0x20, (byte) 0x25, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
        // Copies up to 8 id bytes into positions 2 to 9. A shorter id leaves the remaining
        // positions as 0x00. Id bytes past the eighth are ignored.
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
     * Open Lock
     */
    @Override
    public byte[] getOpenLockCmd(String pwd) {
        // Keeps only the first 8 characters of pwd and throws StringIndexOutOfBoundsException when
        // pwd is shorter. For example, pwd 1234567890 gives 12081012345678.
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
        // Builds 1207, then address, then size written as decimal text and passed through
        // stringToHex. address is used as given, so it must already be hex text for
        // hexString2Bytes.
        return MkdNfcConvertUtils.hexString2Bytes(READ_HEAD + address + MkdNfcConvertUtils.stringToHex("" + size));
    }

    @Override
    public byte[] getWriteDateByAppointCmd(String address, String value) {
        return MkdNfcConvertUtils.hexString2Bytes(WRITE_HEAD + address + value);
    }

    @Override
    public byte[] getMifareCheckPwd(String sector, String pwd) {
        // Uses 1261, the code the 14443-A classes send for a non-SECTOR_A check. sector and pwd
        // are appended unchanged.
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
    public byte[] getMqttLoginPwdCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_MQTT_PWD);
    }

    @Override
    public byte[] getSimCardIccIdCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_SIM_CARD_ICCID);
    }

    @Override
    public byte[] getDeviceSensorStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_SENSOR_STATUS);
    }
}
