/*
 * Drives the item popup of the phone activity through the helpers of PhoneTestBase. Each test
 * opens a section from the drawer, taps a grid item and runs frames so the slides finish, then
 * checks what shows: the texts on screen, the intents started, the options menu, the content
 * provider or the requests the stub server recorded. The private helpers find the popup panel,
 * tell whether a panel has finished sliding in, and build the stub server's file URL that links
 * must name. The listen helper is shared by the two media tests and leaves the player playing,
 * which the drag test checks again after the drop.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.utils.PopupHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;

/**
 * An item's popup shows the chosen item with the actions of its type: read, watch or listen,
 * save to My Library, share.
 */
public class PhonePopupTest extends PhoneTestBase {

    private View popup() {
        return activity.findViewById(R.id.thought_leadership_details_panel);
    }

    /**
     * A panel counts as up only when it is visible and its vertical translation is back at zero,
     * so a panel still sliding in or out fails; callers run frames first.
     */
    private boolean up(View panel) {
        return panel.getVisibility() == View.VISIBLE && panel.getTranslationY() == 0f;
    }

    private String files() {
        return server.getBaseUrl().replace("api/", "") + "files/";
    }

    @Test
    public void popupShowsTheChosenItemWithItsReadAndSharePanels() throws Exception {
        drawer(1);
        dismissTutorial();
        // The item checked here is the first one on the second page of this section's pager, so
        // the pager is moved before the tap.
        page(R.id.pagerLeadership, 1);
        click(grid(), 0);
        frames();
        shot("phone_popup_read");
        assertTrue(up(popup()));
        // seen returns whole trimmed texts of visible views, so each expected string must equal
        // the full text of one view.
        List<String> seen = seen();
        for (String text : new String[]{"Running Lean Operations", "Sample leadership item for local runs.", "Read",
                "Read later", "Share"}) {
            assertTrue(text + " in " + seen, seen.contains(text));
        }
        activity.findViewById(R.id.image_read).performClick();
        // nextStarted takes the intent off the recorded queue, so the next check sees the
        // following start.
        Intent read = nextStarted();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals(files() + "page.html", read.getDataString());

        activity.findViewById(R.id.image_share).performClick();
        shot("phone_popup_share");
        View share = activity.findViewById(R.id.share_panel);
        assertTrue(up(share));
        assertEquals("Check out this article:\n\n" + files() + "page.html",
                ((EditText) activity.findViewById(R.id.edit_text_share)).getText().toString().trim());
        // With no network switched on, only e-mail is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.image_share_extended).getVisibility());
        ((Switch) activity.findViewById(R.id.sw_twitter)).setChecked(true);
        // Switching a network on swaps the e-mail button for the share button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_share_extended).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_email_extended).getVisibility());

        // The first back closes only the share panel and the second closes the popup; swapping
        // them would leave the popup up at the first check.
        activity.onBackPressed();
        frames();
        assertFalse(up(share));
        activity.onBackPressed();
        frames();
        assertFalse(up(popup()));
        // Once the popup is down, the content behind it is fully opaque again, with no tolerance
        // allowed.
        assertEquals(1f, activity.getActiveContent().getView().getAlpha(), 0f);

        // Choosing the shown section again keeps the screen working with the popup.
        drawer(1);
        click(grid(), 0);
        frames();
        assertTrue(up(popup()));
        // This time the popup's own close button dismisses it instead of back.
        activity.findViewById(R.id.ldtlp_close_ib).performClick();
        frames();
        assertFalse(up(popup()));
        assertEquals(1f, activity.getActiveContent().getView().getAlpha(), 0f);

        // Leaving a shown popup through the drawer gives the next screen its menu.
        click(grid(), 0);
        frames();
        // inMenu rebuilds the options menu on each call, so this shows settings hidden while a
        // popup is up and shown again after leaving through the drawer.
        assertFalse(inMenu(R.id.action_settings));
        drawer(4);
        assertFalse(up(popup()));
        assertTrue(inMenu(R.id.action_settings) && inMenu(R.id.action_search_phone));
    }

