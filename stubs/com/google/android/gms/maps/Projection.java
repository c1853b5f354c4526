// Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API v2): the area the
// camera shows, worked out from its target and zoom (360/2^zoom degrees across, latitude within +-85).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LATITUDE = 85;
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double half = Math.min(360.0, 360.0 / Math.pow(2, camera.zoom)) / 2;
        LatLng c = camera.target;
        double north = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, c.latitude + half));
        // Longitude can pass 180 unwrapped.
        return new VisibleRegion(new LatLngBounds(new LatLng(north, c.longitude + half)));
    }
}
