/*
 * Decodes a 16-byte plain status reply, or 17 bytes with a leading zero, into a string map keyed
 * by the public KEY constants, which the status cache and the poller look up by name. Numeric
 * fields are stored as decimal strings and flag bits as "1" or "0", while the solar and battery
 * values are always "0". isSupportedLock decides from the model name whether this parser applies.
 */
package com.milalia.lock_2.status;

import com.milalia.lock_2.lock.nfc.constant.LockConfig;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * desc : 解析 PL56N/FL23N 状态响应明文 16 字节。
 * 兼容带 1 字节 00 前缀的 17 字节输入。
 */
public final class Pl56Fl23StatusParser {

    public static final String KEY_RANDOM_HEX = "randomHex";
    public static final String KEY_NFC_ELECTRICITY = "nfcElectricity";
    public static final String KEY_LOCK_STATUS = "lockStatus";
    public static final String KEY_TEMPERATURE = "temperature";
    public static final String KEY_SOLAR_ENERGY_ELECTRICITY = "solarEnergyElectricity";
    public static final String KEY_BATTERY_ELECTRICITY = "batteryElectricity";
    public static final String KEY_COMMUNICATION_ENCRYPTION_MODE = "communicationEncryptionMode";
    public static final String KEY_COMMUNICATION_ENCRYPTION_MODE_NAME = "communicationEncryptionModeName";
    public static final String KEY_PARAMETER_STATUS = "parameterStatus";
    public static final String KEY_UNLOCK_CODE_STATUS = "unlockCodeStatus";
    public static final String KEY_COMMUNICATION_KEY_STATUS = "communicationKeyStatus";
    public static final String KEY_SENSOR_CONFIG = "sensorConfig";
    public static final String KEY_DOOR_MAGNETIC_HALL = "doorMagneticHall";
    public static final String KEY_HALL1_REFERENCE_DIFF_STATUS = "hall1ReferenceDiffStatus";

    private static final int STATUS_LENGTH = 16;

    private Pl56Fl23StatusParser() {
    }

    /**
     * True for FL-series models as LockConfig judges them, or for names starting with PL56N; null
     * gives false.
     */
    public static boolean isSupportedLock(String lockModel) {
        return lockModel != null
                && (LockConfig.isFlSeries(lockModel) || lockModel.startsWith("PL56N"));
    }

    /**
     * Any array of at least 16 bytes is accepted, and extra trailing bytes are ignored. Bytes 4-7
     * and 15 of the status are never read.
     */
    public static Map<String, String> parse(byte[] payload) {
        if (payload == null || payload.length < STATUS_LENGTH) {
            throw new IllegalArgumentException("PL56N/FL23N status response length must be >= 16");
        }
        int offset = payloadOffset(payload);
        if (payload.length - offset < STATUS_LENGTH) {
            throw new IllegalArgumentException("PL56N/FL23N status response invalid");
        }
        byte[] random = new byte[4];
        System.arraycopy(payload, offset, random, 0, random.length);

        Map<String, String> map = new HashMap<>();
        // Big-endian 16-bit value: bytes 0x01 and 0xF4 give 500.
        int nfcElectricity = ((payload[offset + 8] & 0xFF) << 8) | (payload[offset + 9] & 0xFF);
        int lockStatus = payload[offset + 10] & 0xFF;
        // Sign-magnitude, not two's complement: 0x85 gives -5, 0x05 gives 5 and 0x80 gives 0.
        int rawTemperature = payload[offset + 11] & 0xFF;
        // 最高位为符号位，低 7 位为数值
        int temperature = (rawTemperature & 0x80) == 0x80
                ? -(rawTemperature & 0x7F)
                : (rawTemperature & 0x7F);
        // Modes 0, 1 and 2 map to NONE, AES128 and GM128 through modeName; any other value keeps
        // its number and is named UNKNOWN.
        int communicationMode = payload[offset + 12] & 0xFF;
        int sensorConfig = payload[offset + 13] & 0xFF;
        int parameterStatus = payload[offset + 14] & 0xFF;

        map.put(KEY_RANDOM_HEX, MkdNfcConvertUtils.bytes2HexString(random));
        map.put(KEY_NFC_ELECTRICITY, String.valueOf(nfcElectricity));
        map.put(KEY_LOCK_STATUS, String.valueOf(lockStatus));
        map.put(KEY_TEMPERATURE, String.valueOf(temperature));
        map.put(KEY_SOLAR_ENERGY_ELECTRICITY, "0");
        map.put(KEY_BATTERY_ELECTRICITY, "0");
        map.put(KEY_COMMUNICATION_ENCRYPTION_MODE, String.valueOf(communicationMode));
        map.put(KEY_COMMUNICATION_ENCRYPTION_MODE_NAME, modeName(communicationMode));
        map.put(KEY_SENSOR_CONFIG, String.valueOf(sensorConfig));
        // Uses bit 0 of sensorConfig; bits 0, 1 and 2 of parameterStatus give the unlock code,
        // communication key and hall1 diff flags, so 0x05 yields "1", "0", "1".
        map.put(KEY_DOOR_MAGNETIC_HALL, bitValue(sensorConfig, 0x01));
        map.put(KEY_PARAMETER_STATUS, String.valueOf(parameterStatus));
        map.put(KEY_UNLOCK_CODE_STATUS, bitValue(parameterStatus, 0x01));
        map.put(KEY_COMMUNICATION_KEY_STATUS, bitValue(parameterStatus, 0x02));
        map.put(KEY_HALL1_REFERENCE_DIFF_STATUS, bitValue(parameterStatus, 0x04));
        return map;
    }

    private static int payloadOffset(byte[] payload) {
        // Only a 17-byte array whose first byte is zero is shifted; a 17-byte array starting with
        // a nonzero byte is read from byte 0.
        if (payload.length == STATUS_LENGTH + 1 && payload[0] == 0) {
            return 1;
        }
        return 0;
    }

    private static String modeName(int mode) {
        if (mode == 0) {
            return "NONE";
        }
        if (mode == 1) {
            return "AES128";
        }
        if (mode == 2) {
            return "GM128";
        }
        return "UNKNOWN";
    }

    /**
     * Gives "1" only when every mask bit is set; the masks used here are single bits.
     */
    private static String bitValue(int value, int mask) {
        return (value & mask) == mask ? "1" : "0";
    }
}