    @Test
    public void readLaterPutsTheItemInMyLibraryWhereItCanBeRemoved() throws Exception {
        drawer(1);
        dismissTutorial();
        click(grid(), 0);
        frames();
        // Before saving, the save button reads "Read later"; tapping it saves the item and closes
        // the popup.
        assertEquals("Read later", ((android.widget.TextView) activity.findViewById(R.id.image_save)).getText().toString());
        activity.findViewById(R.id.image_save).performClick();
        frames();
        assertFalse(up(popup()));

        // The My Library handle is dragged up from the bottom of the screen.
        View handle = activity.findViewById(R.id.my_library_button);
        // All four events share the same down time and event time, and x stays at 300.
        long now = SystemClock.uptimeMillis();
        int bottom = activity.getResources().getDisplayMetrics().heightPixels;
        // The steps press 20 px above the bottom edge, move to half the height, then to y 100 and
        // lift there; a 1920 px screen gives 1900, 960, 100 and 100.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, bottom - 20}, {MotionEvent.ACTION_MOVE, bottom / 2},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 300, step[1], 0));
        }
        frames();
        // dismissTutorial returns true only when a tutorial had been started, so this proves the
        // first opening shows one.
        assertTrue("first opening shows the library tutorial", dismissTutorial());
        shot("phone_my_library");
        List<String> seen = seen();
        // The item saved from the first page is listed and the second page's item is not.
        assertTrue(seen.toString(), seen.contains("My Library") && seen.contains("Strategy in Uncertain Times"));
        assertFalse(seen.contains("Running Lean Operations"));

