/*
 * Tests BleCardModule with a simulated BLE NFC reader. Setup turns Bluetooth on, brings the reader
 * into range, hosts BleNfcDeviceService and requires initSdk to answer 200. It then registers two
 * lasting callbacks: cards receives card-search events and links receives connection events.
 * answer appends a fresh reply consumer to each call's arguments and returns the last reply, while
 * the two callback lists keep growing across a test. All three lists are copy-on-write, so the
 * waits can scan them while callbacks append.
 */
package com.milalia.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.dk.bleNfc.BleNfcDeviceService;
import com.milalia.devices.BleNfcReader;
import com.milalia.devices.NfcLockTag;
import com.milalia.lock.example.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BleCardModuleTest {
    private static final String MODULE = "BleCardModule";
    private static final String MAC = "F0:11:22:33:44:66";
    private static final byte[] UID = {(byte) 0xE0, 0x04, 0x01, 0x50, 0x11, 0x22, 0x33, 0x44};
    private final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    private final List<JSONObject> cards = new CopyOnWriteArrayList<>();
    private final List<JSONObject> links = new CopyOnWriteArrayList<>();
    private Page host;
    private BleNfcReader reader;

    private static Consumer<Object> into(List<JSONObject> list) {
        // Every reply this module sends is taken to be a JSONObject; any other type fails the
        // cast.
        return reply -> list.add((JSONObject) reply);
    }

    @Before
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new BleNfcReader(MAC, "BLE_NFC_01");
        reader.bringIntoRange();
        Page.hostService(BleNfcDeviceService.class);
        host = Page.open(null);
        assertEquals(200, answer("initSdk").getIntValue("code"));
        host.call(MODULE, "setSearchCardCallback", into(cards));
        host.call(MODULE, "setBleCardConnectCallback", into(links));
    }

    private JSONObject answer(String method, Object... args) {
        replies.clear();
        // copyOf grows the array by one slot, which receives the reply consumer as the last
        // argument.
        Object[] withPage = java.util.Arrays.copyOf(args, args.length + 1);
        withPage[args.length] = into(replies);
        host.call(MODULE, method, withPage);
        assertTrue(method + " answers", Page.waitFor(() -> !replies.isEmpty()));
        // Calls that answer more than once, such as a search, are judged by their newest reply.
        return replies.get(replies.size() - 1);
    }

    private void connect() {
        assertEquals(200, answer("connectBleCard", MAC).getIntValue("code"));
        // The link callback, not the call's reply, confirms the connection with code 200.
        assertTrue(Page.waitFor(() -> !links.isEmpty()));
        assertEquals(200, links.get(0).getIntValue("code"));
    }

    @Test
    public void searchConnectFindTheCardReadAndOpen() {
        JSONObject found = answer("searchBleCard");
        assertEquals(MAC, found.getString("tag"));
        assertEquals("BLE_NFC_01", found.getString("message"));
        host.call(MODULE, "stopSearchBleCard");
        // stopSearchBleCard is given no consumer; the search's consumer receives STOP_SEARCH as
        // its newest reply.
        assertTrue(Page.waitFor(() -> "STOP_SEARCH".equals(replies.get(replies.size() - 1).getString("message"))));

        connect();
        NfcLockTag card = new NfcLockTag("LK01A00000000001", "A1B2C3D4", true, UID);
        reader.place(card);
        // Placing a card yields at least two events: code 222 first, then one with the serial as
        // tag and the UID bytes in order as the hex message.
        assertTrue(Page.waitFor(() -> cards.size() >= 2));
        assertEquals(222, cards.get(0).getIntValue("code"));
        assertEquals("LK01A00000000001", cards.get(1).getString("tag"));
        assertEquals("E004015011223344", cards.get(1).getString("message"));
        assertTrue(reader.beeps > 0);

        assertEquals(3, answer("blePower").getIntValue("power"));
        JSONObject status = answer("lockStatus");
        // 3110 goes with the closed state named in the message; after the open, the status becomes
        // 3100.
        assertEquals(3110, status.getIntValue("status"));
        assertTrue(status.getString("message").startsWith("关闭#NFC电量:"));
        assertEquals("V1.3", answer("version").getString("message"));
        assertEquals(200, answer("open", "A1B2C3D4").getIntValue("code"));
        assertTrue(card.open);
        assertEquals(3100, answer("lockStatus").getIntValue("status"));

        host.call(MODULE, "disconnectBle");
        assertTrue(Page.waitFor(() -> links.size() == 2));
        // Disconnecting adds a second link event, with code 500.
        assertEquals(500, links.get(1).getIntValue("code"));

        // After the first reader is dropped, a second reader at a new address connects and finds
        // the same card, giving a second event with its serial.
        BleNfcReader second = new BleNfcReader("F0:11:22:33:44:77", "BLE_NFC_02");
        second.bringIntoRange();
        assertEquals(200, answer("connectBleCard", "F0:11:22:33:44:77").getIntValue("code"));
        second.place(card);
        assertTrue(Page.waitFor(() -> cards.stream().filter(c -> "LK01A00000000001".equals(c.getString("tag"))).count() == 2));
    }

    @Test
    public void wrongPasswordNoCardAndNoReader() {
        // Before any connection, power and open both answer BLE_NOT_CONNECT.
        assertEquals("BLE_NOT_CONNECT", answer("blePower").getString("message"));
        assertEquals("BLE_NOT_CONNECT", answer("open", "A1B2C3D4").getString("message"));
        connect();
        // Connecting again to the connected reader answers DEVICE_IS_CONNECTED; with no card
        // placed, the status read answers NFC_NOT_CONNECT.
        assertEquals("DEVICE_IS_CONNECTED", answer("connectBleCard", MAC).getString("message"));
        assertEquals("NFC_NOT_CONNECT", answer("lockStatus").getString("message"));

        NfcLockTag card = new NfcLockTag("LK01A00000000002", "A1B2C3D4", true, UID);
        reader.place(card);
        assertTrue(Page.waitFor(() -> cards.size() >= 2));
        // A wrong password answers "密码错误" and the card stays shut.
        assertEquals("密码错误", answer("open", "00000000").getString("message"));
        assertFalse(card.open);
        host.call(MODULE, "disconnectBle");
    }
}
