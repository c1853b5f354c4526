/*
 * Checks how items get into My Library and leave it again, looking both at the is_mine flag in the
 * contents table and at the offline file on disk. Long presses call the list's long-click listener
 * directly to start a drag, and AppHost.drop finishes it on a target view. Saves and downloads
 * only complete where a test runs the services with AppHost.runServices, so each assertion about
 * files follows such a call. openLibrary opens the right drawer, runs the services that opening
 * queues, then picks a drawer category.
 */
package com.valvanex.android.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.FileUtils;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * My Library on the tablet: items dragged onto the right drawer or saved from a panel are
 * downloaded and listed there, and leave it by the remove strip or the panel's Remove.
 */
public class TabletMyLibraryTest extends TabletTestBase {

    /**
     * Returns the ids of rows with is_mine=1, sorted by id_content in ascending order, or an empty
     * list when nothing is saved.
     */
    private List<String> mine() {
        List<String> ids = new ArrayList<>();
        Cursor c = activity.getContentResolver().query(ValvanexContract.Contents.CONTENT_URI,
                new String[]{"id_content"}, "is_mine=1", null, "id_content");
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    /**
     * Holds a finger on the list's item, as the list does when the press lasts.
     */
    private static void longPress(AdapterView<?> list, int position) throws Exception {
        // getChildAt counts only children on screen, so the position is offset by the first
        // visible one; for example, position 5 with 3 first visible is child 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
        Tablet.idle();
    }

    private View drawer() {
        return activity.findViewById(R.id.right_drawer);
    }

    /**
     * The order matters: the drawer opens, the services it queues run (downloads of saved items),
     * then the idle lets the lists reload before a category is tapped.
     */
    private AdapterView<?> openLibrary(int category) throws Exception {
        Tablet.view(R.id.my_library).performClick();
        Tablet.idle();
        AppHost.runServices();
        Tablet.idle();
        Tablet.tap((AdapterView<?>) drawer().findViewById(R.id.categories), category);
        return (AdapterView<?>) drawer().findViewById(R.id.content);
    }

    @Test
    public void draggedOrSavedItemsAreDownloadedAndLeaveByTheRemoveStripOrPanel() throws Exception {
        Tablet.open(1);
        AdapterView<?> grid = Tablet.view(R.id.content);
        // A long press starts the drag and shows the add strip on the right drawer.
        longPress(grid, 0);
        View add = drawer().findViewById(R.id.drop_add);
        assertTrue(add.isShown());
        AppHost.screenshot(activity, "tablet_drag_to_my_library");
        // Adapter items here are content id strings, the same values mine() returns.
        String dragged = (String) grid.getAdapter().getItem(0);
        AppHost.drop(drawer(), dragged);
        Tablet.idle();
        assertFalse(add.isShown());
        Tablet.tap((AdapterView<?>) Tablet.view(R.id.categories), 1);
        String saved = (String) grid.getAdapter().getItem(0);
        Tablet.tap(grid, 0);
        Tablet.view(R.id.popup).findViewById(R.id.image_save).performClick();
        AppHost.runServices();
        // mine() is sorted by id, so the expected pair is sorted too; sort(null) uses String's
        // natural order.
        List<String> both = new ArrayList<>(Arrays.asList(dragged, saved));
        both.sort(null);
        assertEquals(both, mine());
        assertTrue(FileUtils.getOfflineFile(dragged).exists() && FileUtils.getOfflineFile(saved).exists());

        AdapterView<?> items = openLibrary(0);
        AppHost.screenshot(activity, "tablet_my_library_saved");
        assertEquals(2, items.getCount());
        String first = (String) items.getAdapter().getItem(0);
        // The drawer's order need not match the save order, so the other id is derived from
        // whichever comes first.
        String second = first.equals(dragged) ? saved : dragged;
        longPress(items, 0);
        View remove = drawer().findViewById(R.id.remove_drop);
        assertTrue(remove.isShown());
        // Dropping the first item on the remove strip clears its flag and deletes its offline
        // file.
        AppHost.drop(remove, first);
        Tablet.idle();
        AppHost.settle();
        assertFalse(remove.isShown());
        assertEquals(Arrays.asList(second), mine());
        assertFalse(FileUtils.getOfflineFile(first).exists());

        // The one item left is now at position 0, and its panel offers Delete.
        Tablet.tap(items, 0);
        View popup = drawer().findViewById(R.id.popup);
        assertTrue(popup.findViewById(R.id.image_delete).isShown());
        popup.findViewById(R.id.image_delete).performClick();
        AppHost.settle();
        Tablet.idle();
        assertEquals(Arrays.asList(), mine());
        assertFalse(FileUtils.getOfflineFile(second).exists());
        // With the last item gone, the drawer shows its empty view.
        assertTrue(drawer().findViewById(R.id.content_empty_view).isShown());
    }

    @Test
    public void openingTheDrawerDownloadsTheSavedItemsNotYetOffline() throws Exception {
        // saved earlier, its download never done
        ContentValues mine = new ContentValues();
        // Sets the flag directly in the provider, so lead-2 counts as saved with no file yet.
        mine.put("is_mine", 1);
        activity.getContentResolver().update(ValvanexContract.Contents.CONTENT_URI, mine, "id_content=?", new String[]{"lead-2"});
        assertFalse(FileUtils.getOfflineFile("lead-2").exists());
        Tablet.open(1);
        openLibrary(0);
        assertTrue(FileUtils.getOfflineFile("lead-2").exists());
    }

    @Test
    public void anEpubReadBeforeItsDownloadOpensWhenItArrives() throws Exception {
        Tablet.open(1);
        Tablet.tap(Tablet.view(R.id.content), 0);
        // The loop drains the tutorial intents queued so far, so the next check sees only what the
        // Read click starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the tutorials shown so far
        }
        Tablet.view(R.id.popup).findViewById(R.id.image_read).performClick();
        // Nothing opens before the download exists; the ACTION_VIEW intent for lead-1's file only
        // starts after the services run.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AppHost.runServices();
        Tablet.idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(FileUtils.getOfflineFile("lead-1")), view.getData());
    }

    @Test
    public void searchResultsAreSavedToMyLibraryByPanelOrDrag() throws Exception {
        Tablet.open(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ((EditText) activity.findViewById(R.id.edit_search_text)).setText("Plant");
        activity.findViewById(R.id.filter_all).performClick();
        Tablet.idle();
        Tablet.tap(Tablet.view(R.id.categories), 1);
        AdapterView<?> results = Tablet.view(R.id.content);
        Tablet.tap(results, 0);
        View popup = Tablet.view(R.id.popup);
        AppHost.screenshot(activity, "tablet_search_panel");
        assertTrue(popup.findViewById(R.id.image_save).isShown());
        assertFalse(popup.findViewById(R.id.image_delete).isShown());
        popup.findViewById(R.id.image_save).performClick();
        AppHost.runServices();
        // Only case-2 is saved, so the search panel's Save stores just the chosen result.
        assertEquals(Arrays.asList("case-2"), mine());

        // A long press on a search result starts a drag to the add strip, not to the remove strip.
        longPress(results, 0);
        assertTrue(drawer().findViewById(R.id.drop_add).isShown());
        assertFalse(Tablet.view(R.id.remove_drop).isShown());
    }
}
