/*
 * Shows a single export button that starts the second stage of TCX sharing, either for the workout
 * named in the intent or, when there is none, through the no-argument variant.
 */
package com.jalrador.ble.hrm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalrador.htc.ble.hrm.R;

public class ExportTcxActivity extends PaymentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export_tcx);

        Intent intent = getIntent();
        // -1 marks "no workout"; a missing extra or any negative value picks the no-argument call
        // below.
        final int workoutId = intent.getIntExtra("workoutId", -1);

        Button exportButton = (Button) findViewById(R.id.exportTcxButton);
        exportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (workoutId >= 0)
                {
                    onShareTcxFileStage2Clicked(workoutId);
                }
                else
                {
                    onShareTcxFileStage2Clicked();
                }
            }
        });
    }

    /**
     * Nothing on this screen needs refreshing.
     */
    @Override
    protected void updateUi()
    {
        //nothing
    }
}
