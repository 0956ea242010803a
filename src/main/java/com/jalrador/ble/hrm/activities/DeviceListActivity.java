/*
 * Hosts the main six-page screen: a ViewPager kept in step with action bar tabs, an options menu,
 * and the routing of location permission results. The pager adapter gets each page from lazy
 * getters that cache the chart, map, stats, zone and history fragments in fields, so updateUi and
 * the permission callbacks can reach those same instances later. Which page 0 is shown depends on
 * the IsAndroid43BleDevice extra, which onCreate reads before it installs the adapter.
 */
package com.jalrador.ble.hrm.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.jalrador.ble.hrm.GlobalStatics;
import com.jalrador.ble.hrm.chart.ChartFragment;
import com.jalrador.ble.hrm.fragments.Android43DeviceListFragment;
import com.jalrador.ble.hrm.fragments.BleMapFragment;
import com.jalrador.ble.hrm.fragments.DeviceNotSupportedFragment;
import com.jalrador.ble.hrm.fragments.StatsFragment;
import com.jalrador.ble.hrm.fragments.WorkoutHistoryFragment;
import com.jalrador.ble.hrm.fragments.ZoneDescriptionFragment;
import com.jalrador.htc.ble.hrm.R;

import java.util.List;

public class DeviceListActivity extends PaymentActivity
{
	private final static String LOGTAG = DeviceListActivity.class.getSimpleName();

	/**
	 * Each field stays null until the adapter first asks for its page, or onCreate finds it among
	 * the pages a rebuilt activity gets back, so code outside the adapter checks for null before
	 * using one.
	 */
	private StatsFragment mStatsFragment;
	private ChartFragment mChartFragment;
	private BleMapFragment mBleMapFragment;
	private ZoneDescriptionFragment mZoneDescriptionFragment;
	private WorkoutHistoryFragment mWorkoutHistoryFragment;
	private Android43DeviceListFragment mAndroid43DeviceListFragment;

	/**
	 * Read once in onCreate from the intent. It is false when the extra is missing, which makes
	 * page 0 the not-supported fragment.
	 */
	private boolean mIsAndroid43BleDevice;
	private ViewPager mViewPager;

	public class MyFragmentPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Must equal the number of cases in getItem and the number of tabs added in onCreate,
		 * because a tab's index and a page position are used as the same number.
		 */
		private static final int NUM_ITEMS = 6;

		public MyFragmentPagerAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		// Returns total number of pages
		@Override
		public int getCount()
		{
			return NUM_ITEMS;
		}

		// Returns the fragment to display for that page
		@Override
		public Fragment getItem(int position)
		{
			// Positions follow the order the tabs are added: 0 device list, 1 chart, 2 map, 3
			// stats, 4 zones, 5 history.
			switch (position)
			{
				case 0:
					return getDeviceListFragment();

				case 1:
					ChartFragment chartFragment = getChartFragment();
					chartFragment.disableLiveButton();
					chartFragment.updateUi();
					return chartFragment;

				case 2:
					BleMapFragment bleMapFragment = getBleMapFragment();
					bleMapFragment.updateUi();
					return bleMapFragment;

				case 3:
					return getStatsFragment();

				case 4:
					return getZoneDescriptionFragment();

				case 5:
					return getWorkoutHistoryFragment();

				// Unreachable while getCount returns NUM_ITEMS, since the pager only asks for
				// positions below the count.
				default:
					throw new IllegalArgumentException("not this many fragments: " + position);
			}
		}

