/*
 * Converts the JSON "events" array into insert operations for the events table, passing each
 * element to parseEvent. Coordinates are optional and arrive as a [latitude, longitude] array. An
 * event's date is cut to its first ten characters and parsed as yyyy-MM-dd. It is stored in
 * seconds, which is what DatabaseHelper.getEventsYearFilter reads with 'unixepoch'. A
 * JSONException in any event stops the loop and is logged, but earlier events stay in the batch.
 */
package com.valvanex.android.io;

import android.content.ContentProviderOperation;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class EventsHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(EventsHandler.class);
    /**
     * Parses in the device's default locale and time zone, so each date becomes local midnight.
     * One instance is shared by all events of this handler.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {

            JSONObject jsonObject = new JSONObject(json);
            JSONArray events = jsonObject.getJSONArray("events");

            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                parseEvent(event, batch);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

    private void parseEvent(JSONObject event, ArrayList<ContentProviderOperation> batch) throws JSONException {

        ContentProviderOperation.Builder eventInsert = ContentProviderOperation.newInsert(ValvanexContract.Events.CONTENT_URI);

        eventInsert.withValue("event_id", event.getString("_id"));
        eventInsert.withValue("event_valvanex_id", event.getString("valvanex_id"));
        eventInsert.withValue("event_location", event.getString("location"));
        eventInsert.withValue("event_title", event.getString("title"));
        eventInsert.withValue("event_overview", event.getString("overview"));
        eventInsert.withValue("event_registration_url", event.getString("registration_url"));
        eventInsert.withValue("event_presenters", event.getString("presenters"));
        eventInsert.withValue("event_type", event.getString("type"));
        eventInsert.withValue("event_time", event.getString("time"));
        eventInsert.withValue("event_address", event.getString("address"));

        // Index 0 is stored as latitude and index 1 as longitude. Without the key, both columns
        // are left out.
        if (event.has("coordinates")) {
            JSONArray coordinates = event.getJSONArray("coordinates");
            eventInsert.withValue("event_coord_latitude", coordinates.getDouble(0));
            eventInsert.withValue("event_coord_longitude", coordinates.getDouble(1));
        }

        String dateOnly;

        // Stored in seconds since the epoch
        try {
            // Keeps only the date part of the string, the first ten characters in yyyy-MM-dd form,
            // and drops any time after it.
            dateOnly = event.getString("date").substring(0, 10);
            eventInsert.withValue("event_date", mDateFormat.parse(dateOnly).getTime() / 1000);
        } catch (ParseException e) {
            // An unparseable date is stored as 0.
            eventInsert.withValue("event_date", 0);
        }

        batch.add(eventInsert.build());
    }

}
