/*
 * Sends HTTP requests to the app's server and gives back the response as text, as an open stream,
 * or as ContentProviderOperations built by a handler. The main path is executeGet. It turns a
 * request JSON into a GET URL and calls itself again after network errors, pausing for times from
 * Constants.RETRY_TIMEOUT and counting attempts in the shared retryCount map. Its two-argument
 * form passes the response text to a SimpleJsonHandler. parseCall then appends call-record rows to
 * the caller's batch. The request methods log their errors and return null instead of throwing.
 */
package com.valvanex.android.sync;

import android.content.ContentProviderOperation;

import com.valvanex.android.io.SimpleJsonHandler;
import com.valvanex.android.io.SimpleXmlHandler;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.ApiUtils;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.me.JSONObject;

public class ApiHelper {
	
	private static String TAG = LogUtils.makeLogTag(ApiHelper.class);
	/**
	 * Attempt counts for executeGet, keyed by Utils.md5 of the request JSON text, so identical
	 * requests share one counter.
	 */
	private static HashMap<String, Integer> retryCount;
	
	private static HashMap<String, Integer> getRetryCount() {
		if (retryCount == null) {
			retryCount = new HashMap<String, Integer>();
		}
		return retryCount;
	}
		
	/**
	 * POSTs params as a form body to getAbsoluteUrl(true) plus apply_job and returns the response
	 * text, or null when params is null or any step throws. Example: {"q":"a b"} becomes the body
	 * q=a+b; keys go in unencoded.
	 */
	public static String executeApplyPost(JSONObject params) {
		try {
			final OkHttpClient client = new OkHttpClient();
			final StringBuilder buildUrl = new StringBuilder();
			buildUrl.append(ApiUtils.getAbsoluteUrl(true) + "apply_job");
			
			if (params != null) {
				final Iterator<?> keys = params.keys();
				int keyNo = 0;
	            final StringBuilder httpBodyBuilder = new StringBuilder();
	            
				while (keys.hasNext()) {
					final String currentKey = (String) keys.next();
					final String value = params.getString(currentKey);
					// Keys and values are joined as key=value pairs separated by "&", each value
					// URL-encoded as UTF-8 so that "&", "=" or non-ASCII text arrives whole.
					httpBodyBuilder.append(((keyNo == 0) ? "" : "&") + currentKey + "=" + URLEncoder.encode(value, "UTF-8"));
					keyNo++;
				}
				
				LogUtils.LOGI(TAG, "Posting to URL: " + buildUrl.toString());
				final URL url = new URL(buildUrl.toString());
				final HttpURLConnection urlConnection = client.open(url);
				
	            urlConnection.setRequestMethod("POST");
	            final OutputStream out = urlConnection.getOutputStream();
	            out.write(httpBodyBuilder.toString().getBytes());
	            out.close();
	            
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(15000);
				
				urlConnection.connect();
				
				// Reading the input stream completes the exchange, and readInputStream removes the
				// line breaks from the returned text.
				final String s = readInputStream(urlConnection.getInputStream());
				LogUtils.LOGI(TAG, "[RESPONSE]: " + s);
				return s;
			}
		} catch (SocketTimeoutException e) {
			LogUtils.LOGE(TAG, "Exception - Socket Timeout", e);
		} catch (MalformedURLException e) {
			LogUtils.LOGE(TAG, "Exception - MalformedURL", e);
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Exception - IOException", e);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Exception", e);
		}
		
