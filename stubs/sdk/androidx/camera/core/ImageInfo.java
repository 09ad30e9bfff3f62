/*
 * Stand-in for CameraX: facts of one frame.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
