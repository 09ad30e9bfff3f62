/*
 * Tests UniTakePhoto's three routes to a picture file. takePhotoCustom uses its own camera screen
 * and confirm dialog, takePhoto goes through PictureSelector and the system camera app, and
 * addTextMarker works on an existing file. Each route answers the page with a file path, and
 * marked files land in a Mark folder. Every takePhoto test calls notAFastDoubleClick first.
 */
package com.milalia.uni_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.milalia.devices.PhoneCamera;
import com.milalia.lock.example.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UniTakePhotoTest {
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;

    /** PictureSelector ignores a call within 600 ms of its last one, even from an earlier test. */
    private static void notAFastDoubleClick() {
        try {
            // Clearing the library's private static lastClickTime makes the next call look long
            // after the last one. If the field is missing, the test fails here rather than having
            // the call silently ignored.
            java.lang.reflect.Field last = com.luck.picture.lib.utils.DoubleUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Then one second of main-looper time is run, so work queued by earlier calls is finished.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void customCameraScreenWithOverlayReturnsTheConfirmedPicture() {
        Page host = Page.open(null);
        host.call("UniTakePhoto", "takePhotoCustom", "GPON_OUTSIDE", page);
        Activity screen = host.openStarted();
        View cameraView = screen.findViewById(com.milalia.lock.R.id.camera_view);
        assertNotNull(cameraView);
        // A 64×48 JPEG is delivered to the camera view as a shot picture, which brings up the
        // confirm dialog.
        PhoneCamera.deliverPicture(cameraView, PhoneCamera.jpeg(64, 48), 64, 48);
        assertTrue(Page.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Pressing ok makes the screen answer the saved path, expected in a customePhoto folder,
        // and finish.
        confirm.findViewById(com.milalia.lock.R.id.ok).performClick();
        assertTrue(Page.waitFor(() -> !replies.isEmpty()));
        File photo = new File((String) replies.get(0));
        assertTrue(photo.exists());
        assertTrue(photo.getParent().endsWith("customePhoto"));
        assertTrue(screen.isFinishing());
    }

    /** takePhoto through PictureSelector with the given mark; the camera app shoots; the page's answer. */
    private Object photoWithMark(String mark) {
        Page host = Page.open(null);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhoneCamera.installCameraApp();
        notAFastDoubleClick();
        // The dark activity started by takePhoto launches the camera app, and that Intent is the
        // next one it started.
        host.call("UniTakePhoto", "takePhoto", 100, mark, page);
        Activity dark = host.openStarted();
        android.content.Intent camera = org.robolectric.Shadows.shadowOf(dark).getNextStartedActivity();
        // A 1600×1200 picture is written where the camera intent asks, then RESULT_OK is delivered
        // to the dark activity as a camera app would.
        PhoneCamera.shootInto(camera, 1600, 1200);
        org.robolectric.Shadows.shadowOf(dark).receiveResult(camera, Activity.RESULT_OK, new android.content.Intent());
        assertTrue(Page.waitFor(() -> !replies.isEmpty()));
        return replies.get(0);
    }

    @Test
    public void pictureSelectorPhotoIsCompressedAndMarked() {
        // A non-empty mark makes the answered file a marked copy in the Mark folder.
        File marked = new File((String) photoWithMark("GPON-01"));
        assertTrue(marked.exists());
        assertEquals("Mark", marked.getParentFile().getName());
    }

    @Test
    public void pictureSelectorPhotoWithoutMarkAnswersTheCompressedFile() {
        // With an empty mark the answer is still a path, to the compressed picture.
        Object compressed = photoWithMark("");
        assertNotNull(compressed);
        assertTrue(new File((String) compressed).exists());
    }

    @Test
    public void cancelledCameraAnswersNothing() {
        Page host = Page.open(null);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        PhoneCamera.installCameraApp();
        notAFastDoubleClick();
        host.call("UniTakePhoto", "takePhoto", 100, "", page);
        Activity dark = host.openStarted();
        android.content.Intent camera = org.robolectric.Shadows.shadowOf(dark).getNextStartedActivity();
        // A cancelled camera makes the dark activity finish without any reply to the page.
        org.robolectric.Shadows.shadowOf(dark).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(Page.waitFor(dark::isFinishing));
        assertTrue(replies.isEmpty());
    }

    @Test
    public void textMarkerWritesAMarkedCopy() throws Exception {
        Page host = Page.open(null);
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "door.jpg");
        // A real 300×200 JPEG is written first, because the marker must read the file's image.
        Files.write(source.toPath(), PhoneCamera.jpeg(300, 200));
        // The path, yes and the time text are passed. The answer is a new Mark_ file in a Mark
        // folder, and the source file is removed.
        host.call("UniTakePhoto", "addTextMarker", source.getAbsolutePath(), "yes", "2026-12-17 08:00", page);
        assertTrue(Page.waitFor(() -> !replies.isEmpty()));
        File marked = new File((String) replies.get(0));
        assertTrue(marked.exists() && marked.getName().startsWith("Mark_"));
        assertFalse(source.exists());
        assertEquals("Mark", marked.getParentFile().getName());
    }
}
