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

/**
 * Data adapter used with media fragments.
 * <p>
 */
public class MediaAdapter extends CursorAdapter {

    /**
     * Cursor adapter for media items; columns are read by index, so the query's projection order
     * must match these indices.
     */
    private LayoutInflater mInflater;    //infl.
    private int mContentType;    //id of current content type (list or grid)
    private int mMaxRows;
    private SimpleDateFormat mSdf;
    private String mCategory;
    /**
     * Position of the item shown with a download spinner, or -1 for none.
     */
    private int mDownloadPosition = -1;
    private boolean mIsInLib;

    public static class ViewHolder {
        TextView headline, date;
        NetworkImageView thumb;
        View newFlag;
        ProgressBar dwdProgress;  //spinner
    }

    public MediaAdapter(Context context, int contentType, int maxRows, String category, boolean isInLib) {
        // Starts without a cursor and without auto-requery; a cursor must be swapped in before
        // rows appear.
        super(context, null, false);

        mInflater = LayoutInflater.from(context);
        mContentType = contentType;
        mMaxRows = maxRows;
        mSdf = new SimpleDateFormat("HH:mm MMMMM dd, yyyy", Locale.US);
        mCategory = category;
        mIsInLib = isInLib;
    }

    @Override
    public Object getItem(int position) {
        // Returns column 1 as a string, or null when the position is out of range.
        return getCursor().moveToPosition(position) ? getCursor().getString(1) : null;
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        boolean showFlag = false;
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            if (mContentType == 1) { //list
                holder.headline.setText(c.getString(3));
                holder.headline.requestLayout();
            } else {
                // Only video items have a thumbnail URL; other categories show the podcast
                // placeholder image.
                if (mCategory.equals("media_video")) {
                    ImageUtils.load(holder.thumb, c.getString(5));
                } else {
                    ImageUtils.load(holder.thumb, "http://www.fallback.random", R.drawable.podcast_thumb_image, R.drawable.podcast_thumb_image);
                }
                holder.headline.setText(c.getString(3));
                // Column 9 is read as epoch milliseconds here and in the new-flag check.
                holder.date.setText(mSdf.format(new Date(c.getLong(9))));
            }
            // unread items published within the last week are flagged as new
            showFlag = c.getInt(13) == 0 &&
                    System.currentTimeMillis() - c.getLong(9) < 604800000L;
            holder.newFlag.setVisibility(showFlag ? View.VISIBLE : View.GONE);

            holder.dwdProgress.setVisibility(View.GONE);
            // The spinner is shown only on the row whose cursor position equals the downloading
            // position, since recycled views must be reset.
            if (mDownloadPosition == c.getPosition()) {
                holder.dwdProgress.setVisibility(View.VISIBLE);
            } else {
                holder.dwdProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        View v;
        ViewHolder holder = new ViewHolder();
        if (mContentType == 1) { //list
            v = mInflater.inflate(R.layout.item_grid_list, parent, false);
            holder.headline = (TextView) v.findViewById(R.id.text_title);
            holder.newFlag = v.findViewById(R.id.text_new);
        } else {
            if (mIsInLib) {
                v = mInflater.inflate(R.layout.item_grid_grid_lib_items, parent, false);
            } else {
                v = mInflater.inflate(R.layout.item_grid_grid_media_video, parent, false);
            }
            holder.thumb = (NetworkImageView) v.findViewById(R.id.thumb);
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.headline = (TextView) v.findViewById(R.id.headline);
            holder.newFlag = v.findViewById(R.id.new_flag);
        }

        holder.dwdProgress = (ProgressBar) v.findViewById(R.id.progress_download);
        v.setTag(holder);
        return v;
    }

    /**
     * Set new content type and refresh UI.
     *
     * @param contentType (1 for list, 2 for grid)
     */
    public void setContentType(int contentType) {
        // Values other than 1 or 2 are ignored; getItemViewType keeps recycled views of the old
        // type from being bound as the new one.
        if (contentType == UserUtils.TYPE_GRID || contentType == 1) {
            mContentType = contentType;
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

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        this.mCategory = category;
    }

    public int getMaxRows() {
        return mMaxRows;
    }

    public void setMaxRows(final int maxRows) {
        this.mMaxRows = maxRows;
    }

    /**
     * Set the position of the item that is downloading.
     *
     * @param pos (-1 for no item dwd, position of item otherwise)
     */
    public void setPositionDownloadingItem(int pos) {
        mDownloadPosition = pos;
    }
}
