/*
 * Walks the LockUtils classic-Bluetooth path against a simulated SPP padlock: search, connect,
 * read device data, then open. Each step waits for its asynchronous callback before the next
 * begins. Replies reach the test only through the registered IDeviceResponseInterface, so it is
 * set before the read and open commands.
 */
package com.ixvodor.ixvodor_lock_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothDeviceModel;
import com.ixvodor.ixvodor_lock_service.Interface.IDeviceResponseInterface;
import com.ixvodor.ixvodor_lock_service.Interface.ISearchInterface;
import com.milalia.devices.SppPadlock;
import com.milalia.lock.LockModulePadlockTest;
import com.milalia.lock.example.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LockUtilsClassicTest {
    private static final String MAC = "00:1B:10:20:30:40";

    @Test
    public void classicSearchConnectReadAndOpen() throws Exception {
        LockModulePadlockTest.newAppStart();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery and connection need the shadow adapter to report itself enabled.
        shadowOf(adapter).setEnabled(true);
        // The last argument is the padlock's open code, sent as raw bytes by doOpenLock further
        // down.
        SppPadlock padlock = new SppPadlock(MAC, "ZNS-SPP", "0F0E0D0C0B0A09080706050403020100", "A1B2C3").bringIntoRange();
        Page host = Page.open(null);

        List<BluetoothDeviceModel> found = new CopyOnWriteArrayList<>();
        LockUtils.doSearchBluetooth(host.host, false, new ISearchInterface() {
            @Override
            public void onSearchBluetoothSuccess(List<BluetoothDeviceModel> list) {
                found.addAll(list);
            }

            @Override
            public void onSearchBluetoothOver(List<BluetoothDeviceModel> list) {
            }

            @Override
            public void onSearchBluetoothFailed(BluetoothErrorType type) {
            }
        });
        // The padlock answers the inquiry only once discovery is running, so the result lands in
        // an active search.
        assertTrue(Page.waitFor(adapter::isDiscovering));
        padlock.answerInquiry();
        assertTrue(Page.waitFor(() -> !found.isEmpty()));
        // Search is stopped before connecting, after at least one device has been found.
        LockUtils.doStopSearch();
        assertEquals(MAC, found.get(0).getBluetoothDevice().getAddress());

        AtomicBoolean connected = new AtomicBoolean();
        // 5000 is the connect timeout; the callback's boolean is stored for the wait below.
        LockUtils.doConnect(host.host, found.get(0), false, 5000, connected::set);
        assertTrue(Page.waitFor(connected::get));

        List<byte[]> replies = new CopyOnWriteArrayList<>();
        LockUtils.setIDeviceResponseInterface(new IDeviceResponseInterface() {
            @Override
            public void ProcessData(byte[] bytes) {
                replies.add(bytes);
            }
        });
        LockUtils.doReadDeviceData();
        assertTrue(Page.waitFor(() -> replies.size() == 1));
        // Only the first five bytes are compared; the read reply begins 0x65.
        assertArrayEquals(new byte[]{0x65, 0, 0, 0, 87}, Arrays.copyOf(replies.get(0), 5));
        // These bytes match the "A1B2C3" code the padlock was created with.
        LockUtils.doOpenLock(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        assertTrue(Page.waitFor(() -> replies.size() == 2));
        // The open reply begins 0x6E with a 1 in its fourth byte, and the padlock's own state
        // confirms the open.
        assertArrayEquals(new byte[]{0x6E, 0, 0, 1, 87}, Arrays.copyOf(replies.get(1), 5));
        assertTrue(padlock.lock.open);
        // Disconnects so the connection does not outlive the test.
        LockUtils.doDisConnected();
    }
}
