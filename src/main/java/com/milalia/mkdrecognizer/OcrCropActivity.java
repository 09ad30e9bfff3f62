/*
 * Decodes a captured photo at a bounded size and corrects its EXIF rotation. It runs OCR on the
 * whole bitmap on a single background thread to suggest a starting crop box. The user adjusts that
 * box on an overlay, and only the cropped region is recognized. The outcome goes back to the
 * caller as result extras: text with RESULT_OK, or an error code with RESULT_CANCELED. The main
 * thread and the worker share sourceBitmap, the OCR engine manager and the executor, and onDestroy
 * recycles, releases and shuts them down. The recognize button stays disabled until the initial
 * crop is applied and while a crop is being recognized.
 */
package com.milalia.mkdrecognizer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.milalia.mkdrecognizer.model.RecognizerOptions;
import com.milalia.mkdrecognizer.ocr.OcrResult;
import com.milalia.mkdrecognizer.ocr.PaddleOcrEngineManager;
import com.milalia.mkdrecognizer.ui.OcrCropOverlayView;
import com.milalia.mkdrecognizer.ui.RecognizerStrings;
import com.milalia.mkdrecognizer.util.RecognitionResultFilter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * User-controlled OCR crop screen for captured photos.
 */
public class OcrCropActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_PATH = "mkd_recognizer_crop_image_path";
    public static final String EXTRA_LOCALE = "mkd_recognizer_locale";
    public static final String EXTRA_RESULT_TEXT = "mkd_recognizer_result_text";
    public static final String EXTRA_RESULT_ERROR = "mkd_recognizer_result_error";

    // Decode captured photos at a bounded size so manual crop does not allocate a full-resolution bitmap.
    static final int MAX_DECODE_DIMENSION = 2048;

    private RecognizerStrings localizedStrings;
    private View rootView;
    private ImageView photoView;
    private OcrCropOverlayView cropOverlayView;
    private Button backButton;
    private Button recognizeButton;

    /**
     * One worker thread runs both the initial detection and crop recognition, so the engine is
     * only ever called from that thread, one task at a time.
     */
    private ExecutorService executorService;
    private PaddleOcrEngineManager ocrEngineManager;
    /**
     * Owned by this activity and recycled in onDestroy. Worker tasks re-check isRecycled before
     * using it.
     */
    private Bitmap sourceBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_crop);

        configureEdgeToEdge();
        loadLocalization();
        bindViews();
        applyWindowInsetHandling();

        // Created before loadPhoto, so onDestroy finds them non-null and cleans them up even when
        // the photo fails to load.
        executorService = Executors.newSingleThreadExecutor();
        ocrEngineManager = new PaddleOcrEngineManager();

        // On failure, listeners are never bound and detection never starts. finishWithError runs
        // immediately here because onCreate is on the main thread.
        if (!loadPhoto()) {
            finishWithError("photo_decode_failed");
            return;
        }

        bindListeners();
        updateImageFrameWhenReady();
        // Detection may finish before the view is measured; applyInitialCrop reposts itself until
        // a size is known.
        executorService.execute(this::detectInitialTextRegion);
    }

    private void loadLocalization() {
        String localeCode = getIntent().getStringExtra(EXTRA_LOCALE);
        localizedStrings = RecognizerStrings.from(RecognizerOptions.DisplayLanguage.from(localeCode));
    }

    private void bindViews() {
        rootView = findViewById(R.id.layout_crop_root);
        photoView = findViewById(R.id.iv_crop_photo);
        cropOverlayView = findViewById(R.id.view_crop_overlay);
        backButton = findViewById(R.id.btn_crop_back);
        recognizeButton = findViewById(R.id.btn_crop_recognize);

        photoView.setContentDescription(localizedStrings.getCropPhotoContentDescription());
        backButton.setContentDescription(localizedStrings.getBackContentDescription());
        recognizeButton.setText(localizedStrings.getRecognizeButtonText());

        // Hidden and disabled until applyInitialCrop runs, so no crop can be taken before the
        // image frame is known.
        cropOverlayView.setVisibility(View.INVISIBLE);
        recognizeButton.setEnabled(false);
    }

    private void bindListeners() {
        backButton.setOnClickListener(view -> finish());
        recognizeButton.setOnClickListener(view -> recognizeSelectedRegion());
    }

    private boolean loadPhoto() {
        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // A missing or blank path returns false, which onCreate reports as "photo_decode_failed".
        if (imagePath == null || imagePath.trim().isEmpty()) {
            return false;
        }

        try {
            sourceBitmap = decodeBitmapWithExifOrientation(imagePath);
        } catch (IOException | OutOfMemoryError exception) {
            return false;
        }
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return false;
        }

        photoView.setImageBitmap(sourceBitmap);
        return true;
    }

    private Bitmap decodeBitmapWithExifOrientation(String imagePath) throws IOException {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        // The first pass fills only outWidth/outHeight without allocating pixels.
        BitmapFactory.decodeFile(imagePath, boundsOptions);
        // Non-positive bounds mean the file could not be read as an image; null maps to a decode
        // failure.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // For a 4000x3000 photo, calculateInSampleSize returns 2, so the decode is about
        // 2000x1500.
        decodeOptions.inSampleSize = calculateInSampleSize(
                boundsOptions.outWidth,
                boundsOptions.outHeight,
                MAX_DECODE_DIMENSION
        );
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap decodedBitmap;
        try {
            decodedBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);
        } catch (OutOfMemoryError exception) {
            return null;
        }
        // A null result is passed back as is; loadPhoto treats it as a failure.
        if (decodedBitmap == null || decodedBitmap.isRecycled()) {
            return decodedBitmap;
        }

        // IOException from reading EXIF propagates to loadPhoto.
        int rotationDegrees = readExifRotationDegrees(imagePath);
        if (rotationDegrees == 0) {
            return decodedBitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        Bitmap rotatedBitmap;
        try {
            // The filter flag smooths the rotated pixels. A 90 or 270 degree rotation swaps the
            // output width and height.
            rotatedBitmap = Bitmap.createBitmap(
                    decodedBitmap,
                    0,
                    0,
                    decodedBitmap.getWidth(),
                    decodedBitmap.getHeight(),
                    matrix,
                    true
            );
        } catch (OutOfMemoryError exception) {
            // The decoded bitmap is freed when the rotated copy cannot be allocated.
            decodedBitmap.recycle();
            return null;
        }

        // createBitmap can return its source unchanged, so the source is recycled only when a new
        // bitmap was made.
        if (rotatedBitmap != decodedBitmap) {
            decodedBitmap.recycle();
        }
        return rotatedBitmap;
    }

    /**
     * Doubles the sample size until the largest side divided by it fits maxDimension, so the
     * result is always a power of two. Invalid inputs give 1. Example: 5000 with max 2048 gives
     * 5000>2048, then 2500>2048, then 1250, so the result is 4.
     */
    static int calculateInSampleSize(int sourceWidth, int sourceHeight, int maxDimension) {
        int sampleSize = 1;
        if (sourceWidth <= 0 || sourceHeight <= 0 || maxDimension <= 0) {
            return sampleSize;
        }

        long largestDimension = Math.max(sourceWidth, sourceHeight);
        while (largestDimension / sampleSize > maxDimension) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }

    private int readExifRotationDegrees(String imagePath) throws IOException {
        ExifInterface exifInterface = new ExifInterface(imagePath);
        int orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
        );
        // Flip and transpose orientations fall to default and give 0, so only pure rotations are
        // corrected.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                return 0;
        }
    }

    private void configureEdgeToEdge() {
        // Content draws behind the system bars; applyWindowInsetHandling keeps the buttons clear
        // of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        applyImmersiveFullscreen();
    }

    private void applyImmersiveFullscreen() {
        View decorView = getWindow().getDecorView();
        // Sets both the legacy visibility flags and the insets controller below, hiding the bars
        // through either route.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), decorView);
        if (controller != null) {
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            // Bars are hidden; a swipe shows them only temporarily.
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    private void applyWindowInsetHandling() {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            // Ignoring visibility gives the full bar and cutout sizes even while the bars are
            // hidden, so the buttons stay clear of where the bars appear on swipe.
            Insets safeInsets = insets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );

            // Translation moves the buttons without changing layout, so the photo view and image
            // frame are unaffected. The recognize button is moved up by the bottom inset.
            backButton.setTranslationX(safeInsets.left);
            backButton.setTranslationY(safeInsets.top);
            recognizeButton.setTranslationY(-safeInsets.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Forces a first dispatch so the offsets apply before any inset change occurs.
        ViewCompat.requestApplyInsets(rootView);
    }

    private void updateImageFrameWhenReady() {
        // Recomputes the frame on every layout change of the photo view. The post below covers the
        // first layout pass.
        photoView.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateImageFrame()
        );
        photoView.post(this::updateImageFrame);
    }

    private void updateImageFrame() {
        // Skipped until the bitmap exists and the view has been measured.
        if (sourceBitmap == null || sourceBitmap.isRecycled() || photoView.getWidth() == 0 || photoView.getHeight() == 0) {
            return;
        }
        RectF imageFrame = calculateFitCenterImageFrame(
                photoView.getWidth(),
                photoView.getHeight(),
                sourceBitmap.getWidth(),
                sourceBitmap.getHeight()
        );
        cropOverlayView.setImageFrame(imageFrame);
    }

    private void detectInitialTextRegion() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            // Every path ends in applyInitialCrop on the main thread, so the overlay and button
            // are enabled even when OCR fails or throws.
            runOnMainThread(() -> applyInitialCrop(null));
            return;
        }
        try {
            OcrResult result = ocrEngineManager.recognize(this, sourceBitmap);
            OcrResult.OcrLine bestLine = findBestInitialLine(result);
            runOnMainThread(() -> applyInitialCrop(bestLine));
        } catch (Exception exception) {
            runOnMainThread(() -> applyInitialCrop(null));
        }
    }

    /**
     * Scans lines in engine order and returns the first whose text holds a target token: at least
     * 4 ASCII alphanumerics containing both a letter and a digit. Otherwise it returns the
     * highest-confidence line that has points, keeping the earlier line on ties. Lines with no
     * points are skipped. It returns null when nothing qualifies.
     */
    private OcrResult.OcrLine findBestInitialLine(OcrResult result) {
        if (result == null || result.getLines().isEmpty()) {
            return null;
        }
        OcrResult.OcrLine fallbackLine = null;
        for (OcrResult.OcrLine line : result.getLines()) {
            if (line == null || line.getPoints().isEmpty()) {
                continue;
            }
            // Prefer code-like text when suggesting an initial crop, but keep the most confident OCR line
            // as a fallback so the user still gets a starting box.
            if (fallbackLine == null || line.getConfidence() > fallbackLine.getConfidence()) {
                fallbackLine = line;
            }
            if (isLikelyTargetText(line.getText())) {
                return line;
            }
        }
        return fallbackLine;
    }

    private void applyInitialCrop(OcrResult.OcrLine targetLine) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        if (photoView.getWidth() == 0 || photoView.getHeight() == 0) {
            // Reposts until the photo view has a size, since the frame math needs view dimensions.
            photoView.post(() -> applyInitialCrop(targetLine));
            return;
        }

        // Computed here too, because the layout listener may not have set the frame yet.
        RectF imageFrame = calculateFitCenterImageFrame(
                photoView.getWidth(),
                photoView.getHeight(),
                sourceBitmap.getWidth(),
                sourceBitmap.getHeight()
        );
        cropOverlayView.setImageFrame(imageFrame);

        RectF cropRect = new RectF();
        if (targetLine != null && !targetLine.getPoints().isEmpty()) {
            cropRect = mapBitmapPointsToViewRect(
                    targetLine.getPoints(),
                    imageFrame,
                    sourceBitmap.getWidth(),
                    sourceBitmap.getHeight()
            );
        }
        // An empty rect, meaning no usable line or a mapping that came out empty, is passed as
        // null.
        cropOverlayView.setCropRect(cropRect.isEmpty() ? null : cropRect);
        cropOverlayView.setVisibility(View.VISIBLE);
        // Only here and in showRecognitionFailure is the button enabled.
        recognizeButton.setEnabled(true);
    }

    private void recognizeSelectedRegion() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            finishWithError("photo_decode_failed");
            return;
        }

        // Disabled to block double submission. Success finishes the screen; failure re-enables the
        // button.
        recognizeButton.setEnabled(false);
        // The overlay selection is converted to bitmap pixel coordinates on the main thread before
        // the worker takes it.
        Rect cropRect = cropOverlayView.getBitmapCropRect(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        executorService.execute(() -> recognizeCroppedBitmap(cropRect));
    }

    private void recognizeCroppedBitmap(Rect cropRect) {
        Bitmap croppedBitmap = null;
        try {
            // Re-checked on the worker because onDestroy may recycle the bitmap while this task
            // waits or runs.
            if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                finishWithError("photo_decode_failed");
                return;
            }

            // createBitmap throws IllegalArgumentException for a region outside the bitmap or with
            // zero size. The catch below turns that into a recognition failure.
            croppedBitmap = Bitmap.createBitmap(
                    sourceBitmap,
                    cropRect.left,
                    cropRect.top,
                    cropRect.width(),
                    cropRect.height()
            );
            OcrResult result = ocrEngineManager.recognize(this, croppedBitmap);
            String resultText = resolveFinalText(result);
            if (resultText == null) {
                showRecognitionFailure();
                return;
            }
            finishWithSuccess(resultText);
        } catch (Exception exception) {
            showRecognitionFailure();
        } finally {
            // Runs on every exit path, including errors.
            if (croppedBitmap != null && croppedBitmap != sourceBitmap && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
            }
        }
    }

    /**
     * Returns null when the filter rejects the OCR result. Example: accepted "NO. AB12CD 99"
     * splits into NO, AB12CD and 99, and only AB12CD qualifies, so it is returned in uppercase.
     * Accepted "HELLO WORLD" has no digit token, so it is returned unchanged.
     */
    private String resolveFinalText(OcrResult result) {
        String acceptedText = RecognitionResultFilter.getAcceptedOcrText(result);
        if (acceptedText == null) {
            return null;
        }

        // Prefer the longest alphanumeric token containing both letters and digits, else keep the accepted text.
        String targetText = extractAlphaNumericTarget(acceptedText);
        return targetText != null ? targetText : acceptedText;
    }

    private void showRecognitionFailure() {
        // The screen stays open and the button is re-enabled, so the user can adjust the crop and
        // retry.
        runOnMainThread(() -> {
            recognizeButton.setEnabled(true);
            Toast.makeText(this, localizedStrings.getNoContentDetectedMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    private void finishWithSuccess(String resultText) {
        // Called from the worker, so the result and finish are handed to the main thread.
        runOnMainThread(() -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_TEXT, resultText);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private void finishWithError(String errorCode) {
        runOnMainThread(() -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_ERROR, errorCode);
            // The error code travels as an extra on RESULT_CANCELED, which a back-button finish
            // leaves absent.
            setResult(RESULT_CANCELED, data);
            finish();
        });
    }

    private void runOnMainThread(Runnable runnable) {
        // Run directly when already on the main thread, otherwise hand off to the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        runOnUiThread(runnable);
    }

    /**
     * Uses the largest scale at which the whole bitmap fits, then centers the result. Example:
     * view 1080x1920 and bitmap 2000x1500 give scale min(0.54, 1.28)=0.54, so the frame is
     * 1080x810 at left 0, top 555. Non-positive sizes give an empty rect.
     */
    private static RectF calculateFitCenterImageFrame(
            int viewWidth,
            int viewHeight,
            int bitmapWidth,
            int bitmapHeight
    ) {
        if (viewWidth <= 0 || viewHeight <= 0 || bitmapWidth <= 0 || bitmapHeight <= 0) {
            return new RectF();
        }

        float scale = Math.min(
                (float) viewWidth / (float) bitmapWidth,
                (float) viewHeight / (float) bitmapHeight
        );
        float scaledWidth = bitmapWidth * scale;
        float scaledHeight = bitmapHeight * scale;
        float left = (viewWidth - scaledWidth) / 2f;
        float top = (viewHeight - scaledHeight) / 2f;
        return new RectF(left, top, left + scaledWidth, top + scaledHeight);
    }

    /**
     * Takes the bounding box of the line's points in bitmap pixels, scales it into the image frame
     * and pads each side by 8dp. Example: x 100..500 with bitmap width 2000, frame width 1080 at
     * left 0 and density 3 maps to 54-24=30 through 270+24=294.
     */
    private RectF mapBitmapPointsToViewRect(
            List<Point> points,
            RectF imageFrame,
            int bitmapWidth,
            int bitmapHeight
    ) {
        if (points == null || points.isEmpty() || imageFrame.isEmpty() || bitmapWidth <= 0 || bitmapHeight <= 0) {
            return new RectF();
        }

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (Point point : points) {
            if (point == null) {
                continue;
            }
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        // Every point was null, so there is no box to map.
        if (minX == Float.MAX_VALUE || minY == Float.MAX_VALUE) {
            return new RectF();
        }

        float scaleX = imageFrame.width() / bitmapWidth;
        float scaleY = imageFrame.height() / bitmapHeight;
        float paddingPx = 8f * getResources().getDisplayMetrics().density;
        RectF mappedRect = new RectF(
                imageFrame.left + minX * scaleX - paddingPx,
                imageFrame.top + minY * scaleY - paddingPx,
                imageFrame.left + maxX * scaleX + paddingPx,
                imageFrame.top + maxY * scaleY + paddingPx
        );
        // Clips the padded box to the image frame when the two overlap.
        mappedRect.intersect(imageFrame);
        return mappedRect;
    }

    private static boolean isLikelyTargetText(String text) {
        return extractAlphaNumericTarget(text) != null;
    }

    private static String extractAlphaNumericTarget(String text) {
        if (text == null) {
            return null;
        }
        // Locale.US keeps uppercasing independent of the device locale. Only ASCII A-Z and 0-9
        // count as token characters; anything else ends a token.
        String upperText = text.toUpperCase(Locale.US);
        String bestMatch = null;
        StringBuilder currentToken = new StringBuilder();
        for (int index = 0; index < upperText.length(); index++) {
            char character = upperText.charAt(index);
            boolean isUpperAlphaNumeric = (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9');
            if (isUpperAlphaNumeric) {
                currentToken.append(character);
                continue;
            }
            bestMatch = chooseBetterTarget(bestMatch, currentToken.toString());
            currentToken.setLength(0);
        }
        // Flushes the last token, since the text can end in the middle of one.
        return chooseBetterTarget(bestMatch, currentToken.toString());
    }

    private static String chooseBetterTarget(String currentBest, String candidate) {
        // Rejects tokens shorter than 4 or lacking either a letter or a digit. Among the rest, the
        // longest wins, and ties keep the earlier token.
        if (candidate == null || candidate.length() < 4) {
            return currentBest;
        }
        if (!containsLetter(candidate) || !containsDigit(candidate)) {
            return currentBest;
        }
        if (currentBest == null || candidate.length() > currentBest.length()) {
            return candidate;
        }
        return currentBest;
    }

    /**
     * Checks only uppercase ASCII, which matches the uppercased tokens passed in.
     */
    private static boolean containsLetter(String text) {
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character >= 'A' && character <= 'Z') {
                return true;
            }
        }
        return false;
    }

    private static boolean containsDigit(String text) {
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character >= '0' && character <= '9') {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied so the bars are hidden again when the activity returns to the foreground.
        applyImmersiveFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on regaining focus, for example after a dialog or a swipe revealed the bars.
        if (hasFocus) {
            applyImmersiveFullscreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        if (ocrEngineManager != null) {
            ocrEngineManager.release();
        }
        if (executorService != null) {
            // Drops queued tasks and interrupts a running one. A task already past its checks may
            // still be running, which is why worker code re-checks isRecycled.
            executorService.shutdownNow();
        }
    }
}
