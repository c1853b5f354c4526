package com.valvanex.android.ui.phone.fragments;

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

/**
 * Cursor adapter that will be used and shared throughout the Fragments that we
 * will use to display the Contents on the My Library view. This adapter class
 * is a Cursor Adapter that handles the mode in order to display the view
 * correctly.
 * 
 */
public class ContentAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private int mContentType;
	private int mDownloadPosition = -1;

	public ContentAdapter(Context context, int contentType) {
		// Starts with no cursor and no auto-requery; a cursor must be given with changeCursor or
		// swapCursor.
		super(context, null, false);

		mInflater = LayoutInflater.from(context);
		mContentType = contentType;
	}

	@Override
	public Object getItem(int position) {
		// Returns the column 1 string of the row, or null for a bad position or no cursor.
		if (getCursor() != null && getCursor().moveToPosition(position)) {
			return getCursor().getString(1);
		}
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		boolean isContentNew = false;
		// Set "NEW" Label visible if content's modified date is less than 7 days
		// ago.
		if (cursor.getInt(13) == 0
				&& System.currentTimeMillis() - cursor.getLong(9) < 604800000L) {
			isContentNew = true;
		}

		boolean isContentFeatured = false;

		if (cursor.getInt(15) == 1) {
			isContentFeatured = true;
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		// getItemViewType keeps the rows of one mode from being reused for the other, so the
		// holder always has the current mode's views.
		if (holder != null) {
			if (mContentType == 1) {
				// Customize the List item.
				holder.listTitleTv.setText(cursor.getString(3));
				holder.listTitleTv.requestLayout();
				holder.listNewTv.setVisibility(isContentNew ? View.VISIBLE : View.GONE);
			} else {
				// Customize the Grid item holder.
				ImageUtils.load(holder.gridThumb, cursor.getString(5));
				holder.gridOverlayTitle.setText(cursor.getString(3));
				holder.gridNewIv.setVisibility(isContentNew ? View.VISIBLE : View.GONE);
				holder.gridFeaturedTv.setVisibility(isContentFeatured ? View.VISIBLE : View.GONE);
				holder.gridFeaturedIv.setVisibility(isContentFeatured ? View.VISIBLE : View.GONE);
			}
			holder.dwdProgress.setVisibility(View.GONE);
			// Only the row at mDownloadPosition shows progress; -1 matches no row.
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

		View v;
		if (mContentType == 1) {
			v = mInflater.inflate(R.layout.item_grid_list, parent, false);
			holder.listTitleTv = (TextView) v.findViewById(R.id.text_title);
			holder.listNewTv = (TextView) v.findViewById(R.id.text_new);
		} else {
			v = mInflater.inflate(R.layout.item_grid_library_phone, parent, false);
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

	@Override
	public int getViewTypeCount() {
		// One view type for list rows, one for grid cells.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mContentType == 1 ? 0 : 1;
	}

	public void setContentType(int contentType) {
		// Values other than 1 and 2 are ignored. Mode 1 inflates list rows, any other value grid
		// rows.
		if (contentType == UserUtils.TYPE_GRID || contentType == 1) {
			mContentType = contentType;
			notifyDataSetChanged();
		}
	}

	public void setPositionDownloadingItem(int position) {
		// Takes effect only when rows are next bound; this does not call notifyDataSetChanged.
		mDownloadPosition = position;
	}

	/*
	 * View holder pattern. It highly improve list and grid view performance
	 * when using this strategy.
	 */
	public static class ViewHolder {
		// List control views
		TextView listTitleTv;
		TextView listNewTv;

		// Grid control views
		NetworkImageView gridThumb;
		ImageView gridNewIv;
		TextView gridOverlayTitle;
		ImageView gridFeaturedIv;
		TextView gridFeaturedTv;
		// Common views
		ProgressBar dwdProgress;
	}
}
