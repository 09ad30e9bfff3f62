package com.milalia.mkdkeruiaitelockunilib.utils;

/**
 * 校验：CRC-16/CCITT（多项式 0x1021，初值 0xFFFF）与按字节累加和（取低 1 字节）。
 */
public class CrcUtils {
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static int checkSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum & 0xFF;
    }
}
