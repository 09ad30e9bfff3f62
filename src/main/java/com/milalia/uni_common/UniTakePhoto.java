/*
 * Exposes photo features to the uni-app JavaScript side. Two methods open a camera activity and
 * store the JS callback in a static field. A third stamps a text watermark onto an existing image.
 * The watermark path works like this: Glide loads the image as a Bitmap, the source is drawn onto
 * a new same-size ARGB_8888 bitmap with white text near the bottom-left, and the result is
 * compressed to JPEG. It is then written under the app's external Mark directory, and the saved
 * path goes back through the callback. The source file can then be deleted on request.
 */
package com.milalia.uni_common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.utils.DateUtils;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.PictureFileUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UniTakePhoto extends UniModule {

    /**
     * Shared slot for the JS callback of a camera request; each takePhoto or takePhotoCustom call
     * replaces it, so an earlier caller's callback is dropped.
     */
    public static UniJSCallback imgCameraCallback;

    @UniJSMethod
    public void takePhotoCustom(String positionCode,UniJSCallback callback){
        imgCameraCallback = callback;
        CustomTakePhotoActivity.start(mUniSDKInstance.getContext(),positionCode);
    }

    @UniJSMethod
    public void takePhoto(int cameraType, String positionCode, UniJSCallback imgCameraCallback) {
        // The parameter shadows the static field, hence the class-qualified assignment.
        UniTakePhoto.imgCameraCallback = imgCameraCallback;
        DarkPhotoActivity.start(mUniSDKInstance.getContext(), cameraType, positionCode);
    }

    @UniJSMethod
    public void addTextMarker(String imagePath,String isDel, String time, UniJSCallback imageCallback) {
        // Loading is asynchronous; all work happens in onResourceReady, and onLoadCleared does
        // nothing because the bitmap is only used inside that callback.
        Glide.with(mUniSDKInstance.getContext()).asBitmap().sizeMultiplier(1.0f).load(imagePath).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Bitmap newBitmap = createWaterMaskBitmap(bitmap, time);
                // The JPEG bytes at quality 60 are held in memory first, so the watermarked bitmap
                // can be recycled before the file is written.
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                newBitmap.recycle();
                // If any step in the try below fails, dirPath stays null and the callback still
                // fires, with null.
                String dirPath = null;
                FileOutputStream fos = null;
                try {
                    File file = new File(getSandboxMarkDir(), DateUtils.getCreateFileName("Mark_") + ".jpg");
                    fos = new FileOutputStream(file);
                    fos.write(baos.toByteArray());
                    fos.flush();
                    dirPath = file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed whether or not the write succeeded.
                    PictureFileUtils.close(fos);
                    PictureFileUtils.close(baos);
                }
                // invokeAndKeepAlive lets the same JS callback be invoked again later.
                if (imageCallback != null) {
                    imageCallback.invokeAndKeepAlive(dirPath);
                }
                // Only the exact string yes deletes the original image, and only after the
                // callback has been sent; a missing file is skipped.
                if(dirPath != null && isDel.equals("yes")){
                    File file = new File(imagePath);
                    if(file.exists()){
                        file.delete();
                    }
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        });
    }


    /**
     * Returns null for a null source; otherwise returns a new bitmap the size of src, with src
     * drawn at the origin and captureTime over it. The font size is width / 30, so a 1080 px wide
     * image gives 36 px.
     */
    private Bitmap createWaterMaskBitmap(Bitmap src, String captureTime) {
        if (src == null) {
            return null;
        }
        int w = src.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(w, src.getHeight(), Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas(bitmap);

        cv.drawBitmap(src, 0, 0, null);//在 0，0坐标开始画入src
//        确定自动适应的字体大小
        int fontSize = w / 30;
//        自己定义的画笔
        TextPaint paint = new TextPaint();
        paint.setColor(Color.WHITE);
        // 绘制文字
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // The layout is sized to the text's own measured width, not to the image width.
        StaticLayout staticLayout = new StaticLayout(captureTime,paint,(int)paint.measureText(captureTime),Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,true);
        // The text origin's x is 10 dp converted to pixels, and its y is height - (fontSize + 15)
        // * 5 - 35. For a 1080x1920 image, fontSize is 36, giving y = 1920 - 255 - 35 = 1630.
        cv.translate(DensityUtil.dip2px(mUniSDKInstance.getContext(),10), (src.getHeight() - (fontSize + 15) * 5 - 35));//绘制的起始位置
        staticLayout.draw(cv);//绘制上去水印文字
        return bitmap;
    }

    /**
     * return the "Mark" directory in the app's external files dir, created if missing.
     *
     * @return directory path ending with a separator
     */
    private String getSandboxMarkDir() {
        // Uses the app-specific external files directory, and Mark is created under it on first
        // use.
        File externalFilesDir = mUniSDKInstance.getContext().getExternalFilesDir("");
        File customFile = new File(externalFilesDir.getAbsolutePath(), "Mark");
        if (!customFile.exists()) {
            customFile.mkdirs();
        }
        return customFile.getAbsolutePath() + File.separator;
    }


}
