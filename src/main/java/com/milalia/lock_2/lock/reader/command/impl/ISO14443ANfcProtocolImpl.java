/*
 * Builds the raw byte commands sent to a lock. Each command is a fixed hex code from a private
 * constant, sometimes followed by caller text such as an address, sector, value or password, and
 * the whole string is converted with MkdNfcConvertUtils.hexString2Bytes. Every method is a
 * stateless override of NfcProtocolCmdHeader, so the methods can be called in any order, and each
 * call builds a new array. getCommandSelectModeCmd is the only method that skips hex text; it
 * copies the tag id into a fixed byte array. Unlike ISO14443AReaderProtocolImpl, none of these
 * codes carries a leading 12.
 */
package com.milalia.lock_2.lock.reader.command.impl;

import android.nfc.Tag;

import com.milalia.lock_2.lock.reader.command.NfcProtocolCmdHeader;
import com.milalia.lock_2.lock.reader.constant.Nfc14443AMifareSectorEnum;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

/**
 * ISO 14443 - A 类チップ
 */
public class ISO14443ANfcProtocolImpl extends NfcProtocolCmdHeader {

    private final static String READ_LOCK_SERIAL_NO = "300B"; //获取锁的序列号(特征码)
    private final static String OPEN_LOCK = "A210"; //Open Lock
    private final static String CLOSE_LOCK = "A214"; //Close the lock
    private final static String CHECK_PWD_STATUS = "3010"; //Check password status
    private final static String READ_LOCK_STATUS = "3012"; //Read lock status
    private final static String READ_UNLOCK_TIMES = "3024"; //The lock information (parts number, software version number, lock the number of times, etc.)
    private final static String READ_LOCK_VERSION = "300F"; //读取锁的固件版本号
    private final static String CHECK_PWD = "1260";
    private final static String READ_HEAD = "1230";
    private final static String WRITE_HEAD = "A2";
    private final static String RESET_NETWORK = "A22055AA7AC3";

    private final static String READ_NET_STATE = "3021";
    private final static String READ_RUN_LOG_ADDRESS = "3022";
    private final static String READ_DEVICE_PARAM_ADDRESS = "3023";

    private final static String READ_MCU_START_STATUS = "3014";
    private final static String RESET_MCU_STATUS = "A21455AA7A00";
    private final static String READ_SENSOR_STATUS = "3015";
    private final static String READ_SIM_CARD_ICCID = "3025";
    private final static String READ_LOCK_STATUS_NEW = "3012";
    /**
     * Holds the same text as OPEN_LOCK, so getNewWritePwdCmd and getOpenLockCmd build identical
     * bytes for the same password. Editing one constant does not change the other.
     */
    private final static String WRITE_PWD = "A210"; //A210+8位密码
    private final static String READ_MQTT_PWD = "3024";

    private final static String CHECK_14443_ASIDE_PWD = "1260";
    private final static String CHECK_14443_BSIDE_PWD = "1261";
    private final static String OPEN_CLOSE_LOCK = "A211";

    @Override
    public byte[] getCommandSelectModeCmd(Tag tag) {
        byte[] rid = tag.getId();
        byte[] cmd = new byte[]{(byte) 0x20, (byte) 0x25, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };
        // Fills a ten-byte array: bytes 0 and 1 stay 0x20 and 0x25, and the tag id goes into bytes
        // 2 onward. Math.min caps the copy at 8 bytes, so a longer id is cut off. A 4-byte id
        // fills bytes 2 to 5 and leaves bytes 6 to 9 at zero.
        System.arraycopy(rid, 0, cmd, 2, Math.min(rid.length, 8));
        return cmd;
    }

    @Override
    public byte[] getReadLockInfoCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_SERIAL_NO);
    }

    @Override
    public byte[] getReadLockStatusAndElectricityCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_STATUS);
    }

    @Override
    public byte[] getReadOpenLockCountsCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_UNLOCK_TIMES);
    }

    @Override
    public byte[] getReadLockFirmwareVersionCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_VERSION);
    }

    @Override
    public byte[] getOpenLockCmd(String pwd) {
        // pwd needs at least 8 characters, or substring throws StringIndexOutOfBoundsException.
        // Characters past the eighth are dropped, so pwd 1234567890 gives the text A21012345678.
        return MkdNfcConvertUtils.hexString2Bytes(OPEN_LOCK + pwd.substring(0, 8));
    }

    @Override
    public byte[] getCloseLockCmd(String pwd) {
        return MkdNfcConvertUtils.hexString2Bytes(CLOSE_LOCK + pwd.substring(0, 8));
    }

    @Override
    public byte[] getCheckPwdStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(CHECK_PWD_STATUS);
    }

    @Override
    public byte[] resetNetwork() {
        return  MkdNfcConvertUtils.hexString2Bytes(RESET_NETWORK);
    }

    @Override
    public byte[] getNetworkStatus() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_NET_STATE);
    }

    @Override
    public byte[] getReaderDataByAppointPieceCmd(String address, int size) {
        // The command text is 30 followed directly by address, e.g. address 20 gives 3020.
        return MkdNfcConvertUtils.hexString2Bytes("30" + address);
    }

    @Override
    public byte[] getWriteDateByAppointCmd(String address, String value) {
        // address and value are appended exactly as given, with no padding, length check or
        // validation.
        return MkdNfcConvertUtils.hexString2Bytes(WRITE_HEAD + address + value);
    }

    @Override
    public byte[] getMifareCheckPwd(String sector, String pwd) {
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
    public byte[] getMifare14443_ACheckPwd(Nfc14443AMifareSectorEnum mode,String sector, String pwd) {
        // Any mode other than SECTOR_A selects the 1261 code, and that includes null because ==
        // never dereferences it. CHECK_14443_ASIDE_PWD equals CHECK_PWD, so SECTOR_A gives the
        // same bytes as getMifareCheckPwd.
        String cmd = mode == Nfc14443AMifareSectorEnum.SECTOR_A ? CHECK_14443_ASIDE_PWD : CHECK_14443_BSIDE_PWD;
        return MkdNfcConvertUtils.hexString2Bytes(cmd+sector + pwd);
    }

    @Override
    public byte[] getNewOpenCloseLockCmd(boolean isOpen) {
        // "0"+3 is string concatenation, so the open text is A21103000000 and the close text is
        // A2110c000000. Only the byte after A211 differs.
        return isOpen ? MkdNfcConvertUtils.hexString2Bytes(OPEN_CLOSE_LOCK+"0"+3+"000000")
                : MkdNfcConvertUtils.hexString2Bytes(OPEN_CLOSE_LOCK+"0c000000");


    }

    @Override
    public byte[] getNewReadLockStatusCmd() {
        return MkdNfcConvertUtils.hexString2Bytes(READ_LOCK_STATUS_NEW);
    }

    @Override
    public byte[] getNewWritePwdCmd(String pwd) {
        // Follows the same 8-character rule as getOpenLockCmd: a shorter pwd throws and a longer
        // one is truncated.
        return MkdNfcConvertUtils.hexString2Bytes(WRITE_PWD + pwd.substring(0, 8));
    }
}
