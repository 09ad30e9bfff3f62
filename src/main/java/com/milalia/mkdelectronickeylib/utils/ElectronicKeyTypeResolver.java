package com.milalia.mkdelectronickeylib.utils;

import com.milalia.mkdelectronickeylib.entity.ElectronicKeyType;

import java.util.Locale;

/**
 * 由 BLE 广播名识别电子钥匙型号：名称含 KY53E / KY53N（不区分大小写）即为该型号，否则 UNKNOWN。
 */
public class ElectronicKeyTypeResolver {
    public static ElectronicKeyType resolve(String bleName) {
        String name = bleName == null ? "" : bleName.toUpperCase(Locale.ROOT);
        if (name.contains("KY53E")) {
            return ElectronicKeyType.KY53E;
        }
        if (name.contains("KY53N")) {
            return ElectronicKeyType.KY53N;
        }
        return ElectronicKeyType.UNKNOWN;
    }
}
