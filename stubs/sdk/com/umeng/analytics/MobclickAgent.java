/*
 * Stand-in for the UMeng analytics SDK (not served): records each event it receives (id, label,
 * attributes, value) in order; no server.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method ignores its Context argument, and the public EVENTS list has no counterpart in the
 * real UMeng agent.
 */
public class MobclickAgent {
    /** One recorded event. */
    public static final class Event {
        public final String id;
        public final String label;
        public final Map<String, Object> attributes;
        public final int value;

        Event(String id, String label, Map<String, ?> attributes, int value) {
            this.id = id;
            this.label = label;
            this.attributes = attributes == null ? Collections.emptyMap() : new LinkedHashMap<>(attributes);
            this.value = value;
        }
    }

    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public static void onEvent(Context context, String eventId) {
        EVENTS.add(new Event(eventId, null, null, 0));
    }

    public static void onEvent(Context context, String eventId, String label) {
        EVENTS.add(new Event(eventId, label, null, 0));
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> attributes) {
        EVENTS.add(new Event(eventId, null, attributes, 0));
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
        EVENTS.add(new Event(eventId, null, attributes, value));
    }
}
