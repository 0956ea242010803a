/*
 * Runs the live workout screen: six pages in a ViewPager kept in step with six ActionBar tabs,
 * plus two identical sets of start, pause, resume and stop buttons, one inside the portrait group
 * and one inside the landscape group. Button clicks go through onClick to the handle methods,
 * which change both button sets the same way and write the new status into HeartRateUtil's shared
 * workout status. Status changes from elsewhere come back through onWorkoutStatusChange, but only
 * between onStart and onStop. onCreate starts HeartBeatFeedbackService and onDestroy stops it, and
 * onStart closes the screen when the service reports no connection.
 */
package com.jalrador.ble.hrm.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.AppRater;
import com.jalrador.ble.hrm.BleActions;
import com.jalrador.ble.hrm.GlobalStatics;
import com.jalrador.ble.hrm.HeartBeatFeedbackService;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.chart.ChartFragment;
import com.jalrador.ble.hrm.fragments.BleMapFragment;
import com.jalrador.ble.hrm.fragments.HeartRateValueFragment;
import com.jalrador.ble.hrm.fragments.StatsFragment;
import com.jalrador.ble.hrm.fragments.WorkoutHistoryFragment;
import com.jalrador.ble.hrm.fragments.ZoneDescriptionFragment;
import com.jalrador.htc.ble.hrm.R;

import java.util.List;

/**
 * One onClick serves all eight workout buttons and tells them apart by view id, while the status
 * listener lets HeartRateUtil push pause and resume changes back into the buttons.
 */
public class MainActivity extends PaymentActivity implements HeartRateUtil.OnWorkoutStatusChangeListener, View.OnClickListener {

	private static final String LOGTAG = "JPTEST MainActivity";
	/**
	 * Hands the fragment fields below to the ViewPager by position, so its positions must line up
	 * with the tab order set up in onCreate.
	 */
	private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
	private ViewPager mViewPager;
	
	/**
	 * Each fragment is created once per onCreate, or taken from the pages a rebuilt activity gets
	 * back, and kept for the activity's life; the pager shows these same instances, so this class
	 * can call them directly.
	 */
	private HeartRateValueFragment 	mHeartRateValueFragment;
	private ChartFragment 			mChartFragment;
	private BleMapFragment 			mBleMapFragment;
	private StatsFragment 			mStatsFragment;
	private ZoneDescriptionFragment mZoneDescriptionFragment;
	private WorkoutHistoryFragment mWorkoutHistoryFragment;
	
	/**
	 * Created lazily by promptUserToEnableGpsIfNotEnabled and dismissed in onDestroy if still
	 * showing.
	 */
	private AlertDialog mGpsAlertDialog;
	
	/**
	 * Set 1 and set 2 are always changed together, so the set the user sees after rotating already
	 * shows the current workout state.
	 */
	private Button mStartWorkoutButton1; 
	
	private Button mPauseWorkoutButton1;
	private Button mResumeWorkoutButton1; 
	private Button mStopWorkoutButton1;
	/**
	 * Holds the pause, resume and stop buttons of set 1; it is invisible while no workout is
	 * running, which leaves only the start button.
	 */
	private ViewGroup mPauseResumeStopButtonGroup1;
	
	private Button mStartWorkoutButton2; 
	private Button mPauseWorkoutButton2;
	private Button mResumeWorkoutButton2; 
	private Button mStopWorkoutButton2;
	private ViewGroup mPauseResumeStopButtonGroup2;
	
	/**
	 * Exactly one of these two groups is visible at a time, chosen from the current orientation.
	 */
	private ViewGroup mPortraitButtonGroup;
	private ViewGroup mLandscapeButtonGroup;
	
	/**
	 * Refreshes the chart and map pages; the null checks skip any fragment that onCreate has not
	 * created yet.
	 */
	protected void updateUi()
	{
		if(mChartFragment != null)
		{
			mChartFragment.updateUi();
		}
		
		if(mBleMapFragment != null)
		{
			mBleMapFragment.updateUi();
		}
	}

