/*
 * Walks the tablet app through its sections (library, case studies, news, media, contact and
 * search) and checks what each screen shows. Each test opens a left drawer entry by index with
 * Tablet.open, then taps lists by adapter position with Tablet.tap. Tablet.tap runs the main
 * looper for a while, so loaders and animations finish before the assertions read the views.
 * Expected lists are compared with the texts Tablet.texts reads from the views. The contact tests
 * reach the GoogleMap through CustomMapFragment and click its markers directly, so no map touches
 * are needed.
 */
package com.valvanex.android.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.tablet.fragments.NewsFragment;
import com.valvanex.android.ui.tablet.fragments.SearchFragment;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

/**
 * The tablet's sections as a user browses them, with the catalogue in stubs/catalogue.
 */
public class TabletContentTest extends TabletTestBase {

    /**
     * Looks only inside the current content fragment's view, so views in the right drawer or the
     * activity's own bars must be found with activity.findViewById instead.
     */
    private static List<String> texts(int id) {
        return Tablet.texts(Tablet.view(id));
    }

    /**
     * Plain lookup below a given root, for views that are not part of the content fragment.
     */
    private View panel(View root, int id) {
        return root.findViewById(id);
    }

    @Test
    public void libraryListsTheItemsOfTheChosenCategories() throws Exception {
        // Entry 1 is the library, the same index eachDrawerEntryOpensItsScreen maps to
        // LibraryFragment.
        Tablet.open(1);
        assertEquals(Arrays.asList("Strategy in Uncertain Times", "Featured"), texts(R.id.content));
        AdapterView<?> left = Tablet.view(R.id.categories);
        assertEquals(Arrays.asList("Strategy", "Operations"), Tablet.texts(left));
        // Position 1 is "Operations"; after the tap, the same content list holds that category's
        // items.
        Tablet.tap(left, 1);
        assertEquals(Arrays.asList("Running Lean Operations"), texts(R.id.content));
        // without pictures the category names stand in for them, dimmed as the pictures would be
        assertTrue(left.getChildAt(0).findViewById(R.id.text).getAlpha() < 1f);
        // The chosen category (position 1 after the tap) keeps full alpha; the delta of 0 demands
        // exactly 1f, while the unchosen one must be below 1.
        assertEquals(1f, left.getChildAt(1).findViewById(R.id.text).getAlpha(), 0f);

        ((ViewGroup) Tablet.view(R.id.titles)).getChildAt(1).performClick();
        // Clicking the second title swaps the category set, but the left AdapterView instance
        // stays the same; the idle lets it and the content reload.
        Tablet.idle();
        assertEquals(Arrays.asList("Technology", "Markets"), Tablet.texts(left));
        assertEquals(Arrays.asList("The Technology Agenda"), texts(R.id.content));
    }

