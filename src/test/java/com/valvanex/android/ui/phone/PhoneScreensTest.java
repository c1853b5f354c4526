/*
 * Checks the contacts screen, the help and settings menu items, and that contacts survive
 * recreation of the activity. The contacts tests fake a last known network location, then read the
 * map and the office list through page, which finds each page fragment of the screen's pager by
 * its tag. Help opens the screen's tutorial as a separate activity that tutorial and close drive,
 * and settings is built from the started intent because Robolectric only records it.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.SettingsActivity;
import com.valvanex.android.ui.phone.fragments.ContactFragment;
import com.valvanex.android.ui.tablet.TutorialActivity;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Social feeds, the offices on the contacts screen, help and settings.
 */
public class PhoneScreensTest extends PhoneTestBase {

    private String files() {
        return server.getBaseUrl().replace("api/", "") + "files/";
    }

    @Test
    public void contactsShowTheOfficesOnTheMapAndInTheListAndTheChosenOne() throws Exception {
        // A last known network fix at 51.5, -0.12 is what the map centers on, within 1e-6.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        drawer(7);
        frames();
        dismissTutorial();
        // Page 0 of the contacts pager holds the map fragment.
        GoogleMap map = ((CustomMapFragment) page(0)).getMap();
        assertEquals(51.5, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-0.12, map.getCameraPosition().target.longitude, 1e-6);
        List<Marker> markers = map.getMarkers();
        // Three offices give three markers; marker 2, at latitude 40.7506, is the New York office.
        assertEquals(3, markers.size());
        assertEquals(40.7506, markers.get(2).getPosition().latitude, 1e-6);
        map.clickMarker(markers.get(2));
        frames();
        assertEquals("New York", ((TextView) activity.findViewById(R.id.contact_title_tv)).getText().toString());

        // The list page marks the office chosen on the map, position 2, as checked.
        page(R.id.pager, 1);
        ListView offices = (ListView) page(1).getView().findViewById(android.R.id.list);
        assertEquals(3, offices.getCount());
        assertEquals(2, offices.getCheckedItemPosition());
        // Row 1 is chosen and the title tapped to show that office's details.
        click(offices, 1);
        activity.findViewById(R.id.contact_title_tv).performClick();
        shot("phone_contacts_chicago");
        List<String> seen = seen();
        assertTrue(seen.toString(), seen.contains("Chicago") && seen.contains("200 Wacker Dr, Suite 300, \nChicago, IL 60606 "
                + "United States\nPhone: +1 312 555 0100\nFax: +1 312 555 0109"));
        // seen walks views depth first, so list order follows screen order: London above New York.
        assertTrue(seen.toString(), seen.indexOf("London") < seen.indexOf("New York"));
        // The contact e-mail starts an ACTION_SENDTO intent with a mailto address.
        activity.findViewById(R.id.contact_email).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:chi@valvanex.example", mail.getDataString());
    }

    private Fragment page(int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages; they live in the active content's child fragment manager.
        return activity.getActiveContent().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    public void menuOpensHelpAndSettings() throws Exception {
        drawer(4);
        // The first visit of each screen shows its tutorial.
        assertTrue("first visit", dismissTutorial());
        drawer(1);
        assertTrue("first visit", dismissTutorial());
        // Help starts the current screen's tutorial as its own activity, which tutorial() picks
        // up.
        menu(R.id.action_help);
        TutorialActivity help = tutorial();
        AppHost.screenshot(help, "phone_help_thought_leadership");
        assertTrue(AppHost.texts(help.getWindow().getDecorView()).contains("Drag to save"));
        close(help);
        // Help showed this screen's tutorial once; the screens seen before show none again
        drawer(4);
        // Revisited screens show no tutorial, even after help replayed one.
        assertFalse(dismissTutorial());
        drawer(0);
        assertFalse(dismissTutorial());
        menu(R.id.action_settings);
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The settings activity is built from the recorded intent, since Robolectric does not
        // launch it.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppHost.screenshot(settings, "phone_settings");
        assertTrue(AppHost.texts(settings.getWindow().getDecorView()).contains("Show items as"));
    }

    @Test
    public void contactsStayTheActiveScreenWithTheirOfficesWhenTheActivityIsRecreated() throws Exception {
        drawer(7);
        dismissTutorial();
        // After recreate the old instance is gone, so the field every helper uses is pointed at
        // the new one.
        AppHost.main.recreate();
        activity = (MainActivityPhone) AppHost.main.get();
        frames();
        // Recreation may start a tutorial again; it is closed if so.
        dismissTutorial();
        assertEquals(ContactFragment.class, activity.getActiveContent().getClass());
        assertTrue(inMenu(R.id.action_help));
        assertTrue(inMenu(R.id.action_search_phone));
        assertEquals(3, ((CustomMapFragment) page(0)).getMap().getMarkers().size());
        assertEquals(3, ((ListView) page(1).getView().findViewById(android.R.id.list)).getCount());
    }
}
