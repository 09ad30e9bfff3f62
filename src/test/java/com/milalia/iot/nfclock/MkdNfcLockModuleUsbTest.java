/*
 * Runs MkdNfcLockModule over a USB lock. Setup hosts USBIoService, calls initWithAppID, forces the
 * passed-licence state and registers a USB event listener. It then selects transport mode 3 and
 * waits until the manager holds an MkdUsbLockImpl. The simulated UsbFrameLock is only created in
 * setup; the test plugs it in itself. Attach and detach are checked by matching the msg text of
 * events in usbEvents, not from call replies.
 */
package com.milalia.iot.nfclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.UsbFrameLock;
import com.milalia.lock.example.Page;
import com.milalia.lock_2.base.impl.MkdUsbLockImpl;
import com.milalia.lock_2.lock.usb.usb.USBIoService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdNfcLockModuleUsbTest {
    private static final String MODULE = ModulePages.MODULE;
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    private final List<Object> usbEvents = new ArrayList<>();
    private Page host;
    private UsbFrameLock usb;

    @Before
    public void start() throws Exception {
        host = Page.open(null);
        Page.hostService(USBIoService.class);
        // The licence check refuses every key, so licencePassed runs afterwards to set the passed
        // state anyway.
        host.call(MODULE, "initWithAppID", "app", "secret", page);
        ModulePages.licencePassed();
        host.call(MODULE, "setUSBRunningListener", (Consumer<Object>) usbEvents::add);
        ModulePages.chooseTransport(host, 3, MkdUsbLockImpl.class);
        usb = new UsbFrameLock("UL01A000000001", "A1B2C3D4");
    }


    private boolean usbSaid(String msg) {
        // True once any USB event so far carries exactly this msg; the events are never cleared.
        return usbEvents.stream().anyMatch(e -> msg.equals(ModulePages.json(e).getString("msg")));
    }

    private JSONObject call(String method, Object... args) {
        return ModulePages.call(host, replies, method, args);
    }

    @Test
    public void usbLockAttachesOpensClosesAndDetaches() {
        usb.plugIn();
        assertTrue(Page.waitFor(() -> usbSaid("USB已连接") && usbSaid("传输数据已连接")));
        assertEquals("UL01A000000001", call("readLockBasicInfoSuccess", page).getJSONObject("data").getString("sn"));
        // Over USB, a wrong password ends with code 7; the same page consumer takes both progress
        // and final replies, so the last reply is the final one.
        assertEquals(7, call("unlockWithSecretKey", "0BADBEEF", "", page, page).getIntValue("code"));
        assertEquals(0, call("unlockWithSecretKey", "A1B2C3D4", "", page, page).getIntValue("code"));
        assertTrue(usb.lock.open);
        // After the open, the status read reports lockStatus "1".
        assertEquals("1", call("readStatusAndElectricity", page).getJSONObject("data").getString("lockStatus"));
        assertEquals(0, call("lockWithSecretKey", "A1B2C3D4", "", page, page).getIntValue("code"));
        assertFalse(usb.lock.open);
        usb.pullOut();
        assertTrue(Page.waitFor(() -> usbSaid("USB已断开")));
    }
}
