/*
 * Shows a donation screen where a radio group picks one of three amounts and a single button sends
 * the choice to the matching inherited handler.
 */
package com.jalrador.ble.hrm.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.jalrador.htc.ble.hrm.R;

public class DonateActivity extends PaymentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);

        final RadioGroup donateRadioGroup = (RadioGroup) findViewById(R.id.donateRadioGroup);

        Button donateButton = (Button) findViewById(R.id.donateButton);
        donateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When no button is checked, the group reports -1, which matches no case, so the
                // click does nothing.
                switch (donateRadioGroup.getCheckedRadioButtonId())
                {
                    case R.id.donate1RadioButton:
                        onDonate1Clicked();
                        break;

                    case R.id.donate5RadioButton:
                        onDonate5Clicked();
                        break;

                    case R.id.donate20RadioButton:
                        onDonate20Clicked();
                        break;
                }
            }
        });
    }

    /**
     * Nothing on this screen shows data that needs refreshing, so the override stays empty.
     */
    @Override
    protected void updateUi()
    {
        //nothing
    }
}
