/*
 * Launch step that starts crash reporting and then either finishes itself or opens SetupActivity.
 */
package com.jalrador.ble.hrm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.jalrador.htc.ble.hrm.R;

import io.fabric.sdk.android.Fabric;

public class InitActivity extends Activity
{
    @SuppressWarnings("unused")
    private static final String LOGTAG = "JPTEST";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before the layout or any other work in this activity.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.init);

        // when the app is closing, just finish instead of starting setup again
        boolean bIsAppClosing = getIntent().getBooleanExtra("IsAppClosing", false);
        if (bIsAppClosing)
        {
            finish();
        }
        else
        {
            Intent setupIntent = new Intent(this, SetupActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing SetupActivity in
            // the task, rather than stacking a new setup screen on top of them.
            setupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(setupIntent);
        }
    }
}
