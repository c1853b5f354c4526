/*
 * Static entry points that send explicit intents to DownloadService through Utils.getContext():
 * downloadItem queues one item id with ACTION_START, and cancelDownloads sends ACTION_CANCEL. Each
 * call only starts the service; the work happens in its onStartCommand.
 */
package com.valvanex.android.sync.download;

import android.content.Intent;

import com.valvanex.android.utils.Utils;

public class DownloadServiceHelper {
    
    public static void downloadItem(String itemId) {
        Intent intent = new Intent(Utils.getContext(), DownloadService.class);
        intent.setAction(DownloadService.ACTION_START);
        intent.putExtra(DownloadService.EXTRA_ITEM, itemId);
        Utils.getContext().startService(intent);
    }
    
    public static void cancelDownloads() {
        Intent intent = new Intent(Utils.getContext(), DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        Utils.getContext().startService(intent);
    }
}
