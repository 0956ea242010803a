/*
 * Shows the active workout's recorded route on a Google map. Each segment between consecutive
 * stored points is drawn as a polyline colored by the heart rate at that point's index, with a
 * live heart-rate label and a color-scale legend alongside. A CursorLoader queries the lat/lng
 * rows for the active workout id, and onLoadFinished passes that cursor to updateRouteOnMap.
 * updateRouteOnMap reads the rows on a background thread and posts polylines to the UI thread,
 * starting at mLocationIndex so repeated loads add only new segments. The map is requested
 * asynchronously once per created view, and onMapReady restarts the loader so the route is drawn
 * once the map exists; onStart and onStop pair up listener and receiver registration.
 */
package com.jalrador.ble.hrm.fragments;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.GlobalStatics;
import com.jalrador.ble.hrm.HeartBeatFeedbackService;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.OnHeartRateChangeListener;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.ble.hrm.activities.PaymentActivity;
import com.jalrador.ble.hrm.activities.WorkoutSummaryActivity;
import com.jalrador.ble.hrm.broadcast_receivers.LocationBroadcastReceiver;
import com.jalrador.htc.ble.hrm.R;

import java.util.ArrayList;
import java.util.List;

public class BleMapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        OnHeartRateChangeListener, OnMapReadyCallback {

    /**
     * Set to the wall-clock time each time updateRouteOnMap starts a drawing pass; being static,
     * it is shared by every instance.
     */
    private static long mMapUpdateStartTime;
    private static final String LOGTAG = "JPTEST BleMapFragment";
    /**
     * The legend spans 50% to 100% of the user's maximum heart rate, e.g. a maximum of 190 gives a
     * scale of 95 to 190.
     */
    private static final float SCALE_MIN_HEART_RATE_PERCENT = 0.50F;
    private static final float SCALE_MAX_HEART_RATE_PERCENT = 1.0F;

    /**
     * Stays true until the map reports its first my-location fix; it drives the "searching" group
     * and the one-time pan to that fix.
     */
    private boolean mIsWaitingForFirstLocation = true;

    private int mScaleMin;
    private int mScaleMax;

    private int mCurrentHeartRate;

    private TextView mHeartrate;

    private View mView;

    private PaymentActivity mPaymentActivity;

    private ViewGroup mMapLockedGroup;
    private ViewGroup mMapSearchingForLocationGroup;

