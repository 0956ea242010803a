/*
 * Shows the live heart rate, its zone with bounds, the sensor battery level and an optional
 * blinking heart. Rates arrive through onHeartRateChange, which is registered with HeartRateUtil
 * in onStart and removed in onStop. Each changed rate goes to updateHeartPulse, which posts the
 * text and zone update to the UI thread and, when no pulse thread is running, starts one that
 * posts a blink on each tick. mCurrentHeartRate and mIsActivityShowing are shared by that thread
 * and the UI thread: the thread reads the rate to time each beat and stops once onStop clears the
 * flag. onAttach must run first, since UI posts go through the stored MainActivity.
 */
package com.jalrador.ble.hrm.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.OnHeartRateChangeListener;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.htc.ble.hrm.R;

public class HeartRateValueFragment extends Fragment implements OnHeartRateChangeListener {
    private static final String LOGTAG = "JPTEST HeartRateValueFragment";

    /**
     * Key returned by addOnHeartRateChangeListener in onStart and needed to unregister in onStop.
     */
    private int mListenerKey;
    /**
     * Set when the pulse thread starts and cleared as it exits, so a call made while a thread is
     * looping does not start a second one.
     */
    private boolean mIsHeartPulseThreadRunning;
    /**
     * True between onStart and onStop; the pulse thread loops only while it is set.
     */
    private boolean mIsActivityShowing;
    private boolean mIsVisualHeartBeatEnabled;

    private ImageView mHeartImageView;
    private AlphaAnimation mFadeOutAnimation;
    private AlphaAnimation mFadeInAnimation;
	
    private TextView mHeartrate;
    private TextView mHeartRateZone;
    private TextView mHeartRateZoneMinMax;
    private TextView mBatteryLevelTextView;
    private Button mHeartRateZoneInfoButton;

    private String mCurrentHeartRateZoneLongDesc;
    private String mCurrentHeartRateZone;
    private int mCurrentHeartRate;
    private MainActivity mMainActivity;	

