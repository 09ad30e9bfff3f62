/*
 * Shows a preview of a photo file in a dialog with confirm and reject buttons and reports the
 * choice through ISuccess. The constructor builds and shows the dialog at once, and each button
 * calls the matching ISuccess method and then dismisses the dialog.
 */
package com.milalia.uni_common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import java.io.File;

public class PhotoMakeSureDialog {
    Context activity;
    ISuccess iSuccess;
    File file;
    AlertDialog dialog;

    public PhotoMakeSureDialog(Context activity, File file, ISuccess iSuccess) {
        this.activity = activity;
        this.iSuccess = iSuccess;
        this.file = file;
        dialog = create();
    }

    /**
     * The click handlers read the dialog field, which is assigned from this method's return value;
     * clicks can only arrive after that assignment, so the field is set by then.
     */
    private AlertDialog create() {
        View inflate = LayoutInflater.from(activity).inflate(R.layout.layout_photo_make_sure, null);
        ImageView result = inflate.findViewById(R.id.result);
        Glide.with(activity)
                .load(file)
                .centerInside()
                .placeholder(R.color.hint)
                .error(R.color.grey)
                .into(result);
        inflate.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSuccess.ok(file);
                dialog.dismiss();
            }
        });
        inflate.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iSuccess.no();
                dialog.dismiss();
            }
        });
        // The dialog is not cancelable, so a back press or an outside tap cannot close it without
        // ISuccess being told.
        AlertDialog show = new AlertDialog.Builder(activity, R.style.dialog)
                .setCancelable(false)
                .setView(inflate).create();
        show.show();
        return show;
    }

    public interface ISuccess {
        void ok(File sel);

        void no();
    }
}
