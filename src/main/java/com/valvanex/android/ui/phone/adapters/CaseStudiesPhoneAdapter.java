/*
 * Turns a cursor of case-study categories into an in-memory JSONArray and serves it through two
 * views: an expandable list adapter and a grid adapter. For each category row, generateContent
 * queries the contents provider for items whose tags contain the left category, the top category
 * and the category name. It records each item's title, id, thumb and a "new" flag, and builds an
 * HTML bullet summary. Both adapters are created lazily and read the same mContent. changeCursor
 * rebuilds that content and notifies only the adapter that matches the current content type. The
 * left and top categories are read during that rebuild, so they must be set before changeCursor
 * runs.
 */
package com.valvanex.android.ui.phone.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class CaseStudiesPhoneAdapter {
	private LayoutInflater mLayoutInflater;
	private Cursor mCursor;
	private JSONArray mContent;
	private CaseStudiesExpandableListAdapter mListAdapter;
	private CaseStudiesGridAdapter mGridAdapter;
	private int mContentType;
	private StringBuilder mStringBuilder;
	private String mTopCategory;
	private String mLeftCategory;

	public CaseStudiesPhoneAdapter(Context context, int contentType,
			Cursor cursor) {
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mContentType = contentType;
		// The constructor immediately consumes the cursor, so the category setters have not run
		// yet at this point.
		changeCursor(cursor);
	}

	public void setContentType(int contentType) {
		this.mContentType = contentType;
		refreshData();
	}

	public CaseStudiesGridAdapter getGridAdapter() {
		if (mGridAdapter == null) {
			mGridAdapter = new CaseStudiesGridAdapter();
		}
		return mGridAdapter;
	}

	public CaseStudiesExpandableListAdapter getListAdapter() {
		if (mListAdapter == null) {
			mListAdapter = new CaseStudiesExpandableListAdapter();
		}
		return mListAdapter;
	}

	/**
	 * The passed cursor is read fully and then closed by generateContent when it has at least one
	 * row, so the caller must not reuse it.
	 */
	public void changeCursor(Cursor cursor) {
		this.mCursor = cursor;
		generateContent();
		refreshData();
	}

	// content type 2 is the grid view, 1 the list view
	private void refreshData() {
		// Only an adapter that already exists is notified; an adapter created later reads the
		// current mContent directly.
		if (mContentType == UserUtils.TYPE_GRID && mGridAdapter != null) {
			mGridAdapter.notifyDataSetChanged();
		} else if (mContentType == 1 && mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	private void generateContent() {
		// A fresh array is built on every call, replacing the previous content rather than
		// appending to it.
		mContent = new JSONArray();
		if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
			do {
				JSONObject category = new JSONObject();
				category.put("name", mCursor.getString(3));
				category.put("thumb", "");
				JSONArray contentHolder = new JSONArray();
				category.put("contents", contentHolder);
				// This runs one provider query per category row, using the category name in column
				// 3 as the third tag filter.
				Cursor categoryContents = getCategoryContent(mCursor
						.getString(3));
				boolean categoryContainsNewArticles = false;
				if (categoryContents != null) {
					if (categoryContents.moveToFirst()) {
						// A builder is created only for categories that have contents; it is set
						// back to null at the end, so empty categories get an empty summary.
						mStringBuilder = new StringBuilder();
						do {
							JSONObject content = new JSONObject();
							// new when not yet flagged and modified within the last week
							boolean articleIsNew = categoryContents
									.getInt(13) == 0
									&& System.currentTimeMillis()
											- categoryContents
													.getLong(9) < 604800000L ? true
									: false;
							// A category is flagged new as soon as any one of its items is new.
							if (!categoryContainsNewArticles
									&& articleIsNew) {
								categoryContainsNewArticles = true;
							}
							content.put("title", categoryContents.getString(3));
							content.put("id_content", categoryContents.getString(1));
							content.put("new_flag", articleIsNew);
							content.put("content_thumb", categoryContents.isNull(5) ? "" : categoryContents.getString(5));
							contentHolder.put(content);
							// Two items A and B yield "&#8226; A<br/>&#8226; B<br/>", which the
							// grid renders with Html.fromHtml.
							mStringBuilder.append("&#8226; "
									+ categoryContents.getString(3)
									+ "<br/>");
						} while (categoryContents.moveToNext());
					}
					categoryContents.close();
				}
				// The category thumb is taken from its first item, which is the lowest _id because
				// of the query's sort order. Otherwise "thumb" keeps the empty string set earlier,
				// and the grid then falls back to its default drawable.
				if (contentHolder.length() > 0) {
					category.put(
							"thumb",
							contentHolder.getJSONObject(0).getString("content_thumb"));
				} else {
					category.put("content_thumb", "");
				}
				category.put("new_flag", categoryContainsNewArticles);
				category.put("contents_compressed", mStringBuilder != null ? mStringBuilder.toString(): "");
				mStringBuilder = null;
				mContent.put(category);
			} while (mCursor.moveToNext());
			// The category cursor is closed here after all its rows are copied into mContent.
			mCursor.close();
		}
	}

	/**
	 * Each LIKE pattern wraps its value in '%', so each filter matches that text anywhere inside
	 * the tags column, and a row must match all three.
	 */
	private Cursor getCategoryContent(String contentCategory) {
		ContentResolver contentResolver = Utils.getContext().getContentResolver();
		String selection = "tags LIKE ? AND tags LIKE ? AND tags LIKE ?";
		String[] selectionArgs = { "%" + this.mLeftCategory + "%",
				'%' + this.mTopCategory + '%', '%' + contentCategory + '%' };
		return contentResolver.query(ValvanexContract.Contents.CONTENT_URI,
				QueryContents.PROJECTION, selection, selectionArgs,
				"contents._id ASC");
	}

	public class CaseStudiesExpandableListAdapter extends
			BaseExpandableListAdapter {
		/**
		 * Holds the {group, child} position whose download progress bar is shown; {-1, -1} matches
		 * no row.
		 */
		private int[] pos = new int[] { -1, -1 };

		/**
		 * The array is stored by reference and nothing is refreshed here, so the rows change only
		 * when the list redraws.
		 */
		public void setDownlPos(int[] pos) {
			this.pos = pos;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns the item's content id string, not its title.
			return mContent.getJSONObject(groupPosition).getJSONArray("contents")
					.getJSONObject(childPosition).getString("id_content");
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ItemViewHolder itemViewHolder;
			// A new row is inflated only when no recycled view is given; otherwise the holder is
			// taken from the recycled view's tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_list_case_studies, null);
				itemViewHolder = new ItemViewHolder();
				itemViewHolder.title = (TextView) convertView
						.findViewById(R.id.item_list_case_studies_title);
				itemViewHolder.container = convertView
						.findViewById(R.id.item_list_case_studies_container);
				itemViewHolder.newFlag = (TextView) convertView
						.findViewById(R.id.item_list_case_studies_new_flag);
				itemViewHolder.dwdProgress = (ProgressBar) convertView
						.findViewById(R.id.progress_download);
				convertView.setTag(itemViewHolder);
			} else {
				itemViewHolder = (ItemViewHolder) convertView.getTag();
			}
			itemViewHolder.title.setText(mContent.getJSONObject(groupPosition)
					.getJSONArray("contents").getJSONObject(childPosition)
					.getString("title"));
			itemViewHolder.newFlag.setVisibility(mContent
					.getJSONObject(groupPosition).getJSONArray("contents")
					.getJSONObject(childPosition).getBoolean("new_flag") ? View.VISIBLE
					: View.GONE);
			// The progress bar shows only on the row whose group and child both match pos, and is
			// hidden on every other row.
			if (pos[0] == groupPosition && pos[1] == childPosition) {
				itemViewHolder.dwdProgress.setVisibility(View.VISIBLE);
			} else {
				itemViewHolder.dwdProgress.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mContent.getJSONObject(groupPosition).getJSONArray("contents")
					.length();
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mContent.getJSONObject(groupPosition).getString("name");
		}

		@Override
		public int getGroupCount() {
			return mContent.length();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder viewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_list_case_studies_group, null);
				viewHolder = new GroupViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.item_list_case_studies_group_title);
				viewHolder.state = (ImageView) convertView
						.findViewById(R.id.item_list_case_studies_group_state);
				viewHolder.container = convertView
						.findViewById(R.id.item_list_case_studies_group_container);
				viewHolder.newFlag = (TextView) convertView
						.findViewById(R.id.item_list_case_studies_group_new_flag);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GroupViewHolder) convertView.getTag();
			}
			int contentsCount = mContent.getJSONObject(groupPosition)
					.getJSONArray("contents").length();
			// The group title gets its item count appended, so a category with 3 items reads "Name
			// (3)".
			viewHolder.title.setText(mContent.getJSONObject(groupPosition)
					.getString("name")
					+ " (" + contentsCount + ")");
			// The arrow drawable reflects the isExpanded state that the list passes in each time.
			viewHolder.state.setImageDrawable(Utils.getContext().getResources()
					.getDrawable(
							isExpanded ? R.drawable.cs_list_arrow_opened
									: R.drawable.cs_list_arrow_closed));
			viewHolder.newFlag
					.setVisibility(mContent.getJSONObject(groupPosition)
							.getBoolean("new_flag") ? View.VISIBLE : View.GONE);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		class GroupViewHolder {
			TextView title;
			ImageView state;
			View container;
			TextView newFlag;
		}

		class ItemViewHolder {
			TextView title;
			TextView newFlag;
			View container;
			ProgressBar dwdProgress;
		}

	}

	/**
	 * Shows one grid cell per category from the same mContent as the list adapter.
	 */
	public class CaseStudiesGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mContent.length();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public String getItem(int position) {
			// Returns the category name at that position.
			return mContent != null && mContent.getJSONObject(position)!=null ? mContent.getJSONObject(position).getString("name")
					: null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				// A new cell is inflated only when mContentType is TYPE_GRID.
				switch (mContentType) {
				case 1:
					break;
				case UserUtils.TYPE_GRID:
					convertView = mLayoutInflater.inflate(R.layout.item_grid_case_studies_phone, null);
					viewHolder = new ViewHolder();
					viewHolder.description = (TextView) convertView
							.findViewById(R.id.item_grid_case_studies_description_tv);
					viewHolder.newFlag = (ImageView) convertView
							.findViewById(R.id.item_grid_case_studies_new_iv);
					viewHolder.thumb = (NetworkImageView) convertView
							.findViewById(R.id.item_grid_case_studies_thumb_iv);
					viewHolder.title = (TextView) convertView
							.findViewById(R.id.item_grid_case_studies_title_tv);
					convertView.setTag(viewHolder);
					break;
				}
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if(mContent != null && mContent.getJSONObject(position)!=null){
				// The description shows the HTML bullet list of the category's item titles built
				// in generateContent.
				viewHolder.description.setText(Html.fromHtml(mContent
						.getJSONObject(position).getString("contents_compressed")));
				viewHolder.title.setText(mContent.getJSONObject(position)
						.getString("name"));
				viewHolder.newFlag
						.setVisibility(mContent.getJSONObject(position).getBoolean(
								"new_flag") ? View.VISIBLE : View.GONE);
				// A non-empty thumb is loaded from its URL; otherwise the default thumb drawable
				// resource is passed twice to ImageUtils.load.
				if (mContent.getJSONObject(position).getString("thumb").length() > 0) {
					ImageUtils.load(viewHolder.thumb, mContent.getJSONObject(position)
							.getString("thumb"));
				} else {
					ImageUtils.load(viewHolder.thumb, null,
							"http://www.www.www",
							R.drawable.valvanex_thumb_def_bw,
							R.drawable.valvanex_thumb_def_bw);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView title;
			TextView description;
			NetworkImageView thumb;
			ImageView newFlag;
		}
	}

	public String getmTopCategory() {
		return mTopCategory;
	}

	/**
	 * The top category is read only by getCategoryContent, so a new value takes effect on the next
	 * changeCursor.
	 */
	public void setmTopCategory(String mTopCategory) {
		this.mTopCategory = mTopCategory;
	}

	public String getmLeftCategory() {
		return mLeftCategory;
	}

	/**
	 * The left category is used like the top one, as the first tag filter of the next rebuild.
	 */
	public void setmLeftCategory(String mLeftCategory) {
		this.mLeftCategory = mLeftCategory;
	}

}