    /**
     * Runs on the UI thread once per pulse tick: it restarts the fade pair sized to the current
     * beat, or hides the heart when the option is off.
     */
    private Runnable mHeartBeatBlinkHideRunnable = new Runnable() {
    	public void run() {
	    if (mIsVisualHeartBeatEnabled) {
		// Both animations are cancelled first so each tick starts a fresh fade in instead of
		// stacking on a running one.
		mFadeOutAnimation.cancel();
		mFadeInAnimation.cancel();

    	    	final int periodCount = 2;
    	    	int periodMilliSec = HeartRateUtil.convertHeartRateToPeriodMilliseconds(mCurrentHeartRate);

    	    	// A non-positive period leaves the heart as it is; otherwise each half gets half
    	    	// the period, so an 800 ms period gives a 400 ms fade in followed by a 400 ms fade
    	    	// out.
    	    	if (periodMilliSec > 0) {
    	    	    mFadeOutAnimation.setDuration(periodMilliSec / periodCount);
    	    	    mFadeInAnimation.setDuration(periodMilliSec / periodCount);

    	    	    mHeartImageView.startAnimation(mFadeInAnimation);
    	    	}
	    }
	    else {
		if (mHeartImageView.getVisibility() == View.VISIBLE) {
		    mHeartImageView.setVisibility(View.GONE);
		}
	    }
    	}
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for runOnUiThread calls from the pulse thread and for reading preferences; a host
        // that is not a MainActivity throws ClassCastException here.
        mMainActivity = (MainActivity) activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Inflate the layout for this fragment
	View v = inflater.inflate(R.layout.heart_rate_value, container, false);
		
	Intent startIntent = getActivity().getIntent();
		
	mBatteryLevelTextView = (TextView)v.findViewById(R.id.batteryLevelTextView);
		
	mHeartrate = (TextView)v.findViewById(R.id.heartrate);
	
	mHeartRateZone = (TextView)v.findViewById(R.id.heartRateZone);
	mHeartRateZoneMinMax = (TextView)v.findViewById(R.id.heartRateZoneMinMax);
	
	mHeartImageView = (ImageView)v.findViewById(R.id.heartImageView);
	
	mHeartRateZoneInfoButton = (Button)v.findViewById(R.id.heartRateZoneInfoButton);
	mHeartRateZoneInfoButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    // The dialog text is the current zone's long description plus a source line; Linkify
		    // turns any link text in it into URL spans.
		    String message = mCurrentHeartRateZoneLongDesc + "\n\n" +
				     getResources().getString(R.string.sourceString) + ": " + Html.fromHtml(getResources().getString(R.string.factSourceString));

		    SpannableString s = new SpannableString(message);
		    Linkify.addLinks(s, Linkify.ALL);	
		
		    AlertDialog.Builder heartRateZoneDialog = new AlertDialog.Builder(v.getContext());
    	    	    heartRateZoneDialog.setTitle(mCurrentHeartRateZone);
    	    	    heartRateZoneDialog.setMessage(s);
    	    	    heartRateZoneDialog.setPositiveButton(getResources().getString(R.string.closeString),
	         	    	 new DialogInterface.OnClickListener() {
	         	    	     public void onClick(DialogInterface dialog, int which) { 
	         	    		 dialog.dismiss();
	         	    	     }
    	    	    });


    	    	    AlertDialog alert = heartRateZoneDialog.create();
    	    	    
	    	    // The message TextView exists only once the dialog is shown, so clickable links
	    	    // are enabled after show(); a BadTokenException from show() is printed and not
	    	    // rethrown.
	    	    try {
	            	alert.show();
	            }
	            catch (WindowManager.BadTokenException e) {
	            	e.printStackTrace();
	            }

    	    	    ((TextView)alert.findViewById(android.R.id.message)).
    	    	    	setMovementMethod(LinkMovementMethod.getInstance());
		}
	});
		
	// The fade in chains into the fade out on end.
	mFadeOutAnimation  = new AlphaAnimation(1.0f, 0.0f);
	mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Ending the fade in starts the fade out, so one startAnimation(mFadeInAnimation) call
        // plays a full beat.
        mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
	    @Override
	    public void onAnimationEnd(Animation animation) {
		mHeartImageView.startAnimation(mFadeOutAnimation);
	    }
		
	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }
		
	    @Override
	    public void onAnimationStart(Animation animation) {
	    }
	});
		
	// Update heart rate UI if available     
	int newRate = startIntent.getIntExtra("HEART_RATE_UPDATE", 0);
	// The default 0 equals the initial mCurrentHeartRate, so with no extra nothing updates; a
	// thread started from here, before onStart, finds mIsActivityShowing false and ends without a
	// blink.
	onHeartRateChange(newRate);
		
	return v;
    }
	    
    @Override
    public void onStart() {
	super.onStart();
	
	mIsActivityShowing = true;
		
	// Paired with the removal in onStop, which uses the same key.
	mListenerKey = HeartRateUtil.addOnHeartRateChangeListener(getActivity(), this);
		
	mCurrentHeartRate = HeartRateUtil.getLastHeartRate(getActivity());
	// The last known rate is applied directly, so the pulse and text refresh here even when the
	// rate has not changed.
	updateHeartPulse(mCurrentHeartRate);
    }
	    
    @Override
    public void onResume() {
    	super.onResume();
    	// Read on every resume so a change to the visual heart beat preference applies when the
    	// user returns.
    	mIsVisualHeartBeatEnabled = getVisualHeartBeatEnabled();
    	mHeartImageView.setVisibility(mIsVisualHeartBeatEnabled ? View.VISIBLE : View.GONE);
    }
	    
    @Override
    public void onStop() {
    	// Clearing the flag ends the pulse loop after its current sleep.
    	mIsActivityShowing = false;
    	super.onStop();
		
    	HeartRateUtil.removeOnHeartRateChangeListener(mListenerKey);
    }
	    

    private boolean getVisualHeartBeatEnabled() {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
	
    	// Off unless the VISUAL_HEART_BEAT_ENABLED preference is set.
    	return sharedPrefs.getBoolean("VISUAL_HEART_BEAT_ENABLED", false);
    }
    
    private void updateHeartPulse(final int heartRate) {
	if (mIsHeartPulseThreadRunning == false) {
	    mIsHeartPulseThreadRunning = true;
	    new Thread(new Runnable() {
		public void run() {
    	    	    while (mIsActivityShowing) {
			// The rate is reread every tick, so onHeartRateChange changes the blink speed without
			// restarting the thread.
			int sleepMilliSec = HeartRateUtil.convertHeartRateToPeriodMilliseconds(mCurrentHeartRate);
			
    	    		if (sleepMilliSec > 0) {
			    mMainActivity.runOnUiThread(mHeartBeatBlinkHideRunnable);
    	    		}
    	    		else {
    	    		    // With no usable period no blink is posted, and the loop falls back to a
    	    		    // 1000 ms base before the scaling below.
    	    		    sleepMilliSec = 1000;
    	    		}
    	    		try {
    	    		    // Sleeps three quarters of the period: 800 ms becomes 600 ms, and the 1000
    	    		    // ms fallback becomes 750 ms.
    	    		    sleepMilliSec = (3 * sleepMilliSec)/4;

    	    		    Thread.sleep(sleepMilliSec);
    	    		} catch (InterruptedException e) {
    	    		    e.printStackTrace();
    	    		}
    	    	    }

    	    	    // Cleared on exit so a later updateHeartPulse, after the fragment restarts,
    	    	    // can start a new thread.
    	    	    mIsHeartPulseThreadRunning = false;	
		}
	    }).start();
	}
			
	// Update UI
	mMainActivity.runOnUiThread(new Runnable() {
    	    public void run() {
		// A rate of 0 or less leaves the shown rate and zone unchanged, but the battery text is
		// still refreshed.
		if (heartRate > 0) {
    	    	    mHeartrate.setText(String.valueOf(heartRate));
    	    	    updateHeartRateZone(heartRate);
		}
				
		int batteryLevel = HeartRateUtil.getBatteryLevel();
		String batteryLevelText = "";
		// A battery level of 80 shows as the label followed by ": 80%"; 0 or less clears the text.
		if (batteryLevel > 0) {
		    batteryLevelText = getResources().getString(R.string.batteryLevelString) + ": " + batteryLevel + "%";
		}
				
		mBatteryLevelTextView.setText(batteryLevelText);
	    }
	});
    }
	    
    /**
     * Zones are tested in order with isHRZ on fractions of the maximum rate from HeartRateUtil;
     * the first match wins, and anything past HRZ_5_MAX falls to the top zone.
     */
    private void updateHeartRateZone(int heartRate) {
	Resources resources = getResources();
	int maxHeartRate = HeartRateUtil.getMaxHeartRate(getActivity());	
	// -1 marks a missing bound for formatZoneMinMax: the lowest zone has no minimum and the top
	// zone has no maximum.
	int minRate = -1;
	int maxRate = -1;
		
	if ((HeartRateUtil.isHRZ(getActivity(), 0.0f, HeartRateUtil.HRZ_0_MAX, heartRate) == true)) {
    	    mCurrentHeartRateZone = resources.getString(R.string.zone0Desc);
			
    	    // Bounds are fractions of the max rate truncated to int: with a max of 190 and a
    	    // fraction of 0.6, 114.0 shows as 114.
    	    maxRate = (int)(HeartRateUtil.HRZ_0_MAX * maxHeartRate);
			
    	    mCurrentHeartRateZoneLongDesc = resources.getString(R.string.zone0LongDesc);
    	    // The info button is hidden in the lowest and top zones and shown in every zone
    	    // between them.
    	    mHeartRateZoneInfoButton.setVisibility(View.GONE);
	}
	else if ((HeartRateUtil.isHRZ(getActivity(), HeartRateUtil.HRZ_0_MAX, HeartRateUtil.HRZ_1_MAX, heartRate) == true)) {
	    mCurrentHeartRateZone = resources.getString(R.string.zone1Desc);
			
	    minRate = (int)(HeartRateUtil.HRZ_0_MAX * maxHeartRate);
	    maxRate = (int)(HeartRateUtil.HRZ_1_MAX * maxHeartRate);
					
	    mCurrentHeartRateZoneLongDesc = resources.getString(R.string.zone1LongDesc);
	    mHeartRateZoneInfoButton.setVisibility(View.VISIBLE);
	}
	else if ((HeartRateUtil.isHRZ(getActivity(), HeartRateUtil.HRZ_1_MAX, HeartRateUtil.HRZ_2_MAX, heartRate) == true)) {
	    mCurrentHeartRateZone = resources.getString(R.string.zone2Desc);
			
	    minRate = (int)(HeartRateUtil.HRZ_1_MAX * maxHeartRate);
	    maxRate = (int)(HeartRateUtil.HRZ_2_MAX * maxHeartRate);
					
	    mCurrentHeartRateZoneLongDesc = resources.getString(R.string.zone2LongDesc);
	    mHeartRateZoneInfoButton.setVisibility(View.VISIBLE);
	}
	else if ((HeartRateUtil.isHRZ(getActivity(), HeartRateUtil.HRZ_2_MAX, HeartRateUtil.HRZ_3_MAX, heartRate) == true)) {
	    mCurrentHeartRateZone = resources.getString(R.string.zone3Desc);
			
	    minRate = (int)(HeartRateUtil.HRZ_2_MAX * maxHeartRate);
	    maxRate = (int)(HeartRateUtil.HRZ_3_MAX * maxHeartRate);
					
	    mCurrentHeartRateZoneLongDesc = resources.getString(R.string.zone3LongDesc);
	    mHeartRateZoneInfoButton.setVisibility(View.VISIBLE);
	}
	else if ((HeartRateUtil.isHRZ(getActivity(), HeartRateUtil.HRZ_3_MAX, HeartRateUtil.HRZ_4_MAX, heartRate) == true)) {
	    mCurrentHeartRateZone = resources.getString(R.string.zone4Desc);
			
	    minRate = (int)(HeartRateUtil.HRZ_3_MAX * maxHeartRate);
	    maxRate = (int)(HeartRateUtil.HRZ_4_MAX * maxHeartRate);
					
	    mCurrentHeartRateZoneLongDesc = resources.getString(R.string.zone4LongDesc);
	    mHeartRateZoneInfoButton.setVisibility(View.VISIBLE);
	}
	else if ((HeartRateUtil.isHRZ(getActivity(), HeartRateUtil.HRZ_4_MAX, HeartRateUtil.HRZ_5_MAX, heartRate) == true)) {
	    mCurrentHeartRateZone = resources.getString(R.string.zone5Desc);
			
	    minRate = (int)(HeartRateUtil.HRZ_4_MAX * maxHeartRate);
	    maxRate = (int)(HeartRateUtil.HRZ_5_MAX * maxHeartRate);
					
	    mCurrentHeartRateZoneLongDesc = resources.getString(R.string.zone5LongDesc);
	    mHeartRateZoneInfoButton.setVisibility(View.VISIBLE);
	}
	else {
	    mCurrentHeartRateZone = resources.getString(R.string.zoneMaxDesc);
			
	    minRate = (int)(HeartRateUtil.HRZ_5_MAX * maxHeartRate);
	    maxRate = -1;
					
	    mCurrentHeartRateZoneLongDesc = resources.getString(R.string.zoneMaxLongDesc);
	    mHeartRateZoneInfoButton.setVisibility(View.GONE);
	}
		
	mHeartRateZone.setText(mCurrentHeartRateZone);
	mHeartRateZoneMinMax.setText(HeartRateUtil.formatZoneMinMax(getActivity(), minRate, maxRate));
    }

    @Override
    public void onHeartRateChange(int newHeartRate) {
    	int oldHeartRate = mCurrentHeartRate;
    	mCurrentHeartRate = newHeartRate;
	
    	// The pulse and UI update only when the rate changes; the thread itself reads
    	// mCurrentHeartRate on each tick.
    	if (mCurrentHeartRate != oldHeartRate) {
    	    updateHeartPulse(mCurrentHeartRate);
    	}
    }
}
