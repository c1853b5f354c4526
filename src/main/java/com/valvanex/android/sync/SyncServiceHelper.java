/*
 * Builds one start intent per API method and sends it to SyncService through the context from
 * Utils.getContext. Each call id is Utils.md5 of the method description plus the request
 * arguments, so the service replaces a queued request that has an equal id. Methods without
 * arguments therefore keep at most one queued copy.
 */
package com.valvanex.android.sync;

import android.content.Intent;

import com.valvanex.android.utils.Utils;

public class SyncServiceHelper {

    public static void tryGetContents() {
        Intent i = new Intent(Utils.getContext(), SyncService.class);
        i.putExtra(SyncService.EXTRA_CALL_ID, Utils.md5(ApiMethod.GET_ALL_CONTENTS.getDescription()));
        i.putExtra(SyncService.EXTRA_CALL_METHOD, ApiMethod.GET_ALL_CONTENTS);
        Utils.getContext().startService(i);
    }

    public static void tryGetCategories() {
        Intent i = new Intent(Utils.getContext(), SyncService.class);
        i.putExtra(SyncService.EXTRA_CALL_ID, Utils.md5(ApiMethod.GET_ALL_TAGS.getDescription()));
        i.putExtra(SyncService.EXTRA_CALL_METHOD, ApiMethod.GET_ALL_TAGS);
        Utils.getContext().startService(i);
    }

    public static void tryGetJobs(String lat, String lon, double radius, String country, String job_id) {
        Intent i = new Intent(Utils.getContext(), SyncService.class);
        // The radius is left out of this id, so two job requests that differ only in radius share
        // an id, and the later one replaces the earlier.
        i.putExtra(SyncService.EXTRA_CALL_ID, Utils.md5(ApiMethod.GET_JOBS.getDescription() + lat + lon + country + job_id));
        i.putExtra(SyncService.EXTRA_CALL_METHOD, ApiMethod.GET_JOBS);
        i.putExtra("lat", lat);
        i.putExtra("long", lon);
        i.putExtra("job_id", job_id);
        i.putExtra("country", country);
        // The radius never goes below 80: 50 stores 80.0 and 120 stores 120.0, and the service
        // sends both since they exceed 0.1.
        if (radius > 80) {
            i.putExtra("rad", radius);
        } else {
            i.putExtra("rad", 80d);
        }
        Utils.getContext().startService(i);
    }

    public static void tryGetOffices(String lat, String lon) {
        Intent i = new Intent(Utils.getContext(), SyncService.class);
        i.putExtra(SyncService.EXTRA_CALL_ID, Utils.md5(ApiMethod.GET_OFFICES.getDescription() + lat + lon));
        i.putExtra(SyncService.EXTRA_CALL_METHOD, ApiMethod.GET_OFFICES);
        i.putExtra("lat", lat);
        i.putExtra("long", lon);
        Utils.getContext().startService(i);
    }

    /**
     * The call id merges this request with one already in the queue.
     */
    public static void tryGetLinkedInFeed() {
        Intent i = new Intent(Utils.getContext(), SyncService.class);
        i.putExtra(SyncService.EXTRA_CALL_ID, Utils.md5(ApiMethod.GET_LINKEDIN_FEED.getDescription()));
        i.putExtra(SyncService.EXTRA_CALL_METHOD, ApiMethod.GET_LINKEDIN_FEED);
        Utils.getContext().startService(i);
    }

    public static void tryGetTwitterFeed() {
        Intent i = new Intent(Utils.getContext(), SyncService.class);
        i.putExtra(SyncService.EXTRA_CALL_ID, Utils.md5(ApiMethod.GET_TWITTER_FEED.getDescription()));
        i.putExtra(SyncService.EXTRA_CALL_METHOD, ApiMethod.GET_TWITTER_FEED);
        Utils.getContext().startService(i);
    }

    public static void tryGetEvents(String lat, String lon, double rad) {
        Intent i = new Intent(Utils.getContext(), SyncService.class);
        // Here the raw rad is part of the id, so rad 50 and rad 60 get different ids even though
        // both send 80.
        i.putExtra(SyncService.EXTRA_CALL_ID, Utils.md5(ApiMethod.GET_EVENTS.getDescription() + lat + lon + rad));
        i.putExtra(SyncService.EXTRA_CALL_METHOD, ApiMethod.GET_EVENTS);
        i.putExtra("lat", lat);
        i.putExtra("long", lon);
        // Unlike jobs, rad 0 adds no extra, so the service reads 0.0 and sends no radius; any
        // other value at or below 80, negatives included, becomes 80.
        if (rad > 80) {
            i.putExtra("rad", rad);
        } else if (rad != 0L) {
            i.putExtra("rad", 80d);
        }
        Utils.getContext().startService(i);
    }
}
