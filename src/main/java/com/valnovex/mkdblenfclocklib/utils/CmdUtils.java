/*
 * The ISO 15693 lock card's commands as MkdBleNfcLib sends them through the reader, with the
 * values of lock_2's ISO15693NfcProtocolImpl: select (20 25 and the 8 uid bytes, filled in before
 * each use), the reads of serial number, status, version and password status, and the open
 * prefix to which the 4 password bytes are added.
 */
package com.valnovex.mkdblenfclocklib.utils;

public class CmdUtils {
    public static final byte[] COMMAND_SELECT = {0x20, 0x25, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] READ_LOCK_SERIAL_NO = {0x12, 0x23, 0x0B, 0x03};
    public static final byte[] READ_LOCK_STATUS = {0x12, 0x23, 0x12, 0x01};
    public static final byte[] READ_LOCK_VERSION = {0x12, 0x23, 0x0F, 0x00};
    public static final byte[] CHECK_PWD_STATUS = {0x12, 0x23, 0x10, 0x00};
    public static final byte[] OPEN_LOCK = {0x12, 0x21, 0x10};
}
