package com.valvanex.android.ui.tablet.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Data adapter used with various sections (except for media).
 * <p>
 */
public class NewsAdapter extends CursorAdapter {

    /**
     * Cursor adapter for the non-media sections, in list (1), grid (2) or news list (3) form;
     * columns are read by index.
     */
    private LayoutInflater mInflater;    //infl.
    private int mContentType;    //id of current content type (list, grid or news list)
    private int mMaxRows;
    private int mDownloadPosition = -1;

    public static class ViewHolder {
        TextView titleTv;
        TextView newTv;
        NetworkImageView thumb;
        TextView gridOverlayTitle;
        ImageView newIv;
        ProgressBar dwdProgress;  //spinner
    }

    public NewsAdapter(Context context, int contentType, int maxRows) {
        super(context, null, false);

        mInflater = LayoutInflater.from(context);
        mContentType = contentType;
        mMaxRows = maxRows;
    }

    @Override
    public Object getItem(int position) {
        // Returns the cursor itself moved to the position, so callers must read it before the
        // cursor moves again.
        return getCursor() == null || !getCursor().moveToPosition(position) ? null : getCursor();
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        boolean showFlag = false;
        // Rows group mMaxRows consecutive items; mMaxRows must not be 0 or this division throws.
        int row = c.getPosition() / mMaxRows;
        // unread items published within the last week are flagged as new
        showFlag = c.getInt(13) == 0 &&
                System.currentTimeMillis() - c.getLong(9) < 604800000L;

        if (mContentType == 1 || mContentType == 3) { //list or news list
            // Alternates white and cream backgrounds per group of mMaxRows items.
            if (row % 2 == 0) {
                view.setBackgroundColor(Color.parseColor("#ffffff"));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.crem));
            }
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            if (mContentType == 1) { //list
                holder.titleTv.setText(c.getString(3));
                holder.titleTv.requestLayout();
                holder.newTv.setVisibility(showFlag ? View.VISIBLE : View.GONE);
            } else if (mContentType == 3) { //news list
                // Column 9 is updated_at in epoch milliseconds, as the other adapters read it.
                SimpleDateFormat output = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                holder.newTv.setText(output.format(new Date(c.getLong(9))));
                holder.titleTv.setText(c.getString(4));

                String url = c.getString(7);
                // Null or empty link shows the "off" link icon.
                holder.newIv.setImageResource(url == null || "".equals(url) ? R.drawable.news_link_off : R.drawable.news_link_on);
            } else {
                ImageUtils.load(holder.thumb, c.getString(5));
                holder.gridOverlayTitle.setText(c.getString(3));
                holder.newIv.setVisibility(showFlag ? View.VISIBLE : View.GONE);
            }

            // Some layouts may lack a progress view, so it is checked before use.
            if (holder.dwdProgress != null) {
                holder.dwdProgress.setVisibility(View.GONE);
                if (mDownloadPosition == c.getPosition()) {
                    holder.dwdProgress.setVisibility(View.VISIBLE);
                } else {
                    holder.dwdProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        View v;
        ViewHolder holder = new ViewHolder();
        if (mContentType == 1) { //list
            v = mInflater.inflate(R.layout.item_grid_list, parent, false);
            holder.titleTv = (TextView) v.findViewById(R.id.text_title);
            holder.newTv = (TextView) v.findViewById(R.id.text_new);
        } else if (mContentType == 3) { //news list
            v = mInflater.inflate(R.layout.item_grid_list_news, parent, false);
            holder.newTv = (TextView) v.findViewById(R.id.text_date);
            holder.titleTv = (TextView) v.findViewById(R.id.text_details);
            holder.newIv = (ImageView) v.findViewById(R.id.img_targetLink);
        } else {
            v = mInflater.inflate(R.layout.item_grid_grid, parent, false);
            holder.thumb = (NetworkImageView) v.findViewById(R.id.thumb);
            holder.newIv = (ImageView) v.findViewById(R.id.image_new);
            holder.gridOverlayTitle = (TextView) v.findViewById(R.id.overlay_title);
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
        // Type 3 cannot be selected here; it can only be set through the constructor.
        if (contentType == UserUtils.TYPE_GRID || contentType == 1) {  //do not support news at this
            mContentType = contentType;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * List (1), grid (2) and news list (3) rows come from different layouts, so a recycled row is
     * only reused for the type it was inflated for.
     */
    @Override
    public int getItemViewType(int position) {
        return mContentType == 1 ? 0 : mContentType == 3 ? 2 : 1;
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
