/*
 * Shows the items the user has marked as theirs (is_mine=1) for one library category, in a grid. A
 * CursorLoader reads them from the contents table, or from the jobs table when the category is
 * "jobs", and can narrow them by the current search text. The category, kept in the arguments,
 * picks the loader, the adapter, the column count and the popup type. Changes under the content
 * and job URIs, and search broadcasts, force or restart the loader, and onLoadFinished puts the
 * cursor into the matching adapter. A long press starts a drag onto a remove target that clears
 * the mine flag, and a tap opens a popup through the host MainActivityPhone.
 */
package com.valvanex.android.ui.phone.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.io.QueryJobs;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.EpubDownloadReceiver;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.tablet.fragments.CareersLibraryAdapter;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

/**
 * This fragment is used to display all content that user added to their libraries,
 * shown in a GridView whose column count depends on the chosen content type.
 */
public class MyLibraryViewPagerFragment extends PhoneBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These ids hide the base class constants of the same names, so here they are 1 and 2. Only
     * one of the two loaders runs per instance, and the category chooses which.
     */
    private static final int LOADER_CONTENT = 1;
    private static final int LOADER_JOBS = 2;

    private static final String TAG = LogUtils.makeLogTag(MyLibraryViewPagerFragment.class);

    private TextView mNoContent;
    private View mRootView;
    private GridView mContentGrid;
    private MediaAdapter mMediaAdapter;
    private ContentAdapter mContentAdapter;
    private CareersLibraryAdapter mCareersAdapter;
    private EpubDownloadReceiver mDownloadReceiver;
    /**
     * Last cursor given to the media or jobs adapter. The podcast popup reads it along with the
     * tapped position.
     */
    private Cursor mCursor;

    private String myLibraryCategory;
    private String mSearchFilter;

    /**
     * The category also goes into the arguments, which Android hands back when it recreates the
     * fragment through the no-arg constructor; onCreate reads it from there.
     */
    @SuppressLint("ValidFragment")
    public MyLibraryViewPagerFragment(String myLibraryCategory) {
        this.myLibraryCategory = myLibraryCategory;
        Bundle args = new Bundle();
        args.putString("category", myLibraryCategory);
        setArguments(args);
    }

    public MyLibraryViewPagerFragment() {
    }

    /**
     * Registered for both the contents and the jobs URIs in onAttach, so a change under either
     * reloads whichever loader this page uses. The activity check skips changes that arrive while
     * the fragment is detached.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                Loader<Cursor> loader;
                if (myLibraryCategory.equals("jobs")) {
                    loader = getLoaderManager().getLoader(LOADER_JOBS);
                } else {
                    loader = getLoaderManager().getLoader(LOADER_CONTENT);
                }
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLibraryCategory = getArguments().getString("category");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_library_content_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContentGrid = (GridView) view.findViewById(R.id.content);
        mContentAdapter = new ContentAdapter(getActivity(), UserUtils.getMyContentType());
        mContentGrid.setAdapter(mContentAdapter);
        mNoContent = (TextView) view.findViewById(R.id.content_empty_view);
        mContentGrid.setEmptyView(mNoContent);
        mContentGrid.setOnItemLongClickListener(mOnLongItemClick);
        mContentGrid.setOnItemClickListener(mOnItemClickListener);

        // restartLoader discards any existing loader and calls onCreateLoader again, so a
        // recreated view always builds a fresh query with the current search text.
        if ("jobs".equals(myLibraryCategory)) {
            getLoaderManager().restartLoader(LOADER_JOBS, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        }

        mRootView = view;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The observer and the download receiver registered here are released in onDetach. Passing
        // true for notifyForDescendants makes item URIs below each base URI trigger onChange as
        // well.
        activity.getContentResolver().registerContentObserver(ValvanexContract.Contents.CONTENT_URI, true, mObserver);
        activity.getContentResolver().registerContentObserver(ValvanexContract.Jobs.CONTENT_URI, true, mObserver);
        mDownloadReceiver = new EpubDownloadReceiver(activity);
        Utils.registerDownloadReceiver(activity, mDownloadReceiver);
    }

    @Override
    public void onDetach() {
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().unregisterReceiver(mDownloadReceiver);
        super.onDetach();
    }

    @Override
    public void onNewSearchQuery(String query) {
        super.onNewSearchQuery(query);
        // The query is stored, but onCreateLoader rebuilds the filter from
        // SearchReceiver.currentQuery, so the restarted loader uses whatever that field holds.
        mSearchFilter = query;
        if ("jobs".equals(myLibraryCategory)) {
            getLoaderManager().restartLoader(LOADER_JOBS, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        }
    }

    private AdapterView.OnItemLongClickListener mOnLongItemClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // The remove target is shown only while a drag is under way. Its drag listener is
            // replaced on every long press.
            View drop = mRootView.findViewById(R.id.remove_drop);
            drop.setVisibility(View.VISIBLE);
            drop.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        // The local state is the id that startDrag below passes in. On a drop,
                        // modifyMineJob or modifyMine is called with false for that id, depending
                        // on the category.
                        String itemId = (String) event.getLocalState();
                        if (itemId == null) {
                            return false;
                        }
                        if (getActivity() != null) {
                            if (myLibraryCategory.equals("jobs")) {
                                DatabaseHelper.getInstance().modifyMineJob(itemId, false, getActivity());
                            } else {
                                DatabaseHelper.getInstance().modifyMine(itemId, false, getActivity());
                            }
                        }
                    } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                        // Drag-ended reaches this listener whether the item was dropped or not, so
                        // the target is hidden in both cases.
                        drop.setVisibility(View.GONE);
                    }
                    return true;
                }
            });
            ClipData data = ClipData.newPlainText("", "");
            // The shadow is drawn from the item view's first child, so item layouts must be
            // ViewGroups with at least one child.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(((ViewGroup) v).getChildAt(0));
            v.startDrag(data, shadowBuilder, selectId(position), 0);
            return true;
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        String query;
        String[] selectionArgs;
        // The filter is read from SearchReceiver.currentQuery on every load. Null means no search
        // clause is added.
        mSearchFilter = SearchReceiver.currentQuery;

        switch (id) {
            case LOADER_CONTENT:
                query = "content_category=? AND is_mine=?";
                selectionArgs = new String[]{
                        myLibraryCategory,
                        "1",
                };
                mSearchFilter = SearchReceiver.currentQuery;
                if (mSearchFilter != null) {
                    // Wrapping the text in % lets LIKE match it anywhere. For the search "java",
                    // both extra args become "%java%", which matches any title or description
                    // containing "java". The args array is rebuilt so its order follows the four
                    // placeholders.
                    query += " AND (title LIKE ? OR description LIKE ?)";
                    selectionArgs = new String[]{
                            myLibraryCategory,
                            "1",
                            "%" + mSearchFilter + "%",
                            "%" + mSearchFilter + "%",
                    };
                }
                LogUtils.LOGW(TAG, "[QUERY]: " + query + "[PROJ]: " + selectionArgs.toString());
                loader = new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI, QueryContents.PROJECTION, query, selectionArgs, "contents._id ASC");
                break;
            case LOADER_JOBS:
                query = "is_mine=?";
                selectionArgs = new String[]{
                        "1",
                };
                mSearchFilter = SearchReceiver.currentQuery;
                if (mSearchFilter != null) {
                    // Same pattern against job_title and job_description, with "1" kept first for
                    // the is_mine placeholder.
                    query += " AND (job_title LIKE ? OR job_description LIKE ?)";
                    selectionArgs = new String[]{
                            "1",
                            "%" + mSearchFilter + "%",
                            "%" + mSearchFilter + "%",
                    };
                }
                loader = new CursorLoader(getActivity(), ValvanexContract.Jobs.CONTENT_URI, QueryJobs.PROJECTION, query, selectionArgs, "jobs._id ASC");
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // A null cursor is ignored, and the grid keeps its previous adapter and data.
        if (c != null) {
            loadCursor(c);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void loadCursor(Cursor c) {
        // Two columns by default. The category picks the adapter and decides when to fall back to
        // one column.
        int nrCol = 2;
        int type = UserUtils.getMyContentType();
        if (myLibraryCategory.equals("media_video")
                || myLibraryCategory.equals("media_podcast")) {
            // A content type of 1 gives a single column. The media adapter is created anew on each
            // load with that column count and the category.
            if (type == 1) {
                nrCol = 1;
            }
            mMediaAdapter = new MediaAdapter(
                    getActivity(),
                    type,
                    nrCol,
                    myLibraryCategory,
                    true);
            mCursor = c;
            mMediaAdapter.changeCursor(c);
            mContentGrid.setAdapter(mMediaAdapter);
            mContentGrid.setNumColumns(nrCol);
        } else if (myLibraryCategory.equals("jobs")) {
            // Jobs drop to one column for any type other than UserUtils.TYPE_GRID.
            if (type != UserUtils.TYPE_GRID) {
                nrCol = 1;
            }
            mCareersAdapter = new CareersLibraryAdapter(
                    getActivity(),
                    type,
                    nrCol
            );
            mCursor = c;
            mCareersAdapter.changeCursor(c);
            mContentGrid.setAdapter(mCareersAdapter);
            mContentGrid.setNumColumns(nrCol);
        } else {
            if (type == 1) {
                nrCol = 1;
            }
            // All other categories reuse the adapter made in onViewCreated and only update its
            // type. mCursor is not set on this path.
            mContentAdapter.setContentType(type);
            mContentAdapter.changeCursor(c);
            mContentGrid.setAdapter(mContentAdapter);
            mContentGrid.setNumColumns(nrCol);
        }
    }

    /**
     * Returns the id at pos from the adapter that serves this category. This relies on loadCursor
     * having already created the media or jobs adapter.
     */
    private String selectId(int pos) {
        String itemId;
        if (myLibraryCategory.equals("media_video")
                || myLibraryCategory.equals("media_podcast")) {
            itemId = (String) mMediaAdapter.getItem(pos);
        } else if (myLibraryCategory.equals("jobs")) {
            itemId = (String) mCareersAdapter.getItem(pos);
        } else {
            itemId = (String) mContentAdapter.getItem(pos);
        }
        return itemId;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            showPopup(pos);
        }

    };

    /**
     * The host activity must be a MainActivityPhone. Its shared popup handler is filled in for the
     * tapped item and then shown.
     */
    private void showPopup(int position) {
        String contentId;
        PopupHandler.ContentType type;

        if (myLibraryCategory.equals("media_video")) {
            contentId = (String) mMediaAdapter.getItem(position);
            type = PopupHandler.ContentType.VIDEO;
        } else if (myLibraryCategory.equals("media_podcast")) {
            // Podcasts pass the whole cursor and the position to the popup, then return before the
            // generic path.
            contentId = (String) mMediaAdapter.getItem(position);
            ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForPodcast(contentId, true, mCursor, position);
            ((MainActivityPhone) getActivity()).mPopupHandler.showPopup();
            return;
        } else if (myLibraryCategory.equals("jobs")) {
            contentId = (String) mCareersAdapter.getItem(position);
            type = PopupHandler.ContentType.JOB;
        } else {
            // Any category other than video, podcast or jobs opens as EPUB content.
            contentId = (String) mContentAdapter.getItem(position);
            type = PopupHandler.ContentType.EPUB;
        }

        ((MainActivityPhone) getActivity()).mPopupHandler.updatePopupForContent(contentId, true, type);
        ((MainActivityPhone) getActivity()).mPopupHandler.showPopup();
    }

}
