/*
 * Exports one stored workout as a TCX (Training Center XML) file on external storage and then
 * offers it through a share chooser. onPreExecute shows a cancellable progress dialog.
 * doInBackground reads the workout's start time to build the file name, then loads its sample rows
 * into three parallel lists and passes them to createFile, which writes the XML that writeXml
 * builds. writeXml publishes one progress step per sample, which moves the dialog bar.
 * onPostExecute dismisses the dialog and then either launches the share intent or shows a no-data
 * dialog. mTextFilePath is set in the background step and read later by createFile and
 * onPostExecute, so that order of calls is required.
 */
package com.jalrador.ble.hrm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.support.v4.content.FileProvider;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;
import android.view.WindowManager;

import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.database.BleSqliteDatabaseHelper;
import com.jalrador.htc.ble.hrm.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class ShareTcxFileAsyncTask extends AsyncTask<String, Integer, Boolean>{
	private static final String LOGTAG = "JPTEST ShareToTcxFormat";
	
	/**
	 * Used for the content resolver, resources and both dialogs; it must be an Activity when
	 * mFinishAfter is true, because onPostExecute casts it.
	 */
	private final Context mContext;	
	private ProgressDialog mProgressDialog;
	
	private static final String FILENAME = "ble_heart_rate_capture_tcx";
	/**
	 * Stays null until doInBackground sets it; createFile and onPostExecute both depend on it
	 * having been set.
	 */
	private String mTextFilePath;
	private final int mWorkoutId;
	private float mMaxSpeed;
	/**
	 * When true, the calling activity is finished right after the share chooser is started.
	 */
	private final boolean mFinishAfter;
   
    public ShareTcxFileAsyncTask(Context context, int workoutId, boolean finishAfter) {
        mContext = context;
        mWorkoutId = workoutId;
        mFinishAfter = finishAfter;
    }
    
    @Override
    protected void onPreExecute() {
	   		
    	mProgressDialog = new ProgressDialog(mContext);
    	mProgressDialog.setIndeterminate(false);
    	mProgressDialog.setTitle(mContext.getResources().getString(R.string.creatingTcxFileString));
    	mProgressDialog.setMessage(mContext.getResources().getString(R.string.processingString));
	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    mProgressDialog.setCancelable(true);
	    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();
	            }
	    });
	    // Every way of cancelling the dialog, including the negative button, ends here and cancels
	    // the task with interruption; doInBackground polls isCancelled in its row loop, and
	    // AsyncTask then skips onPostExecute.
	    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	ShareTcxFileAsyncTask.this.cancel(true);
	            }
	    });
	    mProgressDialog.setCanceledOnTouchOutside(false);
    	
	    // show can fail if the activity window is already gone; the exception is only printed and
	    // the task carries on without a visible dialog.
	    try {
		    mProgressDialog.show();
	    }
	    catch(IllegalArgumentException e) {
	    	e.printStackTrace();
	    }
	    catch(WindowManager.BadTokenException e) {
	    	e.printStackTrace();
	    }
    }

	@Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is the sample index sent from writeXml, measured against the maximum that
        // createFile sets to the number of samples.
        mProgressDialog.setProgress(progress[0]);
    }
	
    @Override
    protected Boolean doInBackground(String... command) {
		// Stays 0 if no workout row is found, so the file name is then built from time zero.
		long startTime = 0L;
		Cursor cursor = mContext.getContentResolver().query(BleContentProvider.WORKOUTS_CONTENT_URI, 
				BleSqliteDatabaseHelper.WORKOUTS_PROJECTION, BaseColumns._ID + "=?",
				new String[]{String.valueOf(mWorkoutId)}, null);  
        if(cursor != null && cursor.moveToFirst()) {
			startTime = cursor.getLong(cursor.getColumnIndex("start_time"));  
        }
        if(cursor != null) {
        	cursor.close();
        }
        
		Time time = new Time();
		time.set(startTime);
		
		String timeStamp = time.format("%c");
		// Separators that are awkward in file names all become underscores, e.g. a time part
		// "12:30:05" becomes "12_30_05"; the %c output follows the device locale, so the exact
		// name varies by locale.
		timeStamp = timeStamp.replace(",", "");
		timeStamp = timeStamp.replace(":", "_");
		timeStamp = timeStamp.replace("-", "_");
		timeStamp = timeStamp.replace(" ", "_");
		timeStamp = timeStamp.replace("/", "_");
		timeStamp = timeStamp.replace(".", "_");
		
		// The same workout always maps to the same path, and createFile leaves an existing file
		// untouched, so sharing a workout again reuses the file already written.
		mTextFilePath = Environment.getExternalStorageDirectory().toString() + "/" + FILENAME + "_" + timeStamp + ".tcx";
		
		cursor = mContext.getContentResolver().query(BleContentProvider.DATA_CONTENT_URI, 
				BleSqliteDatabaseHelper.DATA_PROJECTION, "workout_id=?",
				new String[]{String.valueOf(mWorkoutId)}, null);
		
        // The three lists stay index-aligned: entry i of each comes from the same row, and
        // writeXml relies on that.
        List<Location> locations = new ArrayList<Location>();
        List<Long>locationTimes = new ArrayList<Long>();
        List<Integer> heartRates = new ArrayList<Integer>();
        if(cursor != null) {
            final int latIndex = cursor.getColumnIndex("lat");
            final int lngIndex = cursor.getColumnIndex("lng");
            final int altitudeIndex = cursor.getColumnIndex("altitude");
            final int timeIndex = cursor.getColumnIndex("time");
            final int heartRateIndex = cursor.getColumnIndex("heart_rate");
            final int speedIndex = cursor.getColumnIndex("speed");
            final int timeElapsedIndex = cursor.getColumnIndex("time_elapsed");

            long totalTimeSeconds = 0L;
            
            //Pull out all the location points
            for(cursor.moveToFirst(); !cursor.isAfterLast() && !cursor.isBeforeFirst(); cursor.moveToNext()) {
	    		if(isCancelled()) {
	    			cursor.close();
			    	return null;
	    		}
	    		
            	double lat = cursor.getDouble(latIndex);
            	double lng = cursor.getDouble(lngIndex);
            	double altitude = cursor.getDouble(altitudeIndex);

            	Location tempLocation = new Location("");
            	tempLocation.setLatitude(lat);
            	tempLocation.setLongitude(lng);
            	tempLocation.setAltitude(altitude);
            	locations.add(tempLocation);

            	long locationTime = cursor.getLong(timeIndex);
            	locationTimes.add(locationTime);

            	int heartRate = cursor.getInt(heartRateIndex);
            	heartRates.add(heartRate);

            	mMaxSpeed = Math.max(mMaxSpeed, cursor.getFloat(speedIndex));

            	long timeElapsed = cursor.getLong(timeElapsedIndex);
            	// This is overwritten on every row, so only the last row's elapsed value is kept,
            	// divided by 1000 with truncation, e.g. 125400 becomes 125.
            	totalTimeSeconds = timeElapsed/1000L;
            }
        	cursor.close();

        	//Create the file
        	if(heartRates.size() > 0) {
	           	return createFile(timeStamp,locations, locationTimes, heartRates, totalTimeSeconds);
        	}
        }
        return false;
    }

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			mProgressDialog.dismiss();
		}
	    catch(IllegalArgumentException e) {
	    	e.printStackTrace();
	    }
		
		// result is null only after cancellation, and AsyncTask does not call this method in that
		// case.
		if(result == true) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/xml");
	
			File fileIn = new File(mTextFilePath);
			// The content URI comes from FileProvider; the authority string from resources must
			// match the provider declared for the app, or getUriForFile throws.
			Uri fileUri = FileProvider.getUriForFile(mContext, this.mContext.getString(R.string.file_provider_authority), fileIn);
			emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			mContext.startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.shareTcxString)));
			if(mFinishAfter) {
				((Activity)mContext).finish();
			}
		}
		else {
			showNoDataToShareDialog();
		}
	}
    
    private boolean createFile(String time, List<Location> locations, List<Long> locationTimes, List<Integer> heartRates, long totalTimeSeconds) {
		File tcxFile = new File(mTextFilePath);
		// If a file already exists at this path, nothing is rewritten, yet doInBackground still
		// returns true and that existing file is shared.
		if (!tcxFile.exists()) {
			BufferedWriter writer = null;
			try {
				// The createNewFile result is only logged and does not affect the steps that
				// follow.
				Log.d(LOGTAG, "createFile() created: " + tcxFile.createNewFile());
				mProgressDialog.setMax(locations.size());
				
				String tcxString = writeXml(locations, locationTimes, heartRates, totalTimeSeconds);
				writer = new BufferedWriter(new FileWriter(tcxFile, false));
				writer.write(tcxString);
				writer.newLine();
				writer.flush();
				writer.close();
			} catch (IOException iOEx) {
				// I/O and security failures are logged and reported to doInBackground. After an I/O
				// failure the partial file is removed, so a later share writes it again.
				Log.e(LOGTAG, "saveText() IOException", iOEx);
				tcxFile.delete();
				return false;
			} catch (SecurityException sEx) {
				Log.e(LOGTAG, "saveText() SecurityException", sEx);
				return false;
			} finally {
				// A failed write leaves the writer open; closing it again after a successful close
				// does nothing.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return true;
	}
    
	private void showNoDataToShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.noDataToShareTitleString));
		builder.setMessage(mContext.getResources().getString(R.string.noDataToShareMessageStartWorkoutString));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		try {
			// BadTokenException arises when the activity window is no longer valid; it is only
			// printed.
			alert.show();
		}
	    catch(WindowManager.BadTokenException e) {
	    	e.printStackTrace();
	    }
		
	}    
 	
	private String getConnectionDetails() {
		String deviceInfo = HeartRateUtil.mDeviceName + " and " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " with vesrion " + mContext.getResources().getString(R.string.versionNameString);
		return deviceInfo;
	}
	
	private String formatTime(long rawTimeMilliseconds) {
		Date date = new Date(rawTimeMilliseconds);
		// The pattern writes the literal Z after a UTC-formatted time, and Locale.US keeps the
		// digits ASCII regardless of the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}
	
	private boolean isValidLocation(Location location) {
		boolean isValid = true;
		if(location == null) {
			isValid = false;
		}
		else {
			// Only an exact (0,0) pair counts as having no position; a nonzero latitude or
			// longitude is treated as valid.
			if((location.getLatitude() == 0.0D) && (location.getLongitude() == 0.0D)) {
				isValid = false;
			}
		}
		return isValid;
	}
	
 	private String writeXml(List<Location> locations, List<Long> times, List<Integer> heartRates, long totalTimeSeconds) {
 		
	    XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
	        serializer.setOutput(writer);
		    serializer.startDocument("UTF-8", false);
			serializer.startTag("", "TrainingCenterDatabase");
	                    serializer.attribute("", "xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2");
	                    serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	                    serializer.attribute("", "xsi:schemaLocation", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd");
			
			serializer.startTag("", "Activities");
			
				serializer.startTag("", "Activity");
				
						serializer.attribute("", "Sport", "Other");
						// The Activity Id and the Lap StartTime both use the first sample's time.
						String startTime = formatTime(times.get(0));
					
						serializer.startTag("", "Id");
							serializer.text(startTime);
						serializer.endTag("", "Id");
						
						serializer.startTag("", "Lap");
							serializer.attribute("", "StartTime", startTime);
							
							serializer.startTag("", "TotalTimeSeconds");
								serializer.text(String.valueOf(totalTimeSeconds));
							serializer.endTag("", "TotalTimeSeconds");
							
							serializer.startTag("", "DistanceMeters");
								serializer.text(String.valueOf((HeartRateUtil.getTotalDistanceFromDb(mContext, mWorkoutId) * 1000F)));
							serializer.endTag("", "DistanceMeters");
							
							serializer.startTag("", "MaximumSpeed");
								serializer.text(String.valueOf(mMaxSpeed));
							serializer.endTag("", "MaximumSpeed");
							
							int calories = CaloriesHelper.getEstimatedCaloriesBurned(mContext, mWorkoutId);
							// Negative results from the helper methods are clamped to 0 here and
							// for both heart-rate values below.
							if(calories < 0) {
								calories = 0;
							}
							serializer.startTag("", "Calories");
								serializer.text(String.valueOf(calories));
							serializer.endTag("", "Calories");
							
							int avgHeartRate = HeartRateUtil.getAvgHeartRateValue(mContext, mWorkoutId);
							if(avgHeartRate < 0) {
								avgHeartRate = 0;
							}
							serializer.startTag("", "AverageHeartRateBpm");
								
								serializer.startTag("", "Value");
									serializer.text(String.valueOf(avgHeartRate));
								serializer.endTag("", "Value");
								
							serializer.endTag("", "AverageHeartRateBpm");
							
							int maxHeartRate = HeartRateUtil.getMaxHeartRateValueFromDb(mContext, mWorkoutId);
							if(maxHeartRate < 0) {
								maxHeartRate = 0;
							}
							serializer.startTag("", "MaximumHeartRateBpm");
								
								serializer.startTag("", "Value");
									serializer.text(String.valueOf(maxHeartRate));
								serializer.endTag("", "Value");
								
							serializer.endTag("", "MaximumHeartRateBpm");
							
							serializer.startTag("", "Intensity");
								serializer.text("Active");
							serializer.endTag("", "Intensity");
							
							serializer.startTag("", "TriggerMethod");
								serializer.text("Manual");
							serializer.endTag("", "TriggerMethod");
							
							//There should only be one track per exercise
							serializer.startTag("", "Track");
						
							// This running total grows only at trackpoints that have a valid
							// position.
							float cumulativeDistance = 0F;
							for(int i=0; i<locations.size(); i++) {
								Location location = locations.get(i);
								
								float distanceFromLastLocation = 0F;
								boolean isLocationValid = isValidLocation(location);
								if(i > 0) {
									Location lastLocation = locations.get(i-1);
									// A segment is measured only when both ends are valid, e.g.
									// for valid A, invalid B, valid C, B adds nothing and C also
									// adds 0, so the A to C distance is never counted.
									if(isLocationValid && isValidLocation(lastLocation)) {
										distanceFromLastLocation = lastLocation.distanceTo(location);
									}
								}

								int heartRateValue = heartRates.get(i);
		
								//Only include a trackpoint if there is a valid location or a heart rate
								if(isLocationValid || heartRateValue > 0) {
									serializer.startTag("", "Trackpoint");
									
										serializer.startTag("", "Time");
											serializer.text(formatTime(times.get(i)));
										serializer.endTag("", "Time");
	
										//only include position info if it is valid
										if(isLocationValid) {
											serializer.startTag("", "Position");
												serializer.startTag("", "LatitudeDegrees");
													serializer.text(String.valueOf(location.getLatitude()));
												serializer.endTag("", "LatitudeDegrees");
												
												serializer.startTag("", "LongitudeDegrees");
													serializer.text(String.valueOf(location.getLongitude()));
												serializer.endTag("", "LongitudeDegrees");
	
											serializer.endTag("", "Position");
											
											serializer.startTag("", "AltitudeMeters");
												serializer.text(String.valueOf(location.getAltitude()));
											serializer.endTag("", "AltitudeMeters");
											
											cumulativeDistance = cumulativeDistance + distanceFromLastLocation;
											
											serializer.startTag("", "DistanceMeters");
												serializer.text(String.valueOf(cumulativeDistance));
											serializer.endTag("", "DistanceMeters");
										}
										
										//only include heart rate data if it is valid
										if(heartRateValue > 0) {
											serializer.startTag("", "HeartRateBpm");								
												serializer.startTag("", "Value");
													serializer.text(String.valueOf(heartRateValue));
												serializer.endTag("", "Value");
												
											serializer.endTag("", "HeartRateBpm");
										}
	
									serializer.endTag("", "Trackpoint");
								}
								// i starts at 0, so the last value published is size-1.
								publishProgress(i);
							}
	
							serializer.endTag("", "Track");
						
						serializer.endTag("", "Lap");
					
						serializer.startTag("", "Notes");
							serializer.text("Data captured using BLE Heart Rate Monitor Android app");
						serializer.endTag("", "Notes");
	
					serializer.endTag("", "Activity");
				
				serializer.endTag("", "Activities");
			
			serializer.endTag("", "TrainingCenterDatabase");
			serializer.endDocument();
	        
	        return writer.toString();
	    } catch (Exception e) {
	        // Any serializer error is rethrown unchecked and propagates out of doInBackground.
	        throw new RuntimeException(e);
	    }
 	}
}
