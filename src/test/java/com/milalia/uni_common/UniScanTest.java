/*
 * Drives the two UniScan screens end to end. scanZXing opens a scanner activity, while hwScan
 * opens a dark activity that in turn starts the ScanKit screen. PhoneCamera supplies the preview
 * and the code it shows. Results travel back up the started activities through returnResult until
 * the host answers the page.
 */
package com.milalia.uni_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.milalia.devices.PhoneCamera;
import com.milalia.lock.example.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UniScanTest {
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    private Page host;

    @Before
    public void start() {
        // Camera and storage permissions are granted and the camera installed before each test,
        // ahead of opening the Page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhoneCamera.install();
        host = Page.open(null);
    }

    @Test
    public void zxingScreenReadsTheCodeTheCameraSees() {
        host.call("UniScan", "scanZXing", page);
        Activity scanner = host.openStarted();
        // Calls surfacesReady again on each poll until the scanner is watching the camera.
        assertTrue(Page.waitFor(() -> {
            PhoneCamera.surfacesReady(scanner);
            return PhoneCamera.isWatched();
        }));
        // The code is shown again on each poll, for up to 5000 ms, until the scanner has read it
        // and is finishing.
        assertTrue(Page.waitFor(() -> {
            PhoneCamera.show("LOCK-QR-0001");
            return scanner.isFinishing();
        }, 5000));
        host.returnResult(scanner);
        assertEquals("LOCK-QR-0001", replies.get(0));
    }

    @Test
    public void scanKitScreenReturnsTheCodeAndACancelReturnsNothing() {
        host.call("UniScan", "hwScan", page);
        Activity dark = host.openStarted();
        Activity scanKit = Page.openStartedBy(dark);
        assertTrue(Page.waitFor(PhoneCamera::isWatched));
        PhoneCamera.show("https://lock.example/42");
        assertTrue(scanKit.isFinishing());
        // Results go back one level at a time: ScanKit returns to the dark activity, which then
        // finishes, and the dark activity returns to the host, which answers the page.
        Page.returnResult(dark, scanKit);
        assertTrue(dark.isFinishing());
        host.returnResult(dark);
        assertEquals("https://lock.example/42", replies.get(0));

        host.call("UniScan", "hwScan", page);
        Activity dark2 = host.openStarted();
        Activity scanKit2 = Page.openStartedBy(dark2);
        // Backing out of ScanKit passes results up the same chain, but the page gets no second
        // reply.
        scanKit2.onBackPressed();
        Page.returnResult(dark2, scanKit2);
        host.returnResult(dark2);
        assertEquals(1, replies.size());
    }
}
