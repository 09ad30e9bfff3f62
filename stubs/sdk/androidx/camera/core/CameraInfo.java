/*
 * Stand-in for CameraX: what the bound camera has.
 */
package androidx.camera.core;

public interface CameraInfo {
    boolean hasFlashUnit();
}
