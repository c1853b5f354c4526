/*
 * Collects API call requests that arrive as start intents, merges requests that share a call id,
 * and runs them in batches off the main thread. onStartCommand appends each intent to mUserCalls
 * under its lock and re-posts a single delayed message, so a burst of starts produces one batch
 * 300 ms after the last start. ServiceHandler then drains the list through
 * processPendingUserCalls, which fans the calls out to a small thread pool and waits for it. It
 * stops the service once no calls were added while the batch ran.
 */
package com.valvanex.android.sync;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.valvanex.android.utils.ApiUtils;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service that queues API call requests and runs them on a separate handler thread.
 */
public class SyncService extends Service {
    /**
     * Extras read from each start intent: the call id string used for merging, and the ApiMethod
     * value that picks the branch in the task switch.
     */
    public static final String EXTRA_CALL_ID = "com.valvanex.android.extra.CALL_ID";
    public static final String EXTRA_CALL_METHOD = "com.valvanex.android.extra.CALL_METHOD";
    public static final String EXTRA_CALL_PARAMS = "com.valvanex.android.extra.CALL_PARAMS";

    private static final String TAG = LogUtils.makeLogTag(SyncService.class);

    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Pending requests in arrival order, guarded by their own monitor because the main thread adds
     * to them and the handler thread drains them.
     */
    private final LinkedList<Intent> mUserCalls = new LinkedList<Intent>();
    /**
     * startId of the most recently queued intent, passed to stopSelf(int) once the queue is found
     * empty.
     */
    private int mLastStartId;
    private static final int DELAY_MILLIS = 300;

    public SyncService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One looper thread serves every batch, so batches never overlap; parallelism comes only
        // from the pool inside a batch.
        HandlerThread thread = new HandlerThread(SyncService.class
                .getSimpleName());
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending message before re-posting keeps at most one what=0 message queued;
        // e.g. starts at 0, 100 and 250 ms give a single run at 550 ms.
        mServiceHandler.removeMessages(0);

        mServiceHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);

        String callFingerprint = intent.getStringExtra(EXTRA_CALL_ID);

        synchronized (mUserCalls) {
            // drop queued calls with the same fingerprint, the new one replaces them
            Iterator<Intent> updatesIterator = mUserCalls.iterator();

            while (updatesIterator.hasNext()) {
                Intent existingIntent = updatesIterator.next();

                // Intents without a call id are never deduplicated.
                if (callFingerprint != null && callFingerprint.equals(existingIntent.getStringExtra(EXTRA_CALL_ID))) {
                    updatesIterator.remove();
                }
            }
            // The new intent goes to the tail, so a replaced request moves to the end of the batch
            // order.
            mUserCalls.add(intent);
            mLastStartId = startId;
        }

        // If the process is killed, the system restarts the service with the intents that no
        // stopSelf call has covered yet.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGI(TAG, "onDestroyed");
        // Quitting the looper ends the handler thread, and a debounce message still waiting is
        // discarded.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int numRemainingUpdates;
            int lastStartId;

            // This runs synchronously on the handler thread, so the size check below sees only
            // calls that arrived while the batch ran.
            processPendingUserCalls();
            synchronized (mUserCalls) {
                numRemainingUpdates = mUserCalls.size();
                lastStartId = mLastStartId;
            }

            if (numRemainingUpdates == 0) {
                // Stopping with the id of the last start queued stops nothing when a newer start
                // request reaches the main thread just after the size check.
                stopSelf(lastStartId);
            } else {
                // When calls arrived mid-batch, the next run keeps the same 300 ms debounce
                // instead of starting at once, and it replaces any message onStartCommand already
                // posted.
                removeMessages(0);
                sendEmptyMessageDelayed(0, DELAY_MILLIS);
            }
        }
    }

    /**
     * Pool with 3 core and 5 maximum threads, a fair queue of 5 and caller-runs rejection. With 12
     * calls and none finishing, calls 1-3 start core threads and 4-8 wait in the queue. Calls 9-10
     * start the extra threads, 11 runs on the handler thread itself, and 12 is submitted only
     * after 11 returns.
     */
    private class MyExecutor extends ThreadPoolExecutor {
        private static final int corePoolSize = 3;
        private static final int maximumPoolSize = 5;
        private static final int keepAliveTime = 1;

        public MyExecutor() {
            super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MINUTES,
                   new ArrayBlockingQueue<Runnable>(5, true), new ThreadPoolExecutor.CallerRunsPolicy());
        }
    }

    /**
     * Snapshots and clears the queue under the lock, so onStartCommand can keep adding while the
     * snapshot runs unlocked.
     */
    private void processPendingUserCalls() {
        List<Intent> userCalls = new ArrayList<Intent>();

        synchronized (mUserCalls) {
            userCalls.addAll(mUserCalls);
            mUserCalls.clear();
        }

        // A fresh pool for each batch; shutting it down below is what lets awaitTermination return
        // once every task ends.
        ExecutorService executor = new MyExecutor();

        for (final Intent i : userCalls) {

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    Bundle extras = i.getExtras();
                    String callFingerprint = i.getStringExtra(EXTRA_CALL_ID);

                    ApiMethod m = (ApiMethod) extras.get(EXTRA_CALL_METHOD);

                    LogUtils.LOGI(TAG, "Executing call: " + m.getDescription());

                    switch (m) {
                        case GET_ALL_CONTENTS:
                            // Server calls pass the call id and 10000 ms to
                            // ApiUtils.shouldTryCall, while the two feed calls check only
                            // Utils.isOnline.
                            if (ApiUtils.shouldTryCall(callFingerprint, 10000L)) {
                                SyncHelper.syncContents(callFingerprint);
                            }
                            break;
                        case GET_ALL_TAGS:
                            if (ApiUtils.shouldTryCall(callFingerprint, 10000L)) {
                                SyncHelper.syncCategories(callFingerprint);
                            }
                            break;
                        case GET_JOBS:
                            if (ApiUtils.shouldTryCall(callFingerprint, 10000L)) {
                                String radius = null;
                                // The radius is sent as text only above 0.1, and a missing rad
                                // extra reads as 0.0 and leaves it null; e.g. 80.0 becomes "80.0".
                                if (extras.getDouble("rad") > 0.1) {
                                    radius = Double.toString(extras.getDouble("rad"));
                                }
                                SyncHelper.syncJobs(callFingerprint,
                                        extras.getString("lat"),
                                        extras.getString("long"),
                                        radius,
                                        extras.getString("country"),
                                        extras.getString("job_id"));
                            }
                            break;
                        case GET_OFFICES:
                            if (ApiUtils.shouldTryCall(callFingerprint, 10000L)) {
                                SyncHelper.syncOffices(callFingerprint,
                                        extras.getString("lat"),
                                        extras.getString("long"));
                            }
                            break;
                        case GET_LINKEDIN_FEED:
                            if (Utils.isOnline()) {
                                SyncHelper.syncLinkedInFeed();
                            }
                            break;
                        case GET_TWITTER_FEED:
                            if (Utils.isOnline()) {
                                SyncHelper.syncTwitterFeed();
                            }
                            break;
                        case GET_EVENTS:
                            if (ApiUtils.shouldTryCall(callFingerprint, 10000L)) {
                                String radius = null;

                                if (extras.getDouble("rad") > 0.1) {
                                    radius = Double.toString(extras.getDouble("rad"));
                                }
                                SyncHelper.syncEvents(callFingerprint,
                                        extras.getString("lat"),
                                        extras.getString("long"),
                                        radius);
                            }
                            break;
                    }
                }
            });
        }

        executor.shutdown();

        // The handler thread blocks up to 60 s for the batch, then interrupts the workers and
        // waits up to 60 s more. A single batch can therefore hold the thread for about two
        // minutes before the next one starts.
        try {
            // Wait a while for existing tasks to terminate
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow(); // Cancel currently executing tasks
            }
            // Wait a while for tasks to respond to being cancelled
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            executor.shutdownNow();
        }

    }

}