	/**
	 * Android calls this only for configuration changes the activity handles itself; otherwise it
	 * rebuilds the activity, and onCreate makes the same portrait or landscape choice.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
	    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	    
	    mPortraitButtonGroup.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
	    mLandscapeButtonGroup.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
	}

    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.main_pager);
    	
    	AppRater.app_launched(this);
    	
    	// When the launching intent sets this extra, onCreate resumes the workout at the end
    	// instead of checking GPS.
    	boolean isReconnect = this.getIntent().getBooleanExtra("IsReconnect", false);
    	
        // Keep screen from dimming.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // With readAgain false, the XML defaults are written only once, so values the user has
        // already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        
        mPortraitButtonGroup = (ViewGroup)findViewById(R.id.portraitButtonGroup);
        mLandscapeButtonGroup = (ViewGroup)findViewById(R.id.landscapeButtonGroup);
        
	    // The same orientation check as onConfigurationChanged, so the correct button group shows
	    // from the start.
	    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	    
	    mPortraitButtonGroup.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
	    mLandscapeButtonGroup.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        
        mHeartRateValueFragment = new HeartRateValueFragment();            
        mChartFragment = new ChartFragment();
        mChartFragment.updateUi();
        
        mBleMapFragment = new BleMapFragment();
        mBleMapFragment.updateUi();
        
        mStatsFragment = new StatsFragment();
        mZoneDescriptionFragment = new ZoneDescriptionFragment();
        mWorkoutHistoryFragment = new WorkoutHistoryFragment();
        
        // A rebuilt activity gets its pages back from the FragmentManager, and the pager shows
        // those without calling getItem, so the fields are pointed at them.
        List<Fragment> restoredPages = getSupportFragmentManager().getFragments();
        if (restoredPages != null)
        {
        	for (Fragment page : restoredPages)
        	{
        		if (page instanceof HeartRateValueFragment) mHeartRateValueFragment = (HeartRateValueFragment) page;
        		if (page instanceof ChartFragment) mChartFragment = (ChartFragment) page;
        		if (page instanceof BleMapFragment) mBleMapFragment = (BleMapFragment) page;
        		if (page instanceof StatsFragment) mStatsFragment = (StatsFragment) page;
        		if (page instanceof ZoneDescriptionFragment) mZoneDescriptionFragment = (ZoneDescriptionFragment) page;
        		if (page instanceof WorkoutHistoryFragment) mWorkoutHistoryFragment = (WorkoutHistoryFragment) page;
        	}
        }
        
        mStartWorkoutButton1 = (Button)findViewById(R.id.startWorkoutButton1);
        mPauseResumeStopButtonGroup1 = (ViewGroup)findViewById(R.id.pauseResumeStopButtonGroup1);
        mPauseWorkoutButton1 = (Button)findViewById(R.id.pauseWorkoutButton1);
        mResumeWorkoutButton1 = (Button)findViewById(R.id.resumeWorkoutButton1);
        mStopWorkoutButton1 = (Button)findViewById(R.id.stopWorkoutButton1);
        
        mStartWorkoutButton2 = (Button)findViewById(R.id.startWorkoutButton2);
        mPauseResumeStopButtonGroup2 = (ViewGroup)findViewById(R.id.pauseResumeStopButtonGroup2);
        mPauseWorkoutButton2 = (Button)findViewById(R.id.pauseWorkoutButton2);
        mResumeWorkoutButton2 = (Button)findViewById(R.id.resumeWorkoutButton2);
        mStopWorkoutButton2 = (Button)findViewById(R.id.stopWorkoutButton2);
        
        // All eight buttons share this activity as their listener; onClick sorts them out by id.
        mStartWorkoutButton1.setOnClickListener(this);
        mStartWorkoutButton2.setOnClickListener(this);
        
        mPauseWorkoutButton1.setOnClickListener(this);
        mPauseWorkoutButton2.setOnClickListener(this);
        
        mResumeWorkoutButton1.setOnClickListener(this);
        mResumeWorkoutButton2.setOnClickListener(this);
        
        mStopWorkoutButton1.setOnClickListener(this);
        mStopWorkoutButton2.setOnClickListener(this);
        
        // Uses the support FragmentManager because the pages are support-library fragments.
        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(
        		this.getSupportFragmentManager());
        
        mViewPager = (ViewPager)this.findViewById(R.id.pager);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        // Swiping to a page selects the tab with the same index, and picking a tab moves the pager
        // in onTabSelected, so page and tab stay in step in both directions.
        mViewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
	                @Override
	                public void onPageSelected(int position) {
	                	// When swiping between pages, select the
	                	// corresponding tab.
	                	getActionBar().setSelectedNavigationItem(position);
	                }
                });
        
        final ActionBar actionBar = getActionBar();
    	// The six tabs are added below in the same order as the positions in
    	// MyFragmentPagerAdapter.getItem, and their indices must stay matched.
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    	// Create a tab listener that is called when the user changes tabs.
    	ActionBar.TabListener tabListener = new ActionBar.TabListener() {

    		public void onTabSelected(android.app.ActionBar.Tab tab,
                    android.app.FragmentTransaction ft) {
                
    			// The tab index doubles as the pager position, for example tab 2 shows page 2, the
    			// map fragment.
    			int pos = tab.getPosition();
    			mViewPager.setCurrentItem(pos);
    			
    			switch(pos)
    			{
    			// TODO: Add constants for this.
    			case 4:
    				// Position 4 is the zone description page in getItem, so its selected zone is
    				// refreshed every time that tab is chosen.
    				mZoneDescriptionFragment.updateSelectedZone();
    				break;
    			}
            }

    		public void onTabUnselected(android.app.ActionBar.Tab tab,
                    android.app.FragmentTransaction ft) {
            }

    		public void onTabReselected(android.app.ActionBar.Tab tab,
                    android.app.FragmentTransaction ft) {
            }
        };

        // Add the tabs, specifying the tab's text and TabListener
    	actionBar.addTab(actionBar.newTab().
    			setText(this.getResources().getString(R.string.mainTab1String)).
    			setTabListener(tabListener));
    	
    	// Index 1, the chart page.
    	actionBar.addTab(actionBar.newTab().
				setText(this.getResources().getString(R.string.chartString)).
				setTabListener(tabListener));
    	
    	// Index 2, the map page.
    	actionBar.addTab(actionBar.newTab().
				setText(this.getResources().getString(R.string.mapString)).
				setTabListener(tabListener));
    	
    	// Index 3, the stats page.
    	actionBar.addTab(actionBar.newTab().
				setText(this.getResources().getString(R.string.mainTab4String)).
				setTabListener(tabListener));
    	
    	// Index 4, the zone description page that onTabSelected refreshes.
    	actionBar.addTab(actionBar.newTab().
				setText(this.getResources().getString(R.string.mainTab5String)).
				setTabListener(tabListener));
    	
    	// Index 5, the workout history page; this makes six tabs, matching NUM_ITEMS.
    	actionBar.addTab(actionBar.newTab().
				setText(this.getResources().getString(R.string.mainTab6String)).
				setTabListener(tabListener));
        
        // Start the service.
        Intent startIntent = new Intent(this, HeartBeatFeedbackService.class);
        // The service is started here and stopped in onDestroy, so it runs only as long as this
        // activity exists.
        startService(startIntent);
        
        // Update the workout state for this activity.
        HeartRateUtil.getActiveWorkoutId(this);
        // The status read here decides which buttons are shown when the screen is built, since a
        // workout can already be running when the activity opens.
        boolean isWorkoutActive = HeartRateUtil.getWorkoutStatus() ==  HeartRateUtil.E_WORKOUT_STATUS.ACTIVE ? true : false;
        boolean isWorkoutPaused = HeartRateUtil.getWorkoutStatus() ==  HeartRateUtil.E_WORKOUT_STATUS.PAUSED? true : false;
        
        // The visibility table: STOPPED shows only Start; ACTIVE shows the group with Pause and
        // Stop; PAUSED shows the group with Resume and Stop. Any other status is treated like
        // STOPPED.
        mStartWorkoutButton1.setVisibility( !isWorkoutActive && !isWorkoutPaused ? View.VISIBLE : View.INVISIBLE);
        mStartWorkoutButton2.setVisibility( !isWorkoutActive && !isWorkoutPaused ? View.VISIBLE : View.INVISIBLE);
        
        mPauseResumeStopButtonGroup1.setVisibility( !isWorkoutActive && !isWorkoutPaused ? View.INVISIBLE : View.VISIBLE);
        mPauseResumeStopButtonGroup2.setVisibility( !isWorkoutActive && !isWorkoutPaused ? View.INVISIBLE : View.VISIBLE);
        
        mResumeWorkoutButton1.setVisibility( isWorkoutPaused ? View.VISIBLE : View.INVISIBLE);
        mResumeWorkoutButton2.setVisibility( isWorkoutPaused ? View.VISIBLE : View.INVISIBLE);
        
        mPauseWorkoutButton1.setVisibility( isWorkoutActive ? View.VISIBLE : View.INVISIBLE);
        mPauseWorkoutButton2.setVisibility( isWorkoutActive ? View.VISIBLE : View.INVISIBLE);
        
        if(isReconnect)
        {
        	// Sets the status to ACTIVE whatever it was before, and leaves out the GPS prompt on
        	// this path.
        	handleResumeWorkout();
        }
        else
        {
	        // - Check to if gps is on if user has unlocked gps props and 
	        //   has location tracking enabled.
	        // - If gps is off, warn user and allow them to enable gps or disable location
	        //   tracking.
	        promptUserToEnableGpsIfNotEnabled();
        }
    }
    
    @Override
    public void onClick(View view) 
    {
    	// Both button sets lead to the same handler; stop goes through a confirmation dialog
    	// first, while the other actions take effect at once.
    	switch(view.getId())
    	{
    	case R.id.startWorkoutButton1:
    	case R.id.startWorkoutButton2:
        	handleStartWorkout();
    		break;
    		
    	case R.id.pauseWorkoutButton1:
    	case R.id.pauseWorkoutButton2:
    		handlePauseWorkout();
    		break;
    		
    	case R.id.resumeWorkoutButton1:
    	case R.id.resumeWorkoutButton2:
    		handleResumeWorkout();
    		break;
    		
    	case R.id.stopWorkoutButton1:
    	case R.id.stopWorkoutButton2:
    		makeSureUserWantsToStopWorkout();
    		break;
    	}
    }
    
    /**
     * Only swaps Pause for Resume; the group and Stop stay visible. The status is then set to
     * PAUSED with false as the second argument, the same as resume and stop; only
     * handleStartWorkout passes true.
     */
    private void handlePauseWorkout() 
    {
    	// TODO: Should the button state be changed at onWorkoutPause() when everyone else changes?
		Toast.makeText(MainActivity.this, 
        		this.getResources().getString(R.string.workoutPausedString), 
        		Toast.LENGTH_SHORT).show();
    	
		mPauseWorkoutButton1.setVisibility( View.INVISIBLE);
		mPauseWorkoutButton2.setVisibility( View.INVISIBLE);
	     
		mResumeWorkoutButton1.setVisibility( View.VISIBLE);
		mResumeWorkoutButton2.setVisibility( View.VISIBLE);
		
		HeartRateUtil.setWorkoutStatus(HeartRateUtil.E_WORKOUT_STATUS.PAUSED, false, this);
	}

