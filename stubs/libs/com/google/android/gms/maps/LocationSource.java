/*
 * Stand-in for the Google Maps LocationSource, written for this project. The map activates the
 * source while its my-location layer is on and deactivates it when the layer is turned off.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
