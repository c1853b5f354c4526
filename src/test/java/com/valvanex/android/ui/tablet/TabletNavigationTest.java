/*
 * Checks the ways between tablet screens: the state at launch, push registration, the home
 * screen's 3 by 3 image map, each left drawer entry, and the options menu. After each action the
 * tests compare the content fragment's class. Menu choices go through onOptionsItemSelected with
 * RoboMenuItem. Started activities are read from Robolectric's queue, then built to check that
 * they do not finish at once.
 */
package com.valvanex.android.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.valvanex.android.R;
import com.valvanex.android.SettingsActivity;
import com.valvanex.android.ui.common.fragments.BlogFragment;
import com.valvanex.android.ui.common.fragments.WebinarsFragment;
import com.valvanex.android.ui.tablet.fragments.CaseStudiesFragment;
import com.valvanex.android.ui.tablet.fragments.ContactFragment;
import com.valvanex.android.ui.tablet.fragments.HomeFragment;
import com.valvanex.android.ui.tablet.fragments.LibraryFragment;
import com.valvanex.android.ui.tablet.fragments.MediaFragment;
import com.valvanex.android.ui.tablet.fragments.NewsFragment;
import com.valvanex.android.ui.tablet.fragments.SocialMediaFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/**
 * The tablet's ways between screens: the launcher, the home image map, the left drawer and the
 * action bar menu.
 */
public class TabletNavigationTest extends TabletTestBase {

    @Test
    public void launcherOpensTheHomeScreenWithItsTutorial() throws Exception {
        // Right after start, the home screen is the content, its tutorial is queued, and the left
        // drawer is open.
        assertTrue(Tablet.content() instanceof HomeFragment);
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        assertFalse(shown.isFinishing());
        assertTrue(activity.getDrawer().isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void startRegistersForPushMessagesWithTheServer() throws Exception {
        SharedPreferences gcm = activity.getSharedPreferences(MainActivityTablet.class.getSimpleName(), Context.MODE_PRIVATE);
        // Registration runs in the background, so the test polls every 50 ms, idling the looper,
        // until the server has a token and the preferences hold the id, and fails after 10000 ms.
        for (int waited = 0; server.getGcmTokens().isEmpty() || !gcm.contains(MainActivityTablet.PROPERTY_REG_ID); waited += 50) {
            assertTrue("no registration reached the server", waited < 10000);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server must hold exactly one token, the id stored under PROPERTY_REG_ID.
        assertEquals(Arrays.asList(gcm.getString(MainActivityTablet.PROPERTY_REG_ID, null)), server.getGcmTokens());
    }

    @Test
    public void eachHomeAreaOpensItsScreen() throws Exception {
        // Rows and columns follow the home image's 3 by 3 grid; an expected HomeFragment means the
        // tap must leave the home screen in place.
        Class<?>[][] areas = {
                {LibraryFragment.class, CaseStudiesFragment.class, NewsFragment.class},
                // Events and Careers are refused on purpose: the home screen stays
                {MediaFragment.class, HomeFragment.class, HomeFragment.class},
                {SocialMediaFragment.class, BlogFragment.class, WebinarsFragment.class}};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Home is reopened before every tap, so each area starts from the same screen.
                View home = Tablet.open(0).getView();
                // The tap lands at the column's centre and 0.8 of the way down the row; with width
                // 900 and height 600, cell (0,1) gives x 450 and y 160.
                float x = (col + 0.5f) * home.getWidth() / 3, y = (row + 0.8f) * home.getHeight() / 3;
                long now = SystemClock.uptimeMillis();
                // A DOWN and an UP at the same time and point form one tap.
                home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                Tablet.idle();
                assertEquals("area " + row + "," + col, areas[row][col], Tablet.content().getClass());
            }
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        Class<?>[] screens = {HomeFragment.class, LibraryFragment.class, CaseStudiesFragment.class, NewsFragment.class,
                MediaFragment.class, SocialMediaFragment.class, BlogFragment.class, WebinarsFragment.class, ContactFragment.class};
        // Entries are visited from the last to the first, each time checking that the left drawer
        // closes and the screen has a view.
        for (int entry = screens.length - 1; entry >= 0; entry--) {
            assertEquals(screens[entry], Tablet.open(entry).getClass());
            assertFalse(activity.getDrawer().isDrawerOpen(Gravity.LEFT));
            assertNotNull(Tablet.content().getView());
        }
    }

    @Test
    public void menuOpensSearchHandwritingHelpAndSettings() throws Exception {
        Tablet.open(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Tablet.idle();
        assertTrue(activity.findViewById(R.id.search_bar).isShown());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_gesture));
        Tablet.idle();
        assertTrue(activity.findViewById(R.id.gesture_overlay_view).isShown());
        activity.findViewById(R.id.image_close).performClick();
        // image_close is clicked twice, once for each panel opened above, and only the hiding of
        // the search bar is checked.
        activity.findViewById(R.id.image_close).performClick();
        Tablet.idle();
        assertFalse(activity.findViewById(R.id.search_bar).isShown());

        // The loop drains the tutorials queued by the first visits, so the next intent read is the
        // help screen's own.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the first visits' tutorials
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), help.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(TutorialActivity.class, help).setup().get().isFinishing());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the started intent, and its texts must include the
        // "API address" preference.
        PreferenceActivity prefs = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        Tablet.idle();
        assertTrue(Tablet.texts(prefs.getWindow().getDecorView()).contains("API address"));
    }
}
