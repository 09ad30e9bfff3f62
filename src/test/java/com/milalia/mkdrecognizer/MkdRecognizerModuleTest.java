/*
 * Checks the start flow of MkdRecognizerModule. start opens a recognizer screen set up by a JSON
 * options object, and each outcome reaches either the success or the error consumer. Input comes
 * three ways: frames shown to PhoneCamera, pictures returned from the album pick intent, and
 * photos taken with the capture button. OCR results pass through a crop page, whose result must be
 * handed back to the recognizer. Camera and storage permissions are granted and the camera
 * installed before the host page opens.
 */
package com.milalia.mkdrecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milalia.devices.PhoneCamera;
import com.milalia.lock.example.Page;
import com.milalia.mkdrecognizer.model.RecognizerOptions;
import com.milalia.mkdrecognizer.ui.RecognizerStrings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MkdRecognizerModuleTest {
    private static final String MODULE = "MkdRecognizerModule";
    /**
     * Recognised text and error codes, kept in copy-on-write lists that the waits can read while
     * callbacks append.
     */
    private final List<Object> successes = new CopyOnWriteArrayList<>();
    private final List<Object> errors = new CopyOnWriteArrayList<>();
    private final Consumer<Object> onSuccess = successes::add;
    private final Consumer<Object> onError = errors::add;
    private Page host;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        PhoneCamera.install();
        host = Page.open(null);
    }

    /**
     * Starts the module with the parsed options and both consumers, and returns the activity it
     * launched.
     */
    private Activity open(String json) {
        host.call(MODULE, "start", JSONObject.parseObject(json), onSuccess, onError);
        return host.openStarted();
    }

    /** A picture file the person keeps in the album. */
    private static byte[] picture(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Renders a 300×300 QR code, black where the matrix bit is set and white elsewhere.
     */
    private static BufferedImage qrCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }

    /**
     * Draws the text in large bold monospace, black on a white 480×160 image; empty text gives the
     * blank picture the blank-photo test needs.
     */
    private static BufferedImage printed(String text) {
        BufferedImage image = new BufferedImage(480, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 56));
        g.drawString(text, 40, 100);
        return image;
    }

    /** The person picks the picture in the album the screen opened. */
    private static void pickFromAlbum(Activity screen, byte[] picture) throws Exception {
        screen.findViewById(R.id.btn_album).performClick();
        // Reading the pick intent from the for-result queue leaves it in the plain started queue
        // too. Draining it there stops cropPage's peek from taking the pick intent for the crop
        // page.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picture goes to a uniquely named cache file, and that file's URI is delivered as the
        // pick result.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album-" + System.nanoTime() + ".png");
        java.nio.file.Files.write(file.toPath(), picture);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The crop page the recognizer opened, once its first OCR pass has placed the box. */
    private static Activity cropPage(Activity recognizer) {
        // Waits for the recognizer to launch the next activity and opens it. It then waits until
        // recognize is enabled or the page is already finishing, as happens when the photo cannot
        // be decoded.
        assertTrue(Page.waitFor(() -> shadowOf(recognizer).peekNextStartedActivity() != null));
        Activity crop = Page.openStartedBy(recognizer);
        assertTrue(Page.waitFor(() -> crop.findViewById(R.id.btn_crop_recognize).isEnabled() || crop.isFinishing()));
        return crop;
    }

    @Test
    public void scanReadsTheCodeACameraFrameShows() {
        Activity screen = open("{\"mode\":\"scan\",\"locale\":\"en\"}");
        assertTrue(Page.waitFor(PhoneCamera::isWatched));
        String scanHint = RecognizerStrings.from(RecognizerOptions.DisplayLanguage.EN).getScanHintText();
        TextView hint = screen.findViewById(R.id.tv_hint);
        // The hint must show the English scan text, because locale en was requested.
        assertTrue(Page.waitFor(() -> hint.getVisibility() == View.VISIBLE && scanHint.equals(hint.getText().toString())));
        // The code is shown again on every poll until a result arrives, so frames shown before the
        // analyser was ready do not matter.
        assertTrue(Page.waitFor(() -> {
            PhoneCamera.show("LOCK-42");
            return !successes.isEmpty();
        }));
        assertEquals("LOCK-42", successes.get(0));
        // A successful scan closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scanReadsTheCodeOfAnAlbumPicture() throws Exception {
        Activity screen = open("{\"mode\":\"scan\",\"locale\":\"en\"}");
        pickFromAlbum(screen, picture(qrCode("KEY-0815")));
        assertTrue(Page.waitFor(() -> !successes.isEmpty()));
        assertEquals("KEY-0815", successes.get(0));
    }

    @Test
    public void ocrReadsThePrintedTextOfAnAlbumPicture() throws Exception {
        Activity screen = open("{\"mode\":\"ocr\"}");
        pickFromAlbum(screen, picture(printed("AB12CD34")));
        // The album picture goes through the crop page. Its result must be returned to the
        // recognizer before the text reaches the success consumer.
        Activity crop = cropPage(screen);
        crop.findViewById(R.id.btn_crop_recognize).performClick();
        assertTrue(Page.waitFor(crop::isFinishing));
        Page.returnResult(screen, crop);
        assertTrue(Page.waitFor(() -> !successes.isEmpty()));
        assertEquals("AB12CD34", successes.get(0));
    }

    /** Real image decoding, so that a broken picture fails to decode as on a phone. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void blankPhotoShowsNoContentAndABrokenOneFails() throws Exception {
        // Both modes are enabled, starting in OCR; capture photographs whatever PhoneCamera points
        // at.
        Activity screen = open("{\"mode\":\"both\",\"defaultMode\":\"ocr\"}");
        PhoneCamera.pointAt(picture(printed("")));
        screen.findViewById(R.id.btn_capture).performClick();
        Activity crop = cropPage(screen);
        crop.findViewById(R.id.btn_crop_recognize).performClick();
        // Recognising a blank photo shows a toast, not an error callback; the back button then
        // leaves the crop page.
        assertTrue(Page.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("未识别到内容", ShadowToast.getTextOfLatestToast());
        crop.findViewById(R.id.btn_crop_back).performClick();

        // Four bytes do not decode as an image, so the crop page finishes by itself. Its returned
        // result makes the module report photo_decode_failed.
        PhoneCamera.pointAt(new byte[]{1, 2, 3, 4});
        screen.findViewById(R.id.btn_capture).performClick();
        Activity broken = cropPage(screen);
        assertTrue(broken.isFinishing());
        Page.returnResult(screen, broken);
        assertTrue(Page.waitFor(() -> !errors.isEmpty()));
        assertEquals("photo_decode_failed", errors.get(0));
        // Leaves the camera pointing at a valid 640×480 JPEG after the test.
        PhoneCamera.pointAt(PhoneCamera.jpeg(640, 480));
    }

    @Test
    public void invalidParamsAndCancel() {
        // An unknown mode, and a defaultMode outside the chosen mode, are rejected with
        // invalid_params at once, without a wait or a screen.
        host.call(MODULE, "start", JSONObject.parseObject("{\"mode\":\"video\"}"), onSuccess, onError);
        assertEquals("invalid_params", errors.get(0));
        host.call(MODULE, "start", JSONObject.parseObject("{\"mode\":\"scan\",\"defaultMode\":\"ocr\"}"), onSuccess, onError);
        assertEquals("invalid_params", errors.get(1));
        // Empty options still open a screen; closing it reports cancel and no success.
        Activity screen = open("{}");
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(Page.waitFor(() -> errors.size() == 3));
        assertEquals("cancel", errors.get(2));
        assertTrue(successes.isEmpty());
    }
}
