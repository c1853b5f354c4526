/*
 * Downloads one DownloadInfo's url into the public Downloads directory and reports the outcome
 * through broadcasts keyed by the item id. The constructor builds a State holding the target path
 * and byte counters. run() sends STARTED, calls runInternal, then sends FINISHED with
 * mInfo.status. runInternal holds a wake lock and a Wi-Fi lock while executeDownload connects,
 * checks the response, prepares the file and hands the stream to transferData, which writes each
 * chunk after a free-space check and throttles progress broadcasts. Failure paths write a specific
 * status into the shared DownloadInfo before throwing, so callers read the result from that
 * object.
 */
package com.valvanex.android.sync.download;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadRunnable implements Runnable {
    
    private static final String TAG = LogUtils.makeLogTag(DownloadRunnable.class);
    
    /**
     * Progress is broadcast only when more than this many bytes and more than MIN_PROGRESS_TIME
     * milliseconds have passed since the last broadcast; both limits must be exceeded, so 5000
     * bytes after 2000 ms triggers one, 5000 bytes after 1000 ms does not.
     */
    public static final int MIN_PROGRESS_STEP = 4096;
    public static final long MIN_PROGRESS_TIME = 1500;
    
    private Context mContext;
    private DownloadInfo mInfo;
    private State mState;
    /**
     * Cleared when State cannot be built; run() then skips the download and the STARTED broadcast
     * but still sends FINISHED with whatever status State set.
     */
    private boolean willRun = true;
    /**
     * Volatile so a cancel() made from another thread is seen by transferData, which checks it
     * before each read.
     */
    private volatile boolean isCancelled = false;

    /**
     * Minimum free space that must remain in the download directory.
     */
    private static final long sDownloadDataDirLowSpaceThreshold = 10 * 1024 * 1024;  // 10 MB
    
    public DownloadRunnable(Context context, DownloadInfo info) {
        Utils.setUncaughtExHandler(Thread.currentThread());
        mContext = context;
        mInfo = info;
        isCancelled = false;
        
        try {
            // An exception from State, such as a missing Downloads directory, is swallowed here
            // and only recorded through willRun and the status State has already set.
            mState = new State(context, info);
        } catch (Exception ex) {
            willRun = false;
        }

    }
    
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (willRun) {
            Intent broadcast = createBasicIntent("com.valvanex.android.downloadreceiver.action.STARTED");
            mContext.sendBroadcast(broadcast);
            runInternal();
        }
        Intent broadcast = createBasicIntent("com.valvanex.android.downloadreceiver.action.FINISHED");
        // Sent even when the download never started, so a receiver always gets a FINISHED with the
        // final status.
        broadcast.putExtra("com.valvanex.android.extra.status", mInfo.status);
        mContext.sendBroadcast(broadcast);
    }

    public void runInternal(){
        HttpURLConnection connection = null;
        PowerManager.WakeLock wakeLock = null;
        WifiManager.WifiLock wifiLock = null;
        
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        
        LogUtils.LOGI(TAG, "Initializing download for " + mInfo.url);
        
        try {
            // The partial wake lock keeps the CPU running and the high-performance Wi-Fi lock
            // keeps the radio awake during the transfer; both are released in finally.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getSimpleName());
            wifiLock.acquire();
            
            boolean finished = false;
            
            OkHttpClient client = new OkHttpClient();
            // Preset to success so an exception thrown without a specific status becomes
            // STATUS_ERROR_DOWNLOAD below, while a status written before the throw, such as no
            // internet, no space or no retry, is kept.
            mInfo.status = DownloadInfo.STATUS_SUCCESS;
            
            while(!finished) {
                executeDownload(client, connection, mInfo);
                finished = true;
            }
            
            LogUtils.LOGV(TAG, "Download completed for " + mInfo.url); 
            // Reached only when executeDownload returned normally, meaning exactly Content-Length
            // bytes were written.
            finalizeDestinationFile(mState);
        } catch (Exception ex) {
            LogUtils.LOGE(TAG, "Error downloading " + mInfo.url, ex); 
            if(mInfo.status == DownloadInfo.STATUS_SUCCESS) {
                mInfo.status = DownloadInfo.STATUS_ERROR_DOWNLOAD;
            }
            // Checked last, so a bad url overrides any earlier status with STATUS_ERROR_NO_RETRY.
            if(ex instanceof MalformedURLException) {
                mInfo.status = DownloadInfo.STATUS_ERROR_NO_RETRY;
            }
        } finally {
            cleanupDestination(mState, mInfo);
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (wifiLock != null) {
                wifiLock.release();
            }
        }
    }

    private void executeDownload(OkHttpClient client, HttpURLConnection connection, DownloadInfo info) throws Exception {
        
        URL url = new URL(info.url);
        // Connect and read both give up after 10 seconds, which also bounds how long a blocked
        // read can delay a cancel.
        connection = client.open(url);
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        
        byte[] data = new byte[4096];
        
        // Checked before connect(), so an offline device ends with STATUS_ERROR_NO_INTERNET
        // instead of a generic download error.
        if (!Utils.isOnline()) {
            info.status = DownloadInfo.STATUS_ERROR_NO_INTERNET;
            throw new Exception("No internet available!");
        }
        
        connection.connect();
        
        // The connection, and with it the response stream, is released however the download ends.
        try {
            // Only 200 and 206 are accepted; any other code is treated as permanent with
            // STATUS_ERROR_NO_RETRY.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                info.status = DownloadInfo.STATUS_ERROR_NO_RETRY;
                throw new Exception("Error downloading, received status" + connection.getResponseCode());
            }
            
            // This total is what handleEndOfStream compares against; a missing or non-numeric
            // header makes parseInt throw, which runInternal records as STATUS_ERROR_DOWNLOAD.
            mState.mTotalBytes = Integer.parseInt(connection.getHeaderField("Content-Length"));
            
            setupDestinationFile(mState, info);
            
            InputStream is = connection.getInputStream();
            transferData(mState, data, is, info);
            
            LogUtils.LOGV(TAG, "Received response for " + info.url);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads chunks of up to 4096 bytes until end of stream, writing each and adding its length to
     * mCurrentBytes before reporting progress; cancellation is only noticed between reads and ends
     * with STATUS_ERROR_NO_RETRY.
     */
    private void transferData(State state,byte[] data, InputStream entityStream, DownloadInfo info) throws Exception {
        for (;;) {
            if(isCancelled) {
                info.status = DownloadInfo.STATUS_ERROR_NO_RETRY;
                throw new Exception("Download cancelled manually!");
            }
            int bytesRead = entityStream.read(data);
            if (bytesRead == -1) { // end of stream reached
                handleEndOfStream(state);
                return;
            }
            state.mGotData = true;
            writeDataToDestination(state, data, bytesRead, info);
            state.mCurrentBytes += bytesRead;
            
            reportProgress(state);
            LogUtils.LOGV(TAG, "downloaded " +  state.mCurrentBytes + " for "
                    + mInfo.url);
        }
    }

    private void reportProgress(State state) {
        final long now = SystemClock.elapsedRealtime();
        
        if (state.mCurrentBytes - state.mBytesNotified > MIN_PROGRESS_STEP
                && now - state.mTimeLastNotification > MIN_PROGRESS_TIME) {
            LogUtils.LOGW(TAG, "Downloaded " + state.mCurrentBytes);
            // Both marks move together, so the next broadcast waits for a further step in bytes
            // and in time.
            state.mBytesNotified = state.mCurrentBytes;
            state.mTimeLastNotification = now;

            Intent broadcast = createBasicIntent("com.valvanex.android.downloadreceiver.action.UPDATE_PROGRESS");
            // Integer percentage, truncated: 512000 of 1024000 bytes gives (512000 * 100) /
            // 1024000 = 50.
            int progress = (int) ((state.mCurrentBytes * 100) / state.mTotalBytes);
            broadcast.putExtra("com.valvanex.android.extra.progress", progress);
            mContext.sendBroadcast(broadcast);
        }
    }

    private Intent createBasicIntent(String action) {
        Intent broadcast = new Intent(action);
        // Every broadcast from this runnable carries the item id, so receivers can match it to
        // their item.
        broadcast.putExtra("com.valvanex.android.extra.itemid", mInfo.itemId);
        return broadcast;
    }

    /**
     * Each chunk checks free space, writes and closes the stream in finally, so the next chunk
     * reopens the file in append mode; the first chunk reuses the stream opened by
     * setupDestinationFile.
     */
    private void writeDataToDestination(State state,byte[] data, int bytesRead, DownloadInfo info) throws Exception {
        try {
            if (state.mStream == null) {
                state.mStream = new FileOutputStream(mState.mFilename, true);
            }
            verifySpace(state.mFilename, bytesRead, info);
            state.mStream.write(data, 0, bytesRead);
        } catch (IOException ex) {
            // Lack of space fails with status 4; any other write error fails the download too.
            if (state.mStream != null) {
                // When space is short, verifySpace throws its own exception, which replaces the
                // IOException; otherwise the IOException propagates.
                verifySpace(state.mFilename, bytesRead, info);
            }
            throw ex;
        } finally {
            closeDestination(state);
        }
    }
    
    /**
     * Apart from the null check, path is not used; the lookup goes to the Downloads directory,
     * where State places every file.
     */
    void verifySpace(String path, long bytesDownloaded, DownloadInfo info) throws Exception {
        if (path == null) {
            throw new IllegalArgumentException("path can't be null");
        }
        
        // space is always checked in the public downloads directory
        File file =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        findSpace(file, bytesDownloaded, info);
    }
    
    /**
     * Synchronized on this runnable. Since targetBytes is one chunk of at most 4096 bytes, the 10
     * MB floor decides in practice: 12 MB free passes, 8 MB free sets
     * STATUS_ERROR_DOWNLOAD_NO_SPACE and throws.
     */
    private synchronized void findSpace(File path, long targetBytes, DownloadInfo info) throws Exception {
        if (targetBytes == 0) {
            return;
        }
        long bytesAvailable = getAvailableBytesInFileSystemAtGivenRoot(path);

        /*
         * found enough space. Found enough space is true when the disk has
         * AT LEAST targetBytes bytes free and at least
         * sDownloadDataDirLowSpaceThreshold bytes available.
         */
        if (bytesAvailable >= sDownloadDataDirLowSpaceThreshold && bytesAvailable >= targetBytes) {
            return;
        }

        info.status = DownloadInfo.STATUS_ERROR_DOWNLOAD_NO_SPACE;
        throw new Exception("Insufficient space");
    }

    private long getAvailableBytesInFileSystemAtGivenRoot(File targetPath) {
        StatFs stat = new StatFs(targetPath.getPath());
        // put a bit of margin (in case creating the file grows the system by a
        // few blocks)
        long availableBlocks = (long) stat.getAvailableBlocks() - 4;
        // Example: 4096-byte blocks with 3000 available gives 2996 * 4096 = 12,271,616 bytes; with
        // fewer than four blocks the result is negative and the space check fails.
        return stat.getBlockSize() * availableBlocks;
    }
    private void handleEndOfStream(State state) throws Exception {
        // Any mismatch with Content-Length, such as a connection that closes early, throws without
        // a specific status, so runInternal sets STATUS_ERROR_DOWNLOAD and cleanup deletes the
        // partial file.
        if(state.mCurrentBytes != state.mTotalBytes) {
            throw new Exception("Connection closed before end of stream!");
        }
    }
    
    private void setupDestinationFile(State state, DownloadInfo info) throws Exception {
        
        if (!TextUtils.isEmpty(state.mFilename)) {
            
            // A name that does not resolve inside Downloads, for example one with ../ segments, is
            // permanent: status NO_RETRY, and mFilename is cleared so cleanup deletes nothing.
            if (!Helpers.isFilenameValid(state.mFilename, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))) {
                state.mFilename = null;
                info.status = DownloadInfo.STATUS_ERROR_NO_RETRY;
                throw new Exception("found invalid internal destination filename");
            }
            
            File f = new File(state.mFilename);
            if (!f.exists()) {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                f.createNewFile();
            } else {
                // An existing file is deleted and recreated, so each attempt starts from an empty
                // file and a retry never appends to old data.
                f.delete();
                f.createNewFile();
            }

            state.mStream = new FileOutputStream(f);
            state.mCurrentBytes = 0;
        }
    }
    
    /**
     * Close errors are only logged; mStream is set to null only when close succeeds.
     */
    private void closeDestination(State state) {
        try {
            if (state.mStream != null) {
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException exception) {
            LogUtils.LOGV(TAG, "exception when closing the file after download : " + exception);
        }
    }
    
    private void finalizeDestinationFile(State state) throws Exception {
        if (state.mFilename != null) {
            File f = new File(state.mFilename);
            if (f.exists()) {
                f.canRead();
            }
            syncDestination(state);
        }
    }
    
    /**
     * Opens a second append-mode stream only to reach a file descriptor for sync(); each failure
     * is logged and swallowed, so a sync error does not change the download status.
     */
    private void syncDestination(State state) {
        FileOutputStream downloadedFileStream = null;
        try {
            downloadedFileStream = new FileOutputStream(state.mFilename, true);
            downloadedFileStream.getFD().sync();
        } catch (FileNotFoundException ex) {
            LogUtils.LOGW(TAG, "file " + state.mFilename + " not found: " + ex);
        } catch (SyncFailedException ex) {
            LogUtils.LOGW(TAG, "file " + state.mFilename + " sync failed: " + ex);
        } catch (IOException ex) {
            LogUtils.LOGW(TAG, "IOException trying to sync " + state.mFilename + ": " + ex);
        } catch (RuntimeException ex) {
            LogUtils.LOGW(TAG, "exception while syncing file: ", ex);
        } finally {
            if(downloadedFileStream != null) {
                try {
                    downloadedFileStream.close();
                } catch (IOException ex) {
                    LogUtils.LOGW(TAG, "IOException while closing synced file: ", ex);
                } catch (RuntimeException ex) {
                    LogUtils.LOGW(TAG, "exception while closing file: ", ex);
                }
            }
        }
    }
    
    /**
     * Only sets the flag; the download stops at transferData's next loop check, not in the middle
     * of a read.
     */
    public void cancel() {
        isCancelled = true;
    }

    /**
     * Called from runInternal's finally, so it runs on every outcome; after a deletion mFilename
     * is null, so a repeated call deletes nothing.
     */
    private void cleanupDestination(State state, DownloadInfo info) {
        closeDestination(state);
        if (state.mFilename != null && info.status != DownloadInfo.STATUS_SUCCESS && info.status != DownloadInfo.STATUS_ERROR_FILE_EXISTS ) {
            LogUtils.LOGI(TAG, "cleanupDestination() deleting " + state.mFilename);
            new File(state.mFilename).delete();
            state.mFilename = null;
        }
    }
    
    /**
     * Mutable state for one download, shared by the transfer methods: target path, open stream,
     * and byte counters for progress and completeness.
     */
    static class State {
        public String mFilename;
        public FileOutputStream mStream;
        public String mRequestUri;
        public boolean mGotData = false;
        public long mTotalBytes = -1;
        public long mCurrentBytes = 0;
        /**
         * Starting at zero, the time test passes at once because elapsedRealtime counts from boot,
         * so the first broadcast waits only for more than 4096 bytes.
         */
        public long mBytesNotified = 0;
        public long mTimeLastNotification = 0;

        /**
         * A null Downloads directory sets STATUS_ERROR_DOWNLOAD_NO_SPACE and throws, which the
         * runnable's constructor catches; mTotalBytes is set to zero here and later replaced from
         * Content-Length.
         */
        public State(Context context, DownloadInfo info) throws Exception {
            mRequestUri = info.url;
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (path != null) {
                mFilename = path.getAbsolutePath() + File.separator + info.filename;
            } else {
                info.status = DownloadInfo.STATUS_ERROR_DOWNLOAD_NO_SPACE;
                throw new Exception("Erro no space!");
            }
            mTotalBytes = 0;
            mCurrentBytes = 0;
        }
    }
}
