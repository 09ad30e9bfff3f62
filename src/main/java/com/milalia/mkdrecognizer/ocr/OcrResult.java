/*
 * The text lines an OCR pass found, each with its confidence (0..1) and its corner points in the
 * recognised bitmap's pixels (top-left, top-right, bottom-right, bottom-left).
 */
package com.milalia.mkdrecognizer.ocr;

import android.graphics.Point;

import java.util.List;

public class OcrResult {
    private final List<OcrLine> lines;

    public OcrResult(List<OcrLine> lines) {
        this.lines = lines;
    }

    public List<OcrLine> getLines() {
        return lines;
    }

    public static class OcrLine {
        private final String text;
        private final float confidence;
        private final List<Point> points;

        public OcrLine(String text, float confidence, List<Point> points) {
            this.text = text;
            this.confidence = confidence;
            this.points = points;
        }

        public String getText() {
            return text;
        }

        public float getConfidence() {
            return confidence;
        }

        public List<Point> getPoints() {
            return points;
        }
    }
}
