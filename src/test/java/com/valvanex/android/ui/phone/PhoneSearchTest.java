/*
 * Exercises the phone search bar, opened from the menu, in two modes: filtering the section shown,
 * and searching all content with results split by category across the search pager's pages. The
 * type helper writes the query and runs frames; searchAllContent reaches the all-content mode from
 * the first section. The query is kept in the static SearchReceiver.currentQuery, which is cleared
 * after each test.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.ui.phone.fragments.SearchMainFragment;
import com.valvanex.android.ui.phone.fragments.ThoughtLeadershipMainFragment;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.utils.SearchReceiver;

import org.junit.After;
import org.junit.Test;

import java.util.List;

/**
 * The menu's search opens the search bar, which filters the section shown or searches all content
 * by category.
 */
public class PhoneSearchTest extends PhoneTestBase {

    private void type(String query) throws Exception {
        ((EditText) activity.findViewById(R.id.searchFilter)).setText(query);
        // Filtering follows text changes, so frames lets the grid update.
        frames();
    }

    /**
     * The search text stays in a static field, which the next test's app would read otherwise.
     */
    @After
    public void clearSearch() {
        // Cleared after each test, even a failed one.
        SearchReceiver.currentQuery = null;
    }

    private void searchAllContent(String query) throws Exception {
        drawer(1);
        dismissTutorial();
        menu(R.id.action_search_phone);
        // The first search shows its own tutorial after the screen's.
        dismissTutorial();
        activity.findViewById(R.id.filter_all).performClick();
        frames();
        type(query);
    }

    @Test
    public void searchBarFiltersThisSectionOrSearchesAllContent() throws Exception {
        drawer(1);
        dismissTutorial();
        menu(R.id.action_search_phone);
        assertTrue("first search shows its tutorial", dismissTutorial());
        assertTrue(activity.findViewById(R.id.search_bar_phone).isShown());
        type("Lean");
        // On page 0 no item matches "Lean"; it is found on page 1.
        assertEquals(0, grid().getCount());
        page(R.id.pagerLeadership, 1);
        assertTrue(seen().contains("Running Lean Operations"));

        // The section hands the search on to the page it shows, as doSearch does after its
        // broadcast.
        page(R.id.pagerLeadership, 0);
        // The static query is set before onSearch, since pages read it when they filter.
        SearchReceiver.currentQuery = "Times";
        ((ISearchable) activity.getActiveContent()).onSearch("Times");
        // "Times" leaves one item on page 0.
        assertEquals(1, grid().getCount());
        // The section's query goes back to "Lean" before switching modes.
        type("Lean");

        // filter_all replaces the section with the search screen, whose results are split by
        // category on the search pager.
        activity.findViewById(R.id.filter_all).performClick();
        frames();
        type("Plant");
        assertEquals(SearchMainFragment.class, activity.getActiveContent().getClass());
        // Page 0 has no match for "Plant"; page 1 holds the case study and page 3 the video.
        assertEquals(0, grid().getCount());
        page(R.id.viewPagerSearch, 1);
        shot("phone_search_all");
        List<String> seen = seen();
        assertTrue(seen.toString(), seen.contains("Plant Turnaround at a Car Maker") && seen.contains("Case Studies"));
        page(R.id.viewPagerSearch, 3);
        assertTrue(seen().contains("Inside the Plant"));
        page(R.id.viewPagerSearch, 1);
        click(grid(), 0);
        frames();
        assertTrue(seen().contains("Sample case study item for local runs."));

        // The first back closes the popup, the second leaves search and hides its bar.
        activity.onBackPressed();
        frames();
        activity.onBackPressed();
        frames();
        assertEquals(ThoughtLeadershipMainFragment.class, activity.getActiveContent().getClass());
        assertEquals(View.GONE, activity.findViewById(R.id.search_bar_phone).getVisibility());
        // Leaving search removes the filter, so the section shows its full list.
        assertFalse(seen().contains("Plant"));
        assertTrue(seen().contains("Strategy in Uncertain Times"));
    }

    @Test
    public void videoAndPodcastResultsKeepTheirItemsThroughTheMenuAndListenToTheChosenOne() throws Exception {
        searchAllContent("Plant");
        page(R.id.viewPagerSearch, 3);
        // The list view gives one column while the video results stay.
        menu(R.id.action_switch_view_list);
        assertTrue(seen().contains("Inside the Plant"));
        assertEquals(1, grid().getNumColumns());

        type("Markets");
        // Page 4 lists the podcast matching "Markets".
        page(R.id.viewPagerSearch, 4);
        click(grid(), 0);
        frames();
        activity.findViewById(R.id.image_read).performClick();
        // Listening from a search result queues only that podcast.
        assertArrayEquals(new String[]{"pod-1"}, Quicklist.getInstance().getQueue());
    }

    @Test
    public void searchPagesComeBackWhenTheActivityIsRecreated() throws Exception {
        searchAllContent("Plant");
        page(R.id.viewPagerSearch, 1);
        AppHost.main.recreate();
        activity = (MainActivityPhone) AppHost.main.get();
        // The recreated activity shows the same search page with its results.
        assertTrue(seen().contains("Plant Turnaround at a Car Maker"));
    }
}
