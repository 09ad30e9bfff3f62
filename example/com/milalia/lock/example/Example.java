/*
 * The start: launches the program under Robolectric, calls module methods through the host by
 * name as a page would, and prints each callback's payload as JSON.
 * Run: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.milalia.lock.example;

import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.milalia.devices.KeRuiAiTeLock;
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

        KeRuiAiTeLock lock = new KeRuiAiTeLock("A4:C1:38:5E:00:01", "HNTT-0001", 0x1122334455667788L);
        lock.bringIntoRange();
        page.call("MkdKeRuiAiTeModule", "init");
        page.call("MkdKeRuiAiTeModule", "connect", "A4:C1:38:5E:00:01", print("MkdKeRuiAiTeModule.connect"));
        Page.waitFor(lock::isNotifying);
        page.call("MkdKeRuiAiTeModule", "initHnttLock", print("MkdKeRuiAiTeModule.initHnttLock"));
        Page.waitFor(() -> lock.installed && lock.clock != null);
        page.call("MkdKeRuiAiTeModule", "quickUnlockHntt", print("MkdKeRuiAiTeModule.quickUnlockHntt"));
        Page.waitFor(() -> lock.latchOpen);
    }
}
