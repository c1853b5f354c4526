package com.valvanex.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.DownloadServiceHelper;

import java.io.File;

/**
 * Opens content items and keeps the offline copies of My Library in order.
 */
public class ContentUtils {

    private static ContentUtils sInstance;

    public static ContentUtils getInst() {
        if (sInstance == null) {
            sInstance = new ContentUtils();
        }
        return sInstance;
    }

    /**
     * Opens the downloaded file of the item, or else its address, in the app that views its type.
     * An epub is read from its file only: it is downloaded first, and EpubDownloadReceiver opens
     * it once the download has finished.
     */
    public void open(Context context, String contentId) {
        Cursor c = DatabaseHelper.getInstance().getContentById(contentId);
        // With no cursor, or no row for the id, nothing opens.
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            // Read by position, so these follow the column order of getContentById's query.
            String url = c.getString(7);
            String mimeType = c.getString(8);
            String offlinePath = c.getString(10);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A stored path is used only while its file still exists. Otherwise the item opens by
            // its address or is downloaded.
            if (offlinePath != null && offlinePath.length() > 0 && new File(offlinePath).exists()) {
                intent.setDataAndType(Uri.fromFile(new File(offlinePath)), mimeType);
            } else if (mimeType != null && (mimeType.contains("epub") || mimeType.contains("octet-stream"))) {
                DownloadServiceHelper.downloadItem(contentId);
                return;
            } else {
                intent.setData(Uri.parse(url));
            }
            // Needed when the context isn't an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } finally {
            // The cursor is closed on every return, including the early ones.
            c.close();
        }
    }

    /**
     * Deletes the offline files of items no longer in My Library, and forgets the offline path of
     * items whose file is gone, so that they are downloaded again.
     */
    public void cleanupMyLibrary() {
        Context context = Utils.getContext();
        Cursor c = context.getContentResolver().query(ValvanexContract.Contents.CONTENT_URI,
                new String[]{"id_content", "offline_path", "is_mine"}, "offline_path<>''", null, null);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            String id = c.getString(0);
            boolean gone = !new File(c.getString(1)).exists();
            if (c.getInt(2) == 0 || gone) {
                // Deletes by content id in the downloads folder, not by the stored path. A file
                // that is already missing is skipped.
                FileUtils.deleteFile(context, id);
                ContentValues values = new ContentValues();
                values.put("offline_path", "");
                context.getContentResolver().update(ValvanexContract.Contents.CONTENT_URI, values,
                        "id_content=?", new String[]{id});
            }
        }
        c.close();
    }
}
