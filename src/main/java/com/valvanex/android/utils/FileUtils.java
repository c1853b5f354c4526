package com.valvanex.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Offline files: a downloaded item lives in the public downloads folder under its content id.
 */
public class FileUtils {

    public static File getOfflineFile(String contentId) {
        // The bare content id is the file name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), contentId);
    }

    public static boolean deleteFile(Context context, String contentId) {
        File file = getOfflineFile(contentId);
        // False both when no file was there and when deleting failed.
        return file.exists() && file.delete();
    }
}
