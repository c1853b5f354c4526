package com.valvanex.android;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own (see Utils.getContext()).
 */
public class ValvanexApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * Returns null until Application.onCreate has run, so callers must handle a null context.
     */
    public static Context getAppContext() {
        return sContext;
    }
}
