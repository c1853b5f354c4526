/*
 * Checks DatabaseHelper.modifyMine against rows inserted through the content provider. Marking an
 * item sets its flag in column 11 and starts DownloadService only when the row records no offline
 * path. Unmarking clears the flag, empties the offline path in column 10 and deletes the file on
 * disk.
 */
package com.valvanex.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes only the id and offline path through the provider; an empty path is how a row says it
     * has no offline copy.
     */
    private void insert(String id, String offlinePath) {
        ContentValues values = new ContentValues();
        values.put("id_content", id);
        values.put("offline_path", offlinePath);
        app.getContentResolver().insert(ValvanexContract.Contents.CONTENT_URI, values);
    }

    /**
     * Returns the cursor already on its first row, so callers read column 11 (the saved flag) or
     * 10 (the offline path) directly.
     */
    private Cursor row(String id) {
        Cursor c = DatabaseHelper.getInstance().getContentById(id);
        c.moveToFirst();
        return c;
    }

    @Test
    public void markingMineQueuesTheDownloadOnlyWithoutAnOfflineCopy() {
        insert("a1", "");
        insert("a2", "/sdcard/Download/a2");

        DatabaseHelper.getInstance().modifyMine("a1", true, app);
        DatabaseHelper.getInstance().modifyMine("a2", true, app);

        // Both rows get the flag, whether or not they already had an offline path.
        assertEquals(1, row("a1").getInt(11));
        assertEquals(1, row("a2").getInt(11));
        // Exactly one service start is queued, for a1; the null that follows shows a2, which
        // already had a path, queued nothing.
        Intent download = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_START, download.getAction());
        assertEquals("a1", download.getStringExtra(DownloadService.EXTRA_ITEM));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void unmarkingForgetsAndDeletesTheOfflineCopy() throws Exception {
        // A real file in the public Downloads directory, so that its deletion can be observed
        // after unmarking.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a1");
        file.getParentFile().mkdirs();
        file.createNewFile();
        insert("a1", file.getPath());
        // The row already has a path, so this marking queues no download and the file stays as
        // created.
        DatabaseHelper.getInstance().modifyMine("a1", true, app);

        DatabaseHelper.getInstance().modifyMine("a1", false, app);

        Cursor c = row("a1");
        assertEquals(0, c.getInt(11));
        assertEquals("", c.getString(10));
        assertFalse(file.exists());
    }
}