    /**
     * Hides the locked overlay once the feature is unlocked; the null checks let this be called
     * before the view exists or after the fragment has detached.
     */
    public void updateUi() {
        if (mPaymentActivity != null &&
                mMapLockedGroup != null &&
                getActivity() != null) {
            boolean unlocked = mPaymentActivity.isHeartRateMapFeatureUnlocked();
            mMapLockedGroup.setVisibility(unlocked ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The overlay preference defaults to on, but the overlay is always hidden when the host is the
     * workout summary screen.
     */
    private boolean getMapHrOverlayEnabled() {
        boolean mapHrOverlayEnabledPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("MAP_HEART_RATE_OVERLAY_ENABLED", true);
        return mapHrOverlayEnabledPref && !mIsWorkoutSummaryActivity;
    }

    /**
     * The host must be a PaymentActivity or the cast throws ClassCastException; the two host-type
     * flags set here are read later by onMapReady and getMapHrOverlayEnabled.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPaymentActivity = (PaymentActivity) context;
        mIsMainActivity = context instanceof MainActivity;
        mIsWorkoutSummaryActivity = context instanceof WorkoutSummaryActivity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the same id that handleStartNewWorkout and onMapReady restart, so all
        // three share one query.
        getLoaderManager().initLoader(0, null, this);
    }

    private GoogleMap mMap;
    private SupportMapFragment mSupportMapFragment;
    private Button mUnlockMapFeatureButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained view may still be attached to its previous parent, so it is detached before a
        // new view is inflated.
        if (mView != null) {
            ViewGroup vg = (ViewGroup) (mView.getParent());
            if (vg != null) {
                vg.removeView(mView);
            }
        }

        try {
            mView = inflater.inflate(R.layout.map, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // A fresh child map fragment is created for each new view, which is why the map reference
        // and request flag are reset below.
        mSupportMapFragment = SupportMapFragment.newInstance();

        FragmentTransaction fragmentTransaction =
                getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.mapHolder, mSupportMapFragment);
        fragmentTransaction.commit();

        mUnlockMapFeatureButton = (Button) mView.findViewById(R.id.unlockMapFeatureButton);
        mUnlockMapFeatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPaymentActivity.onUnlockHeartRateMapFeatureClicked();
            }
        });

        mHeartrate = (TextView) mView.findViewById(R.id.heartrate);
        mMapLockedGroup = (ViewGroup) mView.findViewById(R.id.mapLockedGroup);

        // Legend labels come from integer arithmetic that truncates; e.g. a maximum of 190 gives
        // min 95, minMid 118, mid 142, maxMid 167 and max 190.
        int maxHr = HeartRateUtil.getMaxHeartRate(getActivity());

        TextView colorScaleMin = (TextView) mView.findViewById(R.id.colorScaleMin);
        mScaleMin = (int) (SCALE_MIN_HEART_RATE_PERCENT * (float) maxHr);
        colorScaleMin.setText(String.valueOf(mScaleMin));

        TextView colorScaleMax = (TextView) mView.findViewById(R.id.colorScaleMax);
        mScaleMax = (int) (SCALE_MAX_HEART_RATE_PERCENT * (float) maxHr);
        colorScaleMax.setText(String.valueOf(mScaleMax));

        TextView colorScaleMid = (TextView) mView.findViewById(R.id.colorScaleMid);
        colorScaleMid.setText(String.valueOf(((mScaleMax - mScaleMin) / 2) + mScaleMin));

        TextView colorScaleMaxMid = (TextView) mView.findViewById(R.id.colorScaleMaxMid);
        colorScaleMaxMid.setText(String.valueOf((mScaleMax - ((mScaleMax - mScaleMin) / 4))));

        TextView colorScaleMinMid = (TextView) mView.findViewById(R.id.colorScaleMinMid);
        colorScaleMinMid.setText(String.valueOf(((mScaleMax - mScaleMin) / 4) + mScaleMin));

        mMapSearchingForLocationGroup = (ViewGroup) mView.findViewById(R.id.mapSearchingForLocationGroup);
        mMapLocationDisabledTextView = (TextView) mView.findViewById(R.id.mapLocationDisabledTextView);

        // The receiver is registered in onStart and, in the main activity, also becomes the map's
        // location source in onMapReady.
        mLocationBroadcastReceiver = new LocationBroadcastReceiver();

        // A new SupportMapFragment was just created, so the map of an earlier view is dropped and a
        // fresh getMapAsync request is allowed.
        mMap = null;
        mIsMapRequested = false;
        setUpMapIfNeeded();

        return mView;
    }

    /**
     * The key returned when registering the heart-rate listener; onStop needs it to remove this
     * fragment.
     */
    private int mListenerKey;

    @Override
    public void onStart() {
        super.onStart();
        mIsActivityVisible = true;
        mLocationIndex = LOCATION_INDEX_MIN; // reset the location index
        // My-location is only re-enabled when the map already exists; otherwise onMapReady enables
        // it once the map arrives.
        if (mMap != null) {
            if (getLocationTrackingEnabled()) {
                setMyLocationEnabled(true);
            }
        }

        // The last known rate is read right after registering so the label shows a value at once
        // instead of waiting for the next change.
        mListenerKey = HeartRateUtil.addOnHeartRateChangeListener(getActivity(), this);
        mCurrentHeartRate = HeartRateUtil.getLastHeartRate(getActivity());
        updateHeartPulse(mCurrentHeartRate);
        // This registration is undone by unregisterReceiver in onStop.
        getActivity().registerReceiver(mLocationBroadcastReceiver,
                new IntentFilter("LOCATION_JALRADOR_BLE"));
    }

    /**
     * When enabling without fine-location permission, only the permission request is sent and
     * my-location stays off here. When disabling, the map call is made only if permission is held,
     * because the Maps API throws SecurityException without it.
     */
    private void setMyLocationEnabled(boolean isEnabled) {
        if (isEnabled) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{permission.ACCESS_FINE_LOCATION},
                        GlobalStatics.PERMISSIONS_REQUEST_FINE_LOCATION);
            } else {
                handlePermissionReady();
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(false);
            }
        }
    }

