package com.valvanex.android.sync.download;

import com.valvanex.android.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * Path helpers for the downloader.
 */
public class Helpers {

    /**
     * Returns true if the filename lies inside the given download directory.
     * 
     * @param downloadFileName The filename to check
     * @param downloadCacheDir The download directory
     */
    static boolean isFilenameValid(String downloadFileName, File downloadCacheDir) {
        // Only the first run of slashes is collapsed. Comparing canonical paths with a trailing
        // separator rejects both ".." escapes and sibling directories that share the same prefix.
        downloadFileName = downloadFileName.replaceFirst("/+", "/");
        LogUtils.LOGW("Helpers", "Filename : " + downloadFileName + " download dir: " + downloadCacheDir.toString());
        try {
            String dirPath = downloadCacheDir.getCanonicalPath();
            String filePath = new File(downloadFileName).getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
