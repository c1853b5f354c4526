/*
 * Exposes the SQLite tables to other components through content URIs. A static UriMatcher turns
 * each URI into a code, and buildSimpleSelection maps that code to a table plus, for single-item
 * URIs, an id filter. query, update and delete then run the resulting selection. Inserts instead
 * choose a per-table conflict strategy, mostly insert-then-update on the table's unique key.
 * Writes notify observers of the URI they received, applyBatch wraps a list of operations in one
 * transaction, and a delete on the base URI discards and recreates the whole database file.
 */
package com.valvanex.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valvanex.android.provider.ValvanexDatabase.Tables;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.SelectionBuilder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provider that stores {@link ValvanexContract} data.
 */
public class ValvanexProvider extends ContentProvider {
	private static final String TAG = LogUtils.makeLogTag(ValvanexProvider.class);

	/**
	 * deleteDatabase replaces this helper, so each method asks it for the database per call rather
	 * than keeping a SQLiteDatabase.
	 */
	private ValvanexDatabase mOpenHelper;

	/**
	 * This is built once when the class loads. The match codes below are compile-time constants,
	 * so they already hold their values even though they are declared after this field.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * The collection and item codes for a table share a hundreds digit, and the item code is one
	 * higher.
	 */
	private static final int CONTENTS = 100;
	private static final int CONTENTS_ID = 101;
	private static final int CALLS = 200;
	private static final int CALLS_HASH = 201;
	private static final int CATEGORIES = 300;
	private static final int CATEGORIES_ID = 301;
	private static final int JOBS = 400;
	private static final int JOBS_ID = 401;
	private static final int OFFICES = 500;
	private static final int OFFICES_ID = 501;
	private static final int SOCIAL_MEDIA = 600;
	private static final int EVENTS = 700;
	private static final int EVENT_ID = 701;

