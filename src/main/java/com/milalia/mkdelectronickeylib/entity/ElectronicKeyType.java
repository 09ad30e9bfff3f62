package com.milalia.mkdelectronickeylib.entity;

/**
 * 电子钥匙型号：KY53E、KY53N，无法识别为 UNKNOWN。
 */
public enum ElectronicKeyType {
    KY53E, KY53N, UNKNOWN
}
