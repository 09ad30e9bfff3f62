/*
 * Stand-in for Huawei ScanKit's scan screen (not served): it shows the back camera's preview and
 * decodes each frame with ZXing; the first code found is returned as an HmsScan. Back cancels.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;

@SuppressWarnings("deprecation")
public class ScanKitActivity extends Activity implements Camera.PreviewCallback {
    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SurfaceView(this));
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open(0);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        try {
            // Every format the reader supports is tried, because no hints are set, so the scan
            // types given to ScanUtil.startScan never reach this screen, while ScanKit looks only
            // for the types asked for.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            setResult(RESULT_OK, new Intent().putExtra(ScanUtil.RESULT, new HmsScan(result.getText())));
            finish();
        } catch (NotFoundException e) {
            // no code in this frame yet
        } finally {
            reader.reset();
        }
    }
}