    /**
     * Turns on the map's my-location layer and pans to the current fix; it does nothing before the
     * map is ready, and a SecurityException leaves the layer off.
     */
    public void handlePermissionReady() {
        if (mMap != null) {
            try {
                mMap.setMyLocationEnabled(true);
                panToMe();
            } catch (SecurityException e) {
                // location permission not available; leave my-location disabled
            }
        }
    }

    /**
     * Starts at -1, so the first comparison in handleStartNewWorkout with the stored active id
     * normally counts as a change.
     */
    private int mActiveWorkoutId = -1;

    /**
     * Acts only when the map exists and the active workout id has changed. It clears every drawn
     * polyline, drops any pending cursor and restarts the loader so the query is rebuilt with the
     * new id.
     */
    public void handleStartNewWorkout() {
        if (mMap != null) {
            int latestWorkoutId = HeartRateUtil.getActiveWorkoutId(getActivity());
            if (mActiveWorkoutId != latestWorkoutId) {
                mActiveWorkoutId = latestWorkoutId;
                mMap.clear();
                // onLoadFinished ignores new data while mMapCursor is non-null, so it must be
                // cleared before the restart.
                mMapCursor = null;
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    private TextView mMapLocationDisabledTextView;

    @Override
    public void onResume() {
        super.onResume();
        updateUi();

        // setUpMapIfNeeded is guarded by mIsMapRequested, so calling it here and in onCreateView
        // issues at most one getMapAsync per view.
        setUpMapIfNeeded();

        // The tracking preference defaults to off; when it is off the disabled notice is shown and
        // the searching group hidden, and the searching group shows only while tracking is on and
        // no fix has arrived yet.
        mMapLocationDisabledTextView.setVisibility(
                getLocationTrackingEnabled() ? View.GONE : View.VISIBLE);

        if (!getLocationTrackingEnabled()) {
            mMapSearchingForLocationGroup.setVisibility(View.GONE);
        } else if (mIsWaitingForFirstLocation) {
            mMapSearchingForLocationGroup.setVisibility(View.VISIBLE);
        }

        mHeartrate.setVisibility(getMapHrOverlayEnabled() ? View.VISIBLE : View.GONE);
        HeartBeatFeedbackService.updateLocation(getActivity());
    }

    private LocationBroadcastReceiver mLocationBroadcastReceiver;

    @Override
    public void onStop() {
        // Cleared before anything else so a running route thread sees it and stops drawing for
        // this pass.
        mIsActivityVisible = false;
        super.onStop();
        mLocationIndex = LOCATION_INDEX_MIN; // reset the location index
        // setMyLocationEnabled(false) dereferences mMap, so it is skipped when the map was never
        // delivered.
        if (mMap != null) {
            setMyLocationEnabled(false);
        }

        HeartRateUtil.removeOnHeartRateChangeListener(mListenerKey);
        getActivity().unregisterReceiver(mLocationBroadcastReceiver);
    }

    /**
     * Posts to the UI thread so it can be called from any thread; non-positive rates leave the
     * label unchanged.
     */
    private void updateHeartPulse(final int hr) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (hr > 0) {
                    if (mHeartrate != null) {
                        mHeartrate.setText(String.valueOf(hr));
                    }
                }
            }
        });
    }

    /**
     * Set when getMapAsync is issued so repeated calls do not queue duplicate requests while the
     * callback is pending.
     */
    private boolean mIsMapRequested = false;

    private void setUpMapIfNeeded() {

        if (mMap == null && !mIsMapRequested) {
            mIsMapRequested = true;
            mSupportMapFragment.getMapAsync(this);
        }
    }

    /**
     * Order here matters: show the searching group, attach the location source in the main
     * activity, install a one-shot pan on the first fix, zoom out to level 2, enable my-location
     * if tracking is on, then reload the route.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        if (mMap != null) {
            if (getLocationTrackingEnabled() && mIsWaitingForFirstLocation) {
                mMapSearchingForLocationGroup.setVisibility(View.VISIBLE);
            }
            if (mIsMainActivity) {
                mMap.setLocationSource(mLocationBroadcastReceiver);
            }
            mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    if (mIsWaitingForFirstLocation) {
                        mIsWaitingForFirstLocation = false;
                        mMapSearchingForLocationGroup.setVisibility(View.GONE);
                        panToLocation(location);
                    }
                }
            });

            mMap.moveCamera(CameraUpdateFactory.zoomTo(2.0f));

            if (getLocationTrackingEnabled()) {
                setMyLocationEnabled(true);
            }

            // updateRouteOnMap discards its cursor when mMap is null, so a load that finished
            // before the map arrived drew nothing; restarting the loader redraws it now.
            getLoaderManager().restartLoader(0, null, this);
        } else {
            Log.e(LOGTAG, "onMapReady() ERROR mMap is still NULL!");
        }
    }

    /**
     * Uses the map's own current my-location fix and does nothing if none is available yet;
     * panToLocation applies the same camera settings to an explicit location.
     */
    private void panToMe() {
        if (mMap != null) {
            Location myLocation = mMap.getMyLocation();
            if (myLocation != null) {
                LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(myLatLng)      // Sets the center of the map to the user's location
                        .zoom(15)                   // Sets the zoom
                        .bearing(0)                // Sets the orientation of the camera to north
                        .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                        .build();                   // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    private void panToLocation(Location location) {
        if (mMap != null && location != null) {
            LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(myLatLng)      // Sets the center of the map to the given location
                    .zoom(15)                   // Sets the zoom
                    .bearing(0)                // Sets the orientation of the camera to north
                    .tilt(0)                   // Sets the tilt of the camera to 0 degrees
                    .build();                   // Creates a CameraPosition from the builder
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private static final int LOCATION_INDEX_MIN = 1;
    private boolean mIsActivityVisible;
    /**
     * Index of the next segment end point to draw, where segment i joins points i-1 and i, so the
     * minimum is 1. E.g. after 10 points the index is 10, and a later load with 13 points draws
     * only segments 10, 11 and 12.
     */
    private int mLocationIndex = LOCATION_INDEX_MIN;

    /**
     * Set by onLoadFinished and cleared at the end of each drawing pass; while it is non-null,
     * further loader results are ignored.
     */
    private Cursor mMapCursor;

    /**
     * A fix at exactly latitude 0 and longitude 0 is treated as missing, as is null.
     */
    public static boolean isValidLocation(Location location) {
        return location != null &&
                (location.getLatitude() != 0.0 ||
                        location.getLongitude() != 0.0);
    }

    /**
     * Compares coordinates with exact double equality, and both arguments must be non-null.
     */
    public static boolean isLocationDifferent(Location l1, Location l2) {
        return l1.getLatitude() != l2.getLatitude() ||
                l1.getLongitude() != l2.getLongitude();
    }

    /**
     * The cursor is read and segments are computed on a background thread, while each addPolyline
     * and clear call is posted to the UI thread.
     */
    private void updateRouteOnMap() {
        if (mMap != null) {
            mMapUpdateStartTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // get location points
                    List<Location> locationList = getLocationList(mMapCursor);
                    final Activity activity = getActivity();
                    if (activity != null && mIsActivityVisible) {
                        final int listCount = locationList.size();
                        Location l1;
                        Location l2;
                        // Fewer points than already drawn means the data no longer matches the
                        // map, so the map is cleared and drawing restarts at segment 1. E.g. with
                        // an index of 50 and 3 points, the map is cleared and segments 1 and 2 are
                        // drawn. An empty list, including the one getLocationList returns on
                        // error, also triggers this clear.
                        if (listCount < mLocationIndex) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMap.clear();
                                }
                            });
                            mLocationIndex = LOCATION_INDEX_MIN;
                        }
                        int hr;
                        // Segments with an invalid end point or two identical points are skipped,
                        // but the index still moves past them.
                        for (int i = mLocationIndex; i < listCount; i++) {
                            l1 = locationList.get(i - 1);
                            l2 = locationList.get(i);
                            if (isValidLocation(l1) &&
                                    isValidLocation(l2) &&
                                    isLocationDifferent(l2, l1)) {
                                LatLng latLng1 = new LatLng(l1.getLatitude(), l1.getLongitude());
                                LatLng latLng2 = new LatLng(l2.getLatitude(), l2.getLongitude());

                                // The heart rate is looked up by point index i and mapped to a
                                // color between the scale bounds computed in onCreateView.
                                hr = HeartRateUtil.getHeartRateAt(getActivity(), i);
                                int lineColor = HeartRateUtil.getMapLineColorForHeartRate(hr, mScaleMin, mScaleMax);

                                final PolylineOptions polylineOptions =
                                        new PolylineOptions()
                                                .add(latLng1, latLng2)
                                                .width(20)
                                                .color(lineColor);
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                mMap.addPolyline(polylineOptions);
                                            }
                                        }
                                );
                            }
                        }

                        // The next pass resumes at the current point count; an empty list gives 0,
                        // which is raised to 1 so get(i - 1) never reaches index -1.
                        mLocationIndex = listCount;
                        if (mLocationIndex < LOCATION_INDEX_MIN) {
                            mLocationIndex = LOCATION_INDEX_MIN; // making sure we're not less than 1
                        }

                        // Releasing the cursor lets onLoadFinished accept the next load result and
                        // start another pass.
                        mMapCursor = null;
                    } else {
                        Log.e(LOGTAG, "ERROR: activity is no longer valid");
                        mMapCursor = null;
                    }
                }
            }).start();

        } else {
            mMapCursor = null;
        }
    }

    private boolean getLocationTrackingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("LOCATION_TRACKING_ENABLED", false);
    }

    /**
     * Selects only lat and lng from the data provider for the active workout id read when the
     * loader is created; the id is fixed into the selection args, so a workout change needs
     * restartLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = new String[] {
                "lat",
                "lng"
        };

        CursorLoader cl = new CursorLoader(
                getActivity(),
                BleContentProvider.DATA_CONTENT_URI,
                projection,
                "workout_id=?",
                new String[]{String.valueOf(HeartRateUtil.getActiveWorkoutId(getActivity()))},
                null);
        return cl;
    }

    private boolean mIsMainActivity;
    private boolean mIsWorkoutSummaryActivity;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only one cursor is processed at a time; a result delivered while a drawing pass still
        // holds mMapCursor is dropped.
        if (mMapCursor == null && data != null) {
            mMapCursor = data;
            updateRouteOnMap();
        }
    }

    /**
     * Copies every row into a Location list, stopping early if the fragment detaches. A stale,
     * closed or otherwise failing cursor produces an empty list rather than an exception.
     */
    private List<Location> getLocationList(Cursor cursor) {

        List<Location> locationList = new ArrayList<Location>();

        if (cursor != null && !cursor.isClosed()) {
            try {

                int latitudeColIndex = cursor.getColumnIndex("lat");
                int longitudeColIndex = cursor.getColumnIndex("lng");

                double latitude;
                double longitude;

                Location location;

                // On an empty cursor moveToFirst leaves it past the end, so the loop body never
                // runs and the list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast() &&
                        !cursor.isBeforeFirst() &&
                        getActivity() != null) {


                    latitude = cursor.getDouble(latitudeColIndex);
                    longitude = cursor.getDouble(longitudeColIndex);
                    location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    locationList.add(location);

                    cursor.moveToNext();
                }
            } catch (StaleDataException e) {
                e.printStackTrace();
                Log.e(LOGTAG, "getLocationList() ERROR! StaleDataException");
                locationList.clear();
                return locationList;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(LOGTAG, "getLocationList() ERROR! IllegalStateException");
                locationList.clear();
                return locationList;
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.e(LOGTAG, "getLocationList() ERROR! NullPointerException");
                locationList.clear();
                return locationList;
            }
        } else {
            Log.e(LOGTAG, "getLocationList() ERROR: cursor(" + cursor + ") is NULL or closed");
        }
        return locationList;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onHeartRateChange(int newHeartRate) {
        // The label is refreshed only when the rate actually changes, so repeated identical
        // readings post nothing to the UI thread.
        final int oldHr = mCurrentHeartRate;
        mCurrentHeartRate = newHeartRate;
        if (mCurrentHeartRate != oldHr) {
            updateHeartPulse(mCurrentHeartRate);
        }
    }
}
