/*
 * Drives MkdNfcLockModule through a Bluetooth card reader rather than a directly tapped tag. Setup
 * forces the passed-licence state and turns the shadow Bluetooth adapter on. It brings a simulated
 * reader into range, selects transport mode 1 and waits until the manager holds a new
 * MkdReaderLockImpl. It then connects and waits for the reader to start notifying. Each test
 * places a simulated lock tag on the reader, learns of it through the search-card listener, then
 * calls module methods through ModulePages.call, which returns the last reply. Teardown releases
 * the module's connections and the shared BLE instance, so the next test starts unconnected.
 */
package com.milalia.iot.nfclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.BleCardReader;
import com.milalia.devices.NfcLockTag;
import com.milalia.lock.example.Page;
import com.milalia.lock_2.base.impl.MkdReaderLockImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdNfcLockModuleReaderTest {
    private static final String MODULE = ModulePages.MODULE;
    private static final String READER = "D0:11:22:33:55:01";
    private static final String PASSWORD = "A1B2C3D4";
    private static final String SECRET = "00112233445566778899AABBCCDDEEFF";
    private final List<Object> replies = new ArrayList<>();
    /**
     * Collects every reply the module sends; ModulePages.call clears it before each call and reads
     * its newest entry.
     */
    private final Consumer<Object> page = replies::add;
    /**
     * Progress updates from unlock and lock calls are dropped; only the final reply is checked.
     */
    private final Consumer<Object> progress = p -> { };
    private Page host;
    private BleCardReader reader;

    @Before
    public void start() throws Exception {
        host = Page.open(null);
        ModulePages.licencePassed();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new BleCardReader(READER, "MKD-RW-01");
        reader.bringIntoRange();
        ModulePages.chooseTransport(host, 1, MkdReaderLockImpl.class);
        assertEquals("连接成功", call("connectDevice", READER, page).getString("msg"));
        // Later calls depend on reader notifications, so setup does not return until the reader
        // reports it is notifying.
        assertTrue(Page.waitFor(reader::isNotifying));
    }

    @After
    public void release() {
        ModulePages.release(host);
    }


    private JSONObject call(String method, Object... args) {
        return ModulePages.call(host, replies, method, args);
    }

    @Test
    public void readerStatusAndCardSearch() {
        JSONObject status = call("queryBleReaderWriterStatus", page).getJSONObject("data");
        assertEquals("3900", status.getString("rwPowerMV"));
        assertEquals("V2.1", status.getString("rwSW"));
        List<Object> cards = new ArrayList<>();
        host.call(MODULE, "addReceiveRWSearchCardListener", (Consumer<Object>) cards::add);
        NfcLockTag card = new NfcLockTag("PL56N00000000009", PASSWORD, true, new byte[]{(byte) 0xE0, 4, 1, 0x50, 9, 8, 7, 6});
        reader.place(card);
        // The listener can fire several times; the wait passes once any event reports hasCard "1",
        // and the protocol is then read from the newest event.
        assertTrue(Page.waitFor(() -> cards.stream().anyMatch(c -> "1".equals(ModulePages.json(c).getJSONObject("data").getString("hasCard")))));
        assertEquals("ISO15693", ModulePages.json(cards.get(cards.size() - 1)).getJSONObject("data").getString("protocol"));
        cards.clear();
        // The card is an NfcV tag and was read as ISO15693; after switching to protocol 1, the
        // next search reports ISO14443A with no card, which shows the switch reached the reader.
        host.call(MODULE, "setNfcProtocolEnum", 1);
        assertTrue(Page.waitFor(() -> cards.stream().map(c -> ModulePages.json(c).getJSONObject("data"))
                .anyMatch(d -> "0".equals(d.getString("hasCard")) && "ISO14443A".equals(d.getString("protocol")))));
        // Sets the protocol back to 0, the value under which the card was found above.
        host.call(MODULE, "setNfcProtocolEnum", 0);
    }

    @Test
    public void lockCardOpensAndClosesThroughTheReader() {
        // Mode 1 is the mode the direct-tag tests read back as AES128, so unlocking needs both
        // PASSWORD and SECRET.
        NfcLockTag card = new NfcLockTag("PL56N00000000009", PASSWORD, true, new byte[]{(byte) 0xE0, 4, 1, 0x50, 9, 8, 7, 6}).secured(1, SECRET);
        List<Object> cards = new ArrayList<>();
        host.call(MODULE, "addReceiveRWSearchCardListener", (Consumer<Object>) cards::add);
        reader.place(card);
        // Any search event is enough to know the card is on the reader before the basic-info read.
        assertTrue(Page.waitFor(() -> !cards.isEmpty()));
        assertTrue(call("readLockBasicInfoSuccess", page).getJSONObject("data").getString("sn").startsWith("PL56N"));
        assertEquals(0, call("unlockWithSecretKey", PASSWORD, SECRET, page, progress).getIntValue("code"));
        assertTrue(card.open);
        assertEquals("0", call("readStatusAndElectricity", page).getJSONObject("data").getString("lockStatus"));
        assertEquals(0, call("lockWithSecretKey", PASSWORD, SECRET, page, progress).getIntValue("code"));
        assertFalse(card.open);
        assertEquals("V1.3", call("readFWVersion", page).getJSONObject("data").getString("version"));
    }
}
