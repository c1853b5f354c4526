// Stand-in for com.google.android.gms.location.LocationClient (Google Play services location API):
// connects at once (the callback is posted to the main thread) and hands on the platform
// LocationManager's last known location.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;

public class LocationClient {
    /** Fixes closer together in time than this are compared by accuracy rather than age. */
    private static final long SAME_TIME_MS = 2 * 60 * 1000;

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if (callbacks != null) {
                callbacks.onConnected((Bundle) null);
            }
        }
    };

    /**
     * failedListener is ignored: this stub never reports a failed connection, unlike the real
     * client.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        handler.removeCallbacks(connectRunnable);
        handler.post(connectRunnable);
    }

    /** Drops the connection, and any connect still pending. */
    public void disconnect() {
        handler.removeCallbacks(connectRunnable);
    }

    /** The best last known fix over the platform's providers, or null when there is none or no permission. */
    public Location getLastLocation() {
        // Works while not connected; the real client throws IllegalStateException then.
        if (context == null) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        List<String> providers;
        try {
            providers = manager.getProviders(true);
        } catch (SecurityException e) {
            return null;
        }
        Location best = null;
        for (String provider : providers) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (location != null && isBetter(location, best)) {
                best = location;
            }
        }
        return best;
    }

    private static boolean isBetter(Location candidate, Location best) {
        if (best == null) {
            return true;
        }
        long age = candidate.getTime() - best.getTime();
        if (age > SAME_TIME_MS) {
            return true;
        }
        if (age < -SAME_TIME_MS) {
            return false;
        }
        if (candidate.hasAccuracy() != best.hasAccuracy()) {
            return candidate.hasAccuracy();
        }
        if (candidate.hasAccuracy() && candidate.getAccuracy() != best.getAccuracy()) {
            return candidate.getAccuracy() < best.getAccuracy();
        }
        return age > 0;
    }
}
