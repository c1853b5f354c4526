package com.valvanex.android.sync.download;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * 
 * Content download service. Requested content ids are queued and downloaded one after another on a worker thread
 * by running a DownloadRunnable for each of them; pending downloads can be cancelled.
 * 
 */
@SuppressLint("HandlerLeak")
public class DownloadService extends Service {

    /**
     * Downloads run one at a time on one worker thread; the id list is shared with the main thread
     * under the service's lock, the flags are volatile.
     */
    private static final String TAG = LogUtils.makeLogTag(DownloadService.class);

    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    
    private List<String> mContentIds = null;
    private volatile boolean isCanceled = false;
    private volatile DownloadRunnable currentDownload = null;

    public static final String EXTRA_ITEM = "com.valvanex.android.extra.item";

    public static final String ACTION_START = "com.valvanex.android.action.start";
    public static final String ACTION_CANCEL = "com.valvanex.android.action.cancel";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Nu ai voie mah!");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("DownloadService:Worker");
        thread.start();
        Utils.setUncaughtExHandler(thread);

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        
        String action = intent.getAction();
        if(action == null) {
            return Service.START_NOT_STICKY;
        }
        
        if(ACTION_START.equals(action)) {
            
            String contentId = intent.getStringExtra(EXTRA_ITEM);
            if (contentId != null) {
                synchronized (this) {
                    // Duplicate ids are dropped, so queuing an item already pending does nothing.
                    if(mContentIds == null) {
                        mContentIds = Lists.newArrayList();
                    }
                    
                    if(!mContentIds.contains(contentId)) {
                        mContentIds.add(contentId);
                    }
                    
                    LogUtils.LOGE(TAG, "Downloading "+ mContentIds.size() + " items");
                }
                // Every start posts a message carrying its start id; the handler empties the whole
                // list on the first one, so later messages find nothing to do.
                serviceHandler.sendMessage(serviceHandler.obtainMessage(0, startId, 0));
            }
        } else if(ACTION_CANCEL.equals(action)) {
            
            // Cancelling holds until the handler takes up ids queued after it, which resets
            // isCanceled; the delayed message lets the handler call stopSelf afterwards.
            synchronized (this) {
                isCanceled = true;
                mContentIds = null;
            }
            
            if(currentDownload != null) {
                currentDownload.cancel();
            }
            
            serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(0, startId, 0), 30 * 1000);
        }


        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceHandler.removeCallbacksAndMessages(null);
        serviceLooper.quit();
        synchronized (this) {
            mContentIds = null;
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // stopSelf runs after each batch with the start id of its message, so the service stops
            // only when no later start has been made.
            processPendingUserCalls();
            stopSelf(msg.arg1);
        }
    }
    

    
    private void processPendingUserCalls() {
        
        List<String> bufList = Lists.newArrayList();
        synchronized (this) {
            if(mContentIds == null) {
                return ;
            }
            
            // The pending ids are copied and cleared so that new requests arriving during the batch
            // go into a fresh list. Ids queued after a cancel were asked for since, so they run.
            bufList.addAll(mContentIds);
            mContentIds.clear();
            isCanceled = false;
        }
        
        Cursor cursor;
        
        if(bufList == null || bufList.size() == 0) {
            return ;
        }
         
        for (String item : bufList) {
            
            if(isCanceled) {
                return;
            }
            
            if (!Utils.isOnline()) {
                sendFinishIntent(DownloadInfo.STATUS_ERROR_NO_INTERNET, item);
                return;
            }
            
            DownloadInfo info = new DownloadInfo();
            info.itemId = item;
            info.status = -1;

            cursor = DatabaseHelper.getInstance().getContentById(item);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 7 of the content row holds the URL; if the row is missing, url stays null
                // and the runnable fails.
                info.url = cursor.getString(7);
            }
            if(cursor != null) {
                cursor.close();
            }
            info.filename = item;
            
            boolean isCorrupted = false;
            int runs = 0;

            // Retries while the status is -1 or 1, for at most 3 runs; statuses 0, 2, 3 and 4 are
            // final.
            while(info.status != DownloadInfo.STATUS_SUCCESS && info.status != DownloadInfo.STATUS_ERROR_DOWNLOAD_NO_SPACE && info.status != DownloadInfo.STATUS_ERROR_NO_INTERNET  && info.status != DownloadInfo.STATUS_ERROR_NO_RETRY && runs++ < 3) {
                if(isCanceled) {
                    return;
                }
                if(!Utils.isOnline()) {
                    sendFinishIntent(DownloadInfo.STATUS_ERROR_NO_INTERNET, item);
                    return;
                }
                
                currentDownload = new DownloadRunnable(this, info);
                currentDownload.run();
            
                if(info.status == DownloadInfo.STATUS_ERROR_FILE_EXISTS) {
                    
                    File delete = new File(Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS) + File.separator + item);
                    if(delete.exists()) {
                        delete.delete();
                    }
                    
                }
            }
            
            // On success the offline path and time are saved; otherwise the path is cleared.
            ContentValues values = new ContentValues();
            if(info.status == DownloadInfo.STATUS_SUCCESS || isCorrupted) {
                String path = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS) + File.separator + item;
                values.put("offline_path", path);
                values.put("offline_date", System.currentTimeMillis());
            } else {
                values.put("offline_path", "");
            }
            getContentResolver().update(ValvanexContract.Contents.CONTENT_URI, values, "id_content=?", new String[]{item});
        }
    }
    
    private void sendFinishIntent(int status, String item) {
        Intent broadcast = new Intent("com.valvanex.android.downloadreceiver.action.FINISHED");
        broadcast.putExtra("com.valvanex.android.extra.itemid", item);
        broadcast.putExtra("com.valvanex.android.extra.status", status);
        sendBroadcast(broadcast);
    }
}
