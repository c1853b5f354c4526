/*
 * Turns JSON texts into provider rows through the parsing handlers and checks what lands. Each
 * test parses a text into a ContentProviderOperation list, applies it as one batch through the
 * resolver, then reads rows back by column index in the matching Query class's PROJECTION order.
 * The tests cover contents (including when items count as new), nested categories, jobs, offices,
 * events, and LinkedIn and Twitter updates. They also cover how a malformed record, null text or
 * text that is not JSON shortens or empties the result.
 */
package com.valvanex.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valvanex.android.provider.ValvanexContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Each handler's operations applied to the provider, as SyncHelper applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Any exception from parsing or from the batch propagates and fails the test.
     */
    private void apply(SimpleJsonHandler handler, String json) throws Exception {
        resolver.applyBatch(ValvanexContract.CONTENT_AUTHORITY, handler.parse(json));
    }

    /**
     * Collects one column from every row in the given order into an array sized by the row count;
     * column 0 is the only projected column.
     */
    private String[] column(Uri uri, String column, String order) {
        Cursor c = resolver.query(uri, new String[]{column}, null, null, order);
        String[] values = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            values[i] = c.getString(0);
        }
        c.close();
        return values;
    }

    /**
     * The title is padded with a space on each side, which lets the tests check that the stored
     * title comes back trimmed. Both an epub and a video thumbnail are given, so the tests can
     * check which one is kept.
     */
    private static String article(String id, String title, String updatedAt) {
        return "{\"_id\":\"" + id + "\",\"category\":\"news\",\"content_content_type\":\"application/epub+zip\","
                + "\"content_file_size\":10,\"content_type\":\"epub\",\"content_updated_at\":\"x\",\"content_url\":\"http://h/" + id + "\","
                + "\"created_at\":\"2026-12-01T10:00:00Z\",\"description\":\"d\",\"tags\":[\"Flash Reports\",\"Markets\"],"
                + "\"title\":\" " + title + " \",\"share_url\":\"http://h/s/" + id + "\",\"featured\":true,"
                + "\"updated_at\":\"" + updatedAt + "\",\"thumbnail_epub_xxhdpi_url\":\"http://h/e.png\",\"thumbnail_video_xxhdpi_url\":\"http://h/v.png\"}";
    }

    @Test
    public void contentsLandAndTheFirstSyncFlagsNothingNew() throws Exception {
        // Two articles with different updated_at values, applied together as the first sync into
        // an empty table.
        apply(new ContentHandler(), "{\"articles\":[" + article("a1", "One", "1970-01-01T00:00:01Z") + ","
                + article("a2", "Two", "2026-12-01T10:00:00Z") + "]}");
        // Ordered by _id so a1, inserted first, comes first.
        Cursor c = resolver.query(ValvanexContract.Contents.CONTENT_URI, QueryContents.PROJECTION, null, null, "contents._id ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("a1", c.getString(1));
        assertEquals("One", c.getString(3));
        // Column 5 holds the video thumbnail, not the epub one.
        assertEquals("http://h/v.png", c.getString(5));
        assertEquals("application/epub+zip", c.getString(8));
        // A content_file_size of 10 reads back as 1000, so the size is scaled on the way in rather
        // than stored as sent.
        assertEquals(1000L, c.getLong(9));
        assertEquals("http://h/s/a1", c.getString(12));
        assertEquals(1, c.getInt(13));
        assertEquals(1, c.getInt(15));
        // Tags are stored as one text that keeps each tag in quotes.
        assertTrue(c.getString(6).contains("\"Markets\""));
        c.close();

        // a later sync leaves new items unflagged
        apply(new ContentHandler(), "{\"articles\":[" + article("a3", "Three", "2026-12-02T10:00:00Z") + "]}");
        // buildIdUri takes the article's own id, not the row _id.
        Cursor n = resolver.query(ValvanexContract.Contents.buildIdUri("a3"), new String[]{"not_new"}, null, null, null);
        n.moveToFirst();
        assertEquals(0, n.getInt(0));
        n.close();
    }

    @Test
    public void categoriesNestWithLevelsAndParents() throws Exception {
        // Three levels under leadership linked by nested subcat arrays, an empty case_study list,
        // and one top-level news category.
        apply(new CategoryHandler(), "{\"categories\":{"
                + "\"leadership\":[{\"_id\":\"c1\",\"category\":\"leadership\",\"name\":\"Insights\",\"priority\":1,"
                + "\"subcat\":[{\"_id\":\"c2\",\"category\":\"leadership\",\"name\":\"Risk\",\"priority\":2,\"parent_id\":\"c1\","
                + "\"subcat\":[{\"_id\":\"c3\",\"category\":\"leadership\",\"name\":\"Cyber\",\"priority\":3,\"parent_id\":\"c2\"}]}]}],"
                + "\"case_study\":[],\"news\":[{\"_id\":\"c4\",\"category\":\"news\",\"name\":\"Flash Reports\",\"priority\":1}]}}");
        // In _id order, c1 is top level (0), c2 its child (1), c3 its grandchild (2), and c4 is
        // top level again in another group.
        assertEquals("0,1,2,0", String.join(",", column(ValvanexContract.Categories.CONTENT_URI, "level", "_id ASC")));
        // The parent link comes from the record's parent_id.
        assertEquals("c1", column(ValvanexContract.Categories.buildIdUri("c2"), "id_parent", null)[0]);
    }

    @Test
    public void aBadRecordEndsTheParseAndKeepsTheRecordsBeforeIt() {
        // the second job has no coordinates, the third is never read
        String job = "{\"_id\":\"%s\",\"sf_id\":\"s\",\"posted_url\":\"u\",\"title\":\"t\",\"unit\":\"u\",\"career_level\":\"c\","
                + "\"description\":\"d\",\"city\":\"c\",\"state\":\"s\",\"country\":\"c\",\"is_active\":true,\"address\":\"a\"%s,"
                + "\"posted_date\":\"2026-12-01\"}";
        String coordinates = ",\"coordinates\":[44.4,26.1]";
        // j1 parses, j2 fails for want of coordinates, and parsing stops there, so only j1's
        // single operation is returned and j3 is dropped.
        ArrayList<ContentProviderOperation> jobs = new JobsHandler().parse("{\"jobs\":[" + String.format(job, "j1", coordinates)
                + "," + String.format(job, "j2", "") + "," + String.format(job, "j3", coordinates) + "]}");
        assertEquals(1, jobs.size());

        // a failed call hands the handlers no text at all
        assertEquals(0, new ContentHandler().parse(null).size());
        assertEquals(0, new OfficesHandler().parse("not json").size());
    }

    @Test
    public void jobsOfficesAndEventsLandInProjectionOrder() throws Exception {
        apply(new JobsHandler(), "{\"jobs\":[{\"_id\":\"j1\",\"sf_id\":\"SF1\",\"posted_url\":\"u\",\"title\":\"Analyst\",\"unit\":\"Risk\","
                + "\"career_level\":\"Experienced\",\"description\":\"d\",\"city\":\"Bucharest\",\"state\":\"B\",\"country\":\"Romania\","
                + "\"is_active\":true,\"address\":\"a\",\"coordinates\":[44.4,26.1],\"posted_date\":\"2026-12-01T00:00:00Z\"}]}");
        Cursor job = resolver.query(ValvanexContract.Jobs.CONTENT_URI, QueryJobs.PROJECTION, null, null, null);
        job.moveToFirst();
        // Indices follow QueryJobs.PROJECTION: 2 is the sf_id, 4 the title and 11 the country.
        assertEquals("SF1", job.getString(2));
        assertEquals("Analyst", job.getString(4));
        assertEquals("Romania", job.getString(11));
        // Column 13 holds the second value of the coordinates pair.
        assertEquals(26.1, job.getDouble(13), 1e-9);
        job.close();

        apply(new OfficesHandler(), "{\"offices\":[" + office("o1", "Zurich", "Switzerland") + "," + office("o2", "Austin", "United States") + "]}");
        // Offices were inserted Switzerland first; under DEFAULT_SORT the countries read
        // Switzerland, then United States.
        assertEquals("Switzerland,United States", String.join(",", column(ValvanexContract.Offices.CONTENT_URI, "office_country",
                ValvanexContract.Offices.DEFAULT_SORT)));
        Cursor o = resolver.query(ValvanexContract.Offices.CONTENT_URI, QueryOffices.PROJECTION, "id_office=?", new String[]{"o2"}, null);
        o.moveToFirst();
        assertEquals("Austin", o.getString(5));
        assertEquals("o2@example.com", o.getString(13));
        // Column 16 holds the second value of the pair built by office(), here negative.
        assertEquals(-97.7, o.getDouble(16), 1e-9);
        o.close();

        apply(new EventsHandler(), "{\"events\":[{\"_id\":\"e1\",\"valvanex_id\":\"v\",\"location\":\"Paris\",\"title\":\"Summit\",\"overview\":\"o\","
                + "\"registration_url\":\"r\",\"presenters\":\"p\",\"type\":\"Conference\",\"time\":\"10:00\",\"address\":\"a\",\"date\":\"2027-03-01\"}]}");
        // Selecting on Year with the year of the event's date finds the row, so Year is derived
        // from the date field.
        Cursor e = resolver.query(ValvanexContract.Events.CONTENT_URI, QueryEvents.PROJECTION, "Year = ?", new String[]{"2027"}, null);
        assertTrue(e.moveToFirst());
        assertEquals("Paris", e.getString(3));
        assertEquals("Summit", e.getString(4));
        e.close();
    }

    /**
     * The email is built from the id so each office's row can be told apart by it.
     */
    private static String office(String id, String city, String country) {
        return "{\"_id\":\"" + id + "\",\"valvanex_id\":\"v\",\"street\":\"1 Main St\",\"suite\":\"100\",\"city\":\"" + city + "\",\"state\":\"s\","
                + "\"zip_code\":\"z\",\"country\":\"" + country + "\",\"name\":\"" + city + " office\",\"lead\":\"l\",\"phone\":\"p\",\"fax\":\"f\","
                + "\"email\":\"" + id + "@example.com\",\"website\":\"http://w\",\"coordinates\":[30.2,-97.7]}";
    }

    @Test
    public void linkedInAndTwitterRowsKeepTheirTypes() throws Exception {
        // The default zone is switched to a non-UTC one during the LinkedIn parse, so that the UTC
        // check below shows the stored time does not depend on it. It is restored in finally so
        // later tests keep their zone.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            // The second update's created_at cannot be parsed as a date.
            apply(new LinkedInFeedHandler(), "{\"linkedin_updates\":[{\"comment\":\"L1\",\"created_at\":\"2026-12-01T10:00:00Z\",\"content_url\":\"http://l/1\"},"
                    + "{\"comment\":\"L2\",\"created_at\":\"bad date\",\"content_url\":\"http://l/2\"}]}");
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        apply(new TwitterFeedHandler(), "{\"tweets\":[{\"text\":\"T1 http://x\",\"created_at\":\"2026-12-01T10:00:00Z\",\"user_name\":\"Valvanex\","
                + "\"screen_name\":\"valvanex\",\"url\":\"http://t/1\"},{\"text\":\"T2\",\"created_at\":\"2026-12-02T10:00:00Z\","
                + "\"user_name\":\"Valvanex\",\"screen_name\":\"valvanex\",\"url\":\"http://t/2\"}]}");
        // Type 1 selects the Twitter rows, while LinkedIn rows are type 0. DEFAULT_SORT puts T2,
        // the later tweet, first.
        Cursor c = resolver.query(ValvanexContract.SocialMedia.CONTENT_URI, QuerySocialMedia.PROJECTION, "type=?", new String[]{"1"},
                ValvanexContract.SocialMedia.DEFAULT_SORT);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("T2", c.getString(1));
        assertEquals("valvanex", c.getString(6));
        assertEquals("http://t/2", c.getString(7));
        c.close();
        // the update with an unreadable date still lands, without a time
        Cursor l = resolver.query(ValvanexContract.SocialMedia.CONTENT_URI, new String[]{"time"}, "type=?", new String[]{"0"}, "_id ASC");
        assertEquals(2, l.getCount());
        l.moveToFirst();
        // the times are UTC
        assertEquals(java.time.Instant.parse("2026-12-01T10:00:00Z").toEpochMilli(), l.getLong(0));
        l.moveToLast();
        assertTrue(l.isNull(0));
        l.close();
    }
}
