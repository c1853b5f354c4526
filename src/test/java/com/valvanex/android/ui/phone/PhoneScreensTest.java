package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.SettingsActivity;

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
    public void socialTabsShowEachFeedAndOpenItsLinks() throws Exception {
        drawer(5);
        List<String> seen = seen();
        assertTrue(seen.toString(), seen.contains("New report out " + files() + "insights.epub"));
        click(grid(), 2);
        assertEquals(files() + "insights.epub", nextStarted().getDataString());
        page(R.id.pager, 1);
        shot("phone_social_linkedin");
        seen = seen();
        assertTrue(seen.toString(), seen.contains("We are hiring in Chicago and London."));
        click(grid(), 0);
        assertEquals(files() + "briefing.wav", nextStarted().getDataString());
    }

    @Test
    public void contactsListTheOfficesAndShowTheChosenOne() throws Exception {
        drawer(7);
        frames();
        dismissTutorial();
        page(R.id.pager, 1);
        ListView offices = (ListView) activity.getActiveContent().getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(android.R.id.list);
        assertEquals(3, offices.getCount());
        click(offices, 1);
        activity.findViewById(R.id.contact_title_tv).performClick();
        shot("phone_contacts_chicago");
        List<String> seen = seen();
        assertTrue(seen.toString(), seen.contains("Chicago") && seen.contains("200 Wacker Dr, Suite 300, \nChicago, IL 60606 "
                + "United States\nPhone: +1 312 555 0100\nFax: +1 312 555 0109"));
        assertTrue(seen.toString(), seen.indexOf("London") < seen.indexOf("New York"));
        activity.findViewById(R.id.contact_email).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:chi@valvanex.example", mail.getDataString());
    }

    @Test
    public void menuOpensHelpAndSettings() throws Exception {
        drawer(4);
        dismissTutorial();
        menu(R.id.action_help);
        shot("phone_help_flash_reports");
        assertTrue(seen().contains("Drag to save"));
        assertTrue(dismissTutorial());
        menu(R.id.action_settings);
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AppHost.screenshot(settings, "phone_settings");
        assertTrue(AppHost.texts(settings.getWindow().getDecorView()).contains("Show items as"));
    }
}
