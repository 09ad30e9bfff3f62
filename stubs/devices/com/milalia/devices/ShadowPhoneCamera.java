/*
 * Robolectric shadow (device stand-in wiring): remembers the camera whose preview is being
 * watched, so the PhoneCamera stand-in can hand it frames, and shoots the scene it is pointed at.
 */
package com.milalia.devices;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    static volatile Camera watched;

    @RealObject
    private Camera realCamera;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        watched = callback == null ? null : realCamera;
    }

    /** The shot is a JPEG of what the camera is pointed at. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(PhoneCamera.scene.clone(), realCamera);
        }
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        watched = callback == null ? null : realCamera;
    }
}
