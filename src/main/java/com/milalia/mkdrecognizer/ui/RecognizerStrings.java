/*
 * Supplies every piece of user-facing text the recognizer UI reads: content descriptions for
 * controls, tab labels, titles, hints, button text and an empty-result message. from builds one
 * immutable set for a display language, and callers read the values through plain getters. The set
 * is Chinese for ZH and English for every other language.
 */
package com.milalia.mkdrecognizer.ui;

import com.milalia.mkdrecognizer.model.RecognizerOptions;

public class RecognizerStrings {
    private final String closeContentDescription;
    private final String albumContentDescription;
    private final String scanLineContentDescription;
    private final String torchContentDescription;
    private final String captureContentDescription;
    private final String scanTabText;
    private final String ocrTabText;
    private final String scanTitleText;
    private final String ocrTitleText;
    private final String scanHintText;
    private final String ocrHintText;
    private final String loadingHintText;
    private final String cropPhotoContentDescription;
    private final String backContentDescription;
    private final String recognizeButtonText;
    private final String noContentDetectedMessage;

    /**
     * The constructor is private, so instances come only from from(). All sixteen parameters are
     * Strings, so a swapped argument in the positional lists in from would compile without error
     * and show the wrong text.
     */
    private RecognizerStrings(String closeContentDescription,
                              String albumContentDescription,
                              String scanLineContentDescription,
                              String torchContentDescription,
                              String captureContentDescription,
                              String scanTabText,
                              String ocrTabText,
                              String scanTitleText,
                              String ocrTitleText,
                              String scanHintText,
                              String ocrHintText,
                              String loadingHintText,
                              String cropPhotoContentDescription,
                              String backContentDescription,
                              String recognizeButtonText,
                              String noContentDetectedMessage) {
        this.closeContentDescription = closeContentDescription;
        this.albumContentDescription = albumContentDescription;
        this.scanLineContentDescription = scanLineContentDescription;
        this.torchContentDescription = torchContentDescription;
        this.captureContentDescription = captureContentDescription;
        this.scanTabText = scanTabText;
        this.ocrTabText = ocrTabText;
        this.scanTitleText = scanTitleText;
        this.ocrTitleText = ocrTitleText;
        this.scanHintText = scanHintText;
        this.ocrHintText = ocrHintText;
        this.loadingHintText = loadingHintText;
        this.cropPhotoContentDescription = cropPhotoContentDescription;
        this.backContentDescription = backContentDescription;
        this.recognizeButtonText = recognizeButtonText;
        this.noContentDetectedMessage = noContentDetectedMessage;
    }

    /**
     * ZH selects the Chinese set; any other value, including null, falls through to English. Each
     * call builds a new instance, so callers that need the strings repeatedly may want to keep
     * one.
     */
    public static RecognizerStrings from(RecognizerOptions.DisplayLanguage displayLanguage) {
        if (displayLanguage == RecognizerOptions.DisplayLanguage.ZH) {
            // The values are positional. They are the close, album, scan line, torch and capture
            // content descriptions; then the scan and OCR tab labels, titles and hints; then the
            // loading hint, the crop photo description, the back description, the recognize button
            // text and the no-content message.
            return new RecognizerStrings(
                    "关闭",
                    "相册",
                    "扫描线",
                    "灯光",
                    "拍照",
                    "扫码",
                    "OCR识别",
                    "扫描二维码/条码",
                    "拍照识别文字",
                    "请将条码或二维码对准取景区域",
                    "请将文字内容对准取景区域",
                    "正在初始化相机...",
                    "OCR图片",
                    "返回",
                    "识别",
                    "未识别到内容"
            );
        }
        // English set, with exactly the same positional order as the Chinese set above; adding a
        // field means extending both lists in step.
        return new RecognizerStrings(
                "Close",
                "Album",
                "Scan line",
                "Torch",
                "Capture",
                "Scan",
                "OCR",
                "Scan QR/barcode",
                "Recognize text",
                "Align the barcode or QR code within the frame",
                "Align the text within the frame",
                "Initializing camera...",
                "OCR image",
                "Back",
                "Recognize",
                "No content detected"
        );
    }

    /**
     * Each getter returns the text fixed at construction for the chosen language. There are no
     * setters, so switching language means calling from again.
     */
    public String getCloseContentDescription() {
        return closeContentDescription;
    }

    public String getAlbumContentDescription() {
        return albumContentDescription;
    }

    public String getScanLineContentDescription() {
        return scanLineContentDescription;
    }

    public String getTorchContentDescription() {
        return torchContentDescription;
    }

    public String getCaptureContentDescription() {
        return captureContentDescription;
    }

    /**
     * Scan and OCR values come in pairs; RecognizerUiState picks one of each pair from the active
     * mode.
     */
    public String getScanTabText() {
        return scanTabText;
    }

    public String getOcrTabText() {
        return ocrTabText;
    }

    public String getScanTitleText() {
        return scanTitleText;
    }

    public String getOcrTitleText() {
        return ocrTitleText;
    }

    public String getScanHintText() {
        return scanHintText;
    }

    public String getOcrHintText() {
        return ocrHintText;
    }

    /**
     * RecognizerUiState shows this text in place of either mode hint while loading.
     */
    public String getLoadingHintText() {
        return loadingHintText;
    }

    public String getCropPhotoContentDescription() {
        return cropPhotoContentDescription;
    }

    public String getBackContentDescription() {
        return backContentDescription;
    }

    public String getRecognizeButtonText() {
        return recognizeButtonText;
    }

    /**
     * Text for a recognition that returned no content.
     */
    public String getNoContentDetectedMessage() {
        return noContentDetectedMessage;
    }
}
