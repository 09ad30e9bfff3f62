/*
 * Stand-in for the phone's text-to-speech engine, over Robolectric's ShadowTextToSpeech: it
 * finishes the engine's start with a status and knows the languages it has data for; Robolectric
 * reports each queued utterance as spoken.
 */
package com.milalia.devices;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

public final class SpeechEngine {
    private SpeechEngine() {
    }

    /** The engine has voice data for these languages. */
    public static void install(Locale... languages) {
        for (Locale language : languages) {
            ShadowTextToSpeech.addLanguageAvailability(language);
        }
    }

    /** The newest engine finishes starting with this status; returns what it then spoke. */
    public static String start(int status) {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        ShadowLooper.idleMainLooper();
        return engine.getLastSpokenText();
    }
}
