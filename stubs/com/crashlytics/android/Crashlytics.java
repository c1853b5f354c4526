// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics crash reporting): handled
// exceptions are written to the Android log instead of being sent to a server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with null");
            return;
        }
        Log.e(TAG, "Non-fatal exception: " + throwable, throwable);
    }
}
