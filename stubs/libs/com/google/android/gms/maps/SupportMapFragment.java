/*
 * Stand-in for the Google Maps SupportMapFragment, written for this project. The real one draws
 * through Google Play services, which is not here, so this shows an empty view and hands out one
 * GoogleMap that records what is done to it and follows the phone's location.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * The map is always ready; like the real one, it is handed over later on the main thread, and
     * only while this fragment is still added.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (mMap == null) {
                        mMap = new GoogleMap(getActivity().getApplicationContext());
                    }
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
