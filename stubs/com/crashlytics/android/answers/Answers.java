// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers analytics): events are written
// to the Android log instead of being sent to a server.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        if (event == null) {
            Log.w(TAG, "logCustom called with null");
            return;
        }
        Log.i(TAG, "Custom event '" + event.name + "' attributes " + event.attributes);
    }
}
