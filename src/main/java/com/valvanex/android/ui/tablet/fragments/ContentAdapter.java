/*
 * Binds a cursor of content items either to list rows or to grid cells, depending on mContentType.
 * newView inflates the layout for the current type and caches its views in a ViewHolder tag, and
 * bindView fills them from fixed cursor columns. setContentType switches the type and rebinds,
 * while getViewTypeCount and getItemViewType keep each recycled view matched to its layout.
 * setPositionDownloadingItem marks one cursor position whose progress bar is shown.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.UserUtils;

public class ContentAdapter extends CursorAdapter {

    private LayoutInflater mInflater;
    private int mContentType;

    /**
     * Starts with a null cursor and auto-requery off; a cursor is supplied later through the
     * CursorAdapter methods.
     */
    public ContentAdapter(Context context, int contentType, int contentNumber) {
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
        mContentType = contentType;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string in column 1 for the row, or null when the position lies outside the
        // cursor. The cursor must already be set when this is called.
        if (getCursor().moveToPosition(position)) {
            return getCursor().getString(1);
        } else {
            return null;
        }
    }

    /**
     * Column 13 is the visited flag and column 9 a millisecond timestamp. 604800000 is 7 × 24 ×
     * 3600 × 1000, one week, so an unvisited item added six days ago counts as new and one added
     * eight days ago does not. Column 15 equal to 1 marks a featured item.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // new = not visited and added within the last week
        boolean isNew = cursor.getInt(13) == 0
                && System.currentTimeMillis() - cursor.getLong(9)
                < 604800000L ? true : false;
        boolean isFeatured = cursor.getInt(15) == 1;

        ViewHolder holder = (ViewHolder) view.getTag();
        // A view without a ViewHolder tag is left untouched; newView sets the tag on every view it
        // creates.
        if (holder != null) {
            // Type 1 fills the list fields and any other type fills the grid fields; the holder's
            // other group of fields is null.
            if (mContentType == 1) {
                holder.listTitleTv.setText(cursor.getString(3));
                holder.listTitleTv.requestLayout();

                holder.listNewTv.setVisibility(isNew ? View.VISIBLE : View.GONE);
            } else {

                // Column 5 is the thumbnail URL loaded into the NetworkImageView; column 3 is the
                // title in both layouts.
                ImageUtils.load(holder.gridThumb, cursor.getString(5));
                holder.gridOverlayTitle.setText(cursor.getString(3));

                holder.gridNewIv.setVisibility(isNew ? View.VISIBLE : View.GONE);
                holder.gridFeaturedTv.setVisibility(isFeatured ? View.VISIBLE : View.GONE);
                holder.gridFeaturedIv.setVisibility(isFeatured ? View.VISIBLE : View.GONE);
            }

            holder.dwdProgress.setVisibility(View.GONE);
            // Only the row at mDownloadPosition shows its progress bar, and -1 matches no row.
            if (mDownloadPosition == cursor.getPosition()) {
                holder.dwdProgress.setVisibility(View.VISIBLE);

            } else {
                holder.dwdProgress.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Holds the views found at inflate time so bindView avoids findViewById; only the group for
     * the inflated layout is filled.
     */
    public static class ViewHolder {
        //list.
        TextView listNewTv;
        TextView listTitleTv;

        //grid.
        NetworkImageView gridThumb;
        ImageView gridNewIv;
        TextView gridOverlayTitle;
        ImageView gridFeaturedIv;
        TextView gridFeaturedTv;

        ProgressBar dwdProgress;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View v = null;

        // The layout depends on the type at inflate time. getItemViewType keeps rows inflated
        // before a setContentType change from being bound as the other type.
        if (mContentType == 1) {
            v = mInflater.inflate(R.layout.item_grid_list, parent, false);

            holder.listTitleTv = (TextView) v.findViewById(R.id.text_title);
            holder.listNewTv = (TextView) v.findViewById(R.id.text_new);
        } else {
            v = mInflater.inflate(R.layout.item_grid_grid, parent, false);

            holder.gridThumb = (NetworkImageView) v.findViewById(R.id.thumb);
            holder.gridNewIv = (ImageView) v.findViewById(R.id.image_new);
            holder.gridOverlayTitle = (TextView) v.findViewById(R.id.overlay_title);

            holder.gridFeaturedIv = (ImageView) v.findViewById(R.id.item_grid_featured_iv);
            holder.gridFeaturedTv = (TextView) v.findViewById(R.id.item_grid_featured_tv);
        }

        holder.dwdProgress = (ProgressBar) v.findViewById(R.id.progress_download);

        v.setTag(holder);
        return v;
    }

    /**
     * -1 means that no item is downloading.
     */
    private int mDownloadPosition = -1;

    public void setContentType(int contentType) {
        // Any type other than TYPE_GRID or 1 is ignored, and the current layout stays.
        if (contentType == UserUtils.TYPE_GRID || contentType == 1) {
            mContentType = contentType;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, list and grid, matching the two values getItemViewType returns.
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

    public void setPositionDownloadingItem(int pos) {
        // The adapter is not notified here, so the progress bar changes only when rows are next
        // bound, for example after notifyDataSetChanged.
        mDownloadPosition = pos;
    }
}
