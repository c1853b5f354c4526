package com.valvanex.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings the app reads: how items are shown (UserUtils content type) and the web API
 * address (ApiUtils).
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppressed
     * warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
