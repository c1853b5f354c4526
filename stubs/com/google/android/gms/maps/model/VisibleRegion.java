// Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Maps Android API v2): the
// area shown by the camera.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
