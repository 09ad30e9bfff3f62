/*
 * Decides whether an OcrResult becomes final text. Each line must pass a per-line confidence
 * floor, and the kept lines are joined through RecognitionTextMapper.joinLines. The merged text
 * then needs enough non-whitespace characters and a high enough average confidence, and any failed
 * step returns null.
 */
package com.milalia.mkdrecognizer.util;

import com.milalia.mkdrecognizer.ocr.OcrResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一收敛识别结果的保留策略。
 */
public final class RecognitionResultFilter {

    private static final float MIN_LINE_CONFIDENCE = 0.75F;
    private static final float MIN_AVG_CONFIDENCE = 0.82F;
    private static final int MIN_TEXT_LENGTH = 4;

    private RecognitionResultFilter() {
    }

    /**
     * 仅保留置信度高且可用的识别文本。
     */
    public static String getAcceptedOcrText(OcrResult result) {
        if (result == null || result.getLines().isEmpty()) {
            return null;
        }
        List<String> acceptedLines = new ArrayList<>();
        float sum = 0f;
        int count = 0;
        for (OcrResult.OcrLine line : result.getLines()) {
            if (line == null) {
                continue;
            }
            String lineText = line.getText();
            if (lineText == null) {
                continue;
            }
            lineText = lineText.trim();
            if (lineText.isEmpty()) {
                continue;
            }
            // The test is strict less-than, so a line at exactly 0.75 is kept.
            if (line.getConfidence() < MIN_LINE_CONFIDENCE) {
                continue;
            }
            acceptedLines.add(lineText);
            sum += line.getConfidence();
            count++;
        }
        if (count == 0) {
            return null;
        }
        String mergedText = RecognitionTextMapper.joinLines(acceptedLines);
        if (mergedText == null) {
            return null;
        }
        // Whitespace, including the joining newlines, is not counted: "ab\ncd" counts 4 and
        // passes, while "ab c" counts 3 and returns null.
        if (mergedText.replaceAll("\\s+", "").length() < MIN_TEXT_LENGTH) {
            return null;
        }
        // The average is taken over accepted lines only. Confidences 0.9, 0.8 and 0.7 drop the 0.7
        // and average 0.85, which passes; 0.76 and 0.80 both clear the line floor but average 0.78
        // and are rejected.
        if (sum / count < MIN_AVG_CONFIDENCE) {
            return null;
        }
        return mergedText;
    }

    /**
     * 空白结果不应返回给调用方。
     */
    public static boolean shouldDispatchSuccess(String text) {
        // Null, empty and whitespace-only text all return false.
        return text != null && !text.trim().isEmpty();
    }
}
