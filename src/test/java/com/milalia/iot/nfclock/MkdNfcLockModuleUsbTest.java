package com.milalia.iot.nfclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.UsbFrameLock;
import com.milalia.lock.example.Page;
import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.base.impl.MkdUsbLockImpl;
import com.milalia.lock_2.lock.usb.usb.USBIoService;
import com.milalia.lock_2.util.ContextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdNfcLockModuleUsbTest {
    private static final String MODULE = "MkdNfcLockModule";
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    private final List<Object> usbEvents = new ArrayList<>();
    private Page host;
    private UsbFrameLock usb;

    @Before
    public void start() throws Exception {
        host = Page.open(null);
        Page.hostService(USBIoService.class);
        host.call(MODULE, "initWithAppID", "app", "secret", page);
        Field init = MkdLockManagerNewer.class.getDeclaredField("isInit");
        init.setAccessible(true);
        init.set(MkdLockManagerNewer.getInstance(), true);
        ContextUtils.init(RuntimeEnvironment.getApplication());
        host.call(MODULE, "setUSBRunningListener", (Consumer<Object>) usbEvents::add);
        host.call(MODULE, "setMkdNfcOperationModeEnum", 3);
        Field lockField = MkdLockManagerNewer.class.getDeclaredField("mKdBaseLock");
        lockField.setAccessible(true);
        assertTrue(Page.waitFor(() -> {
            try {
                return lockField.get(MkdLockManagerNewer.getInstance()) instanceof MkdUsbLockImpl;
            } catch (IllegalAccessException e) {
                return false;
            }
        }));
        usb = new UsbFrameLock("UL01A000000001", "A1B2C3D4");
    }

    private static JSONObject json(Object reply) {
        return reply instanceof String ? JSON.parseObject((String) reply) : (JSONObject) reply;
    }

    private boolean usbSaid(String msg) {
        return usbEvents.stream().anyMatch(e -> msg.equals(json(e).getString("msg")));
    }

    private JSONObject call(String method, Object... args) {
        replies.clear();
        host.call(MODULE, method, args);
        assertTrue(method + " answers", Page.waitFor(() -> !replies.isEmpty()));
        return json(replies.get(replies.size() - 1));
    }

    @Test
    public void usbLockAttachesOpensClosesAndDetaches() {
        usb.plugIn();
        assertTrue(Page.waitFor(() -> usbSaid("USB已连接") && usbSaid("传输数据已连接")));
        assertEquals("UL01A000000001", call("readLockBasicInfoSuccess", page).getJSONObject("data").getString("sn"));
        assertEquals(7, call("unlockWithSecretKey", "0BADBEEF", "", page, page).getIntValue("code"));
        assertEquals(0, call("unlockWithSecretKey", "A1B2C3D4", "", page, page).getIntValue("code"));
        assertTrue(usb.lock.open);
        assertEquals("1", call("readStatusAndElectricity", page).getJSONObject("data").getString("lockStatus"));
        assertEquals(0, call("lockWithSecretKey", "A1B2C3D4", "", page, page).getIntValue("code"));
        assertFalse(usb.lock.open);
        usb.pullOut();
        assertTrue(Page.waitFor(() -> usbSaid("USB已断开")));
    }
}
