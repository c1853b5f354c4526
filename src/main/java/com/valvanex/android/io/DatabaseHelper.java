/*
 * Lazily created singleton that wraps the app's ContentResolver to read and update the contents,
 * jobs, offices and events tables through ValvanexContract URIs. The lookup-by-id methods query
 * for an id and copy the first matching row into a JSONObject by fixed column positions from the
 * matching QueryX projection. They return null when nothing matches and close their cursor.
 * modifyMine and modifyMineJob write the is_mine flag; for contents this also starts a download or
 * deletes the local file. Static helpers build SQL IN placeholders and PodcastMin lists.
 */
package com.valvanex.android.io;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.valvanex.android.R;
import com.valvanex.android.player.PodcastMin;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.DownloadServiceHelper;
import com.valvanex.android.utils.FileUtils;
import com.valvanex.android.utils.Utils;

import java.util.ArrayList;

import org.json.me.JSONObject;

public class DatabaseHelper {

    private static DatabaseHelper mDatabaseHelper;
    /**
     * Set once, together with the instance, on the first getInstance call, and shared by every
     * instance method.
     */
    private static ContentResolver mResolver;

    private DatabaseHelper() {
    }

    /**
     * The first call creates the instance and takes the resolver from Utils.getContext(), so that
     * context must already be available.
     */
    public static DatabaseHelper getInstance() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper();
            mResolver = Utils.getContext().getContentResolver();
        }
        return mDatabaseHelper;
    }

    /**
     * Returns the open cursor, which the caller must close. modifyMine reads columns 10 and 11
     * from it.
     */
    public Cursor getContentById(String idContent) {
        return mResolver.query(ValvanexContract.Contents.CONTENT_URI,
                QueryContents.PROJECTION,
                "id_content=?",
                new String[]{idContent},
                "contents._id ASC");
    }

    /**
     * Column positions follow the order of QueryJobs.PROJECTION, so reordering that projection
     * changes which values land in which keys. Only the first matching row is used.
     */
    public JSONObject getJobById(String idJob) {
        JSONObject toReturn = null;

        Cursor cursor = mResolver.query(ValvanexContract.Jobs.CONTENT_URI,
                QueryJobs.PROJECTION,
                "id_job=?",
                new String[]{idJob},
                "jobs._id ASC");

        if (cursor != null && cursor.moveToFirst()) {
            toReturn = new JSONObject();
            toReturn.put("id_job", cursor.getString(1));
            toReturn.put("job_title", cursor.getString(4));
            toReturn.put("job_description", cursor.getString(7));
            toReturn.put("job_sf_id", cursor.getString(2));
            toReturn.put("job_posted_date", cursor.getLong(8));
            toReturn.put("job_posted_url", cursor.getString(3));
            toReturn.put("job_unit", cursor.getString(5));
            toReturn.put("job_career_level", cursor.getString(6));
            toReturn.put("job_country", cursor.getString(11));
            toReturn.put("job_state", cursor.getString(10));
            toReturn.put("job_city", cursor.getString(9));
        }
        // A cursor with no rows is closed too.
        if (cursor != null) {
            cursor.close();
        }

        return toReturn;
    }

    /**
     * id_office is copied from the argument rather than the cursor. The office columns are read
     * from positions 2 to 16 of QueryOffices.PROJECTION.
     */
    public JSONObject getOfficeById(String idOffice) {

        JSONObject toReturn = null;
        Cursor cursor = mResolver.query(ValvanexContract.Offices.CONTENT_URI,
                QueryOffices.PROJECTION,
                "id_office=?",
                new String[]{idOffice},
                "office_country ASC, office_city ASC");
        if (cursor != null && cursor.moveToFirst()) {
            toReturn = new JSONObject();
            toReturn.put("id_office", idOffice);
            toReturn.put("office_valvanex_id", cursor.getString(2));
            toReturn.put("office_street", cursor.getString(3));
            toReturn.put("office_suite", cursor.getString(4));
            toReturn.put("office_city", cursor.getString(5));
            toReturn.put("office_state", cursor.getString(6));
            toReturn.put("office_zip_code", cursor.getString(7));
            toReturn.put("office_country", cursor.getString(8));
            toReturn.put("office_name", cursor.getString(9));
            toReturn.put("office_lead", cursor.getString(10));
            toReturn.put("office_phone", cursor.getString(11));
            toReturn.put("office_fax", cursor.getString(12));
            toReturn.put("office_email", cursor.getString(13));
            toReturn.put("office_website", cursor.getString(14));
            toReturn.put("office_coord_latitude", cursor.getDouble(15));
            toReturn.put("office_coord_longitude", cursor.getDouble(16));
        }
        if (cursor != null) {
            cursor.close();
        }

        return toReturn;
    }

    /**
     * Rows are sorted newest first, and only the first matching row is copied, with positions
     * taken from QueryEvents.PROJECTION.
     */
    public JSONObject getEventById(String idEvent) {

        JSONObject toReturn = null;
        Cursor cursor = mResolver.query(ValvanexContract.Events.CONTENT_URI,
                QueryEvents.PROJECTION,
                "event_id=?",
                new String[]{idEvent},
                "event_date DESC");
        if (cursor != null && cursor.moveToFirst()) {
            toReturn = new JSONObject();
            toReturn.put("event_id", cursor.getString(1));
            toReturn.put("event_valvanex_id", cursor.getString(2));
            toReturn.put("event_location", cursor.getString(3));
            toReturn.put("event_title", cursor.getString(4));
            toReturn.put("event_overview", cursor.getString(5));
            toReturn.put("event_registration_url", cursor.getString(6));
            toReturn.put("event_presenters", cursor.getString(7));
            toReturn.put("event_type", cursor.getString(8));
            toReturn.put("event_date", cursor.getLong(9));
            toReturn.put("event_time", cursor.getString(10));
            toReturn.put("event_coord_latitude", cursor.getDouble(11));
            toReturn.put("event_coord_longitude", cursor.getDouble(12));
            toReturn.put("event_address", cursor.getString(13));
        }
        if (cursor != null) {
            cursor.close();
        }

        return toReturn;
    }

    /**
     * Builds the year filter list. Index 0 is "All", followed by each distinct year of event_date.
     * event_date holds epoch seconds, as the 'unixepoch' modifier expects.
     */
    public String[] getEventsYearFilter() {

        String[] toReturn = null;

        Cursor cursor = mResolver.query(ValvanexContract.Events.CONTENT_URI,
                new String[]{"DISTINCT strftime('%Y', DATETIME(event_date, 'unixepoch')) as Year"},
                null,
                null,
                "event_date DESC");

        if (cursor != null) {

            int current = 1;
            // Sized one larger than the row count to hold "All". For example, events in two
            // distinct years give an array of length 3.
            toReturn = new String[cursor.getCount() + 1];
            toReturn[0] = "All";

            if (cursor.moveToFirst()) {
                do {
                    toReturn[current++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // A null cursor still yields a list containing only "All".
        if (toReturn == null) {
            toReturn = new String[]{"All"};

        }

        return toReturn;
    }

    /**
     * Returns the number of rows in the contents table, or 0 when the cursor is null or has no
     * row. ContentHandler uses this to detect a first sync.
     */
    public int countAllContents() {

        int result = 0;

        Cursor cursor = mResolver.query(ValvanexContract.Contents.CONTENT_URI,
                new String[]{"COUNT(_id)"},
                null,
                null,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Marks a content as mine or not mine, then writes is_mine, and for unmarking also clears
     * offline_path, in one update.
     */
    public void modifyMine(String idContent, boolean mine, Context context) {

        ContentValues values = new ContentValues();
        values.put("is_mine", mine ? 1 : 0);

        if (mine) {
            String offlinePath = null;
            // -1 means no row was found, so no toast is shown.
            int isMine = -1;
            Cursor c = getContentById(idContent);
            if (c != null) {
                if (c.moveToFirst()) {
                    offlinePath = c.getString(10);
                    isMine = c.getInt(11);
                }
                c.close();
            }

            // A null or empty offline path means the file is not on the device, so a download is
            // requested.
            if (offlinePath == null || "".equals(offlinePath)) {
                DownloadServiceHelper.downloadItem(idContent);

            }

            // The row is already mine, so the user is told. The update below still rewrites
            // is_mine = 1.
            if (isMine == 1) {
                Toast.makeText(context, context.getResources().getString(R.string.item_already), Toast.LENGTH_LONG).show();
            }

        } else {
            // Unmarking clears the stored path and deletes the local file for this id.
            values.put("offline_path", "");
            FileUtils.deleteFile(Utils.getContext(), idContent);
        }

        mResolver.update(ValvanexContract.Contents.CONTENT_URI,
                values,
                "id_content=?",
                new String[]{idContent});

    }

    public void modifyMineJob(String idJob, boolean mine, Context context) {

        ContentValues values = new ContentValues();
        values.put("is_mine", mine ? 1 : 0);
        // offline_date is set to the current time whether the job is being marked or unmarked.
        values.put("offline_date", System.currentTimeMillis());

        mResolver.update(ValvanexContract.Jobs.CONTENT_URI,
                values,
                "id_job=?",
                new String[]{idJob});

    }

    /**
     * Returns podcasts whose ids are in whereArgs, binding one placeholder per id and filtering on
     * the media_podcast category. For example, three ids give "IN (?,?,?)".
     */
    public static ArrayList<PodcastMin> getPodcastMinsByIds(String[] whereArgs) {

        ArrayList<PodcastMin> songs = new ArrayList<>();
        String inClause = createQueryPlaceholders(whereArgs.length);
        ContentResolver musicResolver = Utils.getContext().getContentResolver();
        Cursor cursor = musicResolver.query(ValvanexContract.Contents.CONTENT_URI,
                QueryContents.PROJECTION,
                "contents.id_content IN (" + inClause + ")" + " AND (content_category = 'media_podcast')",
                whereArgs,
                null);

        if (cursor.getCount() > 0) {

            // The cursor is moved onto the first row so the do-while reads it before advancing.
            cursor.moveToFirst();

            do {
                PodcastMin song = createPodcastMin(cursor);
                songs.add(song);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return songs;
    }

    /**
     * Returns count question marks joined by commas, or null when count is 0 or less.
     */
    public static String createQueryPlaceholders(int count) {

        String placeholders = null;

        if (count > 0) {

            // Capacity count*2-1 is the exact length: count 3 gives "?,?,?", which is 5
            // characters.
            StringBuilder sb = new StringBuilder(count * 2 - 1);
            sb.append("?");

            for (int i = 1; i < count; i++) {
                sb.append(",").append("?");
            }

            placeholders = sb.toString();
        }

        return placeholders;

    }

    /**
     * Builds a PodcastMin from a row shaped like QueryContents.PROJECTION, taking the id from
     * column 1 and the title from column 3.
     */
    public static PodcastMin createPodcastMin(Cursor cursor) {

        PodcastMin song = new PodcastMin();
        song.setId(cursor.getString(1));
        song.setTitle(cursor.getString(3));
        return song;
    }

}
