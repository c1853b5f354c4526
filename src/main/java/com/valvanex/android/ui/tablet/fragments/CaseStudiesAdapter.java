/*
 * Turns a cursor of category rows into an in-memory JSON tree of groups. Each group lists the
 * contents tagged with that category and with the current top and left categories. Two adapters, a
 * grid and an expandable list, are created lazily and both read that one shared tree, mContent.
 * The categories must be set with setmTopCategory and setmLeftCategory before changeCursor is
 * called, because generateContent leaves the tree empty while either is null and the setters do
 * not rebuild it. changeCursor rebuilds the tree and then notifies only the adapter that matches
 * the current content type.
 */
package com.valvanex.android.ui.tablet.fragments;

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

public class CaseStudiesAdapter {
    private Cursor mCursor;
    private LayoutInflater mLayoutInflater;
    private CaseStudiesGridAdapter mGridAdapter;
    private CaseStudiesExpandableListAdapter mListAdapter;
    /**
     * One JSON object per category row, with the keys name, thumb, contents (children with title,
     * id_content, new_flag and content_thumb), new_flag and contents_compressed. It is never null
     * after construction, because the constructor's changeCursor call always assigns it.
     */
    private JSONArray mContent;
    /**
     * Compared with UserUtils.TYPE_GRID and with 1 in refreshData to choose which adapter to
     * notify.
     */
    private int mContentType;
    /**
     * Scratch buffer for one group's bullet list. It is created only for a group that has contents
     * and is cleared to null after each group.
     */
    private StringBuilder mStringBuilder;
    private String mTopCategory;
    private String mLeftCategory;

    /**
     * The cursor is read at once and left open: it belongs to the caller (the fragment's loader).
     */
    public CaseStudiesAdapter(Context context, int contentType, Cursor cursor) {
        mLayoutInflater = LayoutInflater.from(context);
        mContentType = contentType;
        // Neither category is set yet at this point, so the cursor given here yields an empty
        // tree; call changeCursor again once both categories are set.
        changeCursor(cursor);
    }

