package com.milalia.mkdelectronickeylib.utils;

/**
 * 电子钥匙 BLE 参数：协商后的 MTU 与每包最大长度（MTU - 3）。
 */
public class Config {
    public static int MAX_PACKET_SIZE = 20;
    public static int MTU_SIZE = 512;
}