		/**
		 * Leaving out the superclass call keeps every page fragment attached when it scrolls out
		 * of range, so the cached fields keep pointing at live fragments.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// do nothing because we never want the fragments destroyed
		}
	}

	public DeviceListActivity()
	{
		super();
	}

	/**
	 * Refreshes only the chart and map pages, and skips either one until the pager has created it.
	 */
	@Override
	protected void updateUi()
	{
		if (mChartFragment != null)
		{
			mChartFragment.updateUi();
		}

		if (mBleMapFragment != null)
		{
			mBleMapFragment.updateUi();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list_pager);
		// With readAgain false, the XML defaults are written only if they have never been applied,
		// so later changes the user made are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		Intent intent = getIntent();
		mIsAndroid43BleDevice = intent.getBooleanExtra("IsAndroid43BleDevice", false);

		// A rebuilt activity gets its pages back from the FragmentManager, and the pager shows
		// those without calling getItem, so the fields used outside it are pointed at them, and
		// the chart gets getItem's setup.
		List<Fragment> restoredPages = getSupportFragmentManager().getFragments();
		if (restoredPages != null)
		{
			for (Fragment page : restoredPages)
			{
				if (page instanceof ChartFragment)
				{
					mChartFragment = (ChartFragment) page;
					mChartFragment.disableLiveButton();
				}
				if (page instanceof BleMapFragment) mBleMapFragment = (BleMapFragment) page;
				if (page instanceof Android43DeviceListFragment) mAndroid43DeviceListFragment = (Android43DeviceListFragment) page;
			}
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
		// Handles the pager-to-tab direction of the two-way sync; the tab listener below handles
		// tab to pager.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// When swiping between pages, select the
				// corresponding tab.
				getActionBar().setSelectedNavigationItem(position);
			}
		});

		final ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			// Tabs are built only when the action bar exists. Without it, the pages can still be
			// reached by swiping.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Create a tab listener that is called when the user changes tabs.
			ActionBar.TabListener tabListener = new ActionBar.TabListener()
			{
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
				{
					int position = tab.getPosition();
					mViewPager.setCurrentItem(position);
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
				{
				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
				{
				}
			};

			// Add tabs, specifying the tab's text and TabListener
			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.deviceListTab1String))
					.setTabListener(tabListener));

			// Tab order here must match the page order in getItem, because onTabSelected passes
			// the tab position straight to setCurrentItem.
			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.chartString))
					.setTabListener(tabListener));

			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.mapString))
					.setTabListener(tabListener));

			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.deviceListTab4String))
					.setTabListener(tabListener));

			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.deviceListTab5String))
					.setTabListener(tabListener));

			actionBar.addTab(actionBar.newTab().setText(getResources().getString(R.string.deviceListTab6String))
					.setTabListener(tabListener));
		}
		else
		{
			Log.e(LOGTAG, "onCreate() ERROR actionBar is NULL");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			// Each handled item returns true to consume the event. Any other id falls through to
			// the superclass in the default branch.
			case R.id.donate:
				onDonateClicked();
				result = true;
				break;

			case R.id.menu_item_share_tcx:
				onShareTcxFileStage1Clicked();
				result = true;
				break;

			case R.id.menu_item_share_text:
				onShareCsvTextFileClicked();
				result = true;
				break;

			case R.id.settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Lazy getter: it creates the fragment on the first call and then returns the same instance,
	 * so repeated getItem calls never duplicate it.
	 */
	private StatsFragment getStatsFragment()
	{
		if (mStatsFragment == null)
		{
			mStatsFragment = new StatsFragment();
		}
		return mStatsFragment;
	}

	/**
	 * Same lazy pattern; the field it fills is the one updateUi and getItem case 1 act on.
	 */
	private ChartFragment getChartFragment()
	{
		if (mChartFragment == null)
		{
			mChartFragment = new ChartFragment();
		}
		return mChartFragment;
	}

	/**
	 * Same lazy pattern; the map fragment it caches also receives the result for request code 1.
	 */
	private BleMapFragment getBleMapFragment()
	{
		if (mBleMapFragment == null)
		{
			mBleMapFragment = new BleMapFragment();
		}
		return mBleMapFragment;
	}

	private ZoneDescriptionFragment getZoneDescriptionFragment()
	{
		if (mZoneDescriptionFragment == null)
		{
			mZoneDescriptionFragment = new ZoneDescriptionFragment();
		}
		return mZoneDescriptionFragment;
	}

	private WorkoutHistoryFragment getWorkoutHistoryFragment()
	{
		if (mWorkoutHistoryFragment == null)
		{
			mWorkoutHistoryFragment = new WorkoutHistoryFragment();
		}
		return mWorkoutHistoryFragment;
	}

	/**
	 * Unlike the other getters, this builds a new fragment on every call. The field is cleared
	 * first, so it holds an Android43DeviceListFragment only when one was just created and stays
	 * null when the not-supported fragment is returned.
	 */
	private Fragment getDeviceListFragment()
	{
		Fragment result;

		mAndroid43DeviceListFragment = null;

		if (mIsAndroid43BleDevice)
		{
			mAndroid43DeviceListFragment = new Android43DeviceListFragment();
			result = mAndroid43DeviceListFragment;
		}
		else
		{
			result = new DeviceNotSupportedFragment();
		}

		return result;
	}

	/**
	 * Routes location permission results by request code: 0 goes to the device list page, 1 to the
	 * map page, and other codes are ignored. A target fragment is told only if it has been
	 * created.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// device list location permission request
			case GlobalStatics.PERMISSIONS_REQUEST_SCAN_LOCATION:
				// An empty grantResults array counts as a denial, so the explanation dialog
				// appears instead of an index error.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					if (mAndroid43DeviceListFragment != null)
					{
						mAndroid43DeviceListFragment.handlePermissionReady();
					}
				}
				else
				{
					new AlertDialog.Builder(this)
							.setMessage(getString(R.string.location_permission_explaination))
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Asking again with this code sends the next result back
											// into this same case, so the dialog returns until the
											// user grants the permission or cancels.
											ActivityCompat.requestPermissions(DeviceListActivity.this,
													new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
													GlobalStatics.PERMISSIONS_REQUEST_SCAN_LOCATION);
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Cancel is the only path that reports a denial to the
											// device list fragment.
											if (mAndroid43DeviceListFragment != null)
											{
												mAndroid43DeviceListFragment.handlePermissionDenied();
											}
										}
									})
							.show();
				}

				break;

			// map location permission request
			case GlobalStatics.PERMISSIONS_REQUEST_FINE_LOCATION:
				// A denied map request gets no dialog and no callback to the map fragment.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					if (mBleMapFragment != null)
					{
						mBleMapFragment.handlePermissionReady();
					}
				}

				break;

			default:
				//nothing
				break;
		}

		// The superclass still receives every result after the routing above.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
