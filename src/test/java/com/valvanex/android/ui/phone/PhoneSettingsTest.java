/*
 * Checks app state kept beyond one screen: the once-per-screen tutorials, the list or grid layout
 * across a fresh start, and the API address typed into settings. The settings test runs a second
 * stub server and proves the next sync reads from it.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.SettingsActivity;
import com.valvanex.android.utils.ApiUtils;
import com.valvanex.stub.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Tutorials shown once per screen, the list/grid choice kept across starts, and the settings
 * screen's values used by the app.
 */
public class PhoneSettingsTest extends PhoneTestBase {

    @Test
    public void aScreensTutorialShowsOnItsFirstVisitAndAgainFromHelp() throws Exception {
        drawer(4);
        // Screen 4's first visit shows its tutorial; the revisit below does not, but help brings
        // it back.
        assertTrue(dismissTutorial());
        drawer(1);
        dismissTutorial();
        drawer(4);
        assertFalse(dismissTutorial());
        menu(R.id.action_help);
        assertTrue(dismissTutorial());
    }

    @Test
    public void theListOrGridChoiceIsKeptForTheNextStart() throws Exception {
        drawer(1);
        dismissTutorial();
        menu(R.id.action_switch_view_list);
        assertEquals(1, grid().getNumColumns());

        // A fresh start builds a new activity that reads the layout choice saved before.
        activity = (MainActivityPhone) AppHost.start();
        drawer(1);
        shot("phone_tl_list_after_restart");
        assertEquals(1, grid().getNumColumns());
    }

    @Test
    public void theApiAddressSetInSettingsIsTheOneTheNextSyncCalls() throws Exception {
        // A second stub server over the same catalogue, whose base URL differs from the first.
        ApiServer other = new ApiServer(0, new File("stubs/catalogue"));
        other.start();
        try {
            menu(R.id.action_settings);
            PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
            EditTextPreference address = (EditTextPreference) settings.findPreference(ApiUtils.PREF_API_URL);
            address.getEditText().setText(other.getBaseUrl());
            // Calling onDialogClosed(true) acts as the dialog's OK, which stores the typed
            // address.
            ReflectionHelpers.callInstanceMethod(address, "onDialogClosed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
            settings.finish();

            // the feeds' links name the server that answered
            drawer(5);
            String feed = seen().toString();
            assertTrue(feed, feed.contains(other.getBaseUrl().replace("api/", "") + "files/"));
            // Links must name the new server and no longer the first one.
            assertFalse(feed, feed.contains(server.getBaseUrl().replace("api/", "") + "files/"));
        } finally {
            // The second server is stopped even if a check fails.
            other.stop();
        }
    }
}
