/*
 * Turns a list of recognized lines into one string, trimming each line. It returns either all
 * non-blank lines joined by newlines or only the first non-blank line.
 */
package com.milalia.mkdrecognizer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一处理识别行到最终文本的映射。
 */
public final class RecognitionTextMapper {

    private RecognitionTextMapper() {
    }

    /**
     * 统一使用换行拼接多行识别结果。
     */
    public static String joinLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        // Example: ["  a ", null, "", "b"] becomes "a\nb". A list with no non-blank entries yields
        // null rather than an empty string.
        List<String> normalized = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            normalized.add(trimmed);
        }
        if (normalized.isEmpty()) {
            return null;
        }
        return String.join("\n", normalized);
    }

    /**
     * 取列表中第一个非空文本（去除首尾空白）。
     */
    public static String firstNonBlank(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        // Scans in order and stops at the first hit, so [null, "  ", " x ", "y"] returns "x".
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return null;
    }
}
