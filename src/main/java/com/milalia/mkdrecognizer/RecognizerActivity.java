/*
 * Runs a full-screen camera page with two modes. Scan mode decodes barcodes with ML Kit from live
 * frames or an album image. OCR mode takes a photo or picks an album image, writes it as a JPEG
 * under the cache directory and opens OcrCropActivity. The outcome goes back through setResult and
 * MkdRecognizerModule, and then the page finishes. The main thread and the single camera executor
 * share three values: activeModeSnapshot, the detectorBusy flag and the analysisGeneration
 * counter. Any step that changes the mode, leaves the page or rebinds the camera bumps the
 * counter, so ML Kit callbacks still in flight drop their results. onCreate must bind views and
 * cache base metrics before insets and options are applied, and the camera is bound only after the
 * camera permission is granted.
 */
package com.milalia.mkdrecognizer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.milalia.mkdrecognizer.model.RecognizerOptions;
import com.milalia.mkdrecognizer.session.RecognitionSession;
import com.milalia.mkdrecognizer.ui.RecognizerStrings;
import com.milalia.mkdrecognizer.ui.RecognizerUiState;
import com.milalia.mkdrecognizer.util.RecognitionResultFilter;
import com.milalia.mkdrecognizer.util.RecognitionTextMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android 原生扫码与 OCR 识别页面。
 */
public class RecognizerActivity extends AppCompatActivity {

    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 2001;

    /**
     * Request code for the album picker, matched in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 2002;

    /**
     * Request code for OcrCropActivity; its result is read with the same EXTRA_RESULT_TEXT and
     * EXTRA_RESULT_ERROR keys this page uses for its own result.
     */
    private static final int REQUEST_OCR_CROP = 2003;

    /**
     * Result intent key for recognized text, on both this page's RESULT_OK and the crop page's
     * result.
     */
    public static final String EXTRA_RESULT_TEXT = "mkd_recognizer_result_text";

    /**
     * Result intent key for the error code string passed to closeWithError.
     */
    public static final String EXTRA_RESULT_ERROR = "mkd_recognizer_result_error";

    /**
     * Duration of the mode indicator slide, used only when applyModeIndicatorState is called with
     * animated true.
     */
    private static final long MODE_INDICATOR_ANIMATION_DURATION_MS = 220L;

    /**
     * Time for one top-to-bottom pass of the scan line; the animator restarts from the top after
     * each pass.
     */
    private static final long SCAN_LINE_ANIMATION_DURATION_MS = 2200L;

    /**
     * Opaque white, used for the selected mode tab's text.
     */
    private static final int MODE_TAB_TEXT_COLOR_SELECTED = 0xFFFFFFFF;

    /**
     * White with reduced alpha in the top byte, used for the unselected tab's text.
     */
    private static final int MODE_TAB_TEXT_COLOR_UNSELECTED = 0x99FFFFFF;

    /**
     * The torch background uses this alpha when the torch is usable and turned on.
     */
    private static final float TORCH_BACKGROUND_ALPHA_SELECTED = 1.0f;

    /**
     * The torch background uses this alpha when the torch is usable but off.
     */
    private static final float TORCH_BACKGROUND_ALPHA_ENABLED = 0.82f;

    /**
     * The torch background uses this alpha while the camera loads or has no flash unit.
     */
    private static final float TORCH_BACKGROUND_ALPHA_DISABLED = 0.40f;

    /**
     * Alpha of the torch icon while the torch can be toggled.
     */
    private static final float TORCH_CONTENT_ALPHA_ENABLED = 1.0f;

    /**
     * Alpha of the torch icon while the torch cannot be toggled.
     */
    private static final float TORCH_CONTENT_ALPHA_DISABLED = 0.40f;

    private PreviewView previewView;

    private ImageView scanLineView;

    private LinearLayout overlayContentLayout;

    private ImageView torchIconView;

    private Button closeButton;

    private Button albumButton;

    private Button torchButton;

    private Button captureButton;

    private View torchBackgroundView;

    private View captureBackgroundView;

    private Button scanModeButton;

    private Button ocrModeButton;

    private TextView titleView;

    private TextView hintView;

    private TextView scanModeTextView;

    private TextView ocrModeTextView;

    private View modeIndicatorView;

    private View bottomBarBackgroundView;

    private FrameLayout torchActionLayout;

    private FrameLayout captureActionLayout;

    private FrameLayout modeSwitchContainer;

    private FrameLayout scanZoneLayout;

    private ExecutorService cameraExecutor;

    private BarcodeScanner barcodeScanner;

    private RecognitionSession session;

    private RecognizerOptions options;

    private RecognizerStrings localizedStrings;

    /**
     * Set by the analyzer when it takes a frame and cleared when ML Kit completes, so at most one
     * detection runs at a time; frames that arrive meanwhile are closed unprocessed.
     */
    private final AtomicBoolean detectorBusy = new AtomicBoolean(false);

    /**
     * Generation counter: each camera frame records its value, and a success callback whose value
     * no longer matches is ignored.
     */
    private final AtomicInteger analysisGeneration = new AtomicInteger(0);

    /**
     * True only after binding, when the bound camera reports a flash unit; reset by
     * clearBoundCamera.
     */
    private boolean torchSupported;

    /**
     * The user's torch choice; kept across rebinding and reapplied by syncTorchWithCamera.
     */
    private boolean torchRequested;

    /**
     * Starts true so the first render shows the loading state; it becomes false once
     * bindCameraUseCases succeeds.
     */
    private boolean cameraLoading = true;

    /**
     * Guards takeOcrPhoto against a second capture until the saved or error callback runs.
     */
    private boolean captureInProgress;

    /**
     * False until the indicator has been placed once, so the first placement is never animated.
     */
    private boolean modeIndicatorPositioned;

    /**
     * Copied from options in applyOptions; controls both the visibility of the bottom bar and the
     * mode switch and their height and padding.
     */
    private boolean shouldShowModeSwitch = true;

    /** 当前模式快照，供相机分析线程读取，因此使用 volatile。 */
    private volatile RecognizerOptions.ActiveMode activeModeSnapshot;

    private View rootView;

    private Camera camera;

    private ImageCapture imageCapture;

    private ObjectAnimator scanLineAnimator;

    /**
     * Set in onStart and cleared in onStop, so layout and focus callbacks cannot restart the scan
     * line while the page is stopped.
     */
    private boolean shouldRunScanLineAnimation;

