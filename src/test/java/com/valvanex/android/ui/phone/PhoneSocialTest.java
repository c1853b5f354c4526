/*
 * Tests the social feed tabs and sharing an item from its popup. startApp runs before each test in
 * place of the base class's start: it copies the stub catalogue to a temporary folder and adds a
 * newest tweet with a twitter.com link, then starts the API server on the copy, the social stub
 * and the app. share opens item 0's popup and share panel and sets the network switches; the test
 * then signs in and waits for the social stub to record posts.
 */
package com.valvanex.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;

import com.valvanex.android.AppHost;
import com.valvanex.android.R;
import com.valvanex.android.SocialHost;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.stub.SocialServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The social media tabs, and sharing an item from its popup to the networks or by e-mail.
 */
public class PhoneSocialTest extends PhoneTestBase {

    private SocialServer social;

    /**
     * The small catalogue with a newer tweet that links to twitter.com before its own links.
     */
    @Override
    public void startApp() throws Exception {
        // A copy keeps the shared catalogue unchanged for other tests.
        Path catalogue = Files.createTempDirectory("catalogue");
        Path from = new File("stubs/catalogue").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each folder before its contents, so folders exist before their
            // files are copied.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, catalogue.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path tweets = catalogue.resolve("tweets.json");
        // The new tweet is put first in the array and dated last, so it sorts first.
        Files.writeString(tweets, Files.readString(tweets).replace("{\"tweets\":[", "{\"tweets\":[\n{\"text\":"
                + "\"Via https://twitter.com/valvanex/status/7 see {base}files/page.html and {base}files/insights.epub\","
                + "\"created_at\":\"2026-12-08T08:00:00Z\",\"user_name\":\"Valvanex\",\"screen_name\":\"valvanex\","
                + "\"url\":\"{base}files/page.html\"},"));
        server = AppHost.startServer(catalogue.toFile());
        social = SocialHost.start();
        activity = (MainActivityPhone) AppHost.start();
    }

    @After
    public void stopSocial() {
        social.stop();
    }

    private String files() {
        return server.getBaseUrl().replace("api/", "") + "files/";
    }

    private static List<String> updates(GridView grid) {
        List<String> texts = AppHost.texts(grid);
        // Removes every copy of the author names and "Read more", leaving one text per update.
        texts.removeAll(Arrays.asList("Valvanex", "valvanex", "Read more"));
        return texts;
    }

    @Test
    public void socialTabsShowEachFeedNewestFirstAndOpenTheirLinks() throws Exception {
        drawer(5);
        shot("phone_social_twitter");
        // Newest first: the added tweet leads the four.
        assertEquals(Arrays.asList("Via https://twitter.com/valvanex/status/7 see " + files() + "page.html and " + files()
                + "insights.epub", "Join our Outlook 2027 webinar " + files() + "page.html #events", "Economy flash: Q4 outlook "
                + files() + "page.html", "New report out " + files() + "insights.epub"), updates(grid()));
        // a tweet opens its last link off twitter.com
        click(grid(), 0);
        assertEquals(files() + "insights.epub", nextStarted().getDataString());
        page(R.id.pager, 1);
        shot("phone_social_linkedin");
        assertEquals(Arrays.asList("Listen to our latest podcast.", "We are hiring in Chicago and London.",
                "New insights on strategy in uncertain times."), updates(grid()));
        click(grid(), 0);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The first LinkedIn update opens the podcast file with ACTION_VIEW.
        assertEquals(files() + "briefing.wav", link.getDataString());
    }

    private String share(boolean twitter) throws Exception {
        click(grid(), 0);
        frames();
        activity.findViewById(R.id.image_share).performClick();
        frames();
        ((Switch) activity.findViewById(R.id.sw_twitter)).setChecked(twitter);
        ((Switch) activity.findViewById(R.id.sw_linkedin)).setChecked(false);
        return ((EditText) activity.findViewById(R.id.edit_text_share)).getText().toString();
    }

    @Test
    public void shareSignsInToANetworkThenPostsTheTextOrGoesByEmail() throws Exception {
        drawer(1);
        dismissTutorial();
        String text = share(true);
        // Sharing before sign-in asks for it; the post waits until sign-in finishes.
        activity.findViewById(R.id.image_share_extended).performClick();
        SocialHost.signIn(activity);
        // Waits in 20 ms steps, failing after 10 seconds, until an auth secret is stored for
        // network 1.
        for (int waited = 0; UserUtils.getAuthSecret(1) == null; waited += 20) {
            assertTrue("not signed in", waited < 10000);
            Thread.sleep(20);
        }
        // the share that asked for the sign-in goes out after it
        SocialHost.awaitPosts(social, 1);
        // The first post names Twitter and carries the share text unchanged.
        assertEquals(Arrays.asList("twitter", text), Arrays.asList(social.getPosts().get(0).get("network"),
                social.getPosts().get(0).get("status")));
        frames();

        // signed in: the share goes out at once
        share(true);
        activity.findViewById(R.id.image_share_extended).performClick();
        SocialHost.awaitPosts(social, 2);

        // no network switched on: by e-mail
        frames();
        share(false);
        shot("phone_share_by_email");
        // With both switches off the e-mail button sends the same share text.
        activity.findViewById(R.id.image_email_extended).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
