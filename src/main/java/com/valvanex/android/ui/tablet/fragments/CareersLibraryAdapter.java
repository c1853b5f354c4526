/*
 * Binds careers rows from a Cursor into either a list row or a grid cell, chosen by mContentType:
 * 1 means list, and any other value means the grid layout with a thumbnail and a date. The adapter
 * starts with no cursor, so rows appear only after one is supplied. newView builds a ViewHolder
 * for each inflated view, and bindView fills it from fixed cursor columns: 4 is the headline and 8
 * is a time in milliseconds. A progress bar marks the one row whose position matches the value set
 * through setPositionDownloadingItem.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.UserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CareersLibraryAdapter extends CursorAdapter {

    public static class ViewHolder {
        NetworkImageView thumb;
        TextView date;
        TextView headline;
        View newFlag;
        ProgressBar dwdProgress;
    }

    private LayoutInflater mInflater;
    private int mContentType;
    private int mMaxRows;
    private SimpleDateFormat mSdf;
    /**
     * -1 matches no cursor position, so no progress bar shows until a position is set.
     */
    private int mDownloadPosition = -1;


    public CareersLibraryAdapter(Context context, int contentType, int maxRows) {
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
        mContentType = contentType;
        mMaxRows = maxRows;
        // Locale.US keeps month names in English whatever the device locale.
        mSdf = new SimpleDateFormat("MMMMM dd, yyyy", Locale.US);
    }


    @Override
    public Object getItem(int position) {
        // Returns column 1 of the row as a String, or null when the position lies outside the
        // cursor.
        return getCursor().moveToPosition(position) ? getCursor().getString(1) : null;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {

        ViewHolder holder = (ViewHolder) v.getTag();
        // Views without a holder were not built by newView and are left unchanged.
        if (holder != null) {

            // content type 1 is the list layout, otherwise the grid layout
            if (mContentType == 1) {
                holder.headline.setText(c.getString(4));
                holder.headline.requestLayout();
            } else {
                ImageUtils.load(holder.thumb, "http://www.fallback.random/", R.drawable.ml_career_icon, R.drawable.ml_career_icon);
                holder.headline.setText(c.getString(4));
                holder.date.setText(mSdf.format(new Date(c.getLong(8))));
            }

            holder.dwdProgress.setVisibility(View.GONE);
            if (mDownloadPosition == c.getPosition()) {
                holder.dwdProgress.setVisibility(View.VISIBLE);
            } else {
                holder.dwdProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View v;
        // This branch must match the one in bindView: a list holder has no thumb or date, so
        // binding grid fields onto it would call setText on a null date.
        if (mContentType == 1) {
            v = mInflater.inflate(R.layout.item_grid_list, parent, false);
            holder.headline = (TextView) v.findViewById(R.id.text_title);
            holder.newFlag = v.findViewById(R.id.text_new);
        } else {
            v = mInflater.inflate(R.layout.item_grid_grid_lib_items, parent, false);
            holder.thumb = (NetworkImageView) v.findViewById(R.id.thumb);
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.headline = (TextView) v.findViewById(R.id.headline);
            holder.newFlag = v.findViewById(R.id.new_flag);
        }
        holder.newFlag.setVisibility(View.GONE);
        holder.dwdProgress = (ProgressBar) v.findViewById(R.id.progress_download);
        v.setTag(holder);
        return v;
    }

    public void setContentType(int type) {
        // Only TYPE_GRID or 1 is accepted; any other value is ignored and triggers no refresh.
        if (type == UserUtils.TYPE_GRID
                || type == 1) {
            mContentType = type;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * List rows and grid cells come from different layouts, so a recycled row is only reused for
     * the type it was inflated for.
     */
    @Override
    public int getItemViewType(int position) {
        return mContentType == 1 ? 0 : 1;
    }

    public int getMaxRows() {
        return mMaxRows;
    }

    public void setMaxRows(int max) {
        mMaxRows = max;
    }

    public void setPositionDownloadingItem(int pos) {
        mDownloadPosition = pos;
    }
}
