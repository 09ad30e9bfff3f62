/*
 * Stand-in for ML Kit's InputImage: the picture's luminance (grey levels), taken from a camera
 * frame's Y plane or from an image file, upright as the rotation says.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer().duplicate();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] grey = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                grey[row * width + col] = buffer.get(row * y.getRowStride() + col * y.getPixelStride());
            }
        }
        InputImage upright = new InputImage(grey, width, height);
        // Rotations that are not a multiple of 90 are truncated here, so 135 gives one turn, and
        // negative ones give no turn, whereas ML Kit accepts only 0, 90, 180 and 270.
        for (int turn = 0; turn < (rotationDegrees / 90) % 4; turn++) {
            upright = upright.turned();
        }
        return upright;
    }

    /**
     * No EXIF orientation is read from the file, so a photo stored sideways stays sideways, unlike
     * ML Kit's fromFilePath, which takes the rotation from EXIF.
     */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
        }
        return new InputImage(grey, width, height);
    }

    /** A quarter turn clockwise. */
    private InputImage turned() {
        byte[] grey = new byte[luminance.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                grey[col * height + (height - 1 - row)] = luminance[row * width + col];
            }
        }
        return new InputImage(grey, height, width);
    }

    public byte[] getLuminance() {
        return luminance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
