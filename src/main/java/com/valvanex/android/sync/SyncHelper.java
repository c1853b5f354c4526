/*
 * Pulls data from the server into the app's content provider, with one method per kind of data.
 * Each method builds optional query params and gets the request JSON from ApiUtils.computeParams.
 * ApiHelper.executeGet then fetches the response and has a handler turn it into provider
 * operations, ApiHelper.parseCall appends the call record, and everything is applied in one
 * applyBatch on the com.valvanex.android authority. The two social feed methods skip the call
 * record. Each call blocks its thread for the network request and any retry waits, and failures
 * from applyBatch are only logged.
 */
package com.valvanex.android.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.valvanex.android.io.CategoryHandler;
import com.valvanex.android.io.ContentHandler;
import com.valvanex.android.io.EventsHandler;
import com.valvanex.android.io.JobsHandler;
import com.valvanex.android.io.LinkedInFeedHandler;
import com.valvanex.android.io.OfficesHandler;
import com.valvanex.android.io.SimpleJsonHandler;
import com.valvanex.android.io.TwitterFeedHandler;
import com.valvanex.android.utils.ApiUtils;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.me.JSONObject;

public class SyncHelper {

    private static final String TAG = LogUtils.makeLogTag(SyncHelper.class);

    /**
     * callFingerprint becomes the hash of the Calls row for get_all_content, written only when the
     * fetch yielded at least one operation.
     */
    public static void syncContents(String callFingerprint) {
        final ContentResolver resolver = Utils.getContext().getContentResolver();
        LogUtils.LOGI(TAG, "Trying to sync contents!");
        
        final SimpleJsonHandler handler = new ContentHandler();
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        final JSONObject params = ApiUtils.computeParams(ApiMethod.GET_ALL_CONTENTS, null);
        
        // The handler's operations go in first, so the call record appended next runs after them
        // in the same batch.
        batch.addAll(ApiHelper.executeGet(params, handler));
        
        // The logged size covers only the handler's operations, before parseCall adds up to two
        // more.
        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
        
        ApiHelper.parseCall(ApiMethod.GET_ALL_CONTENTS.getDescription(), callFingerprint, batch);

        try {
        	// A RemoteException or OperationApplicationException is only logged, and the method
        	// returns normally either way.
        	resolver.applyBatch("com.valvanex.android", batch);
        } catch (RemoteException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        } catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        }
    }
    
    /**
     * Same flow as syncContents for the tag list, recorded under get_tags, with no query params.
     */
    public static void syncCategories(String callFingerprint) {
        final ContentResolver resolver = Utils.getContext().getContentResolver();
        LogUtils.LOGI(TAG, "Trying to sync categories!");
        
        final SimpleJsonHandler handler = new CategoryHandler();
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        final JSONObject params = ApiUtils.computeParams(ApiMethod.GET_ALL_TAGS, null);
        
        batch.addAll(ApiHelper.executeGet(params, handler));
        
        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
        
        ApiHelper.parseCall(ApiMethod.GET_ALL_TAGS.getDescription(), callFingerprint, batch);

        try {
        	resolver.applyBatch("com.valvanex.android", batch);
        } catch (RemoteException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        } catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        }
    }
    
    /**
     * Any argument may be null to leave its filter out; latitude and longitude are sent only as a
     * pair, and radius only together with them.
     */
    public static void syncJobs(String callFingerprint, 
    		String latitude, String longitude, String radius, String country, String jobId) {
        final ContentResolver resolver = Utils.getContext().getContentResolver();
        LogUtils.LOGI(TAG, "Trying to sync jobs from country: [" + country + 
        		"] id: [" + jobId + "] latitude: [" + latitude + "] longitude: ["
        		+ longitude + "]!");
        
        final SimpleJsonHandler handler = new JobsHandler();
        
        final JSONObject internalParams = new JSONObject();
        
        if (latitude != null && longitude != null) {
        	internalParams.put("lat", latitude);
        	internalParams.put("long", longitude);
        	if (radius != null) {
        		internalParams.put("rad", radius);
        	}
        }
        
        // Country is the one value encoded here, because executeGet appends values raw: United
        // Kingdom becomes United+Kingdom. If encoding throws, the country filter is left out.
        if (country != null) {
        	try {
				internalParams.put("country", URLEncoder.encode(country, "utf-8"));
			} catch (Exception e) { }
        }
        
        // The job id is sent unencoded.
        if (jobId != null) {
        	internalParams.put("job_id", jobId);
        }
        
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        final JSONObject params = ApiUtils.computeParams(ApiMethod.GET_JOBS, internalParams);
        
        batch.addAll(ApiHelper.executeGet(params, handler));
        
        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
        
        ApiHelper.parseCall(ApiMethod.GET_JOBS.getDescription(), callFingerprint, batch);

        try {
        	resolver.applyBatch("com.valvanex.android", batch);
        } catch (RemoteException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        } catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        }
    }
    
    /**
     * Latitude and longitude are sent only when both are given; offices take no radius.
     */
    public static void syncOffices(String callFingerprint, String latitude, String longitude) {
        final ContentResolver resolver = Utils.getContext().getContentResolver();
        LogUtils.LOGI(TAG, "Trying to sync offices from latitude: [" + latitude + 
        		"] longitude: [" + longitude + "]!");
        
        final SimpleJsonHandler handler = new OfficesHandler();
        
        final JSONObject internalParams = new JSONObject();
        
        if (latitude != null && longitude != null) {
        	internalParams.put("lat", latitude);
        	internalParams.put("long", longitude);
        }
        
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        final JSONObject params = ApiUtils.computeParams(ApiMethod.GET_OFFICES, internalParams);
        
        batch.addAll(ApiHelper.executeGet(params, handler));
        
        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
        
        ApiHelper.parseCall(ApiMethod.GET_OFFICES.getDescription(), callFingerprint, batch);

        try {
        	resolver.applyBatch("com.valvanex.android", batch);
        } catch (RemoteException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        } catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        }
    }
    
    /**
     * Fetches the feed through the server's get_linkedin method, not through
     * ApiHelper.executeGetInputStream. The only two-argument executeGet takes a SimpleJsonHandler,
     * so LinkedInFeedHandler is one. No call record is written, so no fingerprint is taken.
     */
    public static void syncLinkedInFeed() {
		final ContentResolver resolver = Utils.getContext().getContentResolver();
		LogUtils.LOGI(TAG, "Trying to sync social media [LinkedIn]");
		
		final LinkedInFeedHandler handler = new LinkedInFeedHandler();
		JSONObject params = ApiUtils.computeParams(ApiMethod.GET_LINKEDIN_FEED, null);
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		batch.addAll(ApiHelper.executeGet(params, handler));
		
		LogUtils.LOGI(TAG, "Batch size: " + batch.size());

		try {
			// Without parseCall, an empty feed response applies an empty batch.
			resolver.applyBatch("com.valvanex.android", batch);
		} catch (RemoteException e) {
			LogUtils.LOGE(TAG, "Exception", e);
		} catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, "Exception", e);
		}
	}
    
    /**
     * Works like syncLinkedInFeed, through the get_tweets method, with no call record.
     */
    public static void syncTwitterFeed() {
		final ContentResolver resolver = Utils.getContext().getContentResolver();
		LogUtils.LOGI(TAG, "Trying to sync social media [Twitter]");
		
		final TwitterFeedHandler handler = new TwitterFeedHandler();
		JSONObject params = ApiUtils.computeParams(ApiMethod.GET_TWITTER_FEED, null);
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		batch.addAll(ApiHelper.executeGet(params, handler));
		
		LogUtils.LOGI(TAG, "Batch size: " + batch.size());

		try {
			resolver.applyBatch("com.valvanex.android", batch);
		} catch (RemoteException e) {
			LogUtils.LOGE(TAG, "Exception", e);
		} catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, "Exception", e);
		}
	}
    
    /**
     * Uses the same filters as syncJobs without country or job id: latitude and longitude as a
     * pair, and radius only with them.
     */
    public static void syncEvents(String callFingerprint,
    		String latitude, String longitude, String radius) {
        final ContentResolver resolver = Utils.getContext().getContentResolver();
        LogUtils.LOGI(TAG, "Trying to sync events from latitude: [" + latitude + 
        		"] longitude: [" + longitude + "] and radius [" + radius + "]!");
        
        final SimpleJsonHandler handler = new EventsHandler();
        
        final JSONObject internalParams = new JSONObject();
        
        if (latitude != null && longitude != null) {
        	internalParams.put("lat", latitude);
        	internalParams.put("long", longitude);
        	if (radius != null) {
        		internalParams.put("rad", radius);
        	}
        }
        
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        final JSONObject params = ApiUtils.computeParams(ApiMethod.GET_EVENTS, internalParams);
        
        batch.addAll(ApiHelper.executeGet(params, handler));
        
        LogUtils.LOGI(TAG, "Batch size: " + batch.size());
        
        // Records get_events with callFingerprint only when the handler produced operations.
        ApiHelper.parseCall(ApiMethod.GET_EVENTS.getDescription(), callFingerprint, batch);

        try {
        	resolver.applyBatch("com.valvanex.android", batch);
        } catch (RemoteException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        } catch (OperationApplicationException e) {
			LogUtils.LOGE(TAG, "Exception", e);
        }
    }

}
