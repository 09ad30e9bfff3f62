/*
 * Speaks text aloud through Android TextToSpeech, building a new engine on each call. Once the
 * engine's asynchronous initialisation succeeds, it sets Chinese as the language and applies
 * pitch, rate and audio attributes. It then queues the text and reports completion through the
 * callback. A failed initialisation or an unsupported language is reported as error 500 instead.
 */
package com.milalia.uni_common;

import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;

public class UniSpeak extends UniModule {

    private TextToSpeech textToSpeech = null;


    /**
     * 文本转语音
     */
    @UniJSMethod()
    public void speak(final String contentToSpeak, final float pitch, final float speechRate, final UniJSCallback callback) {
        // Each call stores a new engine in the field; onInit uses its own engine. It is built on the
        // application context rather than the page context.
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = textToSpeech = new TextToSpeech(mUniSDKInstance.getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                final TextToSpeech textToSpeech = engine[0];
                // 判断是否转化成功
                if (status == TextToSpeech.SUCCESS) {
                    //默认设定语言为中文
                    int result = textToSpeech.setLanguage(Locale.CHINA);
                    //设置发音语言、音调、语速
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TextToSpeech", "不支持朗读功能");
                        callback.invokeAndKeepAlive(new ErrorCallbackData(500, "不支持朗读功能"));
                        textToSpeech.shutdown();
                    } else {
                        textToSpeech.setPitch(pitch);         //设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
                        textToSpeech.setSpeechRate(speechRate);    //设定语速 ，1.0正常语速

                        // The speech is marked as alarm usage with enforced audibility.
                        textToSpeech.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                .build());

                        // QUEUE_ADD appends to this engine's queue. The utterance id is the
                        // current time in milliseconds as a string, and no params bundle is
                        // passed.
                        textToSpeech.speak(contentToSpeak, TextToSpeech.QUEUE_ADD, null, System.currentTimeMillis() + "");

                        // The progress listener is attached after the text is queued. Only onDone
                        // reports, sending "成功" each time an utterance finishes; start and error
                        // events send nothing.
                        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String s) {

                            }

                            @Override
                            public void onDone(String s) {
                                callback.invokeAndKeepAlive(new ResultCallbackData("成功"));
                                textToSpeech.shutdown();
                            }

                            @Override
                            public void onError(String s) {
                                textToSpeech.shutdown();

                            }
                        });
                    }
                } else {
                    Log.e("TextToSpeech", "初始化失败" + status);
                    callback.invokeAndKeepAlive(new ErrorCallbackData(500, "初始化失败"));
                    if (textToSpeech != null) {
                        textToSpeech.shutdown();
                    }
                }

            }
        });
    }


}