	/**
	 * Order of steps: clear the stored heart rate list, show the active-workout buttons, reset the
	 * active flag on every stored workout, set the status to ACTIVE, then tell the map fragment a
	 * new workout began.
	 */
	private void handleStartWorkout() 
    {
    	// TODO: Check for network - Otherwise elevation will fail and this screen won't look good.
    	
    	// Clear the collected heart rate data.
    	HeartRateUtil.clearHeartRateList(this);
    	
        Toast.makeText(MainActivity.this, 
        		this.getResources().getString(R.string.workoutStartedString), 
        		Toast.LENGTH_SHORT).show();
    	
    	// Pause and resume are set here, not only the group, because handleStopWorkout hides the
    	// group without resetting them and they keep whatever state they were last in.
    	mStartWorkoutButton1.setVisibility( View.INVISIBLE);
    	mStartWorkoutButton2.setVisibility( View.INVISIBLE);
    	
    	mPauseResumeStopButtonGroup1.setVisibility( View.VISIBLE);
    	mPauseResumeStopButtonGroup2.setVisibility( View.VISIBLE);
    	
    	mResumeWorkoutButton1.setVisibility( View.INVISIBLE);
    	mResumeWorkoutButton2.setVisibility( View.INVISIBLE);
    	
    	mPauseWorkoutButton1.setVisibility( View.VISIBLE);
    	mPauseWorkoutButton2.setVisibility( View.VISIBLE);
    	
    	// Make sure there are no other active workouts.
    	clearActiveWorkoutFlags();
    	
    	HeartRateUtil.setWorkoutStatus(HeartRateUtil.E_WORKOUT_STATUS.ACTIVE, true, this);
    	
    	mBleMapFragment.handleStartNewWorkout();
    }
    
