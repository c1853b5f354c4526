package com.valvanex.android.utils;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.ApiMethod;

import org.json.me.JSONObject;

/**
 * Web API address, request parameters and the throttle on repeated calls.
 */
public class ApiUtils {

    /**
     * Setting that holds the API base address.
     */
    public static final String PREF_API_URL = "api_url";
    public static final String DEFAULT_API_URL = "http://api.example/api/";

    /**
     * The API base address, ending in "/". Reads (apply) and posts (apply_job) go to the same
     * server.
     */
    public static String getAbsoluteUrl(boolean apply) {
        String url = PreferenceManager.getDefaultSharedPreferences(Utils.getContext())
                .getString(PREF_API_URL, DEFAULT_API_URL);
        // A missing final slash is added, so ".../api" becomes ".../api/" and paths can follow it.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The call as ApiHelper sends it: the method name and, when given, its parameters.
     */
    public static JSONObject computeParams(ApiMethod method, JSONObject params) {
        JSONObject call = new JSONObject();
        call.put("method", method.getDescription());
        // Null params leaves the "params" key out.
        if (params != null) {
            call.put("params", params);
        }
        return call;
    }

    /**
     * True unless the same call (by fingerprint) succeeded less than interval ms ago.
     */
    public static boolean shouldTryCall(String fingerprint, long interval) {
        Cursor c = Utils.getContext().getContentResolver().query(ValvanexContract.Calls.buildHashUri(fingerprint),
                new String[]{ValvanexContract.Calls.TIME}, null, null, null);
        // Without a record, lastCall stays 0 and the call is tried.
        long lastCall = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                lastCall = c.getLong(0);
            }
            c.close();
        }
        // The gap must exceed interval: with an interval of 60000 and a success exactly 60000 ms
        // ago, the call waits.
        return System.currentTimeMillis() - lastCall > interval;
    }
}
