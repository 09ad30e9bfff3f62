/*
 * Stand-in for the uni-app runtime (not served): the launch activity. It hands the launch intent
 * on to PandoraEntryActivity, which hosts the pages, and finishes.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent() == null ? new Intent() : new Intent(getIntent());
        intent.setClass(this, PandoraEntryActivity.class);
        startActivity(intent);
        finish();
    }
}
