/*
 * The recognizer's OCR engine: it hands the bitmap to Tesseract (tess4j over the system's
 * libtesseract, English data from TESSDATA_PREFIX or Debian's /usr/share/tesseract-ocr/5/tessdata)
 * and returns its text lines with their confidence and corners. One engine is made on first use
 * and kept until release; the bitmap is read, never recycled.
 */
package com.milalia.mkdrecognizer.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaddleOcrEngineManager {
    static final String DEBIAN_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

    private Tesseract engine;

    public synchronized OcrResult recognize(Context context, Bitmap bitmap) {
        if (engine == null) {
            String tessdata = System.getenv("TESSDATA_PREFIX");
            engine = new Tesseract();
            engine.setDatapath(tessdata == null ? DEBIAN_TESSDATA : tessdata);
            engine.setLanguage("eng");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        List<OcrResult.OcrLine> lines = new ArrayList<>();
        for (Word word : engine.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE)) {
            String text = word.getText().trim();
            if (text.isEmpty()) {
                continue;
            }
            Rectangle box = word.getBoundingBox();
            lines.add(new OcrResult.OcrLine(text, word.getConfidence() / 100f, Arrays.asList(
                    new Point(box.x, box.y), new Point(box.x + box.width, box.y),
                    new Point(box.x + box.width, box.y + box.height), new Point(box.x, box.y + box.height))));
        }
        return new OcrResult(lines);
    }

    public synchronized void release() {
        engine = null;
    }
}
