/*
 * Binds rows of a content cursor to grid cells in one of two layouts: a title-only list row for
 * content type 1 and a thumbnail-with-headline cell for any other type. The adapter is built
 * without a cursor, so one must be supplied before it has rows; newView inflates by the current
 * type and bindView fills the cell from fixed column positions. A single download position marks
 * the row that shows its progress bar, and setContentType switches layouts while getItemViewType
 * keeps views of the two layouts apart.
 */
package com.valvanex.android.ui.phone.fragments;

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

/**
 * Adaptador para Videos y Podcasts Fragment.
 *
 */
public class MediaAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    private int mContentType;
    private int mMaxRows;
    private String mCategory;

    private boolean mIsInLib;

    /**
     * Cursor position of the row showing a download bar; -1 matches no row, since bound rows have
     * positions of 0 or more.
     */
    private int mDownloadPosition = -1;

    public MediaAdapter(Context context, int contentType, int maxRows, String category, boolean isInMyLibrary) {
        // Starts with no cursor and without automatic requery.
        super(context, null, false);

        mInflater = LayoutInflater.from(context);
        mContentType = contentType;
        mMaxRows = maxRows;
        mCategory = category;

        mIsInLib = isInMyLibrary;
    }

    @Override
    public Object getItem(int position) {

        String contentId = null;
        Cursor cursor = getCursor();
        // Returns the content id from column 1, or null when position lies outside the cursor.
        if (cursor.moveToPosition(position)) {
            contentId = cursor.getString(1);
        }
        return contentId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {

            // List rows show only the title from column 3; grid cells load a thumbnail as well.
            if (mContentType == 1) {
                holder.headline.setText(cursor.getString(3));
                holder.headline.requestLayout();
            } else {

                // Only the "media_video" category takes its image URL from column 5; every other
                // category shows the podcast placeholder drawable.
                if (mCategory.equals("media_video")) {
                    ImageUtils.load(holder.thumb, cursor.getString(5));
                } else {
                    ImageUtils.load(holder.thumb, "http://www.fallback.random",
                            R.drawable.podcast_thumb_image, R.drawable.podcast_thumb_image);
                }
                holder.headline.setText(cursor.getString(3));
            }

            //Aplicar los estados del item: nuevo durante una semana
            boolean isNew = (cursor.getInt(13) == 0
                    && System.currentTimeMillis() - cursor.getLong(9) < 604800000L);
            // Example: column 13 equal to 0 with a column-9 time three days old gives isNew true;
            // eight days old, or a non-zero column 13, gives false.
            holder.newFlag.setVisibility(isNew ? View.VISIBLE : View.GONE);

            //Aplicar estado de download
            holder.dwdProgress.setVisibility(View.GONE);

            // Downloads
            if (mDownloadPosition == cursor.getPosition()) {
                holder.dwdProgress.setVisibility(View.VISIBLE);
            } else {
                holder.dwdProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View view;

        // The layout depends on the content type when the view is created; getItemViewType keeps
        // rows of the other layout from being reused after setContentType.
        if (mContentType == 1) {
            view = mInflater.inflate(R.layout.item_grid_list, parent, false);
            holder.headline = (TextView) view.findViewById(R.id.text_title);
            holder.newFlag = view.findViewById(R.id.text_new);
        } else {

            view = mInflater.inflate(R.layout.item_grid_grid_media_video_phone, parent, false);

            holder.thumb = (NetworkImageView) view.findViewById(R.id.thumb);
            holder.headline = (TextView) view.findViewById(R.id.headline);
            holder.newFlag = view.findViewById(R.id.new_flag);
        }

        holder.dwdProgress = (ProgressBar) view.findViewById(R.id.progress_download);

        view.setTag(holder);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, matching the two values getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mContentType == 1 ? 0 : 1;
    }

    public void setContentType(int pContentType) {
        // Other values are ignored; notifyDataSetChanged rebinds the visible rows, which then get
        // the layout of the new type.
        if (pContentType == UserUtils.TYPE_GRID || pContentType == 1) {
            mContentType = pContentType;
            notifyDataSetChanged();
        }
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public int getMaxRows() {
        return mMaxRows;
    }

    public void setMaxRows(int pMaxRows) {
        mMaxRows = pMaxRows;
    }

    public static class ViewHolder {
        NetworkImageView thumb;
        TextView headline;
        View newFlag;

        ProgressBar dwdProgress;
    }

    public void setPositionDownloadingItem(int position) {
        mDownloadPosition = position;
    }
}