        // grid() searches only content_frame, so the library's grid is found inside its own frame.
        GridView saved = (GridView) activity.findViewById(R.id.my_library_frame).findViewById(R.id.content);
        click(saved, 0);
        frames();
        assertTrue(up(popup()));
        // Opened from My Library, the same button reads "Remove", and tapping it empties the
        // library to its placeholder text.
        assertEquals("Remove", ((android.widget.TextView) activity.findViewById(R.id.image_save)).getText().toString());
        activity.findViewById(R.id.image_save).performClick();
        frames();
        assertTrue(seen().contains("Nothing saved in My Library yet"));
        // Back closes the library and the section's screen shows again.
        activity.onBackPressed();
        frames();
        assertTrue(seen().contains("TL - Insights"));
    }

    @Test
    public void mediaPopupsWatchAVideoAndListenToAPodcast() throws Exception {
        drawer(2);
        dismissTutorial();
        // Item 1 of this section is a video, whose popup offers Watch through the same image_read
        // button.
        click(grid(), 1);
        frames();
        List<String> seen = seen();
        assertTrue(seen.toString(), seen.contains("Inside the Plant") && seen.contains("Watch") && seen.contains("Watch later"));
        activity.findViewById(R.id.image_read).performClick();
        assertEquals(files() + "briefing.mp4", nextStarted().getDataString());
        // Back closes the popup so the section's spinner can be used.
        activity.onBackPressed();

        // Spinner row 1 lists the podcasts, whose first item is opened by the tap below.
        spinner(1);
        click(grid(), 0);
        frames();
        shot("phone_popup_listen");
        seen = seen();
        assertTrue(seen.toString(), seen.contains("Podcast: Markets Weekly") && seen.contains("Listen"));
        listen(60000);
        shot("phone_player");
        // The service plays the podcast whose id is pod-1.
        assertEquals("pod-1", activity.getService().getCurrentPlayable());
    }

    @Test
    public void draggingAnItemOntoMyLibrarySavesItAndPutsThePanelBack() throws Exception {
        drawer(2);
        dismissTutorial();
        spinner(1);
        // The podcast plays first so the check after the drop shows playback went on during the
        // drag.
        listen(20000);
        View panel = activity.findViewById(R.id.my_library_outer_layout);
        // The panel's closed position, which it must return to exactly after the drop.
        float closed = panel.getY();

        // A long press on grid item 1 starts the drag, which raises the panel (smaller Y) and
        // shows the add target.
        grid().getChildAt(1).performLongClick();
        frames();
        View add = activity.findViewById(R.id.my_library_add);
        shot("phone_drag_to_my_library");
        assertTrue(add.isShown() && panel.getY() < closed);
        // The target gets the events of a drag directly, in order started, drop and ended; only
        // the drop and start carry the item id pod-2.
        add.dispatchDragEvent(AppHost.drag(DragEvent.ACTION_DRAG_STARTED, "pod-2"));
        add.dispatchDragEvent(AppHost.drag(DragEvent.ACTION_DROP, "pod-2"));
        add.dispatchDragEvent(AppHost.drag(DragEvent.ACTION_DRAG_ENDED, null));
        frames();
        // The player keeps refreshing meanwhile.
        assertTrue(MusicUtils.isPlaying());
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(closed, panel.getY(), 0f);
        // Rows with is_mine=1 are the saved items; the first one must be the dropped podcast.
        Cursor mine = activity.getContentResolver().query(ValvanexContract.Contents.CONTENT_URI,
                new String[]{"id_content"}, "is_mine=1", null, null);
        assertTrue(mine.moveToFirst());
        assertEquals("pod-2", mine.getString(0));
        mine.close();
    }

    @Test
    public void aJobsApplicationNamesTheJobShown() throws Exception {
        // runServices runs the service work the sync queued, so the jobs are stored before the
        // popup is filled from them.
        SyncServiceHelper.tryGetJobs(null, null, 0.0, null, null);
        AppHost.runServices();
        dismissTutorial();
        // as the careers screen opens a job
        activity.mPopupHandler.updatePopupForContent("job-2", false, PopupHandler.ContentType.JOB);
        // The popup is filled first and shown after, the order the careers screen uses.
        activity.mPopupHandler.showPopup();
        frames();
        assertTrue(seen().contains("Business Analyst"));
        // On a job popup image_read opens the apply form, whose name and e-mail are filled before
        // confirming.
        activity.findViewById(R.id.image_read).performClick();
        ((EditText) activity.findViewById(R.id.apply_confirm_name)).setText("Ann");
        ((EditText) activity.findViewById(R.id.apply_confirm_email)).setText("ann@example.com");
        activity.findViewById(R.id.confirm_apply).performClick();
        // The application is sent in the background, so this waits up to 40 rounds of 50 ms plus
        // frames until the server records it.
        for (int i = 0; i < 40 && server.getApplications().isEmpty(); i++) {
            Thread.sleep(50);
            frames();
        }
        assertEquals(1, server.getApplications().size());
        Map<String, String> application = server.getApplications().get(0);
        // The job shown as job-2 is sent under its own sf_id, JOB-1002.
        assertEquals("JOB-1002", application.get("sf_id"));
        assertEquals("Ann", application.get("name"));
    }

    /**
     * Listens to the podcast whose popup is shown, a stream of the given length in ms, and plays
     * it from the player.
     */
    private void listen(int length) throws Exception {
        // The shadow player learns the stream's length as its duration and 10 ms as its
        // preparation delay, so play can finish preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files() + "briefing.wav"),
                new ShadowMediaPlayer.MediaInfo(length, 10));
        // A popup already up is reused; otherwise the first grid item is opened.
        if (!up(popup())) {
            click(grid(), 0);
            frames();
        }
        // Listen queues the podcast, and back closes the popup so the player underneath is shown.
        activity.findViewById(R.id.image_read).performClick();
        activity.onBackPressed();
        frames();
        assertTrue(activity.findViewById(R.id.player).isShown());
        activity.findViewById(R.id.play).performClick();
        // Playback starts asynchronously, so this waits up to 20 rounds of 50 ms with frames
        // between.
        for (int i = 0; i < 20 && !MusicUtils.isPlaying(); i++) {
            Thread.sleep(50);
            frames();
        }
        assertTrue(MusicUtils.isPlaying());
    }
}
