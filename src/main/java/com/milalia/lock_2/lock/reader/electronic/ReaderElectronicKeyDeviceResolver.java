/*
 * Tells electronic keys apart from card readers by their BLE name (which may be null), through
 * ElectronicKeyTypeResolver: KY53E and KY53N keys unlock by the electronic-key protocol; any other
 * device is a reader and starts its automatic card search.
 */
package com.milalia.lock_2.lock.reader.electronic;

import com.milalia.mkdelectronickeylib.entity.ElectronicKeyType;
import com.milalia.mkdelectronickeylib.utils.ElectronicKeyTypeResolver;

public class ReaderElectronicKeyDeviceResolver {
    public static boolean isKy53E(String name) {
        return ElectronicKeyTypeResolver.resolve(name) == ElectronicKeyType.KY53E;
    }

    public static boolean isKy53N(String name) {
        return ElectronicKeyTypeResolver.resolve(name) == ElectronicKeyType.KY53N;
    }

    public static boolean isElectronicKeyDevice(String name) {
        return isKy53E(name) || isKy53N(name);
    }

    public static boolean shouldUseElectronicKeyUnlock(String name) {
        return isElectronicKeyDevice(name);
    }

    public static boolean shouldStartReaderAutoSearch(String name) {
        return !isElectronicKeyDevice(name);
    }
}
