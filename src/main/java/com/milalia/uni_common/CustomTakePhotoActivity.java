/*
 * Runs a full-screen capture screen on the back camera, with a shutter, a facing toggle, a close
 * button and an optional overlay chosen by the style extra. A captured picture is written to
 * app-internal storage and handed to PhotoMakeSureDialog. On ok, its absolute path goes to the
 * static UniTakePhoto.imgCameraCallback and the activity finishes; on no, the file is deleted and
 * the camera stays up for another shot. The camera opens in onResume and closes in onPause, and
 * both camera buttons check isOpened before using it.
 */
package com.milalia.uni_common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.FileCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;

import java.io.File;

public class CustomTakePhotoActivity extends AppCompatActivity {

    CameraView cameraView;

    /**
     * style is read back in onCreate; only FIBER_OUTSIDE, GPON_OUTSIDE and GPON_INSIDE add an
     * overlay.
     */
    public static void start(Context context, String style) {
        Intent intent = new Intent(context, CustomTakePhotoActivity.class);
        intent.putExtra("style", style);
        context.startActivity(intent);
        Log.e("takePhotoCustom", "intent Activity takePhotoCustom");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_take_photo);
        Log.e("takePhotoCustom", "start Activity takePhotoCustom");

        cameraView = findViewById(R.id.camera_view);
        // Back camera, no audio since only still pictures are taken, and the Camera2 engine.
        cameraView.setFacing(Facing.BACK);
        cameraView.setAudio(Audio.OFF);
        cameraView.setEngine(Engine.CAMERA2);

        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                // Photos go under the app's private files directory, and the folder is created on
                // first use.
                File dir = new File(getFilesDir() + "/customePhoto/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Each file is named by the current time in milliseconds and written without a
                // file extension.
                File file = new File(dir, "CustomePhoto-" + System.currentTimeMillis());
                // toFile writes asynchronously and hands null to onFileReady when writing fails.
                result.toFile(file, new FileCallback() {
                    @Override
                    public void onFileReady(@Nullable File file) {
                        // A failed write reports an empty string to the callback and leaves the
                        // activity open.
                        if (file == null) {
                            if (UniTakePhoto.imgCameraCallback != null) {
                                UniTakePhoto.imgCameraCallback.invokeAndKeepAlive("");
                            }
                        } else {
                            new PhotoMakeSureDialog(CustomTakePhotoActivity.this, file, new PhotoMakeSureDialog.ISuccess() {
                                @Override
                                public void ok(File f) {
                                    if (UniTakePhoto.imgCameraCallback != null) {
                                        UniTakePhoto.imgCameraCallback.invokeAndKeepAlive(f.getAbsolutePath());
                                        finish();
                                    } else {
                                        finish();
                                    }
                                }

                                @Override
                                public void no() {
                                    if (file != null && file.exists()) {
                                        file.delete();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {

            }
        });
        ImageView takePhoto = findViewById(R.id.take_photo);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // takePicture is only called on an opened camera; otherwise a short toast is shown
                // instead.
                if (cameraView != null && cameraView.isOpened()) {
                    cameraView.takePicture();
                } else {
                    Toast.makeText(CustomTakePhotoActivity.this, "相机未启动", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView fontBack = findViewById(R.id.font_back);
        fontBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between the back and front camera under the same isOpened guard.
                if (cameraView != null && cameraView.isOpened()) {
                    cameraView.toggleFacing();
                } else {
                    Toast.makeText(CustomTakePhotoActivity.this, "相机未启动", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView finish = findViewById(R.id.finish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here never invokes imgCameraCallback, so the caller gets no result for
                // this session.
                finish();
            }
        });
        String mSelect = getIntent().getStringExtra("style");
        switch (mSelect != null ? mSelect : "") {
            case "FIBER_OUTSIDE":
                // Each overlay is inflated with cameraView only for its layout params, not
                // attached. It is then added as a child that fills the whole preview.
                View viewFiberOut = getLayoutInflater().inflate(R.layout.layout_fiber_out_side, cameraView, false);
                cameraView.addView(viewFiberOut, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                break;
            case "GPON_OUTSIDE":
                View viewGpOut = getLayoutInflater().inflate(R.layout.layout_gpon_out_side, cameraView, false);
                cameraView.addView(viewGpOut, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                break;
            case "GPON_INSIDE":
                View viewGpIn = getLayoutInflater().inflate(R.layout.layout_gpon_in_side, cameraView, false);
                cameraView.addView(viewGpIn, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraView != null) {
            // Opening here and closing in onPause ties the camera to the foreground period, which
            // is what the isOpened guards check.
            cameraView.open();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.close();
        }
    }
}
