/*
 * Checks My Library on the phone. An item is saved from the Thought Leadership popup, and running
 * the queued services then marks its row is_mine and downloads its offline file. The library panel
 * is opened by dragging its handle with synthetic touch events. A long click on the saved item
 * shows the remove strip, and AppHost.drop drops the item onto it. A registered DownloadReceiver
 * records the popup's progress bar at each download event while an unsaved epub is read. The
 * activity is also recreated to check that the saved list is read back.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.DownloadReceiver;
import com.valvanex.android.utils.FileUtils;
import com.valvanex.android.utils.Utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * My Library on the phone: a saved item is downloaded, and dragged to the remove strip it leaves
 * the library with its file; an epub read before its download shows the download's progress and
 * opens when the download ends.
 */
public class PhoneMyLibraryTest extends PhoneTestBase {

    /**
     * moveToFirst is false for an empty cursor, so this is true only when a row with that id has
     * is_mine=1.
     */
    private boolean mine(String id) {
        Cursor c = activity.getContentResolver().query(ValvanexContract.Contents.CONTENT_URI,
                new String[]{"id_content"}, "is_mine=1 AND id_content=?", new String[]{id}, null);
        boolean mine = c.moveToFirst();
        c.close();
        return mine;
    }

    /** Saves Thought Leadership's first item from its popup, then closes the popup. */
    private void saveTheFirstLeadershipItem() throws Exception {
        // Running the queued services performs the download, so the offline file exists once this
        // returns.
        drawer(1);
        dismissTutorial();
        click(grid(), 0);
        frames();
        activity.findViewById(R.id.image_save).performClick();
        AppHost.runServices();
        frames();
        activity.onBackPressed();
    }

    @Test
    public void aSavedItemDraggedToTheRemoveStripLeavesWithItsFile() throws Exception {
        saveTheFirstLeadershipItem();
        frames();
        assertTrue(mine("lead-1") && FileUtils.getOfflineFile("lead-1").exists());

        // The My Library handle is dragged up from the bottom of the screen.
        View handle = activity.findViewById(R.id.my_library_button);
        // All four events share one down and event time and an x of 300; y goes from 20 px above
        // the bottom edge to mid-screen to 100, then lifts at 100.
        long now = SystemClock.uptimeMillis();
        int bottom = activity.getResources().getDisplayMetrics().heightPixels;
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, bottom - 20}, {MotionEvent.ACTION_MOVE, bottom / 2},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 300, step[1], 0));
        }
        frames();
        dismissTutorial();
        View library = activity.findViewById(R.id.my_library_frame);
        AdapterView<?> saved = (AdapterView<?>) library.findViewById(R.id.content);
        // The long-click listener is called directly to start the drag that shows the remove
        // strip.
        saved.getOnItemLongClickListener().onItemLongClick(saved, saved.getChildAt(0), 0, saved.getItemIdAtPosition(0));
        View remove = library.findViewById(R.id.remove_drop);
        shot("phone_drag_to_remove");
        assertTrue(remove.isShown());
        // Dropping the item on the strip is expected to clear its is_mine flag, delete its file
        // and show the empty-library text.
        AppHost.drop(remove, "lead-1");
        frames();
        assertFalse(remove.isShown());
        assertFalse(mine("lead-1"));
        assertFalse(FileUtils.getOfflineFile("lead-1").exists());
        assertTrue(seen().contains("Nothing saved in My Library yet"));
    }

    @Test
    public void anEpubReadBeforeItsDownloadShowsItsProgressAndOpensWhenItArrives() throws Exception {
        drawer(1);
        dismissTutorial();
        click(grid(), 0);
        frames();
        // Drains the intents started so far, so the next one seen is the viewer.
        while (nextStarted() != null) {
            // the tutorials shown so far
        }
        // the popup's progress bar, as each download event leaves it
        final View bar = activity.findViewById(R.id.thought_leadership_details_panel).findViewById(R.id.progress_download);
        final List<String> seen = new ArrayList<>();
        // Records the progress bar's visibility at each event: it is expected visible at start and
        // gone at finish.
        Utils.registerDownloadReceiver(activity, new DownloadReceiver() {
            @Override
            public void onStart(String itemId) {
                seen.add("start " + bar.getVisibility());
            }

            @Override
            public void onFinish(String itemId, int status) {
                seen.add("finish " + bar.getVisibility());
            }
        });
        activity.findViewById(R.id.image_read).performClick();
        // No viewer starts before the file is downloaded.
        assertEquals(null, nextStarted());
        AppHost.runServices();
        frames();
        assertEquals(Arrays.asList("start " + View.VISIBLE, "finish " + View.GONE), seen);
        // After the download, the viewer opens the offline file by its file URI.
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(FileUtils.getOfflineFile("lead-1")), view.getData());
    }

    @Test
    public void aSavedItemIsStillInMyLibraryWhenTheActivityIsRecreated() throws Exception {
        saveTheFirstLeadershipItem();
        // recreate() builds a new activity, which must list the saved lead-1 again.
        AppHost.main.recreate();
        activity = (MainActivityPhone) AppHost.main.get();
        frames();
        AdapterView<?> saved = (AdapterView<?>) activity.findViewById(R.id.my_library_frame).findViewById(R.id.content);
        assertEquals(1, saved.getCount());
        assertEquals("lead-1", saved.getAdapter().getItem(0));
    }
}