		return null;
	}
	
	/**
	 * Opens a GET on a fixed feed address with the entries of params.params appended unencoded as
	 * query pairs. It returns the response stream unread and still open, for the caller to
	 * consume, and returns null on any failure.
	 */
	@SuppressWarnings("unchecked")
	public static InputStream executeGetInputStream(JSONObject params) {
		InputStream s = null;
		
		try {
			final OkHttpClient client = new OkHttpClient();
			final StringBuilder buildUrl = new StringBuilder();
			buildUrl.append("http://www.linkedin.com/rss/nus?key=YOUR_LINKEDIN_FEED_KEY");
			
			if (params != null && params.has("params")) {
				JSONObject p = params.getJSONObject("params");
				final Iterator<?> keys = p.keys();
				int keyNo = 0;
				
				while (keys.hasNext()) {
					final String currentKey = (String) keys.next();
					final String value = p.getString(currentKey);
					buildUrl.append(((keyNo == 0) ? "?" : "&") + currentKey + "=" + value);
					keyNo++;
				}
			}
			
			LogUtils.LOGI(TAG, "Posting to URL: " + buildUrl.toString());
			final URL url = new URL(buildUrl.toString());
			final HttpURLConnection urlConnection = client.open(url);
			urlConnection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(15000);
			urlConnection.connect();
			s = urlConnection.getInputStream();
			// Only the stream object is logged, so its content is still unread when it is
			// returned.
			LogUtils.LOGI(TAG, "[RESPONSE]: " + s);
		} catch (SocketTimeoutException e) {
			LogUtils.LOGE(TAG, "Exception - Socket Timeout", e);
			// A timeout, bad URL or IO error gives null, as any other failure does.
			s = null;
		} catch (MalformedURLException e) {
			LogUtils.LOGE(TAG, "Exception - MalformedURL", e);
			s = null;
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Exception - IOException", e);
			s = null;
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Exception", e);
			s = null;
		}
		
		return s;
	}
	
	/**
	 * Returns the response of a GET built from params.method and params.params. After a timeout,
	 * malformed URL or IO error it retries by calling itself, until the counter passes 5, and then
	 * gives null. A null params fails at params.toString() and also gives null.
	 */
	@SuppressWarnings("unchecked")
	public static String executeGet(JSONObject params) {
		String s = null;
		try {
			
			final String key = Utils.md5(params.toString());
			Integer retryNo = getRetryCount().get(key);
			// The counter starts at 0 on the first call. Later calls with the same key increment
			// it, and a retry sleeps only when retryNo is above 0. The sequence of stored counts
			// is 0, 1, 2, ... up to 6.
			if (retryNo == null) {
				getRetryCount().put(key, 0);
				retryNo = 0;
			} else {
				// Counts 0 to 5 still send a request, so a request that keeps failing is sent
				// seven times in all before this branch clears its counter and returns null.
				if (retryNo > 5) {
					getRetryCount().remove(key);
					return null;
				}
				
				// Waits use RETRY_TIMEOUT indices 1 to 5, so the array needs at least six entries;
				// the first retry, at count 0, does not wait.
				if (retryNo > 0) {
					LogUtils.LOGE("RETRY", new StringBuilder().append("Call key: ")
                            .append(key).append(" sleeping for: ").append(Constants.RETRY_TIMEOUT[retryNo])
                            .append(" ms.").toString());
					Thread.sleep(Constants.RETRY_TIMEOUT[retryNo]);
				}
				
				getRetryCount().put(key, (retryNo + 1));
			}
			
			final OkHttpClient client = new OkHttpClient();
			final StringBuilder buildUrl = new StringBuilder();
			buildUrl.append(ApiUtils.getAbsoluteUrl(false) + params.getString("method"));
			
			if (params != null && params.has("params")) {
				JSONObject p = params.getJSONObject("params");
				final Iterator<?> keys = p.keys();
				int keyNo = 0;
				
				while (keys.hasNext()) {
					final String currentKey = (String) keys.next();
					final String value = p.getString(currentKey);
					// Values go in as given, so callers encode any that hold spaces or reserved
					// characters. Example: method get_offices with lat=1 and long=2 gives the base
					// URL plus get_offices?lat=1&long=2, with the pairs in the JSONObject's key
					// order.
					buildUrl.append(((keyNo == 0) ? "?" : "&") + currentKey + "=" + value);
					keyNo++;
				}
			}
			
			LogUtils.LOGI(TAG, "Posting to URL: " + buildUrl.toString());
			final URL url = new URL(buildUrl.toString());
			final HttpURLConnection urlConnection = client.open(url);
			urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(15000);
			urlConnection.connect();
			
			s = readInputStream(urlConnection.getInputStream());
			// Clearing the counter on success lets the next identical request start again from a
			// fresh count.
			getRetryCount().remove(key);
			
			LogUtils.LOGI(TAG, new StringBuilder().append("[RESPONSE]: ").append(s).toString());
		} catch (SocketTimeoutException e) {
			LogUtils.LOGE(TAG, "Exception - Socket Timeout", e);
			// The recursive call advances the same counter, which bounds the chain; its result,
			// possibly null, becomes this call's result.
			s = executeGet(params);
		} catch (MalformedURLException e) {
			LogUtils.LOGE(TAG, "Exception - MalformedURL", e);
			s = executeGet(params);
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Exception - IOException", e);
			s = executeGet(params);
		} catch (InterruptedException e) {
			// An interrupted wait gives null without a retry and keeps the stored count, so a
			// later identical request continues counting from it.
			LogUtils.LOGE(TAG, "Exception - Interrupted", e);
			s = null;
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Exception", e);
			s = null;
		}
		
		return s;
	}
	
	/**
	 * A failed fetch hands null to the handler.
	 */
	public static ArrayList<ContentProviderOperation> executeGet(JSONObject params, SimpleJsonHandler handler) {
		String response = executeGet(params);
		return handler.parse(response);
	}
	
	public static ArrayList<ContentProviderOperation> executeGetInputStream(JSONObject params, SimpleXmlHandler handler) {
		InputStream in = executeGetInputStream(params);
		return handler.parse(in);
	}
	
	public static void parseCall(String method, String fingerprint, ArrayList<ContentProviderOperation> batch) {
		// With an empty batch nothing is recorded, so this method's earlier Calls rows keep their
		// times.
		if (batch.size() != 0) {
			/* Resets the time of earlier calls to this method, then records
			 * the new call with the current time.
			 */
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ValvanexContract.Calls.CONTENT_URI);
			builder.withValue("time", 0);
			builder.withSelection("method=?", new String[] { method } );
			batch.add(builder.build());
			
			// The insert follows the update so that, with the operations applied in order, the
			// method=? selection cannot zero the new row's time.
			builder = ContentProviderOperation.newInsert(ValvanexContract.Calls.CONTENT_URI);
			builder.withValue("hash", fingerprint);
			builder.withValue("time", System.currentTimeMillis());
			builder.withValue("method", method);
			batch.add(builder.build());
		}
	}	
	
	/**
	 * Joins the lines with no separator, so line breaks in the response are dropped; the reader
	 * uses the platform default charset.
	 */
	private static String readInputStream(InputStream inputStream) throws IOException {
	    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	    StringBuilder responseBuilder = new StringBuilder();
	    String responseLine;
	    while ( (responseLine = bufferedReader.readLine()) != null) {
	        responseBuilder.append(responseLine);
	    }
	    return responseBuilder.toString();
	}

}
