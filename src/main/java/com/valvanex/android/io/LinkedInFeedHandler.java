/*
 * Parses the JSON "linkedin_updates" array into insert operations for the social media table. One
 * UTC date formatter is created per parse call and passed to parseLinkedInFeed for every item.
 * Each row stores the comment as its description, created_at as epoch milliseconds, the content
 * URL and type 0. A JSONException stops the loop and is logged, and the operations built so far
 * are returned.
 */
package com.valvanex.android.io;

import android.content.ContentProviderOperation;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class LinkedInFeedHandler extends SimpleJsonHandler {

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {

            JSONObject jsonObject = new JSONObject(json);
            JSONArray linkedinFeeds = jsonObject.getJSONArray("linkedin_updates");
            // One formatter is shared by all items in this call. The 'Z' marks UTC times.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            for (int i = 0; i < linkedinFeeds.length(); i++) {

                JSONObject feedJsonObject = linkedinFeeds.getJSONObject(i);
                parseLinkedInFeed(batch, feedJsonObject, dateFormat);

            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

    private void parseLinkedInFeed(ArrayList<ContentProviderOperation> batch,
                                   JSONObject feedJsonObject,
                                   SimpleDateFormat dateFormat) throws JSONException {

        ContentProviderOperation.Builder feedInsert = ContentProviderOperation.newInsert(ValvanexContract.SocialMedia.CONTENT_URI);
        feedInsert.withValue("description", feedJsonObject.getString("comment"));
        try {
            // If created_at does not parse, the error is logged and time is left out, but the row
            // is still added.
            feedInsert.withValue("time", dateFormat.parse(feedJsonObject.getString("created_at")).getTime());
        } catch (ParseException e) {
            LogUtils.LOGE(TAG, "Date parse exception", e);
        }
        // Same type value as LinkedInXmlFeedHandler writes for its items.
        feedInsert.withValue("type", 0);
        feedInsert.withValue("content_url", feedJsonObject.getString("content_url"));
        batch.add(feedInsert.build());

    }

}
