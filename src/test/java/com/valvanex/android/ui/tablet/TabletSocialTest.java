/*
 * Tests the tablet's social media section and the share popup, against the API server and a
 * separate social network server that records posts. The feed test checks each network's grid text
 * in order and the links a tap opens. The share tests go through share(): a declined sign-in must
 * store no token, and the first share to a network signs in and posts. Later shares post at once
 * with the same token. With every network switched off, e-mail is used and nothing is posted.
 */
package com.valvanex.android.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Switch;
import android.widget.TextView;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.SocialHost;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.stub.ApiServer;
import com.valvanex.stub.SocialServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The tablet's social media screen and sharing an item to the networks or by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.TABLET)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletSocialTest {

    private ApiServer server;
    private SocialServer social;
    private MainActivityTablet activity;

    @Before
    public void startApp() throws Exception {
        server = AppHost.startServer(new File("stubs/catalogue"));
        // The social server is started next to the API server; both are stopped after each test.
        social = SocialHost.start();
        activity = Tablet.start();
    }

    @After
    public void stopServers() {
        server.stop();
        social.stop();
    }

    private String files() {
        // Unlike the other tests, which replace "api/", this one keeps the slashes, so ".../api/"
        // becomes ".../files/".
        return server.getBaseUrl().replace("/api/", "/files/");
    }

    @Test
    public void socialMediaShowsEachFeedNewestFirstInItsGridAndOpensTheLinks() throws Exception {
        Tablet.open(5);
        AdapterView<?> twitter = Tablet.view(R.id.twitter_grid);
        AdapterView<?> linkedin = Tablet.view(R.id.linkedin_grid);
        AppHost.screenshot(activity, "tablet_social_media");
        // Three updates per grid, newest first; each tweet's text includes its link as a files
        // URL.
        assertEquals(Arrays.asList("Join our Outlook 2027 webinar " + files() + "page.html #events",
                "Economy flash: Q4 outlook " + files() + "page.html", "New report out " + files() + "insights.epub"), updates(twitter));
        assertEquals(Arrays.asList("Listen to our latest podcast.", "We are hiring in Chicago and London.",
                "New insights on strategy in uncertain times."), updates(linkedin));
        // Tapping the first tweet opens its page.html link in a viewer; the first LinkedIn update
        // opens the podcast file.
        Tablet.tap(twitter, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(files() + "page.html", link.getDataString());
        Tablet.tap(linkedin, 0);
        assertEquals(files() + "briefing.wav", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * The updates' texts in the grid, without the author and the "Read more" of each.
     */
    private static List<String> updates(AdapterView<?> grid) {
        List<String> texts = Tablet.texts(grid);
        // removeAll drops every occurrence of the author names and of "Read more", not only the
        // first.
        texts.removeAll(Arrays.asList("Valvanex", "valvanex", "Read more"));
        return texts;
    }

    private View share() throws Exception {
        // Opens the popup of the first item in the open section and its share panel; the same
        // popup view is returned so its switches can be set.
        Tablet.tap(Tablet.view(R.id.content), 0);
        View popup = Tablet.view(R.id.popup);
        popup.findViewById(R.id.image_share).performClick();
        Tablet.idle();
        return popup;
    }

    @Test
    public void aDeclinedSignInReportsNoSuccessAndStoresNoToken() throws Exception {
        Tablet.open(1);
        View popup = share();
        ((Switch) popup.findViewById(R.id.sw_twitter)).setChecked(true);
        popup.findViewById(R.id.image_share_extended).performClick();
        // Passing false declines the sign-in: the sign-in screen ends with RESULT_CANCELED and no
        // token is stored under key 1.
        SocialActivity signIn = SocialHost.signIn(activity, false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        assertNull(UserUtils.getAuthToken(1));
    }

    @Test
    public void shareSignsInToANetworkOnceAndPostsTheTextOrGoesByEmail() throws Exception {
        Tablet.open(1);
        View popup = share();
        String text = ((TextView) popup.findViewById(R.id.edit_text_share)).getText().toString();
        ((Switch) popup.findViewById(R.id.sw_twitter)).setChecked(true);
        popup.findViewById(R.id.image_share_extended).performClick();
        SocialHost.signIn(activity);
        // Waits until the social server has recorded one post, since the post is sent
        // asynchronously.
        SocialHost.awaitPosts(social, 1);
        // The first post must go to "twitter" with the text prefilled in the share box.
        assertEquals(Arrays.asList("twitter", text), Arrays.asList(social.getPosts().get(0).get("network"),
                social.getPosts().get(0).get("status")));
        assertNotNull(UserUtils.getAuthToken(1));
        assertNotNull(UserUtils.getAuthSecret(1));

        // signed in: the next share goes out at once
        popup = share();
        ((Switch) popup.findViewById(R.id.sw_twitter)).setChecked(true);
        popup.findViewById(R.id.image_share_extended).performClick();
        SocialHost.awaitPosts(social, 2);
        assertEquals(text, social.getPosts().get(1).get("status"));
        // The second post carries the token stored by the first sign-in, so no new sign-in took
        // place.
        assertEquals(social.getPosts().get(0).get("token"), social.getPosts().get(1).get("token"));

        // no network switched on: by e-mail
        popup = share();
        ((Switch) popup.findViewById(R.id.sw_twitter)).setChecked(false);
        ((Switch) popup.findViewById(R.id.sw_linkedin)).setChecked(false);
        // With both switches off, the e-mail button starts an ACTION_SENDTO with the share text.
        popup.findViewById(R.id.image_email_extended).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        // Still two posts: sending by e-mail posted nothing to the networks.
        assertEquals(2, social.getPosts().size());
    }
}
