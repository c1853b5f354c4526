package com.valvanex.android.io;

import android.content.ContentProviderOperation;

import com.valvanex.android.utils.LogUtils;

import java.util.ArrayList;

/**
 * Turns one JSON response of the web API into provider operations.
 */
public abstract class SimpleJsonHandler {

    /**
     * Subclasses without a TAG of their own, such as TwitterFeedHandler, log under this one.
     */
    protected static final String TAG = LogUtils.makeLogTag(SimpleJsonHandler.class);

    /**
     * @param json the response body, null when the call failed
     */
    public abstract ArrayList<ContentProviderOperation> parse(String json);
}
