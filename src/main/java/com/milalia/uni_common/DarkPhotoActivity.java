/*
 * Opens the camera through the picture selector as soon as the activity is created, compresses the
 * shot with Luban and, when mark text is supplied, draws that text onto a copy saved under the
 * app's external Mark folder. start passes the size limit and the mark text as intent extras,
 * which onCreate, the compress engine and createWaterMaskBitmap read back. The picker calls the
 * compress engine first, then the watermark listener, then the result callback, which hands one
 * file path to the static callback held by UniTakePhoto. Every outcome, including cancel and an
 * empty result, finishes the activity.
 */
package com.milalia.uni_common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.basic.PictureSelectionCameraModel;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnBitmapWatermarkEventListener;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.PictureFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

public class DarkPhotoActivity extends AppCompatActivity {
    /**
     * maxKb is the size threshold given to the compress engine, and markString is the text drawn
     * onto the photo; an empty or missing markString turns watermarking off.
     */
    public static void start(Context context, int maxKb, String markString) {
        Intent intent = new Intent(context, DarkPhotoActivity.class);
        intent.putExtra("maxKb", maxKb);
        intent.putExtra("markString", markString);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans);
        // Shots are written to a CAMERA_CACHE folder in internal storage, and a missing maxKb
        // extra falls back to 100 KB.
        PictureSelectionCameraModel picture = PictureSelector.create(this).openCamera(SelectMimeType.ofImage())
                .setOutputCameraDir(getFilesDir() + File.separator + "CAMERA_CACHE")
                .setCompressEngine(new ImageFileCompressEngine(getIntent().getIntExtra("maxKb", 100)));
        final String markString = getIntent().getStringExtra("markString");
        // The watermark listener is attached only for non-empty text, and the result handler below
        // tests the same condition, so it reads the watermark path only when one was produced.
        if (markString != null && markString.length() > 0) {
            picture.setAddBitmapWatermarkListener(new MeBitmapWatermarkEventListener(getSandboxMarkDir()));
        }
        picture.forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                if (result.size() == 0) {
                    finish();
                } else {
                    // With mark text the watermark file path is returned, otherwise the compressed
                    // path; only the first result is read, and invokeAndKeepAlive leaves the
                    // script callback usable for later photos.
                    if (UniTakePhoto.imgCameraCallback != null) {
                        if (markString != null && markString.length() > 0) {
                            UniTakePhoto.imgCameraCallback.invokeAndKeepAlive(result.get(0).getWatermarkPath());
                        } else {
                            UniTakePhoto.imgCameraCallback.invokeAndKeepAlive(result.get(0).getCompressPath());
                        }
                        finish();
                    } else {
                        finish();
                    }
                }
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    /**
     * Adapts Luban to the picker's compress contract by pairing each source with a compressed file
     * path, or with null on failure, through the key-value callback.
     */
    private static class ImageFileCompressEngine implements CompressFileEngine {

        /**
         * Default used by the no-argument constructor; the activity always passes either the extra
         * or 100.
         */
        int maxKb = 100;

        public ImageFileCompressEngine() {
        }

        public ImageFileCompressEngine(int maxKb) {
            this.maxKb = maxKb;
        }

        @Override
        public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
            // ignoreBy sets the size in KB under which Luban leaves a file uncompressed, so with
            // maxKb 100 a 60 KB photo is kept as it is.
            Luban.with(context).load(source).ignoreBy(maxKb).filter(new CompressionPredicate() {
                @Override
                public boolean apply(String path) {
                    // Local image paths are always compressed, and anything else is compressed
                    // unless it is a GIF, so a remote .gif URL is skipped.
                    if (PictureMimeType.isUrlHasImage(path) && !PictureMimeType.isHasHttp(path)) {
                        return true;
                    }
                    return !PictureMimeType.isUrlHasGif(path);
                }
            }).setCompressListener(new OnNewCompressListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String source, File compressFile) {
                    if (call != null) {
                        call.onCallback(source, compressFile.getAbsolutePath());
                    }
                }

