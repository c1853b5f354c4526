/*
 * Parses a tweets JSON response into social media inserts, one per element of the "tweets" array,
 * for the caller to apply. parse builds one UTC date formatter per call and passes it, with the
 * shared batch, into parseTweet for each tweet in order.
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

/**
 * Maps tweets to social media rows of type 1. A malformed tweet ends the parse; the rows built
 * before it are kept.
 */
public class TwitterFeedHandler extends SimpleJsonHandler {

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {

            JSONObject jsonObject = new JSONObject(json);
            JSONArray tweets = jsonObject.getJSONArray("tweets");
            // A new formatter per call keeps SimpleDateFormat, which holds mutable state, from
            // being shared between calls. The quoted T and Z are literals, so the zone comes only
            // from the UTC setting below.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            for (int i = 0; i < tweets.length(); i++) {
                parseTweet(batch, tweets.getJSONObject(i), dateFormat);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

    private void parseTweet(ArrayList<ContentProviderOperation> batch, JSONObject tweet,
                            SimpleDateFormat dateFormat) throws JSONException {

        ContentProviderOperation.Builder tweetInsert = ContentProviderOperation.newInsert(ValvanexContract.SocialMedia.CONTENT_URI);
        tweetInsert.withValue("description", tweet.getString("text"));
        try {
            // A created_at that does not match the pattern only leaves time unset, and the row is
            // still inserted.
            tweetInsert.withValue("time", dateFormat.parse(tweet.getString("created_at")).getTime());
        } catch (ParseException e) {
            LogUtils.LOGE(TAG, "Date parse exception", e);
        }
        tweetInsert.withValue("type", 1);
        tweetInsert.withValue("username", tweet.getString("user_name"));
        tweetInsert.withValue("screen_name", tweet.getString("screen_name"));
        // profile_image_url is optional here, because without the has check getString would throw
        // and end the parse.
        if (tweet.has("profile_image_url")) {
            tweetInsert.withValue("thumb", tweet.getString("profile_image_url"));
        }
        tweetInsert.withValue("content_url", tweet.getString("url"));
        batch.add(tweetInsert.build());
    }

}
