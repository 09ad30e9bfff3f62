/*
 * Stand-in for CameraX: controls of the bound camera.
 */
package androidx.camera.core;

public interface CameraControl {
    void enableTorch(boolean torch);
}
