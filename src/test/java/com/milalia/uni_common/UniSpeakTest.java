/*
 * Checks UniSpeak.speak: the text goes to the speech engine and the page gets exactly one reply.
 * The reply is code 200 once the engine has started and spoken. It is code 500 with a message when
 * the engine fails to start or has no voice for the language. SpeechEngine.start reports the
 * engine's startup status and returns what was spoken.
 */
package com.milalia.uni_common;

import static org.junit.Assert.assertEquals;

import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.SpeechEngine;
import com.milalia.lock.example.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UniSpeakTest {
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;

    /**
     * Each call opens its own Page, and its reply lands in the shared replies list.
     */
    private void speak(String text) {
        Page.open(null).call("UniSpeak", "speak", text, 1.2, 0.8, page);
    }

    @Test
    public void speaksTheSentenceAndAnswersWhenDone() {
        SpeechEngine.install(Locale.CHINA);
        speak("开锁成功");
        assertEquals("开锁成功", SpeechEngine.start(TextToSpeech.SUCCESS));
        assertEquals(1, replies.size());
        JSONObject reply = (JSONObject) replies.get(0);
        assertEquals(200, reply.getIntValue("code"));
        assertEquals("成功", reply.getString("data"));
    }

    @Test
    public void failedEngineStartIsError500() {
        speak("开锁成功");
        SpeechEngine.start(TextToSpeech.ERROR);
        assertEquals(500, ((JSONObject) replies.get(0)).getIntValue("code"));
        assertEquals("初始化失败", ((JSONObject) replies.get(0)).getString("msg"));
    }

    @Test
    public void languageWithoutVoiceDataIsError500() {
        speak("开锁成功");
        // With no install call, the start succeeds yet nothing is spoken, so start returns null
        // and the page gets 500.
        assertEquals(null, SpeechEngine.start(TextToSpeech.SUCCESS));
        assertEquals(500, ((JSONObject) replies.get(0)).getIntValue("code"));
        assertEquals("不支持朗读功能", ((JSONObject) replies.get(0)).getString("msg"));
    }
}
