/*
 * Checks that each way into a screen opens the fragment it names: the launcher, the seven home
 * grid buttons and every drawer row. SECTIONS maps a drawer row to its fragment class, and the
 * home buttons, taken in order, match rows 1 to 7. The drawer test visits the rows in a fixed
 * order and compares, for each screen, its class, the texts it shows and whether the My Library
 * handle is present. For the Blog screen it also checks the page loaded into its web view.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.valvanex.android.R;
import com.valvanex.android.ui.common.fragments.BlogFragment;
import com.valvanex.android.ui.phone.fragments.CaseStudiesMainFragment;
import com.valvanex.android.ui.phone.fragments.ContactFragment;
import com.valvanex.android.ui.phone.fragments.FlashReportsMainFragment;
import com.valvanex.android.ui.phone.fragments.HomeFragment;
import com.valvanex.android.ui.phone.fragments.MediaMainFragment;
import com.valvanex.android.ui.phone.fragments.SocialMediaFragment;
import com.valvanex.android.ui.phone.fragments.ThoughtLeadershipMainFragment;

import org.junit.Test;

import java.util.List;

/**
 * The start, the home grid and the navigation drawer each open the screen they name.
 */
public class PhoneNavigationTest extends PhoneTestBase {

    /**
     * Indexed by drawer row, from 0 for Home to 7 for Contact.
     */
    private static final Class<?>[] SECTIONS = {HomeFragment.class, ThoughtLeadershipMainFragment.class,
            MediaMainFragment.class, CaseStudiesMainFragment.class, FlashReportsMainFragment.class,
            SocialMediaFragment.class, BlogFragment.class, ContactFragment.class};

    @Test
    public void launcherOpensTheHomeGridWhoseButtonsOpenTheirSections() throws Exception {
        assertEquals(HomeFragment.class, activity.getActiveContent().getClass());
        assertTrue("first visit shows the home tutorial", dismissTutorial());
        shot("phone_home");
        List<String> seen = seen();
        // Screen density turns dp into pixels; at 1.5, for example, a cell is 150 by 143 px, since
        // 142.5 rounds up.
        float dp = activity.getResources().getDisplayMetrics().density;
        int[] buttons = {R.id.button_tl, R.id.button_media, R.id.button_casestudies, R.id.button_news,
                R.id.button_socialmedia, R.id.button_blog, R.id.button_contacts};
        for (String title : new String[]{"Thought Leadership", "Media", "Case Studies", "Flash Reports", "Social Media",
                "Blog", "Contacts"}) {
            assertTrue(title + " in " + seen, seen.contains(title));
        }
        for (int i = 0; i < buttons.length; i++) {
            View button = activity.findViewById(buttons[i]);
            // HomeGridLayout draws its dashed lines around 100 x 95 dp cells.
            assertEquals(Math.round(100 * dp), button.getWidth());
            assertEquals(Math.round(95 * dp), button.getHeight());
            button.performClick();
            frames();
            assertEquals(SECTIONS[i + 1], activity.getActiveContent().getClass());
            // Returning Home after each button puts the next button back on screen.
            activity.selectNavItem(0);
            frames();
        }
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        dismissTutorial();
        // Expected texts for each drawer row, indexed by row; the Social Media entry is the tweet
        // text followed by the server's files URL.
        String[][] expected = {{"Home", "Thought Leadership"}, {"TL - Insights", "Strategy", "Operations", "Strategy in Uncertain Times"},
                {"Media - Video", "CEO Briefing 2027", "Inside the Plant"}, {"Case Studies - Industries", "Energy", "Utilities",
                "• Grid Upgrade for a Regional Utility"}, {"Flash Reports", "Economy", "Economy Flash: Q4 Outlook"},
                {"Social Media", "Economy flash: Q4 outlook " + server.getBaseUrl().replace("api/", "") + "files/page.html"},
                {"Blog"}, {"Contact", "Select an office", "Map", "List"}};
        // Names used for the screenshots and the failure messages, indexed the same way.
        String[] names = {"home", "thought_leadership", "media", "case_studies", "flash_reports", "social_media", "blog", "contacts"};
        // Blog follows a section whose title is a spinner.
        for (int row : new int[]{1, 6, 2, 3, 4, 5, 7, 0}) {
            drawer(row);
            dismissTutorial();
            shot("phone_drawer_" + names[row]);
            assertEquals(SECTIONS[row], activity.getActiveContent().getClass());
            List<String> seen = seen();
            for (String text : expected[row]) {
                assertTrue(text + " in " + seen, seen.contains(text));
            }
            // Sections of items carry the My Library handle; the others do not.
            assertEquals(names[row], row >= 1 && row <= 4, seen.contains("My Library"));
            // Blog comes right after Thought Leadership in this order, so the missing spinner
            // title shows that its own title replaced the previous one.
            if (row == 6) {
                assertEquals(server.getBaseUrl().replace("api/", "files/page.html"),
                        shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
                assertFalse(seen.contains("TL - Insights"));
            }
        }
    }
}
