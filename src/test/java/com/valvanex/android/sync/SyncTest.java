/*
 * Runs the sync stack end to end under Robolectric against a local ApiServer. Before each test,
 * JSON fixtures are written into a temporary folder, the server is started on that folder, and its
 * base URL is stored as the app's API URL preference. Each test queues requests through
 * SyncServiceHelper, then runSync hands the queued service starts to one SyncService and waits for
 * it to stop itself. The test then reads the provider tables back through the content resolver.
 * Between requests, expireCalls backdates the Calls table so a repeated request is no longer held
 * back by the throttle window.
 */
package com.valvanex.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.tablet.fragments.ApplyJobListener;
import com.valvanex.android.utils.ApiUtils;
import com.valvanex.android.utils.Constants;
import com.valvanex.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SyncServiceHelper's requests run through SyncService, ApiHelper and the handlers against the
 * replacement API server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * A fresh folder is made for each test and serves as the server's root, so fixture files
     * rewritten in one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The content resolver and shadow of this application are where the provider rows are read and
     * where the helpers' service starts are queued.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // One leadership parent "Insights" (c1) holds one subcategory "Strategy" (c2) whose
        // parent_id is c1, while case_study and news are empty; the first test expects exactly
        // these two names, in _id order, with c1 as the parent of c2.
        write("tags.json", "{\"categories\":{\"leadership\":[{\"_id\":\"c1\",\"category\":\"leadership\",\"name\":\"Insights\",\"priority\":1,"
                + "\"subcat\":[{\"_id\":\"c2\",\"category\":\"leadership\",\"name\":\"Strategy\",\"priority\":1,\"parent_id\":\"c1\"}]}],"
                + "\"case_study\":[],\"news\":[]}}");
        // The content fixture starts with a1 alone so the throttle test can add a2 later and check
        // whether it lands.
        write("content.json", "{\"articles\":[" + article("a1") + "]}");
        // The four placeholders are filled in this order: _id, sf_id, country and the coordinate
        // pair.
        String job = "{\"_id\":\"%s\",\"sf_id\":\"%s\",\"posted_url\":\"u\",\"title\":\"t\",\"unit\":\"u\",\"career_level\":\"c\",\"description\":\"d\","
                + "\"city\":\"c\",\"state\":\"s\",\"country\":\"%s\",\"is_active\":true,\"address\":\"a\",\"coordinates\":[%s],\"posted_date\":\"2026-12-01\"}";
        // There are two jobs in different countries, so a request filtered on "Romania" is
        // expected to store SF1 only.
        write("jobs.json", "{\"jobs\":[" + String.format(job, "j1", "SF1", "Romania", "44.4,26.1") + ","
                + String.format(job, "j2", "SF2", "United States", "40.7,-74.0") + "]}");
        write("offices.json", "{\"offices\":[{\"_id\":\"o1\",\"valvanex_id\":\"v\",\"street\":\"s\",\"suite\":\"1\",\"city\":\"Bucharest\","
                + "\"state\":\"B\",\"zip_code\":\"z\",\"country\":\"Romania\",\"name\":\"n\",\"lead\":\"l\",\"phone\":\"p\",\"fax\":\"f\","
                + "\"email\":\"e@example.com\",\"website\":\"w\",\"coordinates\":[44.4,26.1]}]}");
        write("events.json", "{\"events\":[{\"_id\":\"e1\",\"valvanex_id\":\"v\",\"location\":\"Paris\",\"title\":\"Summit\",\"overview\":\"o\","
                + "\"registration_url\":\"r\",\"presenters\":\"p\",\"type\":\"Conference\",\"time\":\"10:00\",\"address\":\"a\","
                + "\"coordinates\":[48.8,2.3],\"date\":\"2027-03-01\"}]}");
        // One LinkedIn update and one tweet give the social media table one row per feed, which
        // are expected as types "0" and "1".
        write("linkedin.json", "{\"linkedin_updates\":[{\"comment\":\"L1\",\"created_at\":\"2026-12-01T10:00:00Z\",\"content_url\":\"http://l/1\"}]}");
        write("tweets.json", "{\"tweets\":[{\"text\":\"T1\",\"created_at\":\"2026-12-01T10:00:00Z\",\"user_name\":\"Valvanex\","
                + "\"screen_name\":\"valvanex\",\"url\":\"http://t/1\"}]}");
        // Port 0 lets the server take any free port; getBaseUrl then returns the real address.
        server = new ApiServer(0, folder.getRoot());
        server.start();
        // commit() writes the preference synchronously, so the URL is stored before any test
        // queues its first request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApiUtils.PREF_API_URL, server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void write(String name, String json) throws Exception {
        // Files are written into the server's root, so rewriting one during a test changes what
        // the next request is answered with.
        Files.writeString(new File(folder.getRoot(), name).toPath(), json);
    }

    /**
     * The content_url holds a {base} placeholder; the first test expects it stored as the server's
     * base URL with "api/" replaced by "files/<id>.html".
     */
    private static String article(String id) {
        return "{\"_id\":\"" + id + "\",\"category\":\"leadership\",\"content_content_type\":\"text/html\",\"content_file_size\":1,"
                + "\"content_type\":\"web\",\"content_updated_at\":\"x\",\"content_url\":\"{base}files/" + id + ".html\",\"created_at\":\"x\","
                + "\"description\":\"d\",\"tags\":[\"Insights\",\"Strategy\"],\"title\":\"Title " + id + "\",\"share_url\":\"s\","
                + "\"featured\":false,\"updated_at\":\"2026-12-01T10:00:00Z\"}";
    }

    /**
     * Hands every service start the helpers asked for to one SyncService, as Android would, and
     * waits until the service has worked through them and stopped itself.
     */
    private void runSync() throws Exception {
        // getNextStartedService removes one queued start per call and returns null once the queue
        // is empty, so this collects every start made so far.
        List<Intent> starts = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            starts.add(i);
        }
        // A single instance takes all the starts, as one running service would.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        for (int i = 0; i < starts.size(); i++) {
            // Start ids begin at 1 and increase, as the system assigns them.
            service.onStartCommand(starts.get(i), 0, i + 1);
        }
        // Moves the main looper's clock on by 300 ms so that work posted to it by the service
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The wait is real time, polling every 20 ms, because the service finishes on its own
        // thread; it fails after 30 seconds.
        for (int waited = 0; !shadowOf(service).isStoppedBySelf(); waited += 20) {
            assertTrue("sync did not finish", waited < 30000);
            Thread.sleep(20);
        }
    }

    /**
     * Dates every recorded call back past the throttle window.
     */
    private void expireCalls() {
        // A null selection matches every row, so every recorded call gets time 0.
        android.content.ContentValues old = new android.content.ContentValues();
        old.put("time", 0);
        app.getContentResolver().update(ValvanexContract.Calls.CONTENT_URI, old, null, null);
    }

    /**
     * Rows come back in _id order so lists compare in insertion order, and values are read as
     * strings, so numeric columns compare as "0", "1".
     */
    private List<String> column(Uri uri, String column) {
        Cursor c = app.getContentResolver().query(uri, new String[]{column}, null, null, "_id ASC");
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    @Test
    public void startCallsLandCategoriesAndContents() throws Exception {
        // Both requests are queued before the single runSync, so one service run handles them
        // together.
        SyncServiceHelper.tryGetCategories();
        SyncServiceHelper.tryGetContents();
        runSync();

        assertEquals(List.of("Insights", "Strategy"), column(ValvanexContract.Categories.CONTENT_URI, "name"));
        // The id URI for c2 selects only the subcategory's row.
        assertEquals(List.of("c1"), column(ValvanexContract.Categories.buildIdUri("c2"), "id_parent"));
        assertEquals(List.of(server.getBaseUrl().replace("api/", "files/a1.html")),
                column(ValvanexContract.Contents.CONTENT_URI, "content_url"));
    }

    @Test
    public void jobsOfficesEventsAndFeedsLand() throws Exception {
        // Only the country filter is set; the other filters are left null or zero.
        SyncServiceHelper.tryGetJobs(null, null, 0.0, "Romania", null);
        SyncServiceHelper.tryGetOffices(null, null);
        SyncServiceHelper.tryGetEvents("48.8", "2.4", 100);
        SyncServiceHelper.tryGetLinkedInFeed();
        // a second request for the same feed, queued before the first ran, is merged into it
        SyncServiceHelper.tryGetTwitterFeed();
        SyncServiceHelper.tryGetTwitterFeed();
        runSync();

        // SF2, from the United States, is expected to stay out.
        assertEquals(List.of("SF1"), column(ValvanexContract.Jobs.CONTENT_URI, "job_sf_id"));
        assertEquals(List.of("Bucharest"), column(ValvanexContract.Offices.CONTENT_URI, "office_city"));
        assertEquals(List.of("Summit"), column(ValvanexContract.Events.CONTENT_URI, "event_title"));
        List<String> types = column(ValvanexContract.SocialMedia.CONTENT_URI, "type");
        // Sorted because the test does not fix which feed's row is inserted first.
        java.util.Collections.sort(types);
        assertEquals(List.of("0", "1"), types);
    }

    @Test
    public void aRepeatedCallInsideTheThrottleWindowIsSkipped() throws Exception {
        SyncServiceHelper.tryGetContents();
        // The first run stores a1 and records the call.
        runSync();
        write("content.json", "{\"articles\":[" + article("a1") + "," + article("a2") + "]}");

        // This repeat falls inside the throttle window, so the server's new a2 is expected not to
        // land.
        SyncServiceHelper.tryGetContents();
        runSync();
        assertEquals(List.of("a1"), column(ValvanexContract.Contents.CONTENT_URI, "id_content"));

        // Once the recorded call is backdated, the same request is let through and a2 arrives.
        expireCalls();
        SyncServiceHelper.tryGetContents();
        runSync();
        assertEquals(List.of("a1", "a2"), column(ValvanexContract.Contents.CONTENT_URI, "id_content"));
    }

    @Test
    public void aServerErrorOrAnEmptyAnswerLeavesTheTables() throws Exception {
        SyncServiceHelper.tryGetContents();
        runSync();

        // RETRY_TIMEOUT is a shared static array; it is saved, zeroed so retries do not wait, and
        // restored in finally so later tests see the original pauses.
        long[] pauses = Constants.RETRY_TIMEOUT.clone();
        java.util.Arrays.fill(Constants.RETRY_TIMEOUT, 0);
        try {
            // Without tags.json the categories request gets an error answer.
            new File(folder.getRoot(), "tags.json").delete();
            // An empty article list must not clear the stored a1.
            write("content.json", "{\"articles\":[]}");
            // Backdated so neither request is held back by the throttle window.
            expireCalls();
            SyncServiceHelper.tryGetCategories();
            SyncServiceHelper.tryGetContents();
            runSync();
        } finally {
            System.arraycopy(pauses, 0, Constants.RETRY_TIMEOUT, 0, pauses.length);
        }

        // Categories were never loaded in this test and stay empty after the failed request.
        assertEquals(List.of(), column(ValvanexContract.Categories.CONTENT_URI, "name"));
        assertEquals(List.of("a1"), column(ValvanexContract.Contents.CONTENT_URI, "id_content"));
        // nothing new was recorded
        assertEquals(List.of("0"), column(ValvanexContract.Calls.CONTENT_URI, "time"));
    }

    @Test
    public void aJobApplicationArrivesWithItsFieldsWhole() throws Exception {
        // The activity only gives the listener a context and views to read.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText name = new EditText(activity);
        // The ampersand, the plus sign and the non-ASCII letters check that the form values arrive
        // intact.
        name.setText("Ana & Bob Ştefănescu");
        EditText email = new EditText(activity);
        email.setText("ana+bob@example.com");
        new ApplyJobListener(activity, name, email, "SF1", "t").onClick(null);

        // Polled every 20 ms for up to 30 seconds because the application is expected to arrive
        // asynchronously.
        for (int waited = 0; server.getApplications().isEmpty(); waited += 20) {
            assertTrue("no application arrived", waited < 30000);
            Thread.sleep(20);
        }
        // An exact map also checks that no field is added or left out.
        assertEquals(Map.of("name", "Ana & Bob Ştefănescu", "email", "ana+bob@example.com", "sf_id", "SF1"),
                server.getApplications().get(0));
    }
}
