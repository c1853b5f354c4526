/*
 * Wraps the default SharedPreferences of the application context in typed getters and setters.
 * Every setter writes asynchronously with apply(), and every getter falls back to a default when
 * the key is absent. Tutorial flags and OAuth credentials are stored under a fixed prefix plus the
 * screen key or network number.
 */
package com.valvanex.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings and state, kept in the default SharedPreferences.
 */
public class UserUtils {

    public static final String PREF_CONTENT_TYPE = "content_type";
    private static final String PREF_MY_CONTENT_TYPE = "my_content_type";
    private static final String PREF_SEARCH_FILTER = "search_filter";
    /**
     * These three prefixes get a key or number appended, so network 1's token is stored under
     * auth_token_1.
     */
    private static final String PREF_TUTORIAL = "tutorial_";
    private static final String PREF_AUTH_TOKEN = "auth_token_";
    private static final String PREF_AUTH_SECRET = "auth_secret_";

    /**
     * Content types: 1 shows items as a list, 2 (the default) as a grid.
     */
    public static final int TYPE_GRID = 2;

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(Utils.getContext());
    }

    /**
     * The setting is a list preference, so it is stored as text.
     */
    public static int getContentType() {
        // The default is stored as the text "2". A stored value that is not a number throws
        // NumberFormatException here.
        return Integer.parseInt(getPrefs().getString(PREF_CONTENT_TYPE, String.valueOf(TYPE_GRID)));
    }

    public static void setContentType(int type) {
        getPrefs().edit().putString(PREF_CONTENT_TYPE, String.valueOf(type)).apply();
    }

    public static int getMyContentType() {
        // Unlike content_type this is stored as an int, and it also defaults to grid.
        return getPrefs().getInt(PREF_MY_CONTENT_TYPE, TYPE_GRID);
    }

    public static void setMyContentType(int type) {
        getPrefs().edit().putInt(PREF_MY_CONTENT_TYPE, type).apply();
    }

    /**
     * 1 searches the current section, 2 all content.
     */
    public static int getSearchFilter() {
        // Defaults to 1, searching the current section.
        return getPrefs().getInt(PREF_SEARCH_FILTER, 1);
    }

    public static void setSearchFilter(int filter) {
        getPrefs().edit().putInt(PREF_SEARCH_FILTER, filter).apply();
    }

    public static boolean shouldShowTutorial(String key) {
        // True until setShowTutorial(key, false) is called, so each screen's flag starts out as
        // not yet shown.
        return getPrefs().getBoolean(PREF_TUTORIAL + key, true);
    }

    public static void setShowTutorial(String key, boolean show) {
        getPrefs().edit().putBoolean(PREF_TUTORIAL + key, show).apply();
    }

    /**
     * OAuth token and secret per network (1 Twitter, 2 LinkedIn).
     */
    public static void setAuthToken(int network, String token) {
        // Token and secret are written by separate calls. SocialHelper decides that a sign-in
        // exists from the token alone.
        getPrefs().edit().putString(PREF_AUTH_TOKEN + network, token).apply();
    }

    public static String getAuthToken(int network) {
        // Null when nothing was stored for the network, which SocialUtil treats as not signed in.
        return getPrefs().getString(PREF_AUTH_TOKEN + network, null);
    }

    public static String getAuthSecret(int network) {
        return getPrefs().getString(PREF_AUTH_SECRET + network, null);
    }

    public static void setAuthSecret(int network, String secret) {
        getPrefs().edit().putString(PREF_AUTH_SECRET + network, secret).apply();
    }
}
