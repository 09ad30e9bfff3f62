/*
 * Opens the ImagePreview viewer on a list of image URLs, starting either at the image matching a
 * given URL or at a given position. Invalid input is reported through the callback as a plain
 * message string, and no viewer opens.
 */
package com.milalia.uni_common;

import cc.shinichi.library.ImagePreview;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

public class UniPreviewImg extends UniModule {


    @UniJSMethod()
    public void previewImage(String current, ArrayList<String> urls, UniJSCallback callback) {
        if (urls.size() == 0) {
            callback.invokeAndKeepAlive("图片数组为空");
            return;
        }

        // The loop does not stop at a match, so the last equal entry wins and no match leaves
        // index 0. For example, current "b" with urls [a, b, c, b] starts at 3.
        int index = 0;
        for (int i = 0; i < urls.size(); i++) {
            if (current.equals(urls.get(i))) {
                index = i;
            }
        }
        ImagePreview.getInstance().setContext(UniPreviewImg.this.mUniSDKInstance.getContext()).setIndex(index).setImageList(urls).start();


    }

    @UniJSMethod()
    public void previewImageByIndex(int index, ArrayList<String> urls, UniJSCallback callback) {
        if (urls.size() == 0) {
            callback.invokeAndKeepAlive("图片数组为空");
            return;
        }
        if (index < 0 || index >= urls.size()) {
            callback.invokeAndKeepAlive("index小于0或超过图片数组容量");
            return;
        }

        ImagePreview.getInstance().setContext(UniPreviewImg.this.mUniSDKInstance.getContext()).setIndex(index).setImageList(urls).start();

    }


}
