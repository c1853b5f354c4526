// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps Android API v2): a
// rectangle on the map; the app reads its north-east corner.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng northeast;

    public LatLngBounds(LatLng northeast) {
        this.northeast = northeast;
    }
}
