/*
 * Stand-in for the phone's back camera, over Robolectric's camera shadow: the person points it at
 * a QR code, and the camera delivers a preview frame (NV21, luminance first) showing that code
 * in the middle of the picture to whoever watches the preview.
 */
package com.milalia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;

@SuppressWarnings("deprecation")
public final class PhoneCamera {
    private PhoneCamera() {
    }

    /** What a shot of the camera gives: a JPEG of the scene it is pointed at (grey by default). */
    static volatile byte[] scene = jpeg(640, 480);

    /** The person points the camera at a scene, given as the picture file's bytes. */
    public static void pointAt(byte[] picture) {
        scene = picture;
    }

    /** The phone has a back camera. */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The phone has a camera app that answers ACTION_IMAGE_CAPTURE. */
    public static void installCameraApp() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.camera";
        info.activityInfo.name = "com.android.camera.Camera";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.android.camera";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /** The camera app takes a picture into the output its capture intent names. */
    public static void shootInto(android.content.Intent capture, int width, int height) {
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(jpeg(width, height));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen's camera surfaces are ready, as the display makes them. */
    public static void surfacesReady(android.app.Activity activity) {
        readySurfaces(activity.getWindow().getDecorView());
    }

    private static void readySurfaces(android.view.View view) {
        if (view instanceof android.view.SurfaceView) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder fake =
                    ((org.robolectric.shadows.ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
            android.view.SurfaceHolder holder = new ReadySurface(fake);
            for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(fake.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                readySurfaces(group.getChildAt(i));
            }
        }
    }

    /** The view's holder, with the surface the display made for it. */
    private static final class ReadySurface implements android.view.SurfaceHolder {
        private final android.view.SurfaceHolder holder;
        private final android.view.Surface surface = org.robolectric.shadow.api.Shadow.newInstanceOf(android.view.Surface.class);

        ReadySurface(android.view.SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public android.view.Surface getSurface() {
            return surface;
        }

        @Override
        public void addCallback(Callback callback) {
            holder.addCallback(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            holder.removeCallback(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setType(int type) {
            holder.setType(type);
        }

        @Override
        public void setFixedSize(int width, int height) {
            holder.setFixedSize(width, height);
        }

        @Override
        public void setSizeFromLayout() {
            holder.setSizeFromLayout();
        }

        @Override
        public void setFormat(int format) {
            holder.setFormat(format);
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            holder.setKeepScreenOn(screenOn);
        }

        @Override
        public android.graphics.Canvas lockCanvas() {
            return holder.lockCanvas();
        }

        @Override
        public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) {
            return holder.lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(android.graphics.Canvas canvas) {
            holder.unlockCanvasAndPost(canvas);
        }

        @Override
        public android.graphics.Rect getSurfaceFrame() {
            return holder.getSurfaceFrame();
        }
    }

    /**
     * CameraView cannot reach a camera under Robolectric: the camera hands the view's listeners
     * the picture as CameraView would after a shot (a JPEG of the given size).
     */
    public static void deliverPicture(android.view.View cameraView, byte[] jpeg, int width, int height) {
        try {
            Class<?> stubType = Class.forName("com.otaliastudios.cameraview.PictureResult$Stub");
            java.lang.reflect.Constructor<?> stubMaker = stubType.getDeclaredConstructor();
            stubMaker.setAccessible(true);
            Object stub = stubMaker.newInstance();
            stubType.getField("data").set(stub, jpeg);
            stubType.getField("size").set(stub, new com.otaliastudios.cameraview.size.Size(width, height));
            stubType.getField("format").set(stub, com.otaliastudios.cameraview.controls.PictureFormat.JPEG);
            stubType.getField("facing").set(stub, com.otaliastudios.cameraview.controls.Facing.BACK);
            java.lang.reflect.Constructor<com.otaliastudios.cameraview.PictureResult> maker =
                    com.otaliastudios.cameraview.PictureResult.class.getDeclaredConstructor(stubType);
            maker.setAccessible(true);
            com.otaliastudios.cameraview.PictureResult result = maker.newInstance(stub);
            java.lang.reflect.Field field = com.otaliastudios.cameraview.CameraView.class.getDeclaredField("mListeners");
            field.setAccessible(true);
            for (Object listener : new java.util.ArrayList<>((java.util.List<?>) field.get(cameraView))) {
                ((com.otaliastudios.cameraview.CameraListener) listener).onPictureTaken(result);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small JPEG picture of a plain grey scene. */
    public static byte[] jpeg(int width, int height) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.GRAY);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static boolean isWatched() {
        return ShadowPhoneCamera.watched != null;
    }

    /** The camera sees this text as a QR code; true when a preview was watching. */
    public static boolean show(String text) {
        Camera camera = ShadowPhoneCamera.watched;
        if (camera == null) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                    java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.MARGIN, 1));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                frame[(top + y) * size.width + left + x] = code.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        shadowOf(camera).invokePreviewCallback(frame);
        return true;
    }
}
