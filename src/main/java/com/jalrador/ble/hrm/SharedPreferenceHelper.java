/*
 * Reads user profile settings from the default shared preferences, returning -1 or null when a
 * value was never stored. Two boolean helpers compare the stored strings with localized resource
 * strings and fall back to male and imperial.
 */
package com.jalrador.ble.hrm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrador.htc.ble.hrm.R;

public class SharedPreferenceHelper {

	private static final String LOGTAG = "JPTEST SharedPreferenceHelper";
	
	public static int getAge(Context context){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no age has been stored.
		return preferences.getInt("AGE", -1);    	
	}
	
	public static String getSex(Context context){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("SEX", null);    	
	}

	//Male is default
	public static boolean isSexMale(Context context){
		boolean isMale = true;
		String sex = getSex(context);
		if(sex != null) {
			// Only an exact match with the localized female string gives false; any other stored
			// value counts as male.
			if(sex.compareTo(context.getResources().getString(R.string.femaleString)) == 0) {
				isMale = false;
			} 
		}
		
		return isMale;
	}

	public static String getMeasurementType(Context context){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("MEASUREMENT_UNITS", null);    	
	}
	
	//Imperial is default
	public static boolean isMeasurementTypeImperial(Context context){
		boolean isImperial = true;
		String measurementType = getMeasurementType(context);
		if(measurementType != null) {
			// Any stored value other than the exact imperial string counts as non-imperial, while
			// an unset value stays imperial.
			if(measurementType.compareTo(context.getResources().getString(R.string.imperialString)) == 0) {
				isImperial = true;
			} 
			else {
				isImperial = false;
			}
		}
		
		return isImperial;
	}	
	
	public static float getWeight(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -1 when no weight has been stored.
		return preferences.getFloat("WEIGHT", -1);  
	}
}
