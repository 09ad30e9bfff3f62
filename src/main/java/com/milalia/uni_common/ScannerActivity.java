/*
 * Scans barcodes with the ZXing camera view and returns the first decoded text to the activity
 * that called start. onCreate asks for camera and storage permissions when any of them is missing
 * and wires up a flash toggle. onResume and onPermissionsGranted both attach this activity as the
 * result handler and start the camera, and onPause stops it. handleResult uses the same reply
 * shape as DarkScanActivity: result code 200 with the text stored under code.
 */
package com.milalia.uni_common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import pub.devrel.easypermissions.EasyPermissions;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler, EasyPermissions.PermissionCallbacks {
    ZXingScannerView scanner;
    ImageView flash;

    public static void start(Activity context) {
        context.startActivityForResult(new Intent(context, ScannerActivity.class), 2538);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        // While permissions are pending, onResume still tries to start the camera, and
        // onPermissionsGranted starts it again once the user agrees.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //未获得Camera权限
            EasyPermissions.requestPermissions(this, "获取权限", 6868, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        flash = findViewById(R.id.flash);
        scanner = findViewById(R.id.scanner);
        scanner.setFormats(ZXingScannerView.ALL_FORMATS);
        scanner.setAspectTolerance(0.5f);
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the state read back after toggling, so it follows what
                // the view reports.
                scanner.setFlash(!scanner.getFlash());
                if (scanner.getFlash()) {
                    flash.setImageResource(R.drawable.open_flash);
                } else {
                    flash.setImageResource(R.drawable.close_flash);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent();
        intent.putExtra("code", rawResult.getText());
        setResult(200, intent);
        // Finishing after the first decode ends scanning, and onPause stops the camera as the
        // activity closes.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
