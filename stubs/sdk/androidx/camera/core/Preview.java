/*
 * Stand-in for CameraX: the preview use case, drawn by the surface provider it is given.
 */
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where the preview is drawn (a PreviewView). */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
