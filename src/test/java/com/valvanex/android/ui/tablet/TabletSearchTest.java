/*
 * Drives the tablet's search bar against the catalogue. The "this section" filter must narrow the
 * open section's grid and the My Library drawer, and clearing the query must bring both back. The
 * filter must also reach a section that was opened again. Letters from the handwriting overlay
 * must be appended to the query. type() and videos() are shared: one sets the query and lets the
 * filter run, the other reads a grid's titles without its duration rows.
 */
package com.valvanex.android.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The tablet's search bar: "this section" narrows the section shown and My Library, and letters
 * written on the handwriting overlay become the query.
 */
public class TabletSearchTest extends TabletTestBase {

    private static List<String> videos(AdapterView<?> grid) {
        List<String> titles = Tablet.texts(grid);
        // Rows such as "12:05 min" (digits, colon, digits, a space) are durations rather than
        // titles; dropping them leaves only the titles to compare.
        titles.removeIf(t -> t.matches("\\d+:\\d+ .*"));
        return titles;
    }

    private void type(String query) throws Exception {
        ((EditText) activity.findViewById(R.id.edit_search_text)).setText(query);
        // Idling lets the text watcher's filtering finish before any grid is read.
        Tablet.idle();
    }

    @Test
    public void searchInThisSectionNarrowsTheSectionAndMyLibrary() throws Exception {
        Tablet.open(4);
        AdapterView<?> grid = Tablet.view(R.id.content);
        // Saves the first two videos of section 4 from each one's popup; the saves complete only
        // when services are run at 141.
        for (int i = 0; i < 2; i++) {
            Tablet.tap(grid, i);
            Tablet.view(R.id.popup_video).findViewById(R.id.image_save).performClick();
            Tablet.idle();
        }
        AppHost.runServices();
        Tablet.view(R.id.my_library).performClick();
        AppHost.runServices();
        Tablet.idle();
        View drawer = activity.findViewById(R.id.right_drawer);
        // Category 3 of the drawer must list both saved videos; this is the baseline that the
        // filtered lists are checked against.
        Tablet.tap((AdapterView<?>) drawer.findViewById(R.id.categories), 3);
        AdapterView<?> mine = (AdapterView<?>) drawer.findViewById(R.id.content);
        List<String> both = Arrays.asList("CEO Briefing 2027", "Inside the Plant");
        assertEquals(both, videos(mine));
        // The drawer is closed so that the search bar and the section grid are on top for the next
        // steps.
        activity.getDrawer().closeDrawer(android.view.Gravity.END);
        Tablet.idle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Tablet.idle();
        // "this section" is chosen before typing, so "Plant" narrows the open section's list
        // rather than another scope.
        activity.findViewById(R.id.filter_this).performClick();
        type("Plant");
        AppHost.screenshot(activity, "tablet_search_this_section");
        assertEquals(Arrays.asList("Inside the Plant"), videos(Tablet.view(R.id.content)));
        // The query is still "Plant" when My Library opens, so its list must already be narrowed
        // without retyping.
        Tablet.view(R.id.my_library).performClick();
        Tablet.idle();
        AppHost.screenshot(activity, "tablet_search_my_library");
        assertEquals(Arrays.asList("Inside the Plant"), videos(mine));

        // An empty query restores both full lists, in their original order.
        type("");
        assertEquals(both, videos(Tablet.view(R.id.content)));
        assertEquals(both, videos(mine));
    }

    @Test
    public void searchInThisSectionReachesTheSectionPickedAgain() throws Exception {
        Tablet.open(4);
        // Opening section 4 twice replaces its screen; the filter must act on the section shown
        // now.
        Tablet.open(4);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Tablet.idle();
        activity.findViewById(R.id.filter_this).performClick();
        type("Plant");
        assertEquals(Arrays.asList("Inside the Plant"), videos(Tablet.view(R.id.content)));
    }

    @Test
    public void lettersWrittenOnTheOverlayAreAddedToTheQuery() throws Exception {
        Tablet.open(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gesture));
        Tablet.idle();
        GestureOverlayView overlay = (GestureOverlayView) activity.findViewById(R.id.gesture_overlay_view);
        assertTrue(activity.findViewById(R.id.search_bar).isShown() && overlay.isShown());
        // The trailing space keeps the written word apart, so the expected query is "Lean Plant",
        // with the "!" dropped.
        type("Lean ");

        // what the hand wrote, as the overlay shows it when the writing ends
        Bitmap written = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(written);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(160);
        // Black text 160 px high on white, 200 px from the left and centred vertically, gives the
        // overlay a readable image.
        canvas.drawText("Plant!", 200, overlay.getHeight() / 2f, ink);
        overlay.setBackground(new BitmapDrawable(activity.getResources(), written));

        List<GestureOverlayView.OnGesturingListener> gesturing = ReflectionHelpers.getField(overlay, "mOnGesturingListeners");
        List<GestureOverlayView.OnGesturePerformedListener> performed = ReflectionHelpers.getField(overlay, "mOnGesturePerformedListeners");
        // The app's own listeners are called in the order the overlay would call them: gesture
        // started, gesture ended, then gesture performed with an empty Gesture.
        for (GestureOverlayView.OnGesturingListener l : gesturing) {
            l.onGesturingStarted(overlay);
            l.onGesturingEnded(overlay);
        }
        for (GestureOverlayView.OnGesturePerformedListener l : performed) {
            l.onGesturePerformed(overlay, new Gesture());
        }
        Tablet.idle();
        AppHost.screenshot(activity, "tablet_search_handwriting");
        assertEquals("Lean Plant", ((EditText) activity.findViewById(R.id.edit_search_text)).getText().toString());
        // read with the language data that the app copied out of its assets
        assertEquals(new File("src/main/assets/eng.traineddata").length(),
                new File(Environment.getExternalStorageDirectory(), "tesseract/tessdata/eng.traineddata").length());
    }
}