	/**
	 * '*' matches exactly one path segment of any text. So contents/abc gives CONTENTS_ID, while
	 * contents/a/b gives NO_MATCH and later makes the callers throw UnsupportedOperationException.
	 */
	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = "com.valvanex.android";
		matcher.addURI(authority, "contents", CONTENTS);
		matcher.addURI(authority, "contents/*", CONTENTS_ID);
		matcher.addURI(authority, "calls", CALLS);
		matcher.addURI(authority, "calls/*", CALLS_HASH);
		matcher.addURI(authority, "categories", CATEGORIES);
		matcher.addURI(authority, "categories/*", CATEGORIES_ID);
		matcher.addURI(authority, "jobs", JOBS);
		matcher.addURI(authority, "jobs/*", JOBS_ID);
		matcher.addURI(authority, "offices", OFFICES);
		matcher.addURI(authority, "offices/*", OFFICES_ID);
		matcher.addURI(authority, "social_media", SOCIAL_MEDIA);
		matcher.addURI(authority, "events", EVENTS);
		matcher.addURI(authority, "events/*", EVENT_ID);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		// This only builds the helper; the file is opened or created on the first database
		// request.
		mOpenHelper = new ValvanexDatabase(getContext());
		return true;
	}

	/**
	 * Delete and recreate all databases
	 */
	private void deleteDatabase() {
		// Closing first releases the open connection before the file is removed. The fresh helper
		// then recreates all tables through onCreate on its next use.
		mOpenHelper.close();
		ValvanexDatabase.deleteDatabase(getContext());
		mOpenHelper = new ValvanexDatabase(getContext());
	}

	@Override
	public String getType(Uri uri) {
		// Collection URIs get dir types and single-row URIs get item types; social_media has only
		// a dir type because it has no item URI.
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case CONTENTS:
				return "vnd.android.cursor.dir/vnd.valvanex.contents";
			case CONTENTS_ID:
				return "vnd.android.cursor.item/vnd.valvanex.contents";
			case CALLS:
				return "vnd.android.cursor.dir/vnd.valvanex.calls";
			case CALLS_HASH:
				return "vnd.android.cursor.item/vnd.valvanex.calls";
			case CATEGORIES:
				return "vnd.android.cursor.dir/vnd.valvanex.categories";
			case CATEGORIES_ID:
				return "vnd.android.cursor.item/vnd.valvanex.categories";
			case JOBS:
				return "vnd.android.cursor.dir/vnd.valvanex.jobs";
			case JOBS_ID:
				return "vnd.android.cursor.item/vnd.valvanex.jobs";
			case OFFICES:
				return "vnd.android.cursor.dir/vnd.valvanex.offices";
			case OFFICES_ID:
				return "vnd.android.cursor.item/vnd.valvanex.offices";
			case SOCIAL_MEDIA:
				return "vnd.android.cursor.dir/vnd.valvanex.social_media";
			case EVENTS:
				return "vnd.android.cursor.dir/vnd.valvanex.events";
			case EVENT_ID:
				return "vnd.android.cursor.item/vnd.valvanex.events";
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		LogUtils.LOGI(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ") + selection="
				+ selection + " + selectionArgs= " + Arrays.toString(selectionArgs));
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The URI fixes the table and, for item URIs, an id filter. The caller's selection and
		// arguments are added to that builder before it runs the query with the projection and
		// sort order.
		SelectionBuilder builder = buildSimpleSelection(uri);
		return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Only collection URIs are accepted here, so an item URI such as contents/abc falls to
		// default and throws.
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case CONTENTS: {
				insertOrUpdateById(db, uri, Tables.CONTENTS, values,
						"id_content");
				getContext().getContentResolver().notifyChange(uri, null, false);
				// This returns the collection URI rather than a URI for the inserted row.
				return ValvanexContract.Contents.CONTENT_URI;
			}
			case CALLS: {
				insertOrUpdateById(db, uri, Tables.CALLS, values,
						"hash");
				getContext().getContentResolver().notifyChange(uri, null, false);
				// Calls are the one case that returns a row URI, built from the hash in the
				// incoming values.
				return ValvanexContract.Calls
						.buildHashUri(values.getAsString("hash"));
			}
			case CATEGORIES: {
				insertOrUpdateById(db, uri, Tables.CATEGORIES, values,
						"id_category");
				getContext().getContentResolver().notifyChange(uri, null, false);
				return ValvanexContract.Categories.CONTENT_URI;
			}
			case JOBS: {
				insertOrUpdateById(db, uri, Tables.JOBS, values,
						"id_job");
				getContext().getContentResolver().notifyChange(uri, null, false);
				return ValvanexContract.Jobs.CONTENT_URI;
			}
			case OFFICES: {
				insertOrUpdateById(db, uri, Tables.OFFICES, values,
						"id_office");
				getContext().getContentResolver().notifyChange(uri, null, false);
				return ValvanexContract.Offices.CONTENT_URI;
			}
			case SOCIAL_MEDIA: {
				// social_media has no unique key except _id, so CONFLICT_IGNORE only skips a row
				// that supplies an existing _id; all other rows are added.
				db.insertWithOnConflict(Tables.SOCIAL_MEDIA, null, values,
						SQLiteDatabase.CONFLICT_IGNORE);
				getContext().getContentResolver().notifyChange(uri, null, false);
				return ValvanexContract.SocialMedia.CONTENT_URI;
			}
			case EVENTS: {
				// A row with an existing event_id is deleted and the new one inserted, so unless
				// _id is supplied the event gets a new _id.
				db.insertWithOnConflict(Tables.EVENTS, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
				getContext().getContentResolver().notifyChange(uri, null, false);
				return ValvanexContract.Events.CONTENT_URI;
			}
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Perform an {@link SQLiteDatabase#insertOrThrow}, falling back to an
	 * {@link #update} of the row whose id column matches the incoming values
	 * when the insert violates a constraint.
	 *
	 * @throws SQLException
	 *             if the insert fails and no existing row could be updated.
	 */
	private void insertOrUpdateById(SQLiteDatabase db, Uri uri, String tableName,
			ContentValues values, String idColumn) throws SQLException {
		// Try to insert the row first
		try {
			// For calls, the table's ON CONFLICT REPLACE on hash means a repeated hash is replaced
			// here and never reaches the catch.
			db.insertOrThrow(tableName, null, values);
		} catch (SQLiteConstraintException e) {
			// Row already exists, update it instead; bail if nothing was updated
			int nrRows = update(uri, values, idColumn + "=?",
					new String[] { values.getAsString(idColumn) });
			// Zero rows means no row carries that id, for example when the clash was on _id
			// instead, so the original constraint exception is rethrown.
			if (nrRows == 0) {
				throw e;
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		SelectionBuilder builder = buildSimpleSelection(uri);
		int retVal = builder.where(selection, selectionArgs).update(db, values);
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null, false);
		return retVal;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");
		// Only an exact match with the base URI wipes the database. Any other URI must resolve
		// through the matcher, or buildSimpleSelection throws.
		if (ValvanexContract.BASE_CONTENT_URI.equals(uri)) {
			// Handle whole database deletes
			deleteDatabase();
			getContext().getContentResolver().notifyChange(uri, null, false);
			// The count is fixed at 1 here, because the number of rows removed with the file is
			// not counted.
			return 1;
		} else {
			// Handle deleting the rows matching the uri and selection.
			final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			SelectionBuilder builder = buildSimpleSelection(uri);
			int retVal = builder.where(selection, selectionArgs).delete(db);
			getContext().getContentResolver().notifyChange(uri, null, false);
			return retVal;
		}
	}

	/**
	 * Apply the given set of {@link ContentProviderOperation}, executing inside
	 * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
	 * any single one fails.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Each operation's apply calls back into insert, update or delete, which get the writable
		// database from this same helper, so their writes join this transaction.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// results is passed in so an operation can use back-references to values from
				// earlier results, such as the URI an earlier insert returned.
				results[i] = operations.get(i).apply(this, results, i);
			}
			// This is reached only if no operation threw. Observers have already been notified per
			// operation, before this commit.
			db.setTransactionSuccessful();
			return results;
		} finally {
			// This commits if the transaction was marked successful; otherwise it rolls back every
			// operation applied in this batch.
			db.endTransaction();
		}
	}

	/**
	 * Build a simple {@link SelectionBuilder} to match the requested
	 * {@link Uri}. This is usually enough to support {@link #insert},
	 * {@link #update}, and {@link #delete} operations.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		// Collection codes select a whole table. Item codes also add an equality filter on that
		// table's unique key, with the value read from the URI by the contract's helpers.
		switch (match) {
			case CONTENTS: {
				return builder.table(Tables.CONTENTS);
			}
			case CONTENTS_ID: {
				final String id = ValvanexContract.Contents.getId(uri);
				return builder.table(Tables.CONTENTS).where("id_content=?", id);
			}
			case CALLS: {
				return builder.table(Tables.CALLS);
			}
			case CALLS_HASH: {
				final String hash = ValvanexContract.Calls.getHash(uri);
				return builder.table(Tables.CALLS).where("hash=?", hash);
			}
			case CATEGORIES: {
				return builder.table(Tables.CATEGORIES);
			}
			case CATEGORIES_ID: {
				final String id = ValvanexContract.Categories.getId(uri);
				return builder.table(Tables.CATEGORIES).where("id_category=?", id);
			}
			case JOBS: {
				return builder.table(Tables.JOBS);
			}
			case JOBS_ID: {
				final String id = ValvanexContract.Categories.getId(uri);
				return builder.table(Tables.JOBS).where("id_job=?", id);
			}
			case OFFICES: {
				return builder.table(Tables.OFFICES);
			}
			case OFFICES_ID: {
				final String id = ValvanexContract.Categories.getId(uri);
				return builder.table(Tables.OFFICES).where("id_office=?", id);
			}
			case SOCIAL_MEDIA: {
				return builder.table(Tables.SOCIAL_MEDIA);
			}
			case EVENTS: {
				return builder.table(Tables.EVENTS);
			}
			case EVENT_ID: {
				final String id = ValvanexContract.Events.getId(uri);
				return builder.table(Tables.EVENTS).where("event_id=?", id);
			}
			// This case is reached for NO_MATCH, which includes the base URI; delete handles the
			// base URI before calling here.
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}
}
