/*
 * Collects where clauses and their positional arguments on one builder, wraps each clause in
 * parentheses and joins them with AND. The table must be set before query, update or delete, each
 * of which hands the combined selection and arguments to SQLiteDatabase. Running a statement does
 * not reset the builder, so every later call repeats all conditions gathered so far.
 */
package com.valvanex.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds one table's SQL selection from several where clauses, joined with AND, and runs the
 * query, update or delete with it.
 */
public class SelectionBuilder {
    private String mTable = null;
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = Lists.newArrayList();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    public SelectionBuilder where(String selection, String... selectionArgs) {
        // A null or empty clause adds nothing, and any arguments passed with it are dropped as
        // well.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding across the AND: where("a=? OR
        // b=?") then where("c=?") gives (a=? OR b=?) AND (c=?).
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // Arguments are appended in call order, so they must match the ? placeholders in the
            // same order across all clauses.
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    private String getSelection() {
        // With no clauses this is empty, and SQLiteDatabase then adds no WHERE, so the statement
        // covers every row of the table.
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