    /**
     * Padding of the overlay as declared in the layout, cached once so each inset pass adds to the
     * original value instead of piling insets on top of earlier ones.
     */
    private int overlayBasePaddingStart;

    private int overlayBasePaddingTop;

    private int overlayBasePaddingEnd;

    private int overlayBasePaddingBottom;

    /**
     * Padding of the mode switch from the layout, cached for the same reason as the overlay
     * padding.
     */
    private int modeSwitchBasePaddingStart;

    private int modeSwitchBasePaddingTop;

    private int modeSwitchBasePaddingEnd;

    private int modeSwitchBasePaddingBottom;

    /**
     * Declared height of the bottom bar; the bottom inset is added to it, or the bar collapses to
     * zero.
     */
    private int bottomBarBaseHeight;

    /**
     * Declared height of the mode switch, handled the same way as bottomBarBaseHeight.
     */
    private int modeSwitchBaseHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognizer);
        // Edge-to-edge runs before views are bound so the window already draws behind the system
        // bars when insets are first dispatched.
        configureEdgeToEdge();
        // The executor and scanner must exist before bindListeners and the camera start, which
        // both rely on them.
        createRecognizers();
        bindViews();
        // Metrics are read from the inflated layout before any inset pass changes the padding or
        // height.
        captureBaseLayoutMetrics();
        bindLayoutObservers();
        // The inset listener is installed before applyOptions, which also calls
        // applyInsetAwareLayout through applyBottomChromeState.
        applyWindowInsetHandling();
        loadOptions();
        applyOptions();
        bindListeners();
        // Runs last, so renderUiState has options, session and views available when the camera
        // callbacks fire.
        ensureCameraPermissionAndStart();
    }

    /**
     * 初始化需要复用的线程池与条码识别器。
     */
    private void createRecognizers() {
        // One thread runs both frame analysis and the imageCapture callbacks, so those tasks run
        // one after another.
        cameraExecutor = Executors.newSingleThreadExecutor();
        barcodeScanner = BarcodeScanning.getClient();
    }

    /**
     * 绑定页面视图引用。
     */
    private void bindViews() {
        rootView = findViewById(R.id.layout_root);
        overlayContentLayout = findViewById(R.id.layout_overlay_content);
        titleView = findViewById(R.id.tv_title);
        hintView = findViewById(R.id.tv_hint);
        albumButton = findViewById(R.id.btn_album);
        torchButton = findViewById(R.id.btn_torch);
        captureButton = findViewById(R.id.btn_capture);
        bottomBarBackgroundView = findViewById(R.id.view_bottom_bar_background);
        torchBackgroundView = findViewById(R.id.view_torch_background);
        captureBackgroundView = findViewById(R.id.view_capture_background);
        torchActionLayout = findViewById(R.id.layout_torch_action);
        captureActionLayout = findViewById(R.id.layout_capture_action);
        modeSwitchContainer = findViewById(R.id.layout_mode_switch);
        scanModeButton = findViewById(R.id.btn_mode_scan);
        ocrModeButton = findViewById(R.id.btn_mode_ocr);
        scanModeTextView = findViewById(R.id.tv_mode_scan);
        ocrModeTextView = findViewById(R.id.tv_mode_ocr);
        modeIndicatorView = findViewById(R.id.view_mode_indicator);
        scanZoneLayout = findViewById(R.id.layout_scan_zone);
        scanLineView = findViewById(R.id.iv_scan_line);
        torchIconView = findViewById(R.id.iv_torch_icon);
        previewView = findViewById(R.id.preview_view);
        closeButton = findViewById(R.id.btn_close);
        // Cancelling goes through the normal error path, so the caller receives the "cancel" code.
        closeButton.setOnClickListener(v -> closeWithError("cancel"));
    }

    /**
     * 启用 edge-to-edge，并将系统栏设为透明。
     */
    private void configureEdgeToEdge() {
        // Passing false lets the content extend under the status and navigation bars;
        // applyWindowInsetHandling then pads the content back out of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        applyImmersiveFullscreen();
    }

    /**
     * 识别页使用沉浸式全屏，避免系统栏占据主体视觉空间。
     */
    private void applyImmersiveFullscreen() {
        View decorView = getWindow().getDecorView();
        // Legacy visibility flags, set alongside the insets controller below, so both APIs ask to
        // hide the bars.
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);
        // If no controller is returned, only the legacy flags above apply.
        if (insetsController == null) {
            return;
        }
        // Swiping shows the bars briefly, and they hide again without this code having to react.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * 缓存布局与控件的基础尺寸，供系统 inset 更新时重新计算。
     */
    private void captureBaseLayoutMetrics() {
        // Start and end are read in a direction-aware way to match setPaddingRelative in
        // applyInsetAwareLayout.
        overlayBasePaddingStart = ViewCompat.getPaddingStart(overlayContentLayout);
        overlayBasePaddingTop = overlayContentLayout.getPaddingTop();
        overlayBasePaddingEnd = ViewCompat.getPaddingEnd(overlayContentLayout);
        overlayBasePaddingBottom = overlayContentLayout.getPaddingBottom();

        modeSwitchBasePaddingStart = ViewCompat.getPaddingStart(modeSwitchContainer);
        modeSwitchBasePaddingTop = modeSwitchContainer.getPaddingTop();
        modeSwitchBasePaddingEnd = ViewCompat.getPaddingEnd(modeSwitchContainer);
        modeSwitchBasePaddingBottom = modeSwitchContainer.getPaddingBottom();

        // This is the raw layout parameter value, so it may be a negative constant such as
        // MATCH_PARENT or WRAP_CONTENT; calculateBottomChromeHeight clamps it to zero or above.
        bottomBarBaseHeight = bottomBarBackgroundView.getLayoutParams().height;
        modeSwitchBaseHeight = modeSwitchContainer.getLayoutParams().height;
    }

    /**
     * 监听布局尺寸变化，保证模式滑块与扫描线动画始终贴合当前容器。
     */
    private void bindLayoutObservers() {
        modeSwitchContainer.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in width moves the indicator's target, because the OCR offset is half
            // the track width.
            if (right - left == oldRight - oldLeft) {
                return;
            }
            // Reposition without animation, so resizing snaps the indicator to its place instead
            // of sliding it.
            applyModeIndicatorState(isScanModeSelected(), false);
        });

        scanZoneLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Any size change in the scan zone changes the travel distance, so the animator is
            // rebuilt.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                startScanLineAnimationWhenReady();
            }
        });

        scanLineView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The line's own height is subtracted from the travel distance, so a change in its
            // height also requires a restart.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                startScanLineAnimationWhenReady();
            }
        });
    }

    /**
     * 统一处理状态栏、刘海和导航栏 inset，避免页面内容压进手势区或被裁切。
     */
    private void applyWindowInsetHandling() {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            // Visibility is ignored, so the padding stays stable while immersive mode hides the
            // bars; the display cutout is included.
            Insets safeAreaInsets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            applyInsetAwareLayout(safeAreaInsets);
            // The insets are returned without consuming them, so child views still receive them.
            return windowInsets;
        });
        // Asks for an immediate inset pass instead of waiting for the next one from the system.
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * 根据当前安全区重新排版顶部控制区、底部工具区与扫描线位置。
     *
     * @param insets 当前安全区 inset
     */
    private void applyInsetAwareLayout(Insets insets) {
        // Left and right insets go into the relative start and end slots. Bottom padding is the
        // base only while the mode switch is shown, and zero otherwise; the bottom inset is added
        // either way.
        overlayContentLayout.setPaddingRelative(
            overlayBasePaddingStart + insets.left,
            overlayBasePaddingTop + insets.top,
            overlayBasePaddingEnd + insets.right,
            calculateOverlayBottomPadding(
                overlayBasePaddingBottom,
                shouldShowModeSwitch
            ) + insets.bottom
        );
        // Top padding is not given the top inset, because the mode switch sits at the bottom.
        modeSwitchContainer.setPaddingRelative(
            modeSwitchBasePaddingStart + insets.left,
            modeSwitchBasePaddingTop,
            modeSwitchBasePaddingEnd + insets.right,
            modeSwitchBasePaddingBottom + insets.bottom
        );
        // For example, with a base of 56 and a bottom inset of 24, the view gets 80. When the mode
        // switch is hidden the result is 0 and the inset is not added, so the bar disappears
        // completely.
        int bottomBarHeight = calculateBottomChromeHeight(bottomBarBaseHeight, shouldShowModeSwitch);
        int modeSwitchHeight = calculateBottomChromeHeight(modeSwitchBaseHeight, shouldShowModeSwitch);
        updateViewHeight(bottomBarBackgroundView, bottomBarHeight == 0 ? 0 : bottomBarHeight + insets.bottom);
        updateViewHeight(modeSwitchContainer, modeSwitchHeight == 0 ? 0 : modeSwitchHeight + insets.bottom);
        // Padding changes move the indicator's track, so it is re-placed without animation.
        applyModeIndicatorState(isScanModeSelected(), false);
        startScanLineAnimationWhenReady();
    }

    private void updateViewHeight(View targetView, int height) {
        // Skipping equal heights avoids a requestLayout, and the layout change listeners it would
        // trigger, on every inset pass.
        if (targetView.getLayoutParams().height == height) {
            return;
        }
        targetView.getLayoutParams().height = height;
        targetView.requestLayout();
    }

    /**
     * 解析 Activity Intent 中的识别配置。
     */
    private void loadOptions() {
        String rawOptions = getIntent().getStringExtra("mkd_recognizer_options");
        // When the extra is absent, RecognizerOptions.from receives null.
        JSONObject source = rawOptions == null ? null : JSON.parseObject(rawOptions);
        options = RecognizerOptions.from(source);
        // The session holds the active mode and decides whether a result may still be dispatched.
        session = new RecognitionSession(options.getMode(), options.getDefaultMode());
        localizedStrings = RecognizerStrings.from(options.getLocale());
        // Gives the camera analyzer thread an initial mode before any switch happens.
        activeModeSnapshot = session.getActiveMode();
    }

    /**
     * 应用配置对应的本地化文案与入口显示状态。
     */
    private void applyOptions() {
        applyLocalizedText();
        albumButton.setVisibility(options.isAlbumEnabled() ? View.VISIBLE : View.GONE);
        // Must be set before applyBottomChromeState, which reads it for visibility and height.
        shouldShowModeSwitch = options.shouldShowModeSwitch();
        applyBottomChromeState();
        // The indicator is placed after renderUiState. If the views have not been measured yet,
        // applyModeIndicatorState posts itself and retries.
        renderUiState();
        applyModeIndicatorState(isScanModeSelected(), false);
    }

    /**
     * 将当前语言对应的无障碍文案绑定到控件上。
     */
    private void applyLocalizedText() {
        closeButton.setContentDescription(localizedStrings.getCloseContentDescription());
        albumButton.setContentDescription(localizedStrings.getAlbumContentDescription());
        scanLineView.setContentDescription(localizedStrings.getScanLineContentDescription());
        torchButton.setContentDescription(localizedStrings.getTorchContentDescription());
        captureButton.setContentDescription(localizedStrings.getCaptureContentDescription());
        // Each tab button's content description is the tab's own label, which is also shown on the
        // text view below.
        scanModeButton.setContentDescription(localizedStrings.getScanTabText());
        ocrModeButton.setContentDescription(localizedStrings.getOcrTabText());
        scanModeTextView.setText(localizedStrings.getScanTabText());
        ocrModeTextView.setText(localizedStrings.getOcrTabText());
    }

    /**
     * 根据是否显示模式切换控制底部栏的显示与布局。
     */
    private void applyBottomChromeState() {
        int visibility = shouldShowModeSwitch ? View.VISIBLE : View.GONE;
        bottomBarBackgroundView.setVisibility(visibility);
        modeSwitchContainer.setVisibility(visibility);
        // Before the first inset dispatch there may be no root insets, so zero insets are used.
        // The real values arrive later through the listener.
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(rootView);
        Insets safeAreaInsets = rootInsets == null
            ? Insets.of(0, 0, 0, 0)
            : rootInsets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
        applyInsetAwareLayout(safeAreaInsets);
    }

    /**
     * 绑定各交互入口事件。
     */
    private void bindListeners() {
        albumButton.setOnClickListener(v -> openAlbumPicker());
        torchButton.setOnClickListener(v -> toggleTorch());
        captureButton.setOnClickListener(v -> takeOcrPhoto());
        scanModeButton.setOnClickListener(v -> switchMode(RecognizerOptions.ActiveMode.SCAN));
        ocrModeButton.setOnClickListener(v -> switchMode(RecognizerOptions.ActiveMode.OCR));
    }

    /**
     * 切换扫码或 OCR 模式并同步标题、扫描线和分析器。
     *
     * @param mode 目标模式
     */
    private void switchMode(RecognizerOptions.ActiveMode mode) {
        // Four steps follow. The session changes first, so later isScanModeSelected calls read the
        // new mode. The snapshot is updated for the analyzer thread. The generation is bumped so
        // pending barcode results from the previous mode are dropped.
        session.switchTo(mode);
        activeModeSnapshot = mode;
        invalidateInFlightAnalyzerResults();
        renderUiState();
        applyModeIndicatorState(mode == RecognizerOptions.ActiveMode.SCAN, true);
    }

    /**
     * 根据 {@link RecognizerUiState} 同步主界面视觉状态。
     */
    private void renderUiState() {
        // The mode comes from the session, but cameraLoading and the torch flags come from this
        // activity, so every change to them must be followed by a render.
        RecognizerUiState uiState = RecognizerUiState.from(
            options.getLocale(),
            session.getActiveMode(),
            cameraLoading,
            torchSupported,
            torchRequested
        );

        titleView.setText(uiState.getTitleText());
        if (uiState.isHintVisible()) {
            hintView.setText(uiState.getHintText());
            hintView.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, so an old hint never shows again before new
            // text is set.
            hintView.setText(null);
            hintView.setVisibility(View.GONE);
        }

        applyModeTabState(scanModeButton, scanModeTextView, uiState.isScanTabSelected());
        applyModeTabState(ocrModeButton, ocrModeTextView, uiState.isOcrTabSelected());
        applyTorchState(uiState);
        applyCaptureState(uiState);
        applyScanLineVisibility(uiState.isScanTabSelected());
    }

    /**
     * 根据是否选中更新模式 Tab 的状态、文字颜色、字重与透明度。
     *
     * @param tabButton 模式按钮
     * @param tabTextView 模式文字
     * @param selected 是否为当前模式
     */
    private void applyModeTabState(Button tabButton, TextView tabTextView, boolean selected) {
        // Unselected tabs are drawn at 0.68 alpha on top of the lower-alpha text color.
        float tabAlpha = 0.68f;
        if (selected) {
            tabAlpha = 1.0f;
        }

        // The selected tab is disabled, so tapping the current mode again does not call
        // switchMode.
        tabButton.setEnabled(!selected);
        tabButton.setSelected(selected);
        tabButton.setActivated(selected);
        tabTextView.setSelected(selected);
        tabTextView.setActivated(selected);
        tabTextView.setTextColor(calculateModeTabTextColor(selected));
        tabTextView.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        tabTextView.setAlpha(tabAlpha);
    }

    /**
     * 将模式滑块移动到当前模式所在位置，可选择是否执行动画。
     *
     * @param isScanModeSelected 是否为扫码模式
     * @param animated 是否执行动画
     */
    private void applyModeIndicatorState(boolean isScanModeSelected, boolean animated) {
        if (modeSwitchContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        // Before measurement the widths are zero, which would give a wrong target. The call is
        // posted to run again after layout, with the same arguments.
        if (modeSwitchContainer.getWidth() == 0 || modeIndicatorView.getWidth() == 0) {
            modeIndicatorView.post(() -> applyModeIndicatorState(isScanModeSelected, animated));
            return;
        }

        float targetTranslationX = calculateModeIndicatorTranslationX(
            modeSwitchContainer.getWidth(),
            modeSwitchContainer.getPaddingLeft(),
            modeSwitchContainer.getPaddingRight(),
            isScanModeSelected
        );

        // The first placement always jumps, even when animation was requested.
        if (!modeIndicatorPositioned) {
            modeIndicatorView.animate().cancel();
            modeIndicatorView.setTranslationX(targetTranslationX);
            modeIndicatorPositioned = true;
            return;
        }

        // Cancelling any running slide stops it from later overwriting the value set here.
        if (!animated) {
            modeIndicatorView.animate().cancel();
            modeIndicatorView.setTranslationX(targetTranslationX);
            return;
        }

        modeIndicatorView.animate()
            .translationX(targetTranslationX)
            .setDuration(MODE_INDICATOR_ANIMATION_DURATION_MS)
            .setInterpolator(new DecelerateInterpolator())
            .start();
    }

    /**
     * 判断当前是否处于扫码模式。
     */
    private boolean isScanModeSelected() {
        // Falls back to the snapshot while session is still null. The inset and layout listeners
        // can run before loadOptions creates the session.
        RecognitionSession currentSession = session;
        RecognizerOptions.ActiveMode currentMode = currentSession == null
            ? activeModeSnapshot
            : currentSession.getActiveMode();
        // Any mode other than OCR counts as scan mode.
        return currentMode != RecognizerOptions.ActiveMode.OCR;
    }

    /**
     * 视图尺寸准备完成后再启动扫描线，避免第一帧尺寸为 0 导致起始位置错误。
     */
    private void startScanLineAnimationWhenReady() {
        // The mode check is done through visibility: applyScanLineVisibility hides the line
        // outside scan mode.
        if (!shouldRunScanLineAnimation || scanLineView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Zero heights would give a travel distance of 0, so the call is posted until layout has
        // measured both views.
        if (scanZoneLayout.getHeight() == 0 || scanLineView.getHeight() == 0) {
            scanLineView.post(this::startScanLineAnimationWhenReady);
            return;
        }

        // For example, a 600 px zone with 40 px top and bottom padding and an 8 px line gives
        // 600-40-40-8 = 512 px of travel.
        float travelDistance = calculateScanLineTravelDistance(
            scanZoneLayout.getHeight(),
            scanZoneLayout.getPaddingTop(),
            scanZoneLayout.getPaddingBottom(),
            scanLineView.getHeight()
        );
        // Any running animator is cancelled first, so repeated calls from layout, resume and focus
        // leave only one animator running.
        stopScanLineAnimation();
        scanLineView.setTranslationY(0f);
        scanLineView.setAlpha(1f);
        // If the line does not fit in the zone, it stays still at the top, fully opaque.
        if (travelDistance <= 0f) {
            return;
        }

        // Each frame sets the alpha from the current offset, so the line fades over the last
        // quarter of its travel.
        scanLineAnimator = ObjectAnimator.ofFloat(scanLineView, View.TRANSLATION_Y, 0f, travelDistance);
        scanLineAnimator.addUpdateListener(animation -> {
            float animatedOffset = (float) animation.getAnimatedValue();
            scanLineView.setAlpha(calculateScanLineAlpha(animatedOffset, travelDistance));
        });
        scanLineAnimator.setDuration(SCAN_LINE_ANIMATION_DURATION_MS);
        scanLineAnimator.setInterpolator(new LinearInterpolator());
        // The animation repeats until stopScanLineAnimation cancels it.
        scanLineAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanLineAnimator.setRepeatMode(ValueAnimator.RESTART);
        scanLineAnimator.start();
    }

    private void stopScanLineAnimation() {
        if (scanLineAnimator == null) {
            return;
        }
        // Cancelling leaves the view at its current offset. The alpha is reset here, and
        // startScanLineAnimationWhenReady resets the offset.
        scanLineAnimator.cancel();
        scanLineAnimator = null;
        scanLineView.setAlpha(1f);
    }

    private static float calculateModeIndicatorTranslationX(
        int containerWidth,
        int paddingLeft,
        int paddingRight,
        boolean isScanModeSelected
    ) {
        // Scan is the left half of the track at zero offset. OCR is shifted by half the inner
        // width; for example, a 400 px container with 16 px padding on each side gives (400-32)/2
        // = 184 px.
        if (isScanModeSelected) {
            return 0f;
        }
        int trackWidth = Math.max(0, containerWidth - paddingLeft - paddingRight);
        return trackWidth / 2f;
    }

    private static float calculateScanLineTravelDistance(
        int scanZoneHeight,
        int paddingTop,
        int paddingBottom,
        int scanLineHeight
    ) {
        // Both subtractions are clamped, so a small zone or a tall line gives 0 instead of a
        // negative distance.
        int availableHeight = Math.max(0, scanZoneHeight - paddingTop - paddingBottom);
        return Math.max(0f, availableHeight - scanLineHeight);
    }

    private static float calculateScanLineAlpha(float currentOffset, float travelDistance) {
        if (travelDistance <= 0f) {
            return 1f;
        }
        // For example, with 400 px of travel the fade starts at 300. At offset 350 the progress is
        // 50/100 = 0.5, so the alpha is 0.5. At 400 the alpha reaches 0.
        float fadeOutProgressThreshold = 0.75f;
        float fadeOutStartOffset = travelDistance * fadeOutProgressThreshold;
        if (currentOffset <= fadeOutStartOffset) {
            return 1f;
        }
        if (currentOffset >= travelDistance) {
            return 0f;
        }
        float fadeOutProgress = (currentOffset - fadeOutStartOffset) / (travelDistance - fadeOutStartOffset);
        return Math.max(0f, 1f - fadeOutProgress);
    }

    private static int calculateModeTabTextColor(boolean selected) {
        return selected ? MODE_TAB_TEXT_COLOR_SELECTED : MODE_TAB_TEXT_COLOR_UNSELECTED;
    }

    private static int calculateBottomChromeHeight(int baseHeight, boolean shouldShowModeSwitch) {
        // A negative base such as a match-parent or wrap-content constant becomes 0. The height is
        // also 0 whenever the mode switch is hidden.
        return shouldShowModeSwitch ? Math.max(0, baseHeight) : 0;
    }

    private static int calculateOverlayBottomPadding(int basePaddingBottom, boolean shouldShowModeSwitch) {
        // When the mode switch is hidden, the base bottom padding is dropped completely, and only
        // the bottom inset is added by the caller.
        return shouldShowModeSwitch ? Math.max(0, basePaddingBottom) : 0;
    }

    private static float calculateTorchBackgroundAlpha(boolean torchEnabled, boolean torchRequested) {
        // Disabled takes precedence, so a torch request has no visible effect while the torch is
        // unusable.
        if (!torchEnabled) {
            return TORCH_BACKGROUND_ALPHA_DISABLED;
        }
        if (torchRequested) {
            return TORCH_BACKGROUND_ALPHA_SELECTED;
        }
        return TORCH_BACKGROUND_ALPHA_ENABLED;
    }

    private static float calculateTorchContentAlpha(boolean torchEnabled) {
        if (torchEnabled) {
            return TORCH_CONTENT_ALPHA_ENABLED;
        }
        return TORCH_CONTENT_ALPHA_DISABLED;
    }

    /**
     * 根据手电筒的可用态与开启态更新按钮、背景与图标。
     *
     * @param uiState 当前主界面状态
     */
    private void applyTorchState(RecognizerUiState uiState) {
        boolean torchEnabled = uiState.isTorchEnabled();
        boolean torchRequested = uiState.isTorchActivated();
        // For example, enabled and requested gives a background of 1.0 and content of 1.0;
        // disabled gives 0.40 for both, whatever was requested.
        float backgroundAlpha = calculateTorchBackgroundAlpha(torchEnabled, torchRequested);
        float contentAlpha = calculateTorchContentAlpha(torchEnabled);

        torchButton.setEnabled(torchEnabled);
        torchButton.setSelected(torchRequested);
        torchButton.setActivated(torchRequested);

        torchBackgroundView.setEnabled(torchEnabled);
        torchBackgroundView.setSelected(torchRequested);
        torchBackgroundView.setActivated(torchRequested);
        torchBackgroundView.setAlpha(backgroundAlpha);

        torchIconView.setEnabled(torchEnabled);
        torchIconView.setSelected(torchRequested);
        torchIconView.setActivated(torchRequested);
        torchIconView.setAlpha(contentAlpha);
        // The icon follows the requested state, not a state read back from the camera.
        torchIconView.setImageResource(torchRequested
            ? R.drawable.icon_light_on
            : R.drawable.icon_light_off);
    }

    /**
     * 仅在 OCR 模式显示拍照按钮，并按是否可拍照设置启用态与透明度。
     *
     * @param uiState 当前主界面状态
     */
    private void applyCaptureState(RecognizerUiState uiState) {
        boolean visible = uiState.isOcrTabSelected();
        // Capture is enabled only in OCR mode, with a bound camera, a live imageCapture and no
        // capture in progress.
        boolean enabled = visible && !cameraLoading && imageCapture != null && !captureInProgress;
        captureActionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        captureButton.setEnabled(enabled);
        // The button and its background share the same dimmed alpha when disabled but differ when
        // enabled.
        captureButton.setAlpha(enabled ? 1f : 0.46f);
        captureBackgroundView.setAlpha(enabled ? 0.92f : 0.46f);
    }

    /**
     * 仅在扫码模式展示扫描线并运行其动画。
     *
     * @param shouldShowScanLine 是否需要展示扫描线
     */
    private void applyScanLineVisibility(boolean shouldShowScanLine) {
        // Visibility is set before the start call, because startScanLineAnimationWhenReady returns
        // early unless the line is visible.
        scanLineView.setVisibility(shouldShowScanLine ? View.VISIBLE : View.GONE);
        if (shouldShowScanLine) {
            startScanLineAnimationWhenReady();
        } else {
            stopScanLineAnimation();
        }
    }

    /**
     * 切换手电筒状态。
     */
    private void toggleTorch() {
        // Even when toggling is refused, the UI is rendered again, so the button shows the real
        // state.
        if (camera == null || cameraLoading || !torchSupported) {
            renderUiState();
            return;
        }
        // The preference is flipped before it is sent to the camera. The same value is reapplied
        // after a rebind by syncTorchWithCamera.
        torchRequested = !torchRequested;
        camera.getCameraControl().enableTorch(torchRequested);
        renderUiState();
    }

    /**
     * 申请或直接启动相机。
     */
    private void ensureCameraPermissionAndStart() {
        // With permission already granted, the camera starts right away; otherwise startCamera
        // runs from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * 获取相机提供者并绑定相机用例。
     */
    private void startCamera() {
        // Resets the state to loading and drops any pending analyzer results before the provider
        // is requested.
        clearBoundCamera(true);
        renderUiState();
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bindCameraUseCases and the UI updates run on
        // the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases(cameraProvider);
            } catch (Exception error) {
                clearBoundCamera(false);
                renderUiState();
                closeWithError("recognition_failed");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * 绑定 Preview、ImageAnalysis 与 ImageCapture。
     *
     * @param cameraProvider 相机生命周期提供者
     */
    private void bindCameraUseCases(ProcessCameraProvider cameraProvider) {
        // The reset is repeated here because binding can also be reached straight from the
        // provider callback after a delay.
        clearBoundCamera(true);
        renderUiState();
        // All earlier use cases are unbound first, so a rebind does not try to attach a second set
        // to the same lifecycle.
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Keeping only the latest frame means that frames arriving while detection runs are
        // replaced, instead of building up a queue.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();
        // The analyzer runs on cameraExecutor, not the main thread, which is why it reads
        // activeModeSnapshot and the atomic fields.
        imageAnalysis.setAnalyzer(cameraExecutor, this::analyzeCameraFrame);

        // 为拍照指定目标分辨率。
        imageCapture = new ImageCapture.Builder()
            .setTargetResolution(new Size(2048, 1536))
            .build();

        // Binding to this activity's lifecycle lets CameraX start and stop the camera with the
        // activity.
        camera = cameraProvider.bindToLifecycle(
            this,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            imageAnalysis,
            imageCapture
        );
        // The torch is offered only when the bound back camera has a flash unit.
        torchSupported = camera.getCameraInfo().hasFlashUnit();
        cameraLoading = false;
        // Reapplies the user's earlier torch choice, because a newly bound camera starts with the
        // torch off.
        syncTorchWithCamera();
        renderUiState();
    }

    /**
     * 将用户当前的手电筒偏好同步到新建的相机实例。
     */
    private void syncTorchWithCamera() {
        if (camera == null || !torchSupported) {
            return;
        }
        // Called with false as well, so the new camera is set to a known torch state.
        camera.getCameraControl().enableTorch(torchRequested);
    }

    /**
     * 清理相机运行态，并使正在排队的旧分析结果全部失效。
     *
     * @param shouldResetLoadingState 是否重置为加载状态
     */
    private void clearBoundCamera(boolean shouldResetLoadingState) {
        // Dropping these references makes toggleTorch and takeOcrPhoto refuse to act until the
        // next bind succeeds.
        camera = null;
        imageCapture = null;
        cameraLoading = shouldResetLoadingState;
        torchSupported = false;
        invalidateInFlightAnalyzerResults();
    }

    /**
     * 通过递增代际编号让所有旧帧回调自动失效，避免旧结果误刷到新模式或新页面。
     */
    private void invalidateInFlightAnalyzerResults() {
        // Any frame token taken before this call stops matching, so its success callback returns
        // without delivering.
        analysisGeneration.incrementAndGet();
    }

    private boolean isCurrentAnalysisToken(int analysisToken) {
        // Compares against the current value at the moment the ML Kit callback runs, not when the
        // frame arrived.
        return analysisToken == analysisGeneration.get();
    }

    /**
     * 处理相机实时帧分析。
     *
     * @param imageProxy 相机帧
     */
    private void analyzeCameraFrame(@NonNull ImageProxy imageProxy) {
        // getAndSet claims the detector in one step. If a detection is already running, this frame
        // is closed at once, and detectorBusy is left unchanged because it belongs to that running
        // detection.
        if (detectorBusy.getAndSet(true)) {
            imageProxy.close();
            return;
        }

        // Every return after the claim goes through releaseFrame, so detectorBusy is cleared
        // again.
        Image mediaImage = imageProxy.getImage();
        if (mediaImage == null) {
            releaseFrame(imageProxy);
            return;
        }

        // The token is read before the mode check, so it marks the generation this frame belongs
        // to.
        int analysisToken = analysisGeneration.get();
        // In OCR mode, frames are released without any detection; OCR input comes only from
        // captures or the album.
        boolean isActiveScanFrame = activeModeSnapshot == RecognizerOptions.ActiveMode.SCAN;
        if (!isActiveScanFrame) {
            releaseFrame(imageProxy);
            return;
        }

        // The rotation reported by CameraX is passed on, so barcodes are decoded in the right
        // orientation.
        InputImage inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
        // The frame stays open until ML Kit completes, and the completion listener then closes it
        // and clears detectorBusy.
        processBarcodeImage(inputImage, false, imageProxy, analysisToken);
    }

    /**
     * 拍摄当前相机画面并进入 OCR 裁剪页。
     */
    private void takeOcrPhoto() {
        // The early return also covers double taps; it renders again so the button's enabled state
        // is correct.
        if (imageCapture == null || cameraLoading || captureInProgress) {
            renderUiState();
            return;
        }

        // The flag is set and rendered before the file is created, so the capture button is
        // disabled at once.
        captureInProgress = true;
        renderUiState();
        final File outputFile;
        try {
            // The "camera" tag goes into the cache file name; failing to create the directory ends
            // the page.
            outputFile = createOcrImageFile("camera");
        } catch (IOException error) {
            captureInProgress = false;
            renderUiState();
            closeWithError("photo_capture_failed");
            return;
        }

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(outputFile).build();
        // The save callbacks run on cameraExecutor, so each one moves to the main thread before
        // touching the UI state.
        imageCapture.takePicture(
            outputFileOptions,
            cameraExecutor,
            new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    // The flag is cleared before the crop page opens, so the button is usable
                    // again if the crop page returns without a result.
                    runOnMainThread(() -> {
                        captureInProgress = false;
                        renderUiState();
                        openOcrCropPage(outputFile.getAbsolutePath());
                    });
                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    // A failed capture ends the whole page instead of allowing a retry.
                    runOnMainThread(() -> {
                        captureInProgress = false;
                        renderUiState();
                        closeWithError("photo_capture_failed");
                    });
                }
            }
        );
    }

    /**
     * 打开系统相册选择图片。
     */
    private void openAlbumPicker() {
        try {
            // Bumps the generation, so a barcode found in a live frame during the picker round
            // trip cannot finish the page.
            invalidateInFlightAnalyzerResults();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // A failure to launch the picker is reported as "album_pick_failed".
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (Exception error) {
            closeWithError("album_pick_failed");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop results are handled before the album request code is checked.
        if (requestCode == REQUEST_OCR_CROP) {
            handleOcrCropResult(resultCode, data);
            return;
        }
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // Computed before the result code check, then used by shouldCloseForAlbumResult.
        boolean hasSelectedImageData = data != null && data.getData() != null;
        // A cancelled or failed picker returns quietly, and the page keeps scanning.
        if (resultCode != RESULT_OK) {
            return;
        }
        // RESULT_OK with no data URI ends the page with "album_pick_failed".
        if (shouldCloseForAlbumResult(resultCode, hasSelectedImageData)) {
            closeWithError("album_pick_failed");
            return;
        }
        // Non-null here, because the check above returns unless both data and its URI are present.
        Uri imageUri = data.getData();
        processAlbumImage(imageUri);
    }

    private void handleOcrCropResult(int resultCode, Intent data) {
        // A successful crop is delivered only if RecognitionResultFilter accepts the text;
        // otherwise the page stays open.
        if (resultCode == RESULT_OK && data != null) {
            String text = data.getStringExtra(EXTRA_RESULT_TEXT);
            if (RecognitionResultFilter.shouldDispatchSuccess(text)) {
                deliverSuccess(text);
            }
            return;
        }
        // A crop that ends without an error extra, such as a plain back press, also leaves the
        // page open.
        if (data != null && data.hasExtra(EXTRA_RESULT_ERROR)) {
            closeWithError(data.getStringExtra(EXTRA_RESULT_ERROR));
        }
    }

    /**
     * 按当前模式处理相册图片。
     *
     * @param imageUri 相册图片链接
     */
    private void processAlbumImage(Uri imageUri) {
        try {
            // The mode is read from the session at the time the picker returns.
            if (session.getActiveMode() != RecognizerOptions.ActiveMode.SCAN) {
                // Decoding and writing the bitmap run on the camera executor, off the main thread.
                cameraExecutor.execute(() -> prepareAlbumOcrCropImage(imageUri));
                return;
            }
            // In scan mode, the file URI goes straight to ML Kit; with fromAlbum true, the result
            // is not checked against the generation, and failures end the page.
            InputImage inputImage = InputImage.fromFilePath(this, imageUri);
            processBarcodeImage(inputImage, true, null, -1);
        } catch (IOException error) {
            closeWithError("album_pick_failed");
        }
    }

    private void prepareAlbumOcrCropImage(Uri imageUri) {
        // Declared outside the try block, so finally can recycle it on every path.
        Bitmap bitmap = null;
        try {
            bitmap = decodeBitmapFromUri(imageUri);
            // A null stream or an undecodable image both show up here as null.
            if (bitmap == null) {
                closeWithError("album_pick_failed");
                return;
            }
            // The image is written again as a cache JPEG, so the crop page receives a file path
            // instead of a content URI.
            File outputFile = writeBitmapToOcrCache(bitmap, "album");
            // The crop page is opened on the main thread; closeWithError calls on this worker
            // thread move there by themselves.
            runOnMainThread(() -> openOcrCropPage(outputFile.getAbsolutePath()));
        } catch (IOException error) {
            closeWithError("album_pick_failed");
        } finally {
            // The bitmap is recycled after compression has written it to the file, so only the
            // file is handed on.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private void openOcrCropPage(String imagePath) {
        // Stops any barcode result in flight from finishing the page while the crop page is open.
        invalidateInFlightAnalyzerResults();
        Intent intent = new Intent(this, OcrCropActivity.class);
        // The crop page gets the image as an absolute path extra.
        intent.putExtra("mkd_recognizer_crop_image_path", imagePath);
        // The locale's value is passed along, so the crop page uses the same language.
        intent.putExtra("mkd_recognizer_locale", options.getLocale().getValue());
        startActivityForResult(intent, REQUEST_OCR_CROP);
    }

    private File writeBitmapToOcrCache(Bitmap bitmap, String source) throws IOException {
        File outputFile = createOcrImageFile(source);
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            // JPEG at quality 94. If compress reports failure, an IOException is thrown, which the
            // caller turns into "album_pick_failed".
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, outputStream)) {
                throw new IOException("failed to write OCR image");
            }
        }
        return outputFile;
    }

    private File createOcrImageFile(String source) throws IOException {
        File imageDir = new File(getCacheDir(), "mkd_recognizer_ocr");
        // The directory is created on first use; an IOException is thrown only if it is missing
        // and cannot be created.
        if (!imageDir.exists() && !imageDir.mkdirs()) {
            throw new IOException("failed to create OCR cache dir");
        }
        // For example, source "album" at time T gives ocr_album_T.jpg inside mkd_recognizer_ocr.
        String fileName = "ocr_" + source + "_" + System.currentTimeMillis() + ".jpg";
        return new File(imageDir, fileName);
    }

    /**
     * 通过 ML Kit 处理条码或二维码。
     *
     * @param inputImage 输入图像
     * @param fromAlbum 是否来自相册
     * @param imageProxy 相机帧包装，可为空
     * @param analysisToken 当前相机分析代际，用于丢弃旧模式结果
     */
    private void processBarcodeImage(InputImage inputImage, boolean fromAlbum, ImageProxy imageProxy, int analysisToken) {
        barcodeScanner.process(inputImage)
            .addOnSuccessListener(barcodes -> {
                // Results from live frames are dropped once the generation has moved on, for
                // example after a mode switch, an album pick or a rebind. Album results are never
                // dropped.
                if (!fromAlbum && !isCurrentAnalysisToken(analysisToken)) {
                    return;
                }
                List<String> rawTexts = new ArrayList<>();
                for (Barcode barcode : barcodes) {
                    rawTexts.add(barcode.getRawValue());
                }
                // The raw values of all barcodes found are collected, and a null result means
                // there is nothing to deliver.
                String recognizedText = RecognitionTextMapper.firstNonBlank(rawTexts);
                if (recognizedText != null) {
                    deliverSuccess(recognizedText);
                    return;
                }
                // A live frame with no barcode does nothing, and scanning goes on with the next
                // frame; only an album image ends the page here.
                if (fromAlbum) {
                    closeWithError("no_content_detected");
                }
            })
            .addOnFailureListener(error -> {
                // Detection failures on live frames are ignored; the next frame simply tries
                // again.
                if (fromAlbum) {
                    closeWithError("recognition_failed");
                }
            })
            .addOnCompleteListener(task -> {
                // This runs after success or failure. Live frames are closed and detectorBusy is
                // cleared together; the album path has no frame, so only the flag is cleared.
                if (imageProxy != null) {
                    releaseFrame(imageProxy);
                } else {
                    detectorBusy.set(false);
                }
            });
    }

    /**
     * 释放单帧并恢复检测器可用状态。
     *
     * @param imageProxy 相机帧
     */
    private void releaseFrame(ImageProxy imageProxy) {
        // The flag is cleared before the frame is closed; null frames are allowed.
        detectorBusy.set(false);
        if (imageProxy != null) {
            imageProxy.close();
        }
    }

    /**
     * 从相册 Uri 读取位图。
     *
     * @param imageUri 图片链接
     * @return 位图
     * @throws IOException 读取失败时抛出
     */
    private Bitmap decodeBitmapFromUri(Uri imageUri) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            // openInputStream can give null here, and the caller treats that the same as an
            // undecodable image.
            if (inputStream == null) {
                return null;
            }
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    /**
     * Returns true only for RESULT_OK without a selected image; any other result code never closes
     * the page.
     */
    private static boolean shouldCloseForAlbumResult(int resultCode, boolean hasSelectedImageData) {
        if (resultCode != RESULT_OK) {
            return false;
        }
        return !hasSelectedImageData;
    }

    /**
     * 在主线程执行界面更新。
     *
     * @param action 待执行动作
     */
    private void runOnMainThread(Runnable action) {
        // Runs at once on the main thread, so when called there, the action finishes before the
        // method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        runOnUiThread(action);
    }

    /**
     * 返回成功结果，并通知 {@link MkdRecognizerModule}。
     *
     * @param content 识别结果
     */
    private void deliverSuccess(String content) {
        // Bumped at once on the calling thread, so other frame callbacks stop before the main
        // thread runs the dispatch.
        invalidateInFlightAnalyzerResults();
        runOnMainThread(() -> {
            // Only the first dispatch the session accepts sets the result and notifies
            // MkdRecognizerModule; later calls do nothing.
            if (!session.tryDispatchResult()) {
                return;
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_RESULT_TEXT, content);
            setResult(RESULT_OK, resultIntent);
            // The module is notified as well as receiving setResult, so both the caller of the
            // activity result and the module see the text.
            MkdRecognizerModule.dispatchSuccess(content);
            finish();
        });
    }

    /**
     * 返回错误结果，并通知 {@link MkdRecognizerModule}。
     *
     * @param errorCode 错误码
     */
    private void closeWithError(String errorCode) {
        runOnMainThread(() -> {
            // 一旦进入错误退出链路，旧模式上的异步识别器与相机帧都不能再回写页面。
            clearBoundCamera(false);
            // Stops the camera state first, so nothing can write to the page while it closes.
            boolean shouldDeliverResult = session.tryDispatchResult();
            if (!shouldDeliverResult) {
                // If the session refuses the dispatch, the page still finishes, without a second
                // result or module call.
                finish();
                return;
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_RESULT_ERROR, errorCode);
            // Errors return RESULT_CANCELED with the error code in EXTRA_RESULT_ERROR.
            setResult(RESULT_CANCELED, resultIntent);
            MkdRecognizerModule.dispatchFailure(errorCode);
            finish();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request started in ensureCameraPermissionAndStart is handled here.
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults array, as after an interrupted prompt, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            return;
        }
        // A denial ends the page with "camera_permission_denied".
        closeWithError("camera_permission_denied");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is set before the start call, because startScanLineAnimationWhenReady returns
        // early while it is false.
        shouldRunScanLineAnimation = true;
        applyImmersiveFullscreen();
        startScanLineAnimationWhenReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is applied again here, because the system can show the bars after another
        // activity, such as the picker or crop page, has been in front.
        applyImmersiveFullscreen();
        startScanLineAnimationWhenReady();
    }

    @Override
    protected void onStop() {
        // The flag is cleared first, so a layout callback during stop cannot restart the animator.
        shouldRunScanLineAnimation = false;
        stopScanLineAnimation();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss, such as a dialog or the notification shade, leaves everything as it is;
        // regaining focus hides the bars again.
        if (!hasFocus) {
            return;
        }
        applyImmersiveFullscreen();
        startScanLineAnimationWhenReady();
    }

    @Override
    protected void onDestroy() {
        // The animator is cancelled before the views are torn down.
        stopScanLineAnimation();
        super.onDestroy();
        // Bumps the generation, so ML Kit callbacks that finish after destruction are discarded.
        clearBoundCamera(false);
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        if (cameraExecutor != null) {
            // shutdownNow interrupts any running analysis or bitmap work and drops queued tasks.
            cameraExecutor.shutdownNow();
        }
    }
}
