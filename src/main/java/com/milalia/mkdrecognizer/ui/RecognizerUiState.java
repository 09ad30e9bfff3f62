/*
 * Builds an immutable snapshot of what the recognizer screen shows from the display language,
 * active mode, loading flag and torch flags. Text comes from RecognizerStrings and the flags are
 * derived in from, so a view can bind each getter directly. A new snapshot is built whenever any
 * input changes.
 */
package com.milalia.mkdrecognizer.ui;

import com.milalia.mkdrecognizer.model.RecognizerOptions;

public class RecognizerUiState {
    private static final String TORCH_HINT_ON = "";
    private static final String TORCH_HINT_OFF = "";

    private final String titleText;
    private final String hintText;
    private final String torchHintText;
    private final boolean hintVisible;
    private final boolean scanTabSelected;
    private final boolean ocrTabSelected;
    /**
     * torchEnabled means the torch control is usable; torchActivated can only be true when
     * torchEnabled is.
     */
    private final boolean torchEnabled;
    private final boolean torchActivated;

    private RecognizerUiState(String titleText,
                              String hintText,
                              String torchHintText,
                              boolean hintVisible,
                              boolean scanTabSelected,
                              boolean ocrTabSelected,
                              boolean torchEnabled,
                              boolean torchActivated) {
        this.titleText = titleText;
        this.hintText = hintText;
        this.torchHintText = torchHintText;
        this.hintVisible = hintVisible;
        this.scanTabSelected = scanTabSelected;
        this.ocrTabSelected = ocrTabSelected;
        this.torchEnabled = torchEnabled;
        this.torchActivated = torchActivated;
    }

    /**
     * A null activeMode throws. Any mode other than SCAN gets the OCR title and hint. While
     * loading, the hint shows the loading text and the torch is both disabled and reported off.
     */
    public static RecognizerUiState from(RecognizerOptions.DisplayLanguage displayLanguage,
                                         RecognizerOptions.ActiveMode activeMode,
                                         boolean loading,
                                         boolean torchAvailable,
                                         boolean torchOn) {
        if (activeMode == null) {
            throw new IllegalArgumentException("activeMode must not be null");
        }
        RecognizerStrings strings = RecognizerStrings.from(displayLanguage);
        boolean scanSelected = activeMode == RecognizerOptions.ActiveMode.SCAN;
        boolean ocrSelected = activeMode == RecognizerOptions.ActiveMode.OCR;
        String titleText = scanSelected ? strings.getScanTitleText() : strings.getOcrTitleText();
        // The loading hint takes priority over both mode hints.
        String hintText = loading ? strings.getLoadingHintText()
                : (scanSelected ? strings.getScanHintText() : strings.getOcrHintText());
        // Example: when not loading, with the torch available and on, enabled and activated are
        // both true; the same inputs while loading give false for both.
        boolean torchEnabled = !loading && torchAvailable;
        boolean torchActivated = torchEnabled && torchOn;
        // hintVisible is always true: the hint shows the loading text while loading and the
        // mode hint otherwise.
        return new RecognizerUiState(
                titleText,
                hintText,
                TORCH_HINT_OFF,
                true,
                scanSelected,
                ocrSelected,
                torchEnabled,
                torchActivated
        );
    }

    public String getTitleText() {
        return titleText;
    }

    public String getHintText() {
        return hintText;
    }

    public String getTorchHintText() {
        return torchHintText;
    }

    public boolean isHintVisible() {
        return hintVisible;
    }

    public boolean isScanTabSelected() {
        return scanTabSelected;
    }

    public boolean isOcrTabSelected() {
        return ocrTabSelected;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    public boolean isTorchActivated() {
        return torchActivated;
    }
}
