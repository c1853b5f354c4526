package com.valvanex.android.io;

import android.content.ContentProviderOperation;

import com.valvanex.android.utils.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Turns one XML response stream into provider operations.
 */
public abstract class SimpleXmlHandler {

    /**
     * Shared by subclasses that log without a tag of their own.
     */
    public static String TAG = LogUtils.makeLogTag(SimpleXmlHandler.class);

    /**
     * @param is the response stream, null when the call failed
     */
    public abstract ArrayList<ContentProviderOperation> parse(InputStream is);
}