                @Override
                public void onError(String source, Throwable e) {
                    // Passing null tells the picker that no compressed file exists for this
                    // source.
                    if (call != null) {
                        call.onCallback(source, null);
                    }
                }
            }).launch();
        }
    }

    /**
     * Draws the mark text onto each local image, writes the result as a JPEG into targetPath and
     * reports the new path keyed by the source path.
     */
    private class MeBitmapWatermarkEventListener implements OnBitmapWatermarkEventListener {

        private final String targetPath;

        public MeBitmapWatermarkEventListener(String targetPath) {
            this.targetPath = targetPath;
        }

        @Override
        public void onAddBitmapWatermark(Context context, String srcPath, String mimeType, OnKeyValueResultCallbackListener call) {
            // Remote paths and videos are answered with an empty path and are not marked.
            if (PictureMimeType.isHasHttp(srcPath) || PictureMimeType.isHasVideo(mimeType)) {
                call.onCallback(srcPath, "");
            } else {
                // A sizeMultiplier of 1 keeps the decoded bitmap at full size, so the text is
                // scaled against the real photo width.
                Glide.with(context)
                        .asBitmap()
                        .sizeMultiplier(1f)
                        .load(srcPath)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                Bitmap bitmap2 = createWaterMaskBitmap(resource);

                                // The marked bitmap is encoded at JPEG quality 60 into memory and
                                // recycled straight away, before the file is opened, so only the
                                // encoded bytes outlive this step.
                                bitmap2.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                                bitmap2.recycle();
                                FileOutputStream fos = null;
                                // Stays null if writing fails, and the callback then reports null
                                // as the watermark path.
                                String realPath = null;

                                try {
                                    // The file name is generated from the Mark_ prefix and given a
                                    // .jpg extension to match the JPEG encoding above.
                                    File file = new File(targetPath,
                                            DateUtils.getCreateFileName("Mark_") + ".jpg");
                                    fos = new FileOutputStream(file);
                                    fos.write(baos.toByteArray());
                                    fos.flush();
                                    realPath = file.getAbsolutePath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    PictureFileUtils.close(fos);
                                    PictureFileUtils.close(baos);
                                }
                                if (call != null) {
                                    call.onCallback(srcPath, realPath);
                                }
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                if (call != null) {
                                    // If Glide clears the load, an empty path is reported so the
                                    // source still receives an answer.
                                    call.onCallback(srcPath, "");
                                }
                            }
                        });
            }
        }
    }

    /**
     * Returns the Mark folder under the app's external files directory with a trailing separator,
     * and creates the folder on first use.
     */
    private String getSandboxMarkDir() {
        File externalFilesDir = getExternalFilesDir("");
        File customFile = new File(externalFilesDir.getAbsolutePath(), "Mark");
        if (!customFile.exists()) {
            customFile.mkdirs();
        }
        return customFile.getAbsolutePath() + File.separator;
    }

    /**
     * Copies src onto a new ARGB_8888 bitmap of the same size and draws the mark text near the
     * lower left corner; a null source returns null.
     */
    private Bitmap createWaterMaskBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和src长度宽度一样的位图
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        // Text size scales with the photo width, so a photo 3000 px wide gets 100 px text.
        int textSize = w / 30;
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The layout width is the measured width of the whole string, so the text is not wrapped
        // and line breaks come only from newlines in the text.
        StaticLayout sl = new StaticLayout(getIntent().getStringExtra("markString"), textPaint, (int) textPaint.measureText(getIntent().getStringExtra("markString")), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        // Moves the origin 10 dp from the left and up from the bottom by five text lines plus
        // padding; for h 4000 and text size 100, y = 4000 - 115 * 5 - 35 = 3390.
        cv.translate(DensityUtil.dip2px(this, 10), h - (textSize + 15) * 5 - 35);

        sl.draw(cv);
        return newb;
    }
}
