/*
 * Stand-in for CameraX: one camera frame handed to an analyzer; close() hands it back.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
