/*
 * Dispatches download broadcasts by action to three hooks, for start, progress percentage and
 * finish status, each keyed by item id. The hooks are empty here, so a subclass overrides the ones
 * it needs. A broadcast with a null or any other action is ignored.
 */
package com.valvanex.android.sync.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {
    public static final String ACTION_STARTED = "com.valvanex.android.downloadreceiver.action.STARTED";
    public static final String ACTION_UPDATE_PROGRESS = "com.valvanex.android.downloadreceiver.action.UPDATE_PROGRESS";
    public static final String ACTION_FINISHED = "com.valvanex.android.downloadreceiver.action.FINISHED";
    public static final String EXTRA_ITEM_ID = "com.valvanex.android.extra.itemid";
    public static final String EXTRA_STATUS = "com.valvanex.android.extra.status";
    public static final String EXTRA_PROGRESS = "com.valvanex.android.extra.progress";


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            String itemId = intent.getStringExtra(EXTRA_ITEM_ID);

            if (ACTION_UPDATE_PROGRESS.equals(action)) {
                // A missing progress extra reads as 0, and a missing item id reaches every hook as
                // null.
                int percentage = intent.getIntExtra(EXTRA_PROGRESS, 0);
                onProgress(itemId, percentage);
            } else if (ACTION_STARTED.equals(action)) {
                 onStart(itemId);
            } else if (ACTION_FINISHED.equals(action)) {
                int status = intent.getIntExtra(EXTRA_STATUS, DownloadInfo.STATUS_UNKNOWN);
                onFinish(itemId, status);
            }
        }
    }

    /**
     * Receives the percent from EXTRA_PROGRESS and does nothing unless overridden.
     */
    public void onProgress(String itemId, int percent) {
    }

    public void onStart(String itemId) {
    }

    public void onFinish(String itemId, int status) {
    }
}
