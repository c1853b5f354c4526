package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.ui.tablet.TutorialActivity;
import com.valvanex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app on a phone screen against the small catalogue and drives it as a person would:
 * the drawer, taps, the menu, and the frames that let slides and scrolls finish.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.PHONE)
public abstract class PhoneTestBase {

    protected ApiServer server;
    protected MainActivityPhone activity;
    private Bitmap frame;

    @Before
    public void startApp() throws Exception {
        server = AppHost.startServer(new File("stubs/catalogue"));
        activity = (MainActivityPhone) AppHost.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Lets time pass and draws the screen between steps, as the device does while views slide.
     */
    protected void frames() throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // One bitmap of display size per test, reused for every draw so each frame covers the
        // whole window.
        if (frame == null) {
            frame = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        }
        // Twelve rounds of 100 ms let 1.2 s of main-looper time pass. A measure, layout and draw
        // after each advance slides as on a device.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
            root.draw(new Canvas(frame));
        }
        AppHost.settle();
    }

    protected void shot(String name) throws Exception {
        frames();
        AppHost.screenshot(activity, name);
    }

    /**
     * Opens the navigation drawer and taps its row, then runs the services the screen started. A
     * tutorial that the app opened is closed first.
     */
    protected void drawer(int row) throws Exception {
        // A tutorial left pending would stay as the next started activity, and later nextStarted
        // calls would see it instead.
        dismissTutorial();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        frames();
        click((ListView) activity.findViewById(R.id.left_drawer), row);
        AppHost.settle();
        AppHost.runServices();
        frames();
    }

    /**
     * The tutorial that the app opened over the screen since the last look, or null; the main
     * activity pauses under it.
     */
    protected TutorialActivity tutorial() {
        // Peeking does not consume, so an intent that is not a tutorial stays for nextStarted.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            return null;
        }
        // The tutorial's intent is consumed so it is not found again.
        nextStarted();
        // The main activity is paused before the tutorial is built, as when one activity opens
        // over another.
        AppHost.main.pause();
        return Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
    }

    /**
     * Taps the tutorial, which closes it, and brings the main activity back.
     */
    protected void close(TutorialActivity tutorial) throws Exception {
        // The tap goes through the static view on MainActivityPhone, not through the tutorial's
        // own views.
        MainActivityPhone.tutorialView.performClick();
        assertTrue(tutorial.isFinishing());
        AppHost.main.resume();
        frames();
    }

    /**
     * Taps the tutorial that the app opened, if it did.
     */
    protected boolean dismissTutorial() throws Exception {
        TutorialActivity tutorial = tutorial();
        if (tutorial != null) {
            close(tutorial);
        }
        return tutorial != null;
    }

    protected static void click(AdapterView<?> list, int position) {
        // getChildAt counts only views on screen, so the first visible position is subtracted.
        // Position 5 with row 3 first visible is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
    }

    protected void menu(int itemId) throws Exception {
        shadowOf(activity).clickMenuItem(itemId);
        frames();
    }

    /**
     * Whether the options menu, as the activity builds it now, shows the item.
     */
    protected boolean inMenu(int itemId) {
        // A fresh menu on each call reflects the activity's current state, not the menu built
        // earlier.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // An item the activity does not add makes findItem return null, and this throws.
        return menu.findItem(itemId).isVisible();
    }

    protected void page(int pagerId, int position) throws Exception {
        ((ViewPager) activity.findViewById(pagerId)).setCurrentItem(position);
        frames();
    }

    /**
     * Picks a row of the section spinner in the action bar.
     */
    protected void spinner(int position) throws Exception {
        ((Spinner) activity.getActionBar().getCustomView().findViewById(R.id.spinnerThoughtLeadership))
                .setSelection(position, false);
        frames();
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The texts a person sees: shown text views with a part on the screen.
     */
    protected List<String> seen() throws Exception {
        frames();
        return seen(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    private static List<String> seen(View view, List<String> texts) {
        // A view not shown, fully transparent or wholly off screen is skipped with all its
        // children. A panel slid away or faded out gives no texts.
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are trimmed, so checks need no surrounding whitespace.
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seen(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /**
     * The item grid a person sees in the section.
     */
    protected GridView grid() throws Exception {
        frames();
        return grid(activity.findViewById(R.id.content_frame));
    }

    private static GridView grid(View view) {
        // The same visibility rule as seen(). The first visible grid in depth-first order wins, or
        // null when none shows.
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view instanceof GridView) {
            return (GridView) view;
        }
        GridView found = null;
        // The search stops at the first grid found.
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = grid(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
