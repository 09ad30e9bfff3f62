/*
 * Exercises three page modules through a Page host. UniPreviewImg opens a picture in a viewer
 * activity, and UniUMengFactory sets up analytics and sends count and attribute events.
 * UniException records an uncaught thread error and rethrows errors raised from the page. Outcomes
 * are read from the started Intent, the replies list and the analytics SDK classes.
 */
package com.milalia.uni_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.milalia.lock.example.Page;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UniCommonModulesTest {
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;

    @Test
    public void previewOpensTheChosenPictureAndChecksTheList() {
        Page host = Page.open(null);
        JSONArray urls = JSONArray.parseArray("[\"https://img/a.jpg\",\"https://img/b.jpg\"]");
        // Index 1 of the two URLs selects b.jpg, which is handed to the viewer as the data of an
        // ACTION_VIEW intent.
        host.call("UniPreviewImg", "previewImageByIndex", 1, urls, page);
        Intent viewer = shadowOf(host.host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://img/b.jpg", viewer.getDataString());
        host.call("UniPreviewImg", "previewImage", "https://img/a.jpg", urls, page);
        assertEquals("https://img/a.jpg", shadowOf(host.host).getNextStartedActivity().getDataString());
        // With two URLs, index 2 is past the end, and an empty list has nothing to show. Each of
        // these two calls answers with an error text.
        host.call("UniPreviewImg", "previewImageByIndex", 2, urls, page);
        host.call("UniPreviewImg", "previewImage", "x", new JSONArray(), page);
        // The error texts are replies 0 and 1, which shows that the two successful previews above
        // answered nothing.
        assertEquals("index小于0或超过图片数组容量", replies.get(0));
        assertEquals("图片数组为空", replies.get(1));
    }

    @Test
    public void umengFactoryInitAndEvents() {
        Page host = Page.open(null);
        UniUMengFactory.init(RuntimeEnvironment.getApplication(), true, "APPKEY", "store", "1.0", "1", "1");
        assertTrue(UMConfigure.getInitStatus());
        // Besides the init status, init leaves UMCrash with a callback, checked here by its
        // answer.
        assertEquals("App Crash", UMCrash.callback.onCallback());
        // The number given to countEvent reaches MobclickAgent as the event value, here 2.
        host.call("UniUMengFactory", "countEvent", "scan", 2);
        assertEquals(2, MobclickAgent.EVENTS.get(MobclickAgent.EVENTS.size() - 1).value);
        host.call("UniUMengFactory", "objectEvent", "open", com.alibaba.fastjson.JSONObject.parseObject("{\"lock\":\"L1\"}"));
        Map<String, Object> attributes = MobclickAgent.EVENTS.get(MobclickAgent.EVENTS.size() - 1).attributes;
        assertEquals("L1", attributes.get("lock"));
    }

    @Test
    public void crashLogKeepsTheStackOfAnUncaughtError() throws Exception {
        Page host = Page.open(null);
        host.call("UniException", "setUpUniException");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("lock offline");
        });
        worker.start();
        // join returns only after the worker's uncaught-exception handling has run, because Java
        // runs that handler on the dying thread. The log is therefore complete before it is read.
        worker.join();
        // readExcptionDataLast is called with 50, and its result as text must contain the worker's
        // message.
        Object lines = host.call("UniException", "readExcptionDataLast", 50);
        assertTrue(lines.toString().contains("lock offline"));
        try {
            host.call("UniException", "ExceptionThrow", "from page");
            org.junit.Assert.fail("the page call throws");
        } catch (RuntimeException expected) {
            // String.valueOf keeps a null message from failing here with a NullPointerException
            // instead of the assertion.
            assertTrue(String.valueOf(expected.getMessage()).contains("from page"));
        }
    }
}
