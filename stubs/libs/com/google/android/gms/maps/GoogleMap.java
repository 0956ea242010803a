/*
 * Stand-in for the Google Maps GoogleMap, written for this project. Nothing is drawn: the map
 * keeps the polylines added since the last clear(), the camera position, the my-location flag
 * and the last location reported by its location source (with none given, the phone's GPS).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private boolean mMyLocationEnabled;
    private Location mMyLocation;
    private final LocationManager mLocationManager;
    private LocationSource mLocationSource;
    private boolean mSourceActive;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    GoogleMap(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** With no source given, the map takes the phone's own fixes, as the real map does. */
    private final LocationSource mOwnSource = new LocationSource() {
        private LocationListener mFixes;

        @Override
        public void activate(OnLocationChangedListener listener) {
            mFixes = listener::onLocationChanged;
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mFixes, Looper.getMainLooper());
        }

        @Override
        public void deactivate() {
            mLocationManager.removeUpdates(mFixes);
        }
    };

    public void addPolyline(PolylineOptions options) {
        synchronized (mPolylines) {
            mPolylines.add(options);
        }
    }

    /**
     * The polylines added since the last clear(), oldest first, as a copy.
     */
    public List<PolylineOptions> getPolylines() {
        synchronized (mPolylines) {
            return new ArrayList<PolylineOptions>(mPolylines);
        }
    }

    public void clear() {
        synchronized (mPolylines) {
            mPolylines.clear();
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mPosition != null) {
            mCameraPosition = update.mPosition;
        } else if (update.mZoom != null) {
            mCameraPosition = new CameraPosition(mCameraPosition.target, update.mZoom,
                    mCameraPosition.tilt, mCameraPosition.bearing);
        }
    }

    /**
     * There is no animation: the camera is set at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateSource();
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * The last location reported by the location source, or null if none was reported.
     */
    public Location getMyLocation() {
        return mMyLocation;
    }

    public void setLocationSource(LocationSource source) {
        if (mSourceActive) {
            source().deactivate();
            mSourceActive = false;
        }
        mLocationSource = source;
        updateSource();
    }

    private LocationSource source() {
        return mLocationSource != null ? mLocationSource : mOwnSource;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    // The source runs only while the my-location layer is on, as with the real map.
    private void updateSource() {
        if (mMyLocationEnabled && !mSourceActive) {
            mSourceActive = true;
            final LocationSource source = source();
            source.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (mSourceActive && source() == source) {
                        mMyLocation = location;
                        if (mOnMyLocationChangeListener != null) {
                            mOnMyLocationChangeListener.onMyLocationChange(location);
                        }
                    }
                }
            });
        } else if (!mMyLocationEnabled && mSourceActive) {
            mSourceActive = false;
            source().deactivate();
        }
    }
}
