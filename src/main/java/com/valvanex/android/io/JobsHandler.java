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

/**
 * Converts the JSON "jobs" array into insert operations for the jobs table, passing each element
 * to parseJob. Every job must carry coordinates: a missing key throws, which ends parsing of that
 * job and all later ones. The posted date is cut to yyyy-MM-dd and stored in milliseconds, unlike
 * event dates, which are stored in seconds. DatabaseHelper.getJobById later reads this value back
 * as a long.
 */
public class JobsHandler extends SimpleJsonHandler {

    private static final String TAG = LogUtils.makeLogTag(JobsHandler.class);
    /**
     * Default locale and time zone, so a posted date becomes local midnight of that day.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) {

        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

        try {

            JSONObject jsonObject = new JSONObject(json);
            JSONArray jobs = jsonObject.getJSONArray("jobs");

            for (int i = 0; i < jobs.length(); i++) {
                JSONObject job = jobs.getJSONObject(i);
                parseJob(job, batch);
            }

        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONExeption", e);
        }

        return batch;
    }

    private void parseJob(JSONObject job, ArrayList<ContentProviderOperation> batch) throws JSONException {

        ContentProviderOperation.Builder jobInsert = ContentProviderOperation.newInsert(ValvanexContract.Jobs.CONTENT_URI);

        jobInsert.withValue("id_job", job.getString("_id"));
        jobInsert.withValue("job_sf_id", job.getString("sf_id"));
        jobInsert.withValue("job_posted_url", job.getString("posted_url"));
        jobInsert.withValue("job_title", job.getString("title"));
        jobInsert.withValue("job_unit", job.getString("unit"));
        jobInsert.withValue("job_career_level", job.getString("career_level"));
        jobInsert.withValue("job_description", job.getString("description"));
        jobInsert.withValue("job_city", job.getString("city"));
        jobInsert.withValue("job_state", job.getString("state"));
        jobInsert.withValue("job_country", job.getString("country"));
        // Stored from a JSON boolean rather than converted to 1/0 as ContentHandler does for
        // featured.
        jobInsert.withValue("job_is_active", job.getBoolean("is_active"));
        jobInsert.withValue("job_address", job.getString("address"));
        // Unlike events, coordinates are read unconditionally: index 0 becomes latitude and index
        // 1 becomes longitude.
        JSONArray coordinates = job.getJSONArray("coordinates");
        jobInsert.withValue("job_coord_latitude", coordinates.getDouble(0));
        jobInsert.withValue("job_coord_logngitude", coordinates.getDouble(1));


        String dateOnly;

        try {
            dateOnly = job.getString("posted_date").substring(0, 10);
            // Kept in milliseconds, with no division by 1000.
            jobInsert.withValue("job_posted_date", mDateFormat.parse(dateOnly).getTime());
        } catch (ParseException e) {
            // An unparseable posted date is stored as 0.
            jobInsert.withValue("job_posted_date", 0);
        }

        batch.add(jobInsert.build());
    }

}
