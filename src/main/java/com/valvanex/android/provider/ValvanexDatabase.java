/*
 * Creates and versions the SQLite file behind the provider, with seven tables that each have an
 * autoincrement _id. Six of them also have a unique key that the provider's insert paths rely on.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is lower
 * than DATABASE_VERSION. onUpgrade drops every table and reruns onCreate, so no data survives a
 * version change. The Tables names are shared with the provider, which uses them for every query
 * and write.
 */
package com.valvanex.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.valvanex.android.utils.LogUtils;

/**
 * Helper for managing {@link SQLiteDatabase} that stores data for
 * {@link ValvanexProvider}.
 */
public class ValvanexDatabase extends SQLiteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag(ValvanexDatabase.class);

    /**
     * The same file name is used to open the database and in deleteDatabase, so both always refer
     * to the same file.
     */
    private static final String DATABASE_NAME = "valvanex.db";

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which wipes every
     * table. Any schema change in onCreate needs a bump, since onCreate only runs on a database
     * that has no tables yet.
     */
    private static final int DATABASE_VERSION = 13;

    /**
     * These table names are used both in the DDL below and by the provider's URI routing. Any
     * entry added here must also be dropped in onUpgrade.
     */
    public interface Tables {
        String CONTENTS = "contents";
        String CALLS = "calls";
        String CATEGORIES = "categories";
        String JOBS = "jobs";
        String OFFICES = "offices";
        String SOCIAL_MEDIA = "social_media";
        String EVENTS = "events";
    }

    /**
     * A null cursor factory selects the default cursors. The file is not opened here but on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public ValvanexDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes valvanex database.
     */
    public static void deleteDatabase(Context context) {
        // Callers close any open helper before calling this, as the provider does, and then build
        // a new helper so the next access recreates the tables.
        context.deleteDatabase(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.LOGI(TAG, "onCreate() Database");
        // UNIQUE (id_content) uses SQLite's default ABORT rule, so a second insert with the same
        // id throws SQLiteConstraintException, which the provider catches to switch to an update.
        db.execSQL("CREATE TABLE " + Tables.CONTENTS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_content TEXT,"
                + "content_category TEXT,"
                + "content_type TEXT,"
                + "content_file_size INTEGER DEFAULT 0,"
                + "type TEXT,"
                + "content_updated_at TEXT,"
                + "content_url TEXT,"
                + "tags TEXT,"
                + "created_at TEXT,"
                + "description TEXT,"
                + "content_thumb TEXT,"
                + "is_mine INTEGER DEFAULT 0,"
                + "offline_path TEXT,"
                + "title TEXT,"
                + "content_share_url TEXT,"
                + "updated_at INTEGER,"
                + "not_new INTEGER DEFAULT 0,"
                + "offline_date INTEGER DEFAULT 0,"
                + "featured INTEGER DEFAULT 0,"
                + "UNIQUE (id_content)"
                + ")");

        // Here the unique hash carries ON CONFLICT REPLACE, so inserting a known hash deletes the
        // old row and adds the new one with a fresh _id instead of throwing.
        db.execSQL("CREATE TABLE " + Tables.CALLS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time TEXT,"
                + "hash TEXT,"
                + "method TEXT,"
                + "UNIQUE (hash) ON CONFLICT REPLACE"
                + ")");

        // id_category is unique with the default ABORT rule, so a repeated id takes the provider's
        // insert-then-update path, like contents.
        db.execSQL("CREATE TABLE " + Tables.CATEGORIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_category TEXT,"
                + "priority INTEGER DEFAULT 0,"
                + "level INTEGER DEFAULT 0,"
                + "thumb TEXT,"
                + "name TEXT,"
                + "category TEXT,"
                + "id_parent TEXT,"
                + "UNIQUE (id_category)"
                + ")");

        // Coordinates are stored as REAL and the posted date as INTEGER. Uniqueness of id_job
        // drives the same insert-then-update fallback.
        db.execSQL("CREATE TABLE " + Tables.JOBS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_job TEXT,"
                + "job_sf_id TEXT,"
                + "job_posted_url TEXT,"
                + "job_title TEXT,"
                + "job_unit TEXT,"
                + "job_career_level TEXT,"
                + "job_description TEXT,"
                + "job_posted_date INTEGER,"
                + "job_city TEXT,"
                + "job_state TEXT,"
                + "job_country TEXT,"
                + "job_coord_latitude REAL,"
                + "job_coord_logngitude REAL,"
                + "job_is_active INTEGER,"
                + "job_address TEXT,"
                + "is_mine INTEGER DEFAULT 0,"
                + "offline_date INTEGER DEFAULT 0,"
                + "UNIQUE (id_job)"
                + ")");

        db.execSQL("CREATE TABLE " + Tables.OFFICES+ " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id_office TEXT,"
                + "office_valvanex_id TEXT,"
                + "office_street TEXT,"
                + "office_suite TEXT,"
                + "office_city TEXT,"
                + "office_state TEXT,"
                + "office_zip_code TEXT,"
                + "office_country TEXT,"
                + "office_name TEXT,"
                + "office_lead TEXT,"
                + "office_phone TEXT,"
                + "office_fax TEXT,"
                + "office_email TEXT,"
                + "office_website TEXT,"
                + "office_coord_latitude REAL,"
                + "office_coord_longitude REAL,"
                + "UNIQUE (id_office)"
                + ")");

        // This is the only table without a unique key besides _id, so repeated inserts of the same
        // values add new rows.
        db.execSQL("CREATE TABLE " + Tables.SOCIAL_MEDIA + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "description TEXT,"
                + "type INTEGER,"
                + "thumb TEXT,"
                + "username TEXT,"
                + "screen_name TEXT,"
                + "content_url TEXT,"
                + "time TEXT"
                + ")");

        // event_id is unique, and the provider inserts events with CONFLICT_REPLACE, so a repeated
        // event_id replaces the earlier row.
        db.execSQL("CREATE TABLE " + Tables.EVENTS+ " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_id TEXT,"
                + "event_valvanex_id TEXT,"
                + "event_title TEXT,"
                + "event_location TEXT,"
                + "event_overview TEXT,"
                + "event_registration_url TEXT,"
                + "event_presenters TEXT,"
                + "event_type TEXT,"
                + "event_date INTEGER,"
                + "event_time TEXT,"
                + "event_coord_latitude REAL,"
                + "event_coord_longitude REAL,"
                + "event_address TEXT,"
                + "UNIQUE (event_id)"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGI(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Every upgrade drops all tables and recreates them from scratch.
        LogUtils.LOGW(TAG, "Destroying old data during upgrade");
        // CREATE TABLE in onCreate has no IF NOT EXISTS, so every name in Tables must be dropped
        // here or the rerun fails on a table that still exists.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CALLS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTENTS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.JOBS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.OFFICES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SOCIAL_MEDIA);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.EVENTS);
        // SQLiteOpenHelper runs onUpgrade inside a transaction, so a failure while recreating also
        // rolls back the drops.
        onCreate(db);
    }
}
