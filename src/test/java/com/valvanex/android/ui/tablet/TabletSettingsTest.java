/*
 * Covers the tablet's settings-related behaviour. Each screen's tutorial starts on the first visit
 * only, and again from Help. The list/grid switches of a section and of My Library survive a
 * restart. The layout picked on the settings screen is the one the sections use. The Blog and
 * Webinars sections load their page. tutorial() drains the activity starts recorded so far, so
 * each call sees only starts made since the previous call.
 */
package com.valvanex.android.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.SettingsActivity;
import com.valvanex.android.utils.UserUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Tutorials shown once per screen, the list/grid switches kept across starts, the settings
 * screen's layout choice, and the Blog and Webinars pages.
 */
public class TabletSettingsTest extends TabletTestBase {

    /**
     * The tutorial the app started since the last look, if any.
     */
    private String tutorial() {
        String shown = null;
        // Every recorded start is consumed, not just the first; a later call therefore ignores
        // tutorials already counted.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
                shown = TutorialActivity.class.getSimpleName();
            }
        }
        return shown;
    }

    @Test
    public void aScreensTutorialShowsOnItsFirstVisitAndAgainFromHelp() throws Exception {
        // The first call discards whatever the activity started during startup.
        tutorial();
        Tablet.open(3);
        assertEquals("TutorialActivity", tutorial());
        Tablet.open(1);
        tutorial();
        // Section 3 was visited before, so revisiting it starts no tutorial; Help then forces it.
        Tablet.open(3);
        assertNull(tutorial());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals("TutorialActivity", tutorial());
    }

    @Test
    public void helpWithMyLibraryOpenShowsItsTutorial() throws Exception {
        Tablet.open(1);
        Tablet.view(R.id.my_library).performClick();
        Tablet.idle();
        // Drains the starts from opening My Library, so that the assertion sees only the tutorial
        // started by Help.
        tutorial();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals("TutorialActivity", tutorial());
    }

    @Test
    public void theListOrGridSwitchesAreKeptForTheNextStart() throws Exception {
        Tablet.open(3);
        Tablet.tap(Tablet.view(R.id.content), 0);
        // One item is saved so that My Library has something to show after the restart.
        Tablet.view(R.id.popup).findViewById(R.id.image_save).performClick();
        AppHost.runServices();
        Tablet.view(R.id.filter_list).performClick();
        Tablet.idle();
        // The list switch turns the section grid into a single column; one column is how list mode
        // is detected here.
        assertEquals(1, ((GridView) Tablet.view(R.id.content)).getNumColumns());
        Tablet.view(R.id.my_library).performClick();
        Tablet.idle();
        activity.findViewById(R.id.right_drawer).findViewById(R.id.filter_list).performClick();
        Tablet.idle();

        // A fresh activity that keeps the stored preferences: both grids must come back with one
        // column, and filter_list must be checked.
        activity = Tablet.start();
        Tablet.open(3);
        AppHost.screenshot(activity, "tablet_news_list_after_restart");
        assertEquals(1, ((GridView) Tablet.view(R.id.content)).getNumColumns());
        assertEquals(R.id.filter_list, ((RadioGroup) Tablet.view(R.id.filter_group)).getCheckedRadioButtonId());
        Tablet.view(R.id.my_library).performClick();
        Tablet.idle();
        View drawer = activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer).getView();
        // Category 2 of the drawer holds the single item saved in section 3.
        Tablet.tap((AdapterView<?>) drawer.findViewById(R.id.categories), 2);
        GridView mine = (GridView) drawer.findViewById(R.id.content);
        assertEquals(Arrays.asList("Economy Flash: Q4 Outlook"), Tablet.texts(mine));
        AppHost.screenshot(activity, "tablet_my_library_list_after_restart");
        assertEquals(1, mine.getNumColumns());
    }

    @Test
    public void theLayoutChosenInSettingsIsTheOneTheScreensUse() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListPreference layout = (ListPreference) settings.findPreference(UserUtils.PREF_CONTENT_TYPE);
        // what the list's dialog does when its "List" row is chosen
        ReflectionHelpers.setField(layout, "mClickedDialogEntryIndex", layout.findIndexOfValue("1"));
        ReflectionHelpers.callInstanceMethod(layout, "onDialogClosed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AppHost.screenshot(settings, "tablet_settings_list");
        settings.finish();

        Tablet.open(3);
        assertEquals(1, ((GridView) Tablet.view(R.id.content)).getNumColumns());
    }

    @Test
    public void blogAndWebinarsShowTheirPages() throws Exception {
        // The page URL is the base URL with "api/" replaced by "files/page.html"; the Webinars
        // section (7) loads the same page at its "#webinars" anchor.
        String page = server.getBaseUrl().replace("api/", "files/page.html");
        Tablet.open(6);
        assertEquals(page, shadowOf((WebView) Tablet.view(R.id.web)).getLastLoadedUrl());
        Tablet.open(7);
        assertEquals(page + "#webinars", shadowOf((WebView) Tablet.view(R.id.web)).getLastLoadedUrl());
    }
}
