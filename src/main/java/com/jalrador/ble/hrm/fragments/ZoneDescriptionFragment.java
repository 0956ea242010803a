/*
 * Shows a spinner of heart-rate zones, together with a description of the selected zone, its beat
 * range computed from the stored maximum heart rate, and a linkified source line. Index 0 is the
 * highest band (90–100% of max) and index 5 the lowest (below 50%). Spinner positions, the
 * description array and both zone calculations use this same indexing. On creation the spinner is
 * preselected to the zone of the last recorded heart rate, and selection changes and onResume both
 * rebuild the text.
 */
package com.jalrador.ble.hrm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.htc.ble.hrm.R;

public class ZoneDescriptionFragment extends Fragment {
    private static final String LOGTAG = "JPTEST";

    /**
     * Indexed by spinner position, so it needs an entry for every position the spinner can report.
     */
    private String[] mZoneDescArray;

    private TextView mZoneDescTextView;

    private Spinner mZoneDescSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zone_description, container, false);
        mZoneDescArray = getResources().getStringArray(R.array.zoneDescArray);
        mZoneDescTextView = (TextView) view.findViewById(R.id.zoneDescTextView);
        mZoneDescSpinner = (Spinner) view.findViewById(R.id.zoneDescSpinner);
        mZoneDescSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateZoneDescTextView(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects the zone of the last reading. The listener above then fills the description
        // once the selection is delivered.
        updateSelectedZone();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateZoneDescTextView(mZoneDescSpinner.getSelectedItemPosition());
    }

    private void updateZoneDescTextView(int position) {
        StringBuilder sb = new StringBuilder();
        // Appending to a StringBuilder keeps only the plain text of the HTML source string.
        // Linkify.ALL then makes web addresses, email addresses, phone numbers and map addresses
        // in the result clickable.
        sb.append(getResources().getString(R.string.heartRateZoneRange))
                .append(" ")
                .append(getHeartRateZone(position))
                .append("\n\n")
                .append(mZoneDescArray[position])
                .append("\n\n")
                .append(getResources().getString(R.string.sourceString))
                .append(": ")
                .append(Html.fromHtml(getResources().getString(R.string.factSourceString)));
        SpannableString spannableString = new SpannableString(sb.toString());
        Linkify.addLinks(spannableString, Linkify.ALL);
        mZoneDescTextView.setText(spannableString);
    }

    /**
     * Each range is a truncated percentage of the max, for example max 190 at index 2 gives 133 to
     * 152. Index 5 keeps a minimum of 0, and an index outside 0 to 5 gives 0 to 0.
     */
    private String getHeartRateZone(int zoneDescIndex) {
        int zoneMax = 0;
        int zoneMin = 0;
        int maxHeartRate = HeartRateUtil.getMaxHeartRate(getActivity());

        switch(zoneDescIndex){
            case 5:
                zoneMax = (int)(maxHeartRate * HeartRateUtil.HRZ_0_MAX);
                break;
            case 4:
                zoneMin = (int)(maxHeartRate * HeartRateUtil.HRZ_0_MAX);
                zoneMax = (int)(maxHeartRate * HeartRateUtil.HRZ_1_MAX);
                break;
            case 3:
                zoneMin = (int)(maxHeartRate * HeartRateUtil.HRZ_1_MAX);
                zoneMax = (int)(maxHeartRate * HeartRateUtil.HRZ_2_MAX);
                break;
            case 2:
                zoneMin = (int)(maxHeartRate * HeartRateUtil.HRZ_2_MAX);
                zoneMax = (int)(maxHeartRate * HeartRateUtil.HRZ_3_MAX);
                break;
            case 1:
                zoneMin = (int)(maxHeartRate * HeartRateUtil.HRZ_3_MAX);
                zoneMax = (int)(maxHeartRate * HeartRateUtil.HRZ_4_MAX);
                break;
            case 0:
                zoneMin = (int)(maxHeartRate * HeartRateUtil.HRZ_4_MAX);
                zoneMax = (int)(maxHeartRate * HeartRateUtil.HRZ_5_MAX);
                break;
        }

        return HeartRateUtil.formatZoneMinMax(getActivity(), zoneMin, zoneMax);
    }

    /**
     * The null check lets callers invoke this before onCreateView has created the spinner.
     */
    public void updateSelectedZone() {
        if(null != mZoneDescSpinner) {
            mZoneDescSpinner.setSelection(getHeartRateZoneIndex());
        }
    }

    /**
     * Uses the same truncated thresholds as getHeartRateZone, so a reading equal to a zone's
     * minimum falls in that zone. With max 190 the bounds are 95, 114, 133, 152 and 171, so a
     * reading of 150 gives index 2.
     */
    private int getHeartRateZoneIndex() {
        int zoneIndex;
        int heartRate = HeartRateUtil.getLastHeartRate(getActivity());
        float maxHeartRate = HeartRateUtil.getMaxHeartRate(getActivity());

        if(heartRate < (int)(maxHeartRate * HeartRateUtil.HRZ_0_MAX)){
            zoneIndex = 5;
        } else if(heartRate < (int)(maxHeartRate * HeartRateUtil.HRZ_1_MAX)) { //50-60%
            zoneIndex = 4;
        } else if(heartRate < (int)(maxHeartRate * HeartRateUtil.HRZ_2_MAX)) { //60-70%
            zoneIndex = 3;
        } else if (heartRate < (int)(maxHeartRate * HeartRateUtil.HRZ_3_MAX)) { //70-80%
            zoneIndex = 2;
        } else if(heartRate < (int)(maxHeartRate * HeartRateUtil.HRZ_4_MAX)) { //80-90%
            zoneIndex = 1;
        } else {
            zoneIndex = 0;
        }

        return zoneIndex;
    }
}
