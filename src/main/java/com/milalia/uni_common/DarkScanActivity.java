/*
 * Hosts the HMS scan kit screen and passes its decoded text back to the activity that called
 * start. start launches this activity for a result with code 2540, and onCreate immediately starts
 * the scan with request code 2539. onActivityResult turns that reply into result code 200, with
 * the text stored under the key code.
 */
package com.milalia.uni_common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class DarkScanActivity extends AppCompatActivity {
    public static void start(Activity context) {
        context.startActivityForResult(new Intent(context, DarkScanActivity.class), 2540);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dark);
        try {
            // default view mode
            ScanUtil.startScan(this, 2539, new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(0).create());
        } catch (Exception e) {
            // If the scan kit cannot start, the activity closes at once.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2539 && resultCode == RESULT_OK) {
            HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
            // get the scan result information
            if (obj != null) {
                Intent intent = new Intent();
                intent.putExtra("code", obj.showResult);
                setResult(200, intent);
            }
        }
        // Finishes on every reply; without a successful scan no result is set, and the caller
        // receives the default cancelled result.
        finish();
    }
}
