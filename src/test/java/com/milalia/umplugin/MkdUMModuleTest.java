/*
 * Drives the MkdUMModule page calls init, trackEvent and enableYm6 through a Page host, and checks
 * the JSON code in each reply along with what reached the analytics SDK classes. The checks depend
 * on their order: the first trackEvent runs before any init, and later init calls are compared
 * with the first successful key.
 */
package com.milalia.umplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.milalia.lock.example.Page;
import com.umeng.analytics.MobclickAgent;
import com.uyumao.sdk.UYMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdUMModuleTest {
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;

    /**
     * Clears earlier replies, makes one call and waits for its first reply, so an answer left over
     * from a previous call is never read as this one's. The reply is cast to JSONObject.
     */
    private JSONObject call(Page host, String method, String json) {
        replies.clear();
        host.call("MkdUMModule", method, JSONObject.parseObject(json), page);
        assertTrue(Page.waitFor(() -> !replies.isEmpty()));
        return (JSONObject) replies.get(0);
    }

    @Test
    public void initTrackAndYm6WithTheirChecks() {
        Page host = Page.open(null);
        // Before any init, trackEvent is answered 1002, and init without an appKey is answered
        // 1001.
        assertEquals(1002, call(host, "trackEvent", "{\"eventId\":\"open\"}").getIntValue("code"));
        assertEquals(1001, call(host, "init", "{\"channel\":\"x\"}").getIntValue("code"));
        JSONObject init = call(host, "init", "{\"appKey\":\"KEY-1\"}");
        assertEquals(0, init.getIntValue("code"));
        assertEquals("MakeID", init.getJSONObject("data").getString("channel"));
        // Repeating the same appKey succeeds with reused set. A different key after a successful
        // init is refused with 1004.
        assertTrue(call(host, "init", "{\"appKey\":\"KEY-1\"}").getJSONObject("data").getBooleanValue("reused"));
        assertEquals(1004, call(host, "init", "{\"appKey\":\"KEY-2\"}").getIntValue("code"));

        JSONObject tracked = call(host, "trackEvent", "{\"eventId\":\"unlock\",\"attributes\":{\"lock\":\"A1\"},\"counter\":3}");
        assertEquals(0, tracked.getIntValue("code"));
        assertEquals("unlock", tracked.getJSONObject("data").getString("eventId"));
        // The newest recorded event shows the attributes map and the counter 3 reached
        // MobclickAgent unchanged.
        MobclickAgent.Event event = MobclickAgent.EVENTS.get(MobclickAgent.EVENTS.size() - 1);
        assertEquals("A1", event.attributes.get("lock"));
        assertEquals(3, event.value);
        assertEquals(1001, call(host, "trackEvent", "{\"label\":\"x\"}").getIntValue("code"));

        assertEquals(0, call(host, "enableYm6", "{\"enable\":true}").getIntValue("code"));
        assertTrue(UYMManager.ym6Enabled);
        // An empty body gets 1001, as trackEvent without eventId did above.
        assertEquals(1001, call(host, "enableYm6", "{}").getIntValue("code"));
    }
}
