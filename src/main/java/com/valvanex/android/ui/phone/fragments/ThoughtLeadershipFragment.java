/*
 * Shows, as a one- or two-column grid, the content rows in the "leadership" category whose tags
 * contain both the parent top category and this page's title, optionally narrowed by a title
 * search. The factory stores the title and top category in the arguments, and onCreate reads them
 * back. onViewCreated builds the adapter and restarts the single loader, and onLoadFinished hands
 * each new cursor to that adapter. A content observer on the categories URI, registered on attach
 * and removed on detach, forces a reload. A long press starts a drag that carries the item, and a
 * tap opens the activity's popup for that content id.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valvanex.android.R;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.ContentTypeProvider;
import com.valvanex.android.ui.phone.interfaces.DragAndDropReactor;
import com.valvanex.android.ui.phone.interfaces.SearchablePhone;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.UserUtils;

import java.security.InvalidParameterException;

public class ThoughtLeadershipFragment extends PhoneBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearchable, SearchablePhone, ITutorial {

    private static String LOGCAT_TAG =  LogUtils.makeLogTag(ThoughtLeadershipFragment.class);

    /**
     * Loader id, which onCreateLoader and onLoadFinished both check.
     */
    private static final int LOADER_CONTENT = 3;

    private GridView gridView;
    private ContentAdapter contentAdapter;
    /**
     * Title search text; onCreateLoader refreshes it from SearchReceiver.currentQuery each time it
     * builds the query.
     */
    private String mSearchFilter = null;
    /**
     * Matched exactly against the content_category column.
     */
    private static String CATEGORY = "leadership";

    private String topCategory;


    /**
     * Used when the framework re-creates the fragment; onCreate then restores title and top
     * category from the arguments.
     */
    public ThoughtLeadershipFragment(){}

    /**
     * Only the factory calls this. Title and top category also go into the arguments, which a
     * fragment re-created through the no-arg constructor reads back in onCreate.
     */
    private ThoughtLeadershipFragment(String title,  String topCategory){

        this.topCategory = topCategory;
        this.title = title;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("topCategory", topCategory);
        setArguments(args);

    }

    public String getTopCategory() {
        return topCategory;
    }


    public String getTitle() {
        return title;
    }



    /**
     * Callers should use this factory so that the arguments bundle is always filled.
     */
    public static ThoughtLeadershipFragment getThoughtLeadershipFragment(String title, String topCategory){

        return new ThoughtLeadershipFragment( title, topCategory);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on the arguments bundle the private constructor set.
        title = getArguments().getString("title");
        topCategory = getArguments().getString("topCategory");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_swipe_container, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView = (GridView) view.findViewById(R.id.contentGridViewPhone);

        // The same type value sets the column count and is passed to the adapter, so the cell
        // layout matches the column count.
        int type = UserUtils.getContentType();

        // type 1 is the list layout, anything else is shown as a grid
        if(type == 1) {
            gridView.setNumColumns(1);
        } else  {
            gridView.setNumColumns(2);
        }

        contentAdapter = new ContentAdapter(getActivity(), type);
        gridView.setAdapter(contentAdapter);

        // restartLoader discards any earlier loader with this id, so every new view runs a fresh
        // query.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);

        gridView.setOnItemLongClickListener(mContentLongItemClickListener);
        gridView.setOnItemClickListener(mContentItemClickListener);
        isFragmentViewCreated = true;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isFragmentViewCreated = true;
        // notifyForDescendants is true, so changes to any URI under the categories URI also reach
        // mObserver.
        activity.getContentResolver().registerContentObserver(ValvanexContract.Categories.CONTENT_URI, true, mObserver);
        Log.i(LOGCAT_TAG , "ATTACHED");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Paired with the registration in onAttach, so the observer lives only while the fragment
        // is attached.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        Log.i(LOGCAT_TAG , "DETACHED");
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentViewCreated =  true;
        Log.d(LOGCAT_TAG, "onResume");
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both switch items lead to updateView, which reads the new mode from the activity;
        // returning false leaves the event unconsumed.
        if(item.getItemId() == R.id.action_switch_view_grid || item.getItemId() == R.id.action_switch_view_list) {
            updateView();
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        switch(id) {
            case LOADER_CONTENT:
                // If either value is missing, no loader is built.
                if(getTopCategory() == null || title == null) {
                    loader = null;
                } else {
                    mSearchFilter = SearchReceiver.currentQuery;
                    // The LIKE patterns match substrings of the tags column, so a row matches if
                    // its tags contain both the top category and the title anywhere.
                    String query = "content_category=? AND tags LIKE ? AND tags LIKE ?";
                    String []selectionArgs = {ThoughtLeadershipFragment.CATEGORY, "%" + getTopCategory() + "%", "%" + title + "%"};
                    if (null != mSearchFilter){
                        query += " AND (title LIKE ?)";
                        // With top category "Energy", title "Markets" and search "oil", the
                        // arguments are "leadership", "%Energy%", "%Markets%" and "%oil%".
                        selectionArgs = new String[]{ ThoughtLeadershipFragment.CATEGORY, "%" + getTopCategory() + "%", "%" + title + "%" , "%" + mSearchFilter + "%"};
                    }
                    loader = new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                            QueryContents.PROJECTION,
                            query,
                            selectionArgs,
                            "contents._id ASC");
                }
                break;
            // Only LOADER_CONTENT is handled here.
            default: throw new InvalidParameterException("Loader id does not exist");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_CONTENT:
                // A null cursor leaves the adapter showing its previous rows.
                if(cursor != null) {
                    contentAdapter.changeCursor(cursor);
                    contentAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {}


    @Override
    public View getCurrentTutorialView() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }


    /**
     * Ignored until the flag is set; the restarted loader then builds its filter in
     * onCreateLoader.
     */
    @Override
    public void onSearch(String q) {
        if(isFragmentViewCreated) {
            mSearchFilter = q;
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        }
    }

    @Override
    public void onNewSearchQuery(String query) {
        super.onNewSearchQuery(query);
        // Lets the base class handle the query first, then reloads this page's list.
        this.onSearch(query);
    }

    @Override
    public void search(String q) {

    }

    @Override
    public boolean cancelSearch() {
        return false;
    }


    /**
     * Long press hands off to the activity's drag handling; the hosting activity must implement
     * DragAndDropReactor.
     */
    private AdapterView.OnItemLongClickListener mContentLongItemClickListener =  new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

            ((DragAndDropReactor) getActivity()).reactOnDragEvent();

            // The clip data is empty; the item travels as the drag's local state.
            ClipData data = ClipData.newPlainText("", "");
            // The shadow is drawn from the cell's first child.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(((ViewGroup) v).getChildAt(0));
            // The adapter item becomes the local state, which drop targets read through
            // DragEvent.getLocalState().
            v.startDrag(data, shadowBuilder, contentAdapter.getItem(position), 0);

            // Returning true consumes the long press so no plain click follows.
            return true;
        }
    };

    private AdapterView.OnItemClickListener mContentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // The adapter's item is cast to String and used as the content id.
            String contentId = (String) contentAdapter.getItem(pos);

            // Nothing opens when the position has no id.
            if(contentId != null) {
                ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForContent(contentId, false, PopupHandler.ContentType.EPUB);
                ((MainActivityPhone) getActivity()).mPopupHandler.showPopup();
            }

        }
    };



    /**
     * Reloads the existing content loader when the observed categories change.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Skipped while detached, when the fragment has no loader manager to use.
            if(getActivity() != null) {
                android.support.v4.content.Loader loader = getLoaderManager().getLoader(LOADER_CONTENT);
                if(loader != null) {
                    // forceLoad re-runs the loader's current query without rebuilding it, so the
                    // search filter is left as it was.
                    loader.forceLoad();
                }
            }
        }
    };

    /**
     * Applies the activity's current content type by rebuilding the adapter around the existing
     * cursor, without running a new query.
     */
    public void updateView() {
        int type = ((ContentTypeProvider) getActivity()).getContentType();
        // Type 1 gives one column and UserUtils.TYPE_GRID gives two; any other value returns
        // before the adapter is touched.
        switch(type) {
            case 1:
                gridView.setNumColumns(1);
                break;
            case UserUtils.TYPE_GRID:
                gridView.setNumColumns(2);
                break;
            default: return;
        }
        // The cursor is taken from the old adapter first so the new adapter shows the same rows at
        // once.
        Cursor cursor = contentAdapter.getCursor();
        contentAdapter = new ContentAdapter(getActivity(), type);
        contentAdapter.changeCursor(cursor);
        gridView.setAdapter(contentAdapter);
        contentAdapter.notifyDataSetChanged();
    }




}
