/*
 * Stand-in for ML Kit's BarcodeScanner: ZXing core reads every code format in the image; the task
 * gives the codes found (none is an empty list) or the decoder's error.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner implements Closeable {
    /**
     * Decoding runs on the calling thread and the task comes back already finished, whereas ML Kit
     * processes the image in the background.
     */
    public Task<List<Barcode>> process(InputImage image) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(), image.getWidth(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        List<Barcode> found = new ArrayList<>();
        try {
            // This gives at most one code per image; ML Kit can report several barcodes in one
            // frame.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            found.add(new Barcode(result.getText()));
        } catch (NotFoundException e) {
            return Tasks.forResult(found);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(found);
    }

    @Override
    public void close() {
    }
}
