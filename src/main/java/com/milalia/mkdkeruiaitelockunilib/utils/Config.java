package com.milalia.mkdkeruiaitelockunilib.utils;

/**
 * BLE 传输参数：协商后的 MTU 与每包最大数据长度（MTU - 3），协商前按 20 字节分包。
 */
public class Config {
    public static int MTU_SIZE = 23;
    public static int MAX_PACKET_SIZE = 20;
}
