// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps Android API v2): nothing to
// set up for the stand-in maps, so initialisation always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
