/*
 * Stand-in for CameraX: which camera to use, by the side it faces.
 */
package androidx.camera.core;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(Camera.CameraInfo.CAMERA_FACING_BACK);

    private final int facing;

    private CameraSelector(int facing) {
        this.facing = facing;
    }

    /** The facing as android.hardware.Camera.CameraInfo gives it. */
    public int getFacing() {
        return facing;
    }
}
