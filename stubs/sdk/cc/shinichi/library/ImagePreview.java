/*
 * Stand-in for the cc.shinichi image preview library (not served): start() opens the picture at
 * the chosen index in the device's image viewer (ACTION_VIEW of its address).
 */
package cc.shinichi.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ImagePreview {
    private static final ImagePreview INSTANCE = new ImagePreview();
    private Context context;
    private int index;
    private List<String> imageList = new ArrayList<>();

    public static ImagePreview getInstance() {
        return INSTANCE;
    }

    public ImagePreview setContext(Context context) {
        this.context = context;
        return this;
    }

    public ImagePreview setIndex(int index) {
        this.index = index;
        return this;
    }

    public ImagePreview setImageList(List<String> images) {
        this.imageList = images == null ? new ArrayList<>() : images;
        return this;
    }

    /**
     * Only the one picture at the index is shown, in whatever viewer the device picks; the
     * library's start() instead opens its own preview screen, where the rest of the list can be
     * paged through.
     */
    public void start() {
        if (context == null || index < 0 || index >= imageList.size()) {
            return;
        }
        String picture = imageList.get(index);
        Uri uri = picture.startsWith("/") ? Uri.fromFile(new java.io.File(picture)) : Uri.parse(picture);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