    @Test
    public void descriptionPanelShowsTheChosenItem() throws Exception {
        Tablet.open(1);
        Tablet.tap(Tablet.view(R.id.categories), 1);
        // Position 0 of the reloaded content is the one item of the "Operations" category, so the
        // popup shows it.
        Tablet.tap(Tablet.view(R.id.content), 0);
        View popup = Tablet.view(R.id.popup);
        assertTrue(popup.isShown());
        assertEquals("Running Lean Operations", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        assertEquals("Sample leadership item for local runs.", ((TextView) popup.findViewById(R.id.description)).getText().toString());
        // An item not yet in My Library offers Save and hides Delete; the My Library drawer test
        // checks the reverse.
        assertTrue(popup.findViewById(R.id.image_save).isShown());
        assertFalse(popup.findViewById(R.id.image_delete).isShown());

        popup.findViewById(R.id.image_share).performClick();
        Tablet.idle();
        assertTrue(((TextView) popup.findViewById(R.id.edit_text_share)).getText().toString().contains(server.getBaseUrl().replace("/api/", "")));
    }

    @Test
    public void myLibraryDrawerListsTheSavedItems() throws Exception {
        // Saves one news item (entry 3) and one media video (entry 4) from their panels, so My
        // Library has entries in two different categories.
        Tablet.open(3);
        Tablet.tap(Tablet.view(R.id.content), 0);
        Tablet.view(R.id.popup).findViewById(R.id.image_save).performClick();
        Tablet.open(4);
        Tablet.tap(Tablet.view(R.id.content), 1);
        Tablet.view(R.id.popup_video).findViewById(R.id.image_save).performClick();
        // Saving only completes when the queued services run, so the services are run once before
        // the drawer opens and once after the click.
        AppHost.runServices();
        Tablet.view(R.id.my_library).performClick();
        AppHost.runServices();
        Tablet.idle();

        // The right drawer belongs to the activity, not to the content fragment, so Tablet.view
        // cannot reach it.
        View drawer = activity.findViewById(R.id.right_drawer);
        assertTrue(drawer.isShown());
        AdapterView<?> categories = (AdapterView<?>) drawer.findViewById(R.id.categories);
        AdapterView<?> items = (AdapterView<?>) drawer.findViewById(R.id.content);
        // No drawer category is chosen yet, so the item list is empty and the empty view shows.
        assertEquals(0, items.getCount());
        assertTrue(drawer.findViewById(R.id.content_empty_view).isShown());
        // Drawer category 2 holds the saved news item and category 3 the saved video.
        Tablet.tap(categories, 2);
        assertEquals(Arrays.asList("Economy Flash: Q4 Outlook", "Featured"), Tablet.texts(items));
        Tablet.tap(categories, 3);
        assertTrue(Tablet.texts(items).contains("Inside the Plant"));
        Tablet.tap(items, 0);
        View popup = drawer.findViewById(R.id.popup_video);
        assertEquals("Inside the Plant", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        // A saved item offers Delete instead of Save.
        assertTrue(popup.findViewById(R.id.image_delete).isShown());
        assertFalse(popup.findViewById(R.id.image_save).isShown());
    }

    @Test
    public void caseStudiesOpenThreeCategoryLevelsAsGridOrList() throws Exception {
        // Entry 2 is case studies, whose top level shows a single title, "Industries".
        Tablet.open(2);
        assertEquals(Arrays.asList("Industries"), texts(R.id.titles));
        assertEquals(Arrays.asList("Energy", "Manufacturing"), texts(R.id.categories));
        AdapterView<?> tiles = Tablet.view(R.id.content);
        // The middle text is the bullet line listing the first tile's case study, which shows up
        // among the tile texts.
        assertEquals(Arrays.asList("Utilities", "\u2022 Grid Upgrade for a Regional Utility\n", "Renewables"), Tablet.texts(tiles));
        // the first visit opens the first tile's case studies below the tiles
        View popup = Tablet.view(R.id.case_studies_popup);
        assertTrue(popup.isShown());
        // getLocationInWindow fills {x, y}, so index 1 is the top edge; a tile at y 100 with
        // height 200 needs the popup at y 300 or lower.
        int[] tile = new int[2], below = new int[2];
        tiles.getChildAt(0).getLocationInWindow(tile);
        popup.getLocationInWindow(below);
        assertTrue(tile[1] + tiles.getChildAt(0).getHeight() <= below[1]);
        assertEquals(Arrays.asList("Grid Upgrade for a Regional Utility", "Featured"), texts(R.id.popup_case_studies_grid));

        Tablet.tap(Tablet.view(R.id.categories), 1);
        // After switching category, the popup must not still be both shown and in its resting
        // place, whether it was hidden or slid away.
        assertFalse(popup.getTranslationY() == 0 && popup.isShown());
        // Tapping the first Manufacturing tile opens its case studies in the same popup grid.
        Tablet.tap(tiles, 0);
        assertEquals(Arrays.asList("Plant Turnaround at a Car Maker"), texts(R.id.popup_case_studies_grid));
        // Picking a case study in the grid opens its description panel.
        Tablet.tap(Tablet.view(R.id.popup_case_studies_grid), 0);
        assertEquals("Plant Turnaround at a Car Maker",
                ((TextView) Tablet.view(R.id.popup).findViewById(R.id.title)).getText().toString());

        // The filter list groups the case studies by sub-category, with each count in parentheses.
        Tablet.view(R.id.filter_list).performClick();
        Tablet.idle();
        assertEquals(Arrays.asList("Automotive (1)", "Aerospace (0)"), texts(R.id.case_studies_expandable_list));
    }

    @Test
    public void caseStudiesSearchTheOpenCategoryAndMayBeLeftAtOnce() throws Exception {
        Tablet.open(2);
        // "this section" searches the case studies of the tile opened on the first visit
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        activity.findViewById(R.id.filter_this).performClick();
        EditText query = (EditText) activity.findViewById(R.id.edit_search_text);
        // "Car Maker" has no match among the opened tile's case studies, so the grid empties.
        query.setText("Car Maker");
        Tablet.idle();
        AdapterView<?> found = Tablet.view(R.id.popup_case_studies_grid);
        assertEquals(0, found.getCount());
        // the matches arrive, and the user leaves the screen at once
        query.setText("Utility");
        // Matches arrive from background work that a fixed idle does not wait for, so the main
        // looper is idled every 20 ms and the test fails after 10000 ms without results.
        for (int waited = 0; found.getCount() == 0; waited += 20) {
            assertTrue("no matches", waited < 10000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Grid Upgrade for a Regional Utility", "Featured"), Tablet.texts(found));
        // Leaving the screen right after the matches land must still put the news screen in place.
        Tablet.open(3);
        assertTrue(Tablet.content() instanceof NewsFragment);
    }

    @Test
    public void contactTappingTheChosenOfficesMarkerAgainKeepsOneMarkerEach() throws Exception {
        // Entry 8 is the contact screen; marker 2 is the New York office, as the banner test
        // shows.
        Tablet.open(8);
        GoogleMap map = ((CustomMapFragment) Tablet.content().getChildFragmentManager()
                .findFragmentById(R.id.contact_map_fragment)).getMap();
        map.clickMarker(map.getMarkers().get(2));
        Tablet.idle();
        // Clicking the already chosen marker a second time must not add markers; three offices
        // keep exactly three markers.
        map.clickMarker(map.getMarkers().get(2));
        Tablet.idle();
        assertEquals(3, map.getMarkers().size());
        assertEquals("New York", ((TextView) Tablet.view(R.id.contact_title_tv)).getText().toString());
    }

    @Test
    public void newsListsTheFlashReportsOfTheChosenCategory() throws Exception {
        Tablet.open(3);
        assertEquals(Arrays.asList("Economy", "Industry"), texts(R.id.categories));
        assertEquals(Arrays.asList("Economy Flash: Q4 Outlook", "Featured"), texts(R.id.content));
        // Position 1 is "Industry", whose one flash report replaces the Economy ones.
        Tablet.tap(Tablet.view(R.id.categories), 1);
        assertEquals(Arrays.asList("Industry Flash: Supply Chains"), texts(R.id.content));
    }

    @Test
    public void mediaListsVideosAndPlaysTheTappedPodcast() throws Exception {
        Tablet.open(4);
        // Durations are filtered out by titles(), so only the video titles are compared.
        assertEquals(Arrays.asList("CEO Briefing 2027", "Inside the Plant"), titles(Tablet.view(R.id.content)));
        ((ViewGroup) Tablet.view(R.id.titles)).getChildAt(1).performClick();
        Tablet.idle();
        AdapterView<?> grid = Tablet.view(R.id.content);
        assertEquals(Arrays.asList("Podcast: Markets Weekly", "Podcast: Leading Change"), titles(grid));
        // Tapping the second podcast starts it in the player, and Quicklist's single instance
        // records its id as the current track.
        Tablet.tap(grid, 1);
        assertTrue(activity.getPlayer().isShown());
        assertEquals("pod-2", Quicklist.getInstance().getCurrentTrack());
        assertEquals("Podcast: Leading Change",
                ((TextView) Tablet.view(R.id.popup_podcast).findViewById(R.id.title)).getText().toString());
    }

    /**
     * Drops any text of digits, a colon, digits and a space: "3:45 min" goes, while "CEO Briefing
     * 2027" stays because it has no colon.
     */
    private static List<String> titles(AdapterView<?> grid) {
        List<String> titles = Tablet.texts(grid);
        titles.removeIf(t -> t.matches("\\d+:\\d+ .*"));
        return titles;
    }

    @Test
    public void contactShowsTheOfficesOnTheMapAndTheChosenOnesBanner() throws Exception {
        // A last known GPS fix is set before the contact screen opens, so the map camera is
        // expected to centre on exactly these coordinates.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.36);
        here.setLongitude(-71.06);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Tablet.open(8);
        AdapterView<?> offices = Tablet.view(R.id.content);
        assertEquals(3, offices.getCount());
        GoogleMap map = ((CustomMapFragment) Tablet.content().getChildFragmentManager()
                .findFragmentById(R.id.contact_map_fragment)).getMap();
        assertEquals(42.36, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-71.06, map.getCameraPosition().target.longitude, 1e-6);
        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size());
        // Markers follow the office list order, so index 2 is New York at latitude 40.7506.
        Marker newYork = markers.get(2);
        assertEquals(40.7506, newYork.getPosition().latitude, 1e-6);

        // A list tap on position 1 puts Chicago in the banner, with its street address in the
        // details.
        Tablet.tap(offices, 1);
        assertEquals("Chicago", ((TextView) Tablet.view(R.id.contact_title_tv)).getText().toString());
        assertTrue(((TextView) Tablet.view(R.id.contact_details_tv)).getText().toString().contains("200 Wacker Dr"));

        // Clicking a marker works the other way round: the banner follows, and the list checks the
        // same office at position 2.
        map.clickMarker(newYork);
        Tablet.idle();
        assertEquals("New York", ((TextView) Tablet.view(R.id.contact_title_tv)).getText().toString());
        assertEquals(2, ((ListView) offices).getCheckedItemPosition());
        Tablet.view(R.id.contact_email).performClick();
        // The email link starts an ACTION_SENDTO intent addressed with the office's mailto URI.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:nyc@valvanex.example", mail.getDataString());
        Tablet.view(R.id.contact_web).performClick();
        assertEquals(server.getBaseUrl().replace("/api/", "/files/") + "page.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        AppHost.screenshot(activity, "tablet_contact_new_york");
    }

    @Test
    public void searchInAllContentListsTheMatchesByCategory() throws Exception {
        // The query text is set before filter_all is clicked, and that click runs the search over
        // all sections.
        Tablet.open(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ((EditText) activity.findViewById(R.id.edit_search_text)).setText("Plant");
        activity.findViewById(R.id.filter_all).performClick();
        Tablet.idle();
        // Search results replace the content with SearchFragment, where category positions 1 and 3
        // hold the case study and media matches.
        assertTrue(Tablet.content() instanceof SearchFragment);
        Tablet.tap(Tablet.view(R.id.categories), 1);
        assertTrue(Tablet.texts(Tablet.view(R.id.content)).contains("Plant Turnaround at a Car Maker"));
        assertFalse(Tablet.view(R.id.content_empty_view).isShown());
        Tablet.tap(Tablet.view(R.id.categories), 3);
        assertTrue(Tablet.texts(Tablet.view(R.id.content)).contains("Inside the Plant"));
    }

    @Test
    public void anOfficeWithNoSuiteIsListedWithItsAddress() throws Exception {
        // The office row has no suite column set, which is the case under test.
        ContentValues office = new ContentValues();
        office.put("id_office", "off-aus");
        office.put("office_street", "1 Congress Ave");
        office.put("office_city", "Austin");
        office.put("office_country", "United States");
        office.put("office_name", "Austin");
        office.put("office_lead", "Dan Wu");
        office.put("office_phone", "+1 512 555 0100");
        office.put("office_fax", "+1 512 555 0109");
        office.put("office_coord_latitude", 30.27);
        office.put("office_coord_longitude", -97.74);
        activity.getContentResolver().insert(ValvanexContract.Offices.CONTENT_URI, office);
        Tablet.open(8);
        AdapterView<?> offices = Tablet.view(R.id.content);
        // Three offices come from the catalogue, and the inserted one makes four.
        assertEquals(4, offices.getCount());
        // The expected entry puts street and city, phones and fax, and lead on three lines; on
        // failure the assertion message prints all list texts.
        assertTrue(texts(R.id.content).toString(), texts(R.id.content).contains("1 Congress Ave, Austin\nPhone: +1 512 555 0100 Fax: +1 512 555 0109\nOffice Lead: Dan Wu"));
    }
}
