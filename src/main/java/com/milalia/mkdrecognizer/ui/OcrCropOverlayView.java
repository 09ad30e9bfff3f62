/*
 * Draws a crop rectangle over an image shown inside the view, dims everything outside it, and maps
 * the rectangle to bitmap pixels. The host first passes the image's bounds in view coordinates to
 * setImageFrame, which seeds a default crop when there is none. Touch gestures then drag one
 * corner or the whole body. Every change keeps the crop inside the image frame and at least
 * minCropSize on each side. getBitmapCropRect scales the crop from view space into a bitmap of a
 * given size, and both rectangles are shared by the drawing, touch and mapping code.
 */
package com.milalia.mkdrecognizer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OcrCropOverlayView extends View {
    /**
     * Sizes are in dp and become pixels in init through the display density. The touch radius is
     * larger than the drawn handle radius, so corners can be grabbed a little outside their
     * circles.
     */
    private static final float MIN_CROP_SIZE_DP = 48f;
    private static final float HANDLE_RADIUS_DP = 10f;
    private static final float HANDLE_TOUCH_RADIUS_DP = 28f;
    private static final float BORDER_WIDTH_DP = 2f;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Image bounds in view pixels. Once both rectangles are non-empty, clampCropRect keeps
     * cropRect inside these bounds.
     */
    private final RectF imageFrame = new RectF();
    private final RectF cropRect = new RectF();

    private float minCropSize;
    private float handleRadius;
    private float handleTouchRadius;
    /**
     * Pointer position from the previous event; body drags move the crop by the difference from
     * it.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Handle held by the current gesture; it is set on DOWN and cleared on UP or CANCEL.
     */
    private int activeHandle = Handle.NONE;

    public OcrCropOverlayView(Context context) {
        super(context);
        init();
    }

    public OcrCropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OcrCropOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        minCropSize = MIN_CROP_SIZE_DP * density;
        handleRadius = HANDLE_RADIUS_DP * density;
        handleTouchRadius = HANDLE_TOUCH_RADIUS_DP * density;

        maskPaint.setColor(0xB8000000);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_WIDTH_DP * density);
        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    public void setImageFrame(RectF frame) {
        // RectF.set copies the coordinates, so later edits to the caller's rectangle do not move
        // the frame; a null frame becomes an empty frame.
        imageFrame.set(frame == null ? new RectF() : frame);
        // The first non-empty frame creates the default crop. Later frames only re-clamp the
        // existing crop, so the user's selection is kept wherever it still fits.
        if (cropRect.isEmpty() && !imageFrame.isEmpty()) {
            cropRect.set(defaultCropRect(imageFrame));
        } else {
            clampCropRect();
        }
        invalidate();
    }

    public void setCropRect(RectF crop) {
        // A null or empty crop resets to the default, which is itself empty while imageFrame is
        // empty.
        if (crop == null || crop.isEmpty()) {
            cropRect.set(defaultCropRect(imageFrame));
        } else {
            cropRect.set(crop);
            clampCropRect();
        }
        invalidate();
    }

    /**
     * Scales the crop relative to the frame's origin. Example: a frame 500 wide at left 0 with a
     * 1000-wide bitmap gives scaleX 2, so a crop left of 100 maps to 200. If either rectangle is
     * empty, the whole bitmap is returned, with negative sizes treated as 0.
     */
    public Rect getBitmapCropRect(int bitmapWidth, int bitmapHeight) {
        if (bitmapWidth <= 0 || bitmapHeight <= 0 || imageFrame.isEmpty() || cropRect.isEmpty()) {
            return new Rect(0, 0, Math.max(0, bitmapWidth), Math.max(0, bitmapHeight));
        }

        float scaleX = bitmapWidth / imageFrame.width();
        float scaleY = bitmapHeight / imageFrame.height();
        int left = Math.round((cropRect.left - imageFrame.left) * scaleX);
        int top = Math.round((cropRect.top - imageFrame.top) * scaleY);
        int right = Math.round((cropRect.right - imageFrame.left) * scaleX);
        int bottom = Math.round((cropRect.bottom - imageFrame.top) * scaleY);

        // Capping left at width minus 1 and forcing right to at least left plus 1 keeps at least
        // one pixel per axis after rounding.
        left = clamp(left, 0, bitmapWidth - 1);
        top = clamp(top, 0, bitmapHeight - 1);
        right = clamp(right, left + 1, bitmapWidth);
        bottom = clamp(bottom, top + 1, bitmapHeight);
        return new Rect(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect.isEmpty()) {
            return;
        }

        // Four bands cover the areas above, below, left and right of the crop, so the mask never
        // covers the crop itself.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, maskPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, maskPaint);

        canvas.drawRect(cropRect, borderPaint);
        canvas.drawCircle(cropRect.left, cropRect.top, handleRadius, handlePaint);
        canvas.drawCircle(cropRect.right, cropRect.top, handleRadius, handlePaint);
        canvas.drawCircle(cropRect.left, cropRect.bottom, handleRadius, handlePaint);
        canvas.drawCircle(cropRect.right, cropRect.bottom, handleRadius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until both rectangles exist, returning false lets the touches pass through to views
        // underneath.
        if (cropRect.isEmpty() || imageFrame.isEmpty()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeHandle = findTouchedHandle(event.getX(), event.getY());
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Returning false on DOWN when nothing was hit makes Android stop delivering the
                // rest of that gesture to this view.
                return activeHandle != Handle.NONE;
            case MotionEvent.ACTION_MOVE:
                if (activeHandle == Handle.NONE) {
                    return false;
                }
                // The update runs before lastTouchX and lastTouchY are overwritten, because a body
                // drag needs the previous position to compute its delta.
                updateActiveHandle(event.getX(), event.getY());
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = Handle.NONE;
                return true;
            default:
                return false;
        }
    }

    private void updateActiveHandle(float x, float y) {
        // Corner targets are clamped to the frame, and each dragged edge keeps minCropSize from
        // the opposite edge. Example: with right at 300 and minCropSize 144, dragging the left
        // edge to 250 gives left = min(250, 156) = 156.
        float clampedX = clamp(x, imageFrame.left, imageFrame.right);
        float clampedY = clamp(y, imageFrame.top, imageFrame.bottom);
        switch (activeHandle) {
            case Handle.TOP_LEFT:
                cropRect.left = Math.min(clampedX, cropRect.right - minCropSize);
                cropRect.top = Math.min(clampedY, cropRect.bottom - minCropSize);
                break;
            case Handle.TOP_RIGHT:
                cropRect.right = Math.max(clampedX, cropRect.left + minCropSize);
                cropRect.top = Math.min(clampedY, cropRect.bottom - minCropSize);
                break;
            case Handle.BOTTOM_LEFT:
                cropRect.left = Math.min(clampedX, cropRect.right - minCropSize);
                cropRect.bottom = Math.max(clampedY, cropRect.top + minCropSize);
                break;
            case Handle.BOTTOM_RIGHT:
                cropRect.right = Math.max(clampedX, cropRect.left + minCropSize);
                cropRect.bottom = Math.max(clampedY, cropRect.top + minCropSize);
                break;
            case Handle.BODY:
                // A body drag uses the raw pointer delta; moveCropRect trims that delta at the
                // frame edges, and the drag returns without calling clampCropRect.
                moveCropRect(x - lastTouchX, y - lastTouchY);
                return;
            default:
                break;
        }
        clampCropRect();
    }

    /**
     * Corners are tested in a fixed order before the body. On a small crop where the touch circles
     * overlap, the earlier corner wins.
     */
    private int findTouchedHandle(float x, float y) {
        if (isNear(x, y, cropRect.left, cropRect.top)) {
            return Handle.TOP_LEFT;
        }
        if (isNear(x, y, cropRect.right, cropRect.top)) {
            return Handle.TOP_RIGHT;
        }
        if (isNear(x, y, cropRect.left, cropRect.bottom)) {
            return Handle.BOTTOM_LEFT;
        }
        if (isNear(x, y, cropRect.right, cropRect.bottom)) {
            return Handle.BOTTOM_RIGHT;
        }
        if (cropRect.contains(x, y)) {
            return Handle.BODY;
        }
        return Handle.NONE;
    }

    private boolean isNear(float x, float y, float cx, float cy) {
        // Compares squared distances, so no square root is needed.
        return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= handleTouchRadius * handleTouchRadius;
    }

    private RectF defaultCropRect(RectF frame) {
        if (frame == null || frame.isEmpty()) {
            return new RectF();
        }
        // The default crop is 72% of the frame width and 16% of its height, but never less than
        // minCropSize tall, centred in the frame. Example: a 1000x800 frame gives 720x128 when
        // minCropSize is at most 128.
        float width = frame.width() * 0.72f;
        float height = Math.max(minCropSize, frame.height() * 0.16f);
        float left = frame.centerX() - width / 2f;
        float top = frame.centerY() - height / 2f;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * First grows right and bottom to the minimum size, then shifts the whole rectangle back
     * inside the frame, then clamps each edge. The final clamps keep a crop larger than the frame
     * inside it with at least 1 pixel per axis.
     */
    private void clampCropRect() {
        if (imageFrame.isEmpty() || cropRect.isEmpty()) {
            return;
        }
        if (cropRect.width() < minCropSize) {
            cropRect.right = cropRect.left + minCropSize;
        }
        if (cropRect.height() < minCropSize) {
            cropRect.bottom = cropRect.top + minCropSize;
        }

        // Only one side per axis is corrected, by shifting the crop without resizing it; the edge
        // clamps afterwards deal with a crop wider or taller than the frame.
        float dx = 0f;
        float dy = 0f;
        if (cropRect.left < imageFrame.left) {
            dx = imageFrame.left - cropRect.left;
        } else if (cropRect.right > imageFrame.right) {
            dx = imageFrame.right - cropRect.right;
        }
        if (cropRect.top < imageFrame.top) {
            dy = imageFrame.top - cropRect.top;
        } else if (cropRect.bottom > imageFrame.bottom) {
            dy = imageFrame.bottom - cropRect.bottom;
        }
        cropRect.offset(dx, dy);
        cropRect.left = clamp(cropRect.left, imageFrame.left, imageFrame.right - 1f);
        cropRect.top = clamp(cropRect.top, imageFrame.top, imageFrame.bottom - 1f);
        cropRect.right = clamp(cropRect.right, cropRect.left + 1f, imageFrame.right);
        cropRect.bottom = clamp(cropRect.bottom, cropRect.top + 1f, imageFrame.bottom);
    }

    private void moveCropRect(float dx, float dy) {
        if (imageFrame.isEmpty() || cropRect.isEmpty()) {
            return;
        }
        // Trims the delta so the edge stops exactly on the frame boundary, leaving the size
        // unchanged. Example: with left at 10, a frame left of 0 and dx of -30, dx becomes -10.
        if (cropRect.left + dx < imageFrame.left) {
            dx = imageFrame.left - cropRect.left;
        } else if (cropRect.right + dx > imageFrame.right) {
            dx = imageFrame.right - cropRect.right;
        }
        if (cropRect.top + dy < imageFrame.top) {
            dy = imageFrame.top - cropRect.top;
        } else if (cropRect.bottom + dy > imageFrame.bottom) {
            dy = imageFrame.bottom - cropRect.bottom;
        }
        cropRect.offset(dx, dy);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Int codes for the gesture target; NONE means no gesture is in progress.
     */
    private static final class Handle {
        private static final int NONE = 0;
        private static final int TOP_LEFT = 1;
        private static final int TOP_RIGHT = 2;
        private static final int BOTTOM_LEFT = 3;
        private static final int BOTTOM_RIGHT = 4;
        private static final int BODY = 5;
    }
}
