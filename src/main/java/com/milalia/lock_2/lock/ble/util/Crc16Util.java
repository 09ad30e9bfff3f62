/*
 * Checksum of a 0x66 lock frame: CRC-16/MODBUS (reflected polynomial 0xA001, initial 0xFFFF) over
 * the whole frame with its two checksum bytes zero.
 */
package com.milalia.lock_2.lock.ble.util;

public class Crc16Util {
    public static int computeChecksum(byte[] frame) {
        int crc = 0xFFFF;
        for (byte b : frame) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
