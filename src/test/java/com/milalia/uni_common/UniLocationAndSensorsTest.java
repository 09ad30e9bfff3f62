/*
 * Checks the UniGDLocation and UniBDLocation page modules against positions injected with
 * PhoneLocation. It also checks UniGDLocation's compass and barometer against readings injected
 * with PhoneSensors. Each test opens a fresh Page in start, and calls setUpUniLocation before any
 * location call. GD listeners are given a tag, and closeLocation stops them by that tag. Replies
 * are JSONObjects: data holds the result, and code reports a refusal.
 */
package com.milalia.uni_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.PhoneLocation;
import com.milalia.devices.PhoneSensors;
import com.milalia.lock.example.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UniLocationAndSensorsTest {
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    private Page host;

    @Before
    public void start() {
        host = Page.open(null);
    }

    /**
     * Both the runtime permissions and an enabled GPS provider are needed;
     * locationNeedsPermissionAndGps shows that each one alone is refused with 533.
     */
    private void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PhoneLocation.gps(true);
    }

    /**
     * Waits for at least one reply and returns the newest, so continuous listeners are read at
     * their latest fix.
     */
    private JSONObject lastReply() {
        assertTrue(Page.waitFor(() -> !replies.isEmpty()));
        return (JSONObject) replies.get(replies.size() - 1);
    }

    @Test
    public void amapLocationFollowsTheDeviceUntilClosed() {
        allowLocation();
        // setUpUniLocation answers true as the call's return value, not through a callback.
        assertEquals(true, host.call("UniGDLocation", "setUpUniLocation", "com.milalia.lock", "key"));
        host.call("UniGDLocation", "locationWithListener", page, false, 1000, 1, "map");
        PhoneLocation.fix(31.2304, 121.4737, 12.0);
        JSONObject fix = lastReply().getJSONObject("data");
        assertEquals(31.2304, fix.getDoubleValue("lat"), 1e-9);
        assertEquals(121.4737, fix.getDoubleValue("lon"), 1e-9);
        // Runs two seconds of simulated main-looper time before the second fix, so that fix
        // arrives more than the 1000 passed above after the first.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        PhoneLocation.fix(31.2404, 121.4737, 12.0);
        // Polls until the newest reply carries the second latitude, as a listener that follows the
        // device should.
        assertTrue(Page.waitFor(() -> lastReply().getJSONObject("data").getDoubleValue("lat") == 31.2404));
        host.call("UniGDLocation", "closeLocation", "map");
        int count = replies.size();
        // After closeLocation this fix must not be reported. The 300 ms wait is expected to time
        // out, so its result is ignored and the reply count is checked instead.
        PhoneLocation.fix(30.0, 120.0, 0);
        Page.waitFor(() -> replies.size() > count, 300);
        assertEquals(count, replies.size());
    }

    @Test
    public void locationNeedsPermissionAndGps() {
        host.call("UniGDLocation", "setUpUniLocation", "com.milalia.lock", "key");
        host.call("UniGDLocation", "locationWithListener", page, true, 0, 0, "a");
        // Without location permission, the start is refused with code 533.
        assertEquals(533, lastReply().getIntValue("code"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PhoneLocation.gps(false);
        // Cleared so that lastReply can only see the answer to the next call.
        replies.clear();
        host.call("UniGDLocation", "locationWithListener", page, true, 0, 0, "b");
        assertEquals(533, lastReply().getIntValue("code"));
        PhoneLocation.gps(true);
        List<Object> retried = new ArrayList<>();
        // A new reply list under the reused tag b shows that a tag refused while GPS was off can
        // start a listener once GPS is on.
        host.call("UniGDLocation", "locationWithListener", (Consumer<Object>) retried::add, true, 0, 0, "b");
        PhoneLocation.fix(31.2304, 121.4737, 12.0);
        assertTrue(Page.waitFor(() -> !retried.isEmpty()));
    }

    @Test
    public void baiduLocationContinuousSingleAndBadCoordinateType() {
        allowLocation();
        host.call("UniBDLocation", "setUpUniLocation", "com.milalia.lock", "key");
        host.call("UniBDLocation", "locationWithListener", page, "bd09x", 2000);
        // bd09x is answered 534 and gives no fix, while bd09ll below is accepted.
        assertEquals(534, lastReply().getIntValue("code"));
        replies.clear();
        host.call("UniBDLocation", "locationSingle", page, "bd09ll");
        PhoneLocation.fix(39.9042, 116.4074, 44.0);
        assertEquals(39.9042, lastReply().getJSONObject("data").getDoubleValue("lat"), 1e-9);
        host.call("UniBDLocation", "closeLocation");
    }

    @Test
    public void compassAndBarometer() {
        PhoneSensors.install();
        host.call("UniGDLocation", "setUpUniLocation", "com.milalia.lock", "key");
        host.call("UniGDLocation", "requestOrientation", page);
        // The phone lies flat, with gravity on z and the field's horizontal part on +y, so the
        // heading derived from these two readings is 0, within 0.5.
        PhoneSensors.report(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        PhoneSensors.report(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f);
        assertEquals(0.0, lastReply().getDoubleValue("data"), 0.5);
        host.call("UniGDLocation", "stopRequestOrientation");
        replies.clear();
        host.call("UniGDLocation", "getHeight", page);
        // At 1013.25 hPa the height is about 0, and sPV carries the pressure as text.
        PhoneSensors.report(Sensor.TYPE_PRESSURE, 1013.25f);
        JSONObject height = lastReply().getJSONObject("data");
        assertEquals(0.0, Double.parseDouble(height.getString("height")), 1.0);
        assertEquals("1013.25", height.getString("sPV"));
        PhoneSensors.report(Sensor.TYPE_PRESSURE, 500f);
        // The expected 5575.3 matches the standard-atmosphere formula 44330 × (1 − (p /
        // 1013.25)^(1/5.255)), which at p = 500 gives about 5575.
        assertEquals(5575.3, Double.parseDouble(lastReply().getJSONObject("data").getString("height")), 1.0);
        host.call("UniGDLocation", "stopGetHeight");
    }
}
