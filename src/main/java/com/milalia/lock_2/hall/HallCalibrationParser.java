/*
 * Turns two hex-string pages into decimal strings keyed by the three public constants. From the
 * realtime page it takes the first 16-bit big-endian word, and from the calibration page the first
 * and second words.
 */
package com.milalia.lock_2.hall;

import java.util.HashMap;
import java.util.Map;

public final class HallCalibrationParser {

    public static final String KEY_HALL_REALTIME_VOLTAGE = "hallRealtimeVoltage";
    public static final String KEY_HALL_OPEN_CALIBRATION = "hallOpenCalibration";
    public static final String KEY_HALL_CLOSE_CALIBRATION = "hallCloseCalibration";

    private HallCalibrationParser() {
    }

    /**
     * The realtime page must have at least 4 hex characters and the calibration page at least 8,
     * else IllegalArgumentException. Non-hex text makes Integer.parseInt throw
     * NumberFormatException. E.g. calibration "01F40320" gives open 500 and close 800.
     */
    public static Map<String, String> parse(String realtimePageHex, String calibrationPageHex) {
        if (realtimePageHex == null || realtimePageHex.length() < 4
                || calibrationPageHex == null || calibrationPageHex.length() < 8) {
            throw new IllegalArgumentException("hall calibration page data invalid");
        }

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put(KEY_HALL_REALTIME_VOLTAGE, String.valueOf(parseUint16BigEndian(realtimePageHex, 0)));
        dataMap.put(KEY_HALL_OPEN_CALIBRATION, String.valueOf(parseUint16BigEndian(calibrationPageHex, 0)));
        dataMap.put(KEY_HALL_CLOSE_CALIBRATION, String.valueOf(parseUint16BigEndian(calibrationPageHex, 4)));
        return dataMap;
    }

    /**
     * offset counts hex characters, so 4 characters make one word. The result is between 0 and
     * 65535 and is never negative.
     */
    private static int parseUint16BigEndian(String pageHex, int offset) {
        return Integer.parseInt(pageHex.substring(offset, offset + 4), 16);
    }
}
