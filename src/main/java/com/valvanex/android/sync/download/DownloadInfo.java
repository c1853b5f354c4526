/*
 * Plain holder for one download's item id, source url, target file name and result status.
 */
package com.valvanex.android.sync.download;

public class DownloadInfo {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_ERROR_DOWNLOAD = 1;
    public static final int STATUS_ERROR_NO_RETRY = 2;
    public static final int STATUS_ERROR_NO_INTERNET = 3;
    public static final int STATUS_ERROR_DOWNLOAD_NO_SPACE = 4;
    public static final int STATUS_ERROR_FILE_EXISTS = 5;
    public static final int STATUS_ERROR_DOWNLOAD_ALREADY_STARTED = 6;
    public static final int STATUS_UNKNOWN = -1;

    public String itemId;
    public String url;
    public String filename;
    /**
     * One of the STATUS_ constants; STATUS_UNKNOWN is what DownloadReceiver reports when a finish
     * broadcast carries no status.
     */
    public int status;
}
