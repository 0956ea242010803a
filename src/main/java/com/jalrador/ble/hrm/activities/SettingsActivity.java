/*
 * Hosts a SettingsFragment as the whole screen content and exposes the string keys that other
 * classes use to name settings. The launching intent may carry an IsFromMainActivity flag, which
 * is read once in onCreate and kept for later queries through getIsFromMainActivity.
 */
package com.jalrador.ble.hrm.activities;

import android.app.Activity;
import android.os.Bundle;

import com.jalrador.ble.hrm.fragments.SettingsFragment;

public class SettingsActivity extends Activity {
   
   private static final String LOGTAG = "JPTEST";
   
   /**
    * Callers match on these exact strings, so changing a value means nothing recorded under the
    * old string matches any more.
    */
   public static final String KEY_PREF_1 = "KEY_PREF_1";
   public static final String KEY_PREF_2 = "KEY_PREF_2";
   public static final String KEY_PREF_3 = "KEY_PREF_3";
  
   public static final String KEY_PREF_1V = "KEY_PREF_1V";
   public static final String KEY_PREF_2V = "KEY_PREF_2V";
   public static final String KEY_PREF_3V = "KEY_PREF_3V";
   
   public static final String KEY_PREF_AGE = "AGE";
   public static final String KEY_PREF_WEIGHT = "WEIGHT";
   public static final String KEY_PREF_SEX = "SEX";
   
   public static final String KEY_PREF_MAP_HR_OVERLAY_ENABLED        = "MAP_HEART_RATE_OVERLAY_ENABLED";
   public static final String KEY_PREF_STAT_HR_OVERLAY_ENABLED       = "STAT_HEART_RATE_OVERLAY_ENABLED";
   public static final String KEY_PREF_CHART_HR_OVERLAY_ENABLED      = "CHART_HEART_RATE_OVERLAY_ENABLED";
   public static final String KEY_PREF_AUDIO_HEART_BEAT_ENABLED      = "AUDIO_HEART_BEAT_ENABLED";
   public static final String KEY_PREF_LOCATION_TRACKING_ENABLED     = "LOCATION_TRACKING_ENABLED";
   public static final String KEY_PREF_NOTIFICATIONS_ENABLED         = "NOTIFICATIONS_ENABLED";
   public static final String KEY_PREF_AUTO_PAUSE_WORKOUT_ENABLED    = "AUTO_PAUSE_WORKOUT_ENABLED";   
   public static final String KEY_MEASUREMENT_UNITS                  = "MEASUREMENT_UNITS";
   
   public static final String KEY_PREF_VISUAL_HEART_BEAT_ENABLED             = "VISUAL_HEART_BEAT_ENABLED";
   public static final String KEY_PREF_HAPTIC_HEART_BEAT_ENABLED             = "HAPTIC_HEART_BEAT_ENABLED";   
   public static final String KEY_PREF_ZONE_ALERTS_AUDIO_ENABLED             = "ZONE_ALERTS_AUDIO_ENABLED";
   public static final String KEY_PREF_ZONE_ALERTS_HAPTIC_ENABLED            = "ZONE_ALERTS_HAPTIC_ENABLED";
   public static final String KEY_PREF_ZONE_ALERTS_NOTIFICATION_LIGHT_ENABLED= "ZONE_ALERTS_NOTIFICATION_LIGHT_ENABLED";
  
   public static final String KEY_PREF_ZONE_ALERTS_MIN_VALUE                 = "ZONE_ALERTS_MIN_VALUE";
   public static final String KEY_PREF_ZONE_ALERTS_MAX_VALUE                 = "ZONE_ALERTS_MAX_VALUE";
   /**
    * False unless the starting intent set IsFromMainActivity to true; it is filled in before the
    * fragment is created.
    */
   private boolean            mIsFromMainActivity;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      
      mIsFromMainActivity = getIntent().getBooleanExtra("IsFromMainActivity", false);
      
      // Replacing android.R.id.content puts the fragment in place of any content view, so no
      // layout file is needed; the commit runs asynchronously, after onCreate returns.
      getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
   }
   /**
    * Gives the hosted fragment, or any holder of this activity, the launch flag; it reads false
    * until onCreate has run.
    */
   public boolean getIsFromMainActivity()
   {
      return mIsFromMainActivity;
   }
}
