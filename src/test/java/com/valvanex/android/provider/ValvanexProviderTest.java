/*
 * Drives ValvanexProvider through the application's ContentResolver. It checks that inserting an
 * existing id updates that row instead of adding one, and that an id URI and a selection must both
 * match. It also checks deleting by id, deleting every table through the base URI, and refusing an
 * unmatched path.
 */
package com.valvanex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvanexProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Fills only the id, title and category columns; the tests need no others.
     */
    private static ContentValues content(String id, String title, String category) {
        ContentValues values = new ContentValues();
        values.put("id_content", id);
        values.put("title", title);
        values.put("content_category", category);
        return values;
    }

    /**
     * Queries every column and closes the cursor after counting. With no arguments, an empty array
     * is passed as the selection args.
     */
    private int count(android.net.Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void insertQueryUpsertAndDelete() {
        resolver.insert(ValvanexContract.Contents.CONTENT_URI, content("a1", "First", "news"));
        resolver.insert(ValvanexContract.Contents.CONTENT_URI, content("a2", "Second", "leadership"));
        // the same id again updates the row instead of adding one
        resolver.insert(ValvanexContract.Contents.CONTENT_URI, content("a1", "First, revised", "news"));

        // Three inserts leave two rows, because the third reused a1.
        assertEquals(2, count(ValvanexContract.Contents.CONTENT_URI, null));
        Cursor c = resolver.query(ValvanexContract.Contents.buildIdUri("a1"), new String[]{"title"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("First, revised", c.getString(0));
        c.close();
        // the id URI and a selection combine
        assertEquals(0, count(ValvanexContract.Contents.buildIdUri("a1"), "content_category=?", "leadership"));
        assertEquals(1, count(ValvanexContract.Contents.CONTENT_URI, "content_category=?", "leadership"));

        // Deleting through an id URI reports the one row removed.
        assertEquals(1, resolver.delete(ValvanexContract.Contents.buildIdUri("a2"), null, null));
        assertEquals(1, count(ValvanexContract.Contents.CONTENT_URI, null));
    }

    @Test
    public void eachTableKeepsItsOwnConflictRule() {
        // Calls are keyed by hash; the second insert changes only the time.
        ContentValues call = new ContentValues();
        call.put("hash", "h1");
        call.put("method", "get_tags");
        call.put("time", 1L);
        resolver.insert(ValvanexContract.Calls.CONTENT_URI, call);
        call.put("time", 2L);
        resolver.insert(ValvanexContract.Calls.CONTENT_URI, call);
        // The second insert with the same hash still leaves one row.
        assertEquals(1, count(ValvanexContract.Calls.buildHashUri("h1"), null));

        ContentValues event = new ContentValues();
        event.put("event_id", "e1");
        event.put("event_title", "Summit");
        // Events are keyed by event_id; a second insert with a new title replaces the first row's
        // title instead of adding a row.
        resolver.insert(ValvanexContract.Events.CONTENT_URI, event);
        event.put("event_title", "Summit 2027");
        resolver.insert(ValvanexContract.Events.CONTENT_URI, event);
        assertEquals(1, count(ValvanexContract.Events.CONTENT_URI, "event_title=?", "Summit 2027"));
        assertEquals(1, count(ValvanexContract.Events.CONTENT_URI, null));
    }

    @Test
    public void baseUriDeleteDropsEveryTable() {
        resolver.insert(ValvanexContract.Contents.CONTENT_URI, content("a1", "First", "news"));
        ContentValues job = new ContentValues();
        job.put("id_job", "j1");
        resolver.insert(ValvanexContract.Jobs.CONTENT_URI, job);

        // This delete reports 1 even though it removes a row from each of two tables; the counts
        // below show both tables emptied.
        assertEquals(1, resolver.delete(ValvanexContract.BASE_CONTENT_URI, null, null));

        assertEquals(0, count(ValvanexContract.Contents.CONTENT_URI, null));
        assertEquals(0, count(ValvanexContract.Jobs.CONTENT_URI, null));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownUriIsRefused() {
        // A path under the authority that the provider does not match raises
        // UnsupportedOperationException from query.
        resolver.query(ValvanexContract.BASE_CONTENT_URI.buildUpon().appendPath("nothing").build(), null, null, null, null);
    }
}
