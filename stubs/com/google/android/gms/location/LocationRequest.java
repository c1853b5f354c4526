// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location API):
// the quality of service asked for location updates. The stand-in LocationClient only hands on the
// last known location, so the request asks for nothing more.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Priority is ignored here.
        return this;
    }
}
