/*
 * The start: launches the program under Robolectric, calls module methods through the host by
 * name as a page would, and prints each callback's payload as JSON.
 * Run: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.milalia.lock.example;

import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.milalia.devices.SpeechEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private static Consumer<Object> print(String call) {
        return payload -> System.out.println(call + " -> " + JSON.toJSONString(payload));
    }

    @Test
    public void run() {
        Page page = Page.open(null);

        SpeechEngine.install(Locale.CHINA);
        page.call("UniSpeak", "speak", "欢迎使用智能锁", 1.0, 1.0, print("UniSpeak.speak"));
        System.out.println("engine says: " + SpeechEngine.start(TextToSpeech.SUCCESS));
    }
}
