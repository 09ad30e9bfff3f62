/*
 * Stand-in for CameraX: frame analysis. Each preview frame (NV21) is handed to the analyzer on its
 * executor as a YUV_420_888 image; with KEEP_ONLY_LATEST, frames arriving while the analyzer still
 * holds one are dropped.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final AtomicBoolean holding = new AtomicBoolean();
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** A preview frame from the bound camera. */
    public void deliver(byte[] nv21, int width, int height, int rotationDegrees) {
        Analyzer target = analyzer;
        if (target == null || holding.getAndSet(true)) {
            return;
        }
        Frame frame = new Frame(nv21, width, height, rotationDegrees);
        executor.execute(() -> target.analyze(frame));
    }

    private final class Frame implements ImageProxy {
        private final Image image;
        private final int rotationDegrees;

        Frame(byte[] nv21, int width, int height, int rotationDegrees) {
            this.image = new Nv21Image(nv21, width, height);
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotationDegrees;
        }

        @Override
        public void close() {
            holding.set(false);
        }
    }

    /** A YUV_420_888 view of an NV21 frame: the Y plane, then V and U interleaved. */
    private static final class Nv21Image extends Image {
        private final byte[] nv21;
        private final int width;
        private final int height;

        Nv21Image(byte[] nv21, int width, int height) {
            this.nv21 = nv21;
            this.width = width;
            this.height = height;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0 in this stub, whereas a CameraX frame carries the time it was captured.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            int ySize = width * height;
            return new Plane[]{plane(0, ySize, width, 1), plane(ySize + 1, nv21.length - ySize - 1, width, 2),
                    plane(ySize, nv21.length - ySize, width, 2)};
        }

        private Plane plane(int offset, int length, int rowStride, int pixelStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(nv21, offset, length).slice();
                }
            };
        }

        @Override
        public void close() {
        }
    }

    public static final class Builder {
        /**
         * The strategy is ignored: a frame that arrives while the analyzer holds one is always
         * dropped, even where CameraX would be told to block the producer instead.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