    /**
     * Public, unlike the other handlers. The buttons go back to the Start-only state, all stored
     * workouts are marked inactive, and the status becomes STOPPED; only the confirmation dialog
     * in this class passes true to open the summary.
     */
    public void handleStopWorkout(boolean showSummary) 
    {
    	Toast.makeText(MainActivity.this, 
        		this.getResources().getString(R.string.workoutEndedString), 
        		Toast.LENGTH_SHORT).show();
        
        mPauseResumeStopButtonGroup1.setVisibility( View.INVISIBLE);
        mPauseResumeStopButtonGroup2.setVisibility( View.INVISIBLE);
        
        mStartWorkoutButton1.setVisibility( View.VISIBLE);
        mStartWorkoutButton2.setVisibility( View.VISIBLE);
        
    	// The individual pause and resume buttons keep their last visibility inside the hidden
    	// group; handleStartWorkout resets them before the group is shown again.
    	clearActiveWorkoutFlags();
            	
    	// TODO: This should remove the pauses and activity index too.  Should also prompt
    	// user saying that workout should be resumed if they are on the workout activities screen or wake lock.
    	HeartRateUtil.setWorkoutStatus(HeartRateUtil.E_WORKOUT_STATUS.STOPPED, false, this);
    	
    	if(showSummary)
    	{
			// Show the summary of the finished workout.
			Intent workoutSummaryIntent = new Intent(this, WorkoutSummaryActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses a summary activity already in the task and closes any
			// activities above it, rather than stacking a second copy.
			workoutSummaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(workoutSummaryIntent);
    	}
	}

	/**
	 * Sets the whole button state and not just the pause and resume swap, because onCreate also
	 * calls it on the reconnect path, where Start may still be visible.
	 */
	private void handleResumeWorkout() 
    {
        Toast.makeText(MainActivity.this, 
        		this.getResources().getString(R.string.workoutResumedString), 
        		Toast.LENGTH_SHORT).show();
    	
    	mStartWorkoutButton1.setVisibility( View.INVISIBLE);
    	mStartWorkoutButton2.setVisibility( View.INVISIBLE);
    	
    	mPauseResumeStopButtonGroup1.setVisibility(View.VISIBLE);
    	mPauseResumeStopButtonGroup2.setVisibility(View.VISIBLE);
    	
    	mResumeWorkoutButton1.setVisibility( View.INVISIBLE);
    	mResumeWorkoutButton2.setVisibility( View.INVISIBLE);
    	
    	mPauseWorkoutButton1.setVisibility( View.VISIBLE);
    	mPauseWorkoutButton2.setVisibility( View.VISIBLE);
    	
    	HeartRateUtil.setWorkoutStatus(HeartRateUtil.E_WORKOUT_STATUS.ACTIVE, false, this);
    }
    
    /**
     * Marks every stored workout as not active; handleStartWorkout and handleStopWorkout both call
     * it.
     */
    private void clearActiveWorkoutFlags()
    {
    	// Make sure there are no other active workouts.
    	ContentValues workoutUpdateValues = new ContentValues();
    	// The column holds the enum's ordinal, not its name, so the stored numbers change meaning
    	// if the order of E_WORKOUT_STATUS constants changes.
    	workoutUpdateValues.put(
    			"is_active", 
    			HeartRateUtil.E_WORKOUT_STATUS.STOPPED.ordinal());
    	  	
    	// A null selection with null arguments matches every row at this URI, so all workouts are
    	// updated.
    	getContentResolver().update(BleContentProvider.WORKOUTS_CONTENT_URI, workoutUpdateValues, null, null);
    }
    
    /**
     * Only the positive button ends the workout and opens the summary; the negative button just
     * closes the dialog and the workout goes on.
     */
    private void makeSureUserWantsToStopWorkout()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(getResources().getString(R.string.noticeString)); 
        builder.setMessage(getResources().getString(R.string.areYouSureYouWantToEndWorkoutString));

        builder.setPositiveButton(R.string.endWorkoutString, new DialogInterface.OnClickListener() // If yes
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
    			// Dismiss the dialog.
            	dialog.dismiss();
            	
            	handleStopWorkout(true);
            }
        });
        
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() // If no
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
        		// Dismiss the dialog.
            	dialog.dismiss();
            }
        });
        
        AlertDialog stopWorkoutConfirmationDialog = builder.create();
        
        // show throws BadTokenException when the activity's window is no longer valid; catching it
        // keeps the click from crashing the app, but the workout is then not stopped.
        try
        {
        	stopWorkoutConfirmationDialog.show(); 
        }
        catch (WindowManager.BadTokenException e)
        {
	        e.printStackTrace();
        }
    }

	@Override
    public void onStart() 
    {
    	super.onStart();
    	
    	// Runs on every return to the foreground: with a connection the activity listens for
    	// workout status changes, and with none it closes itself.
    	if (HeartBeatFeedbackService.getConnectionStatus() != HeartBeatFeedbackService.CONNECTION_STATUS.E_DISCONNETED) 
        {
    		// Create the intent filter.
    		IntentFilter filter = new IntentFilter();
            filter.addAction(BleActions.ACTION_DISCONNECTED);
            
            // TODO: This needs to be refactored and named.
            filter.addAction("ACTION_STATUS_MESSAGE");
            
        	// Get notified when the workout status has changed.
        	HeartRateUtil.registerOnWorkoutStatusChangeListener(this);
        } 
        else 
        {
        	// No heart rate monitor is connected.  Don't show this screen.
        	finish();
        }
    }
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    	// While this screen is in front, the volume keys control the music stream rather than the
    	// ringer.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public void onStop() 
    {
    	super.onStop();
    	
    	HeartRateUtil.unregisterOnWorkoutStatusChangeListener();
    }
    
    @Override
    public void onDestroy()
    {
    	// Stop the service.
    	stopService(new Intent(this, HeartBeatFeedbackService.class));
    	
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed first.
        if(mGpsAlertDialog != null && mGpsAlertDialog.isShowing())
    	{		
    		mGpsAlertDialog.dismiss();
    	}
        
        super.onDestroy();
    }
	
    /**
     * Ask the user to confirm disconnecting before leaving this screen.
     */
    @Override
    public void onBackPressed() 
    {
    	// Back does not leave right away; leaving happens only if the user confirms in the dialog.
    	displayDisconnectConfirmationDialog();
    }
    
    /**
     * Only an ACTIVE workout is paused; PAUSED or STOPPED stay as they are. Then the inherited
     * back handling runs, which onBackPressed in this class skipped, and it can close the screen
     * and so stop the service in onDestroy.
     */
    private void handleDisconnect() 
    {
    	// Looking at this later TODO: ADD PAUSE HERE TOO (or refactor to not show up as modal dialog - this dialog is ugly)
    	if( HeartRateUtil.getWorkoutStatus() == HeartRateUtil.E_WORKOUT_STATUS.ACTIVE)
    	{
    		HeartRateUtil.setWorkoutStatus(HeartRateUtil.E_WORKOUT_STATUS.PAUSED, false, this);
    	}
    	
    	super.onBackPressed();
    }
    
    /**
     * Confirming calls handleDisconnect; cancelling only closes the dialog and the user stays on
     * this screen.
     */
    private void displayDisconnectConfirmationDialog() 
    {
		// Show a prompt dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(getResources().getString(R.string.disconnectConfirmationTitleString));
        builder.setMessage(getResources().getString(R.string.disconnectConfirmationMessageString));

        builder.setPositiveButton(getResources().getString(R.string.disconnectConfirmationYesString), new DialogInterface.OnClickListener() // If yes
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
    			// Dismiss the dialog.
            	dialog.dismiss();
            	
            	handleDisconnect();
            }
        });
        
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() // If no
        {
            @Override  
            public void onClick(DialogInterface dialog, int which) 
            {
        		// Dismiss the dialog.
            	dialog.dismiss();
            }
        });
        
        AlertDialog disconnectConfirmationDialog = builder.create();
        
        // As with the stop dialog, a window that is no longer valid only logs a stack trace; back
        // then does nothing.
        try
        {
        	disconnectConfirmationDialog.show(); 
        }
        catch (WindowManager.BadTokenException e)
        {
	        e.printStackTrace();
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Sharing and donate are handled by methods this class inherits; returning true marks the
	    // item as handled, and unknown items go to the superclass.
	    switch (item.getItemId())
	    {
	    case R.id.menu_item_share_text:
	    	onShareCsvTextFileClicked();
	        return true;
	        
	    case R.id.menu_item_share_tcx:
	    	onShareTcxFileStage1Clicked();
	        return true;
	        
	    case R.id.settings:
	    	// TODO: Resart the service here if just unlocked the traxients and returning.
	    	
	    	// Launch the settings activity.
	    	Intent settingsIntent = new Intent(this, SettingsActivity.class);
	    	// Tells SettingsActivity it was opened from this screen.
	    	settingsIntent.putExtra("IsFromMainActivity", true);
	    	startActivity(settingsIntent);
	        return true;

	    case R.id.donate:
	    	onDonateClicked();
	        return true;
	        
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
    
	/**
	 * A missing key reads as false, so location tracking stays off until the user turns it on.
	 */
	private boolean getLocationTrackingEnabled() 
	{
		SharedPreferences sharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(this);
		
		// Default to OFF.  User should have to enable location tracking.
		return sharedPreferences.getBoolean("LOCATION_TRACKING_ENABLED", false);
	}

	/**
	 * Writes false to the same key that getLocationTrackingEnabled reads; commit writes
	 * synchronously and its boolean result is ignored.
	 */
	private void disableLocationTracking() 
	{
		SharedPreferences sharedPreferences = 
				PreferenceManager.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("LOCATION_TRACKING_ENABLED", false);
        editor.commit();
	}

    /**
     * Prompts only when the map feature is unlocked, tracking is enabled and the GPS provider is
     * off; any of the three missing means no dialog. onCreate is the only caller, outside the
     * reconnect path.
     */
    private void promptUserToEnableGpsIfNotEnabled()
    {
    	boolean isHeartRateMapFeatureUnlocked = isHeartRateMapFeatureUnlocked();
    	boolean locationTrackingEnabled = getLocationTrackingEnabled();
    	
    	// Check to see that user has already unlocked the heart rate
    	// map feature and has tracking enabled in settings.
    	if(isHeartRateMapFeatureUnlocked && locationTrackingEnabled)
    	{
    		// Only the GPS provider is checked; network-based location being on does not stop the
    		// prompt.
    		final LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
    		if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
    		{
    			// The dialog is only built once (it is never made null
    			// again), which helps avoid a leaked window when this
    			// function is called more than once.
    			if(mGpsAlertDialog == null)
    			{			
    				AlertDialog.Builder gpsAlertDialogBuilder = new AlertDialog.Builder(this);
    				gpsAlertDialogBuilder.setTitle(getResources().getString(R.string.noticeString));
    				// setCancelable(false) means back or an outside tap cannot close the dialog,
    				// so the user must either open location settings or turn tracking off.
    				gpsAlertDialogBuilder
    						.setMessage(getResources().getString(
    								R.string.askUserToTurnOnGpsString))
    						.setCancelable(false)
    						.setPositiveButton(getResources().getString(R.string.enableGpsString),
    								new DialogInterface.OnClickListener() {
    									public void onClick(
    											final DialogInterface dialog,
    											final int id) {
    										// Opens the system location settings; GPS is not
    										// checked again on return, since nothing else calls
    										// this check.
    										startActivity(new Intent(
    												Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    										
    										dialog.dismiss();
    									}
    								})
    						.setNegativeButton(getResources().getString(R.string.disableLocationTrackingString),
    								new DialogInterface.OnClickListener() {
    									// Turning tracking off here means the dialog will not show
    									// the next time onCreate runs, because the tracking check
    									// fails.
    									public void onClick(
    											final DialogInterface dialog,
    											final int id) {
    										// Disable location tracking if the user does not
    										// care enough to turn on location services.
    										disableLocationTracking();
    										
    										// Let the user know that changing state of gps.
    										Toast.makeText(MainActivity.this, 
    								        		MainActivity.this.getString(R.string.locationTrackingDisabledMessageString), 
    								        		Toast.LENGTH_LONG).show();
    										
    										dialog.dismiss();
    									}
    								});
    				mGpsAlertDialog = gpsAlertDialogBuilder.create();
    				
    				// TODO: This may result in android.view.WindowLeaked: Activity Activity{...} that was originally added here (However it works as soon as you click cancel or start GPS)
    			}
    			
    			try
    			{
    				// The isShowing check keeps a second call from showing the same dialog twice.
    				if(!mGpsAlertDialog.isShowing())
    				{
	    				mGpsAlertDialog.show();
    				}
    			}
    			catch(WindowManager.BadTokenException exception)
		        {
    				exception.printStackTrace();
		        }
    		}
    	}
    }

	@Override
	public void onWorkoutStatusChange(HeartRateUtil.E_WORKOUT_STATUS workoutStatus)
	{
		// Only ACTIVE and PAUSED change the buttons, by swapping Pause and Resume; STOPPED or any
		// other status leaves them alone, so the Start-only state comes from handleStopWorkout.
		if(workoutStatus == HeartRateUtil.E_WORKOUT_STATUS.ACTIVE)
		{
			mResumeWorkoutButton1.setVisibility( View.INVISIBLE);
			mResumeWorkoutButton2.setVisibility( View.INVISIBLE);
			
			mPauseWorkoutButton1.setVisibility( View.VISIBLE);
			mPauseWorkoutButton2.setVisibility( View.VISIBLE);
		}
		else if(workoutStatus == HeartRateUtil.E_WORKOUT_STATUS.PAUSED)
		{
			mPauseWorkoutButton1.setVisibility( View.INVISIBLE);
			mPauseWorkoutButton2.setVisibility( View.INVISIBLE);
			
			mResumeWorkoutButton1.setVisibility( View.VISIBLE);
			mResumeWorkoutButton2.setVisibility( View.VISIBLE);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Only the first grant result is checked, so a request asking for several permissions
		// counts as granted when its first one is.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
		{
			switch (requestCode) 
			{
			// Fine location permission request.
			case GlobalStatics.PERMISSIONS_REQUEST_FINE_LOCATION:
				// The map fragment is told it may now use location; the null check covers the time
				// before onCreate has built it.
				if(mBleMapFragment != null)
				{
					mBleMapFragment.handlePermissionReady();
				}
				break;
			default:
				break;
			}
		}
		
		// Passed to the superclass whatever the outcome, so inherited or fragment handling still
		// sees every result.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
     * Implementation of {@link FragmentPagerAdapter} that returns a
	 * different fragment for each section of the app depending on the
	 * selected tab.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Must equal the number of tabs added in onCreate and the number of cases in getItem; a
		 * larger value sends getItem to its exception.
		 */
		private static final int NUM_ITEMS = 6;

		public MyFragmentPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * FragmentPagerAdapter asks for a position only when the FragmentManager holds no fragment
		 * for it yet, and this method always returns the activity's own instances.
		 */
		@Override
		public Fragment getItem(int position)
		{
			switch(position)
			{
			case 0:
				return mHeartRateValueFragment;
			case 1:
				// Before showing the screen, make sure to
				// refresh the graph.
				mChartFragment.updateUi();
				return mChartFragment;
			case 2:
				mBleMapFragment.updateUi();
				return mBleMapFragment;
			case 3:
				return mStatsFragment;
			case 4:
				return mZoneDescriptionFragment;
			case 5:
				return mWorkoutHistoryFragment;
			default:
				// Positions outside 0 to 5 mean getCount and this switch disagree, and the
				// exception names the position that was asked for.
				throw new IllegalArgumentException("not this many fragments: " + position);
			}
		}

		@Override
		public int getCount()
		{
			return NUM_ITEMS;
		}

		// Pages are never destroyed; the fragments are kept.
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
		}
	}
}
