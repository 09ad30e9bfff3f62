/*
 * Stand-in for CameraX: still capture. takePicture has the bound camera take a JPEG and writes it
 * to the output file, then reports on the executor; no camera, an empty picture or a failed write
 * is reported as an ImageCaptureException.
 */
package androidx.camera.core;

import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

@SuppressWarnings("deprecation")
public final class ImageCapture extends UseCase {
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_CAMERA_CLOSED = 3;

    private volatile android.hardware.Camera camera;

    public void attach(android.hardware.Camera camera) {
        this.camera = camera;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        android.hardware.Camera device = camera;
        if (device == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_CAMERA_CLOSED, "camera closed", null)));
            return;
        }
        // The platform camera stops its preview after a picture and nothing restarts it, so
        // analysis frames stop, unlike CameraX.
        device.takePicture(null, null, (jpeg, which) -> {
            if (jpeg == null || jpeg.length == 0) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED, "no picture", null)));
                return;
            }
            try (FileOutputStream out = new FileOutputStream(options.file)) {
                out.write(jpeg);
            } catch (IOException e) {
                executor.execute(() -> callback.onError(new ImageCaptureException(ERROR_FILE_IO, e.getMessage(), e)));
                return;
            }
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
    }

    public static final class Builder {
        /**
         * The size is ignored; pictures come at the platform camera's own picture size.
         */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
