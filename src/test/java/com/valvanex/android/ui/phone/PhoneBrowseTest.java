/*
 * Drives the phone activity prepared by PhoneTestBase through Thought Leadership, Media, Case
 * Studies and Flash Reports. Its helpers pick a drawer row, pager page, spinner entry or menu
 * item, and read back the texts on screen. Several tests first change the provider directly, by
 * deleting categories, clearing the Calls table or renaming an item. They then run a sync with
 * SyncServiceHelper and AppHost.runServices, and check that the screens follow the changed data.
 * Other tests recreate the activity or tap quickly between sections, and check that the right
 * items and screen remain.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.phone.fragments.HomeFragment;
import com.valvanex.android.ui.phone.fragments.ThoughtLeadershipMainFragment;

import org.junit.Test;

import java.util.List;

/**
 * Thought Leadership, Flash Reports, Case Studies and Media list the items of the chosen category
 * from the provider, as a grid or, after the menu's switch, as a list.
 */
public class PhoneBrowseTest extends PhoneTestBase {

    /**
     * Each given text must appear among the seen texts, and a failure message lists everything
     * seen.
     */
    private void assertSeen(List<String> seen, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in " + seen, seen.contains(text));
        }
    }

    /**
     * In Thought Leadership, page 1 shows Insights, and spinner entry 1 switches to Point of View
     * with its own items.
     */
    @Test
    public void spinnerAndTabsChooseTheCategoryWhoseItemsAreListed() throws Exception {
        drawer(1);
        dismissTutorial();
        page(R.id.pagerLeadership, 1);
        List<String> seen = seen();
        assertSeen(seen, "TL - Insights", "Running Lean Operations");
        // This negative check shows the grid holds only the chosen category's items, not every
        // item.
        assertFalse(seen.contains("The Technology Agenda"));
        spinner(1);
        shot("phone_tl_point_of_view");
        seen = seen();
        assertSeen(seen, "TL - Point of View", "Technology", "Markets", "The Technology Agenda");
        assertFalse(seen.contains("Running Lean Operations"));

        // In Flash Reports, page 1 lists the Industry report and not the Economy one.
        drawer(4);
        dismissTutorial();
        page(R.id.pagerFlashRep, 1);
        seen = seen();
        assertSeen(seen, "Industry Flash: Supply Chains");
        assertFalse(seen.contains("Economy Flash: Q4 Outlook"));

        // In Media, spinner entry 1 is Podcasts, and the video item must leave the list.
        drawer(2);
        dismissTutorial();
        spinner(1);
        shot("phone_media_podcasts");
        seen = seen();
        assertSeen(seen, "Media - Podcast", "Podcast: Markets Weekly", "Podcast: Leading Change");
        assertFalse(seen.contains("CEO Briefing 2027"));
    }

    @Test
    public void sectionsTakeTheMenuSwitchBeforeTheirCategoriesAndMediaReloadsWhenTheyArrive() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // With the leadership categories removed, Thought Leadership opens with none to show, yet
        // it must take the list switch and stay active.
        resolver.delete(ValvanexContract.Categories.CONTENT_URI, "category=?", new String[]{"leadership"});
        drawer(1);
        menu(R.id.action_switch_view_list);
        assertEquals(ThoughtLeadershipMainFragment.class, activity.getActiveContent().getClass());

        drawer(2);
        dismissTutorial();
        ContentValues title = new ContentValues();
        title.put("title", "Inside the Plant, Part 2");
        // The video is renamed in the provider, and the Calls rows are cleared so the categories
        // request is not throttled; the Media list is then expected to show the new title once the
        // sync has run.
        resolver.update(ValvanexContract.Contents.CONTENT_URI, title, "id_content=?", new String[]{"video-2"});
        resolver.delete(ValvanexContract.Calls.CONTENT_URI, null, null);
        SyncServiceHelper.tryGetCategories();
        AppHost.runServices();
        assertSeen(seen(), "Inside the Plant, Part 2");
    }

    @Test
    public void sectionsListTheirItemsAgainWhenTheActivityIsRecreated() throws Exception {
        // Expected texts for drawer rows 2 to 4, indexed by row minus 2.
        String[][] shown = {{"CEO Briefing 2027", "Inside the Plant"}, {"Utilities", "• Grid Upgrade for a Regional Utility"},
                {"Economy", "Economy Flash: Q4 Outlook"}};
        for (int row = 2; row <= 4; row++) {
            drawer(row);
            dismissTutorial();
            // recreate() builds a new activity instance, so the field is fetched again before
            // reading the screen.
            AppHost.main.recreate();
            activity = (MainActivityPhone) AppHost.main.get();
            frames();
            dismissTutorial();
            assertSeen(seen(), shown[row - 2]);
        }
    }

    @Test
    public void flashReportsOpensEmptyBeforeItsCategoriesArriveAndShowsThemOnceThere() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // News categories and the Calls rows are removed, so Flash Reports opens empty and a fresh
        // categories request runs.
        resolver.delete(ValvanexContract.Categories.CONTENT_URI, "category=?", new String[]{"news"});
        resolver.delete(ValvanexContract.Calls.CONTENT_URI, null, null);
        drawer(4);
        assertFalse(seen().contains("Economy"));
        SyncServiceHelper.tryGetCategories();
        AppHost.runServices();
        // The section is left and opened again to show the categories that have arrived.
        drawer(0);
        drawer(4);
        assertSeen(seen(), "Economy", "Economy Flash: Q4 Outlook");
    }

    @Test
    public void caseStudyTilesOpenTheirItems() throws Exception {
        drawer(3);
        dismissTutorial();
        page(R.id.pager_case_studies, 1);
        shot("phone_case_studies_manufacturing");
        assertSeen(seen(), "Automotive", "• Plant Turnaround at a Car Maker", "Aerospace");
        // Tapping the first tile opens its details grid fully opaque with one item, case-2, and
        // Back fades it to alpha 0.
        click(grid(), 0);
        frames();
        assertTrue("first details view shows its tutorial", dismissTutorial());
        GridView details = (GridView) activity.findViewById(R.id.fcsp_details_gv);
        shot("phone_case_studies_automotive");
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(1f, details.getAlpha(), 0f);
        assertEquals(1, details.getCount());
        assertEquals("case-2", details.getAdapter().getItem(0));
        activity.onBackPressed();
        frames();
        assertEquals(0f, details.getAlpha(), 0f);
    }

    @Test
    public void menuSwitchShowsItemsAsAListOrAGrid() throws Exception {
        drawer(1);
        dismissTutorial();
        // The grid mode shows two columns, and the list mode shows one column with titles visible.
        assertEquals(2, grid().getNumColumns());
        menu(R.id.action_switch_view_list);
        shot("phone_tl_list");
        GridView grid = grid();
        assertEquals(1, grid.getNumColumns());
        assertTrue(grid.getChildAt(0).findViewById(R.id.text_title).isShown());
        assertSeen(seen(), "Strategy in Uncertain Times");

        drawer(3);
        dismissTutorial();
        // No switch is made in Case Studies, so the list mode chosen in Thought Leadership carries
        // over to this section.
        ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.case_studies_content_expandable_list);
        assertTrue(groups.isShown());
        groups.expandGroup(0);
        shot("phone_case_studies_list");
        // Group labels carry item counts, and an empty group shows (0).
        assertSeen(seen(), "Utilities (1)", "Grid Upgrade for a Regional Utility", "Renewables (0)");
        menu(R.id.action_switch_view_grid);
        // The grid switch hides the expandable list and shows the tiles, whose names start with a
        // bullet.
        assertFalse(groups.isShown());
        assertSeen(seen(), "Utilities", "• Grid Upgrade for a Regional Utility");
    }

    @Test
    public void caseStudySearchResultsOpenTheTappedItem() throws Exception {
        drawer(3);
        dismissTutorial();
        menu(R.id.action_search_phone);
        dismissTutorial();
        ((EditText) activity.findViewById(R.id.searchFilter)).setText("Grid");
        GridView grid = grid();
        assertEquals(1, grid.getCount());
        click(grid, 0);
        frames();
        // The details grid stays transparent because the tapped result opens itself, as its
        // description text on screen shows.
        assertEquals(0f, activity.findViewById(R.id.fcsp_details_gv).getAlpha(), 0f);
        assertTrue(seen().contains("Sample case study item for local runs."));
        // Closing the search clears the query for the screens shown later.
        menu(R.id.action_search_phone);
    }

    @Test
    public void flashReportsTakesTheListSwitchBeforeItsCategoriesArrive() throws Exception {
        // Without news categories, the list switch is still taken and the menu then offers the
        // grid switch instead.
        activity.getContentResolver().delete(ValvanexContract.Categories.CONTENT_URI, "category=?", new String[]{"news"});
        drawer(4);
        dismissTutorial();
        menu(R.id.action_switch_view_list);
        assertTrue(inMenu(R.id.action_switch_view_grid));
    }

    @Test
    public void leavingASectionBeforeItsCategoriesLoadKeepsTheNextScreen() throws Exception {
        dismissTutorial();
        // Rows 3 and 4 are both checked with the same pair of taps.
        for (int row : new int[]{3, 4}) {
            // Two quick taps: the section, then Home before the section's categories are read.
            activity.selectNavItem(row);
            activity.selectNavItem(0);
            frames();
            // Home must stay on screen; categories that load later must not bring the left section
            // back.
            assertEquals(HomeFragment.class, activity.getActiveContent().getClass());
            assertTrue(seen().contains("Thought Leadership"));
        }
    }
}
