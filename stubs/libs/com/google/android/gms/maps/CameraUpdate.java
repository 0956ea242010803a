/*
 * Stand-in for the Google Maps CameraUpdate, written for this project. It holds either a whole
 * camera position or just a new zoom level.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mPosition;
    final Float mZoom;

    CameraUpdate(CameraPosition position, Float zoom) {
        mPosition = position;
        mZoom = zoom;
    }
}