    public void setContentType(int contentType) {
        mContentType = contentType;
        // Only notifies, without rebuilding, since the tree does not depend on the content type.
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

    public void changeCursor(Cursor cursor) {
        mCursor = cursor;
        // The tree is rebuilt before notifying, so the adapters redraw from the new rows.
        generateContent();
        refreshData();
    }

    private void refreshData() {
        // An adapter that has not been created yet is skipped, since it reads mContent fresh when
        // it is first attached.
        if (mContentType == UserUtils.TYPE_GRID && mGridAdapter != null) {
            mGridAdapter.notifyDataSetChanged();
        } else if (mContentType == 1 && mListAdapter != null){
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds mContent from scratch, with one group per category row. A null, closed or empty
     * cursor leaves an empty array, and so does a cursor given before mTopCategory and
     * mLeftCategory are set, because each row runs a tag query with them.
     */
    private void generateContent() {
        mContent = new JSONArray();
        if (mCursor == null || mCursor.isClosed() || mTopCategory == null || mLeftCategory == null || !mCursor.moveToFirst()) {
        } else {
            do {
                Cursor cnt = null;
                JSONObject jsonObject = new JSONObject();
                // Column 3 of the category row is its name. It labels the group and is also the
                // third tag searched for.
                jsonObject.put("name", mCursor.getString(3));
                jsonObject.put("thumb", "");
                JSONArray jsonArray = new JSONArray();
                jsonObject.put("contents", jsonArray);
                cnt = getCategoryContent(mCursor.getString(3));
                // Set once any child is new, so the group shows the new marker if at least one of
                // its contents does.
                boolean flag = false;
                if (cnt == null) {
                } else {
                    if (cnt.moveToFirst()) {
                        mStringBuilder = new StringBuilder();
                        do {
                            JSONObject jObj = new JSONObject();
                            // An article counts as new if it is not yet flagged and is younger than one week
                            boolean newFlag = (cnt.getInt(13) == 0) && (System.currentTimeMillis() - cnt.getLong(9)) < (7 * 24 * 60 * 60 * 1000);
                            // Example: a row whose column 9 is three days old gives 259,200,000
                            // ms, below the week of 604,800,000 ms, so it is new if column 13 is
                            // 0. The week fits in an int, so the product does not overflow.
                            if (!flag && newFlag) {
                                flag = true;
                            }
                            jObj.put("title", cnt.getString(3));
                            jObj.put("id_content", cnt.getString(1));
                            jObj.put("new_flag", newFlag);
                            // A null thumbnail column becomes an empty string, which the grid
                            // treats as having no thumbnail.
                            jObj.put("content_thumb", cnt.isNull(5) ? "" : cnt.getString(5));
                            jsonArray.put(jObj);
                            // Each title becomes one HTML bullet line, which Html.fromHtml renders
                            // later in the grid description.
                            mStringBuilder.append("&#8226; " + cnt.getString(3) + "<br/>");
                        } while (cnt.moveToNext());
                    }
                    // Each tag cursor is closed here once it has been read, while the category
                    // cursor stays open.
                    cnt.close();
                }
                // The group's thumb is its first content's thumbnail; with no contents it stays
                // the empty string put earlier.
                if (jsonArray.length() > 0) {
                    jsonObject.put("thumb", jsonArray.getJSONObject(0).getString("content_thumb"));
                } else {
                    jsonObject.put("content_thumb", "");
                }
                jsonObject.put("new_flag", flag);
                jsonObject.put("contents_compressed", mStringBuilder != null ? mStringBuilder.toString() : "");
                // Cleared so that a following group with no contents gets an empty description
                // rather than this group's list.
                mStringBuilder = null;
                mContent.put(jsonObject);
            } while (mCursor.moveToNext());
        }
    }

    class CaseStudiesExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Group and child position of the row that shows the download progress bar; the default
         * {-1, -1} matches no row.
         */
        private int[] pos = {-1, -1};

        public void setDownloadPos(int p[]){
            // Keeps the caller's array itself and does not notify, so the bar moves only when the
            // list rebinds its rows.
            pos = p;
        }
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the content's id string, not its JSON object.
            return mContent.getJSONObject(groupPosition).getJSONArray("contents").getJSONObject(childPosition).getString("id_content");
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child, group and combined ids are all 0.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            if (convertView == null) {
                // A new row's views are looked up once and kept in its tag; a reused row takes
                // them back from the tag.
                convertView = mLayoutInflater.inflate(R.layout.item_list_case_studies, null);
                holder = new ItemViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_list_case_studies_title);
                holder.container = convertView.findViewById(R.id.item_list_case_studies_container);
                holder.newFlag = (TextView) convertView.findViewById(R.id.item_list_case_studies_new_flag);
                holder.dwdProgress = (ProgressBar) convertView.findViewById(R.id.progress_download);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.title.setText(mContent.getJSONObject(groupPosition).getJSONArray("contents").getJSONObject(childPosition).getString("title"));
           holder.newFlag.setVisibility(mContent.getJSONObject(groupPosition).getJSONArray("contents").getJSONObject(childPosition).getBoolean("new_flag") ? View.VISIBLE : View.GONE);
            // Only the row matching both positions in pos shows the bar. Every other row hides it,
            // which also resets recycled rows.
            if (pos[0] == groupPosition && pos[1] == childPosition) {
                holder.dwdProgress.setVisibility(View.VISIBLE);
            } else {
                holder.dwdProgress.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mContent.getJSONObject(groupPosition).getJSONArray("contents").length();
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_list_case_studies_group, null);
                holder = new GroupViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_list_case_studies_group_title);
                holder.state = (ImageView) convertView.findViewById(R.id.item_list_case_studies_group_state);
                holder.container = convertView.findViewById(R.id.item_list_case_studies_group_container);
                holder.newFlag = (TextView) convertView.findViewById(R.id.item_list_case_studies_group_new_flag);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            // Example: a group named Valves with three contents is titled Valves (3).
            int count = mContent.getJSONObject(groupPosition).getJSONArray("contents").length();

            holder.title.setText(mContent.getJSONObject(groupPosition).getString("name") + " ("+count+")");
            // The arrow drawable follows isExpanded, so it flips each time the group is opened or
            // closed.
            holder.state.setImageDrawable(Utils.getContext().getResources().getDrawable(
                    isExpanded ? R.drawable.cs_list_arrow_opened : R.drawable.cs_list_arrow_closed));
            holder.newFlag.setVisibility(mContent.getJSONObject(groupPosition).getBoolean("new_flag") ? View.VISIBLE : View.GONE);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            // Always false, even when mContent has no groups.
            return false;
        }

        class GroupViewHolder {
            TextView title;
            ImageView state;
            View container;
            TextView newFlag;
        }

        class ItemViewHolder {
            TextView title;
            View container;
            TextView newFlag;
            ProgressBar dwdProgress;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    class CaseStudiesGridAdapter extends BaseAdapter {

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
            // Reads the group name; mContent is never null after construction.
            return mContent != null && mContent.getJSONObject(position) != null ? mContent.getJSONObject(position).getString("name") : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // The grid adapter builds the grid row and its holder whatever the content type.
                switch (mContentType) {
                    default:
                        convertView = mLayoutInflater.inflate(R.layout.item_grid_case_studies, null);
                        holder = new ViewHolder();
                        holder.description = (TextView) convertView.findViewById(R.id.item_grid_case_studies_description_tv);
                        holder.newFlag = (ImageView) convertView.findViewById(R.id.item_grid_case_studies_new_iv);
                        holder.thumb = (NetworkImageView) convertView.findViewById(R.id.item_grid_case_studies_thumb_iv);
                        holder.title = (TextView) convertView.findViewById(R.id.item_grid_case_studies_title_tv);
                        convertView.setTag(holder);
                        break;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Renders the bullet list built in generateContent, one line per content title.
            holder.description.setText(Html.fromHtml(mContent.getJSONObject(position).getString("contents_compressed")));
            holder.title.setText(mContent.getJSONObject(position).getString("name"));
            holder.newFlag.setVisibility(mContent.getJSONObject(position).getBoolean("new_flag") ? View.VISIBLE : View.GONE);
            // The thumb is empty for a group without contents or with a first content that has no
            // thumbnail, and then the default drawable resource is loaded instead.
            if (mContent.getJSONObject(position).getString("thumb").length() > 0) {
                ImageUtils.load(holder.thumb, mContent.getJSONObject(position).getString("thumb"));
            } else {
                ImageUtils.load(holder.thumb, null, "http://www.www.www", R.drawable.valvanex_thumb_def_bw, R.drawable.valvanex_thumb_def_bw);
            }
            return convertView;
        }

        class ViewHolder {
            TextView description;
            TextView title;
            ImageView newFlag;
            NetworkImageView thumb;
        }
    }

    // Contents tagged with the left category, the top category and the given category
    private Cursor getCategoryContent(String tagName) {
        // Example: left A, top B and tag C give the patterns %A%, %B% and %C%, each matched
        // anywhere in the tags text. Rows are ordered by contents._id ascending.
        return Utils.getContext().getContentResolver().query(ValvanexContract.Contents.CONTENT_URI, QueryContents.PROJECTION, "tags LIKE ? AND tags LIKE ? AND tags LIKE ?", new String[]{"%"+mLeftCategory+"%", "%"+mTopCategory+"%", "%"+tagName+"%"}, "contents._id ASC");
    }

    public String getmTopCategory() {
        return mTopCategory;
    }

    public void setmTopCategory(String mTopCategory) {
        // Does not rebuild the tree; changeCursor must follow for the new category to take effect.
        this.mTopCategory = mTopCategory;
    }

    public String getmLeftCategory() {
        return mLeftCategory;
    }

    public void setmLeftCategory(String mLeftCategory) {
        // Does not rebuild the tree; changeCursor must follow for the new category to take effect.
        this.mLeftCategory = mLeftCategory;
    }
}
