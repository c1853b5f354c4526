/*
 * Shows the social-media screen as two grids fed from one provider table: rows with type "1" go to
 * the Twitter grid and rows with type "0" go to the LinkedIn grid, newest first. On creation it
 * deletes every stored row in one content-provider batch and then asks the sync helper for fresh
 * LinkedIn and Twitter feeds. One cursor loader per grid delivers its cursor to that grid's own
 * adapter. A content observer, registered in onAttach, forces both loaders to re-query whenever
 * the table changes, so rows written later by the sync appear without a manual refresh. Clicking a
 * cell opens a URL taken from the clicked row.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valvanex.android.R;
import com.valvanex.android.io.QuerySocialMedia;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SocialMediaFragment extends Fragment implements
                LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = LogUtils.makeLogTag(SocialMediaFragment.class);

    /**
     * Set in onCreateView and given their adapters and click listeners in onViewCreated, so they
     * are only usable after the view exists.
     */
    private GridView mTwitterContent;
    private GridView mLinkedinContent;
    
    private SocialMediaAdapter mTwitterAdapter;
    private SocialMediaAdapter mLinkedinAdapter;
    
    /**
     * Loader ids; onCreateLoader, onLoadFinished and the observer all switch on them to tell the
     * two queries apart.
     */
    private static final int LOADER_TWITTER = 0;
    private static final int LOADER_LINKEDIN = 1;

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, so onChange
     * runs there.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Once the fragment has no activity, the reloads are skipped.
            if (getActivity() == null) {
                return;
            }
            
            // getLoader gives null for an id that has not been started yet, which is why each
            // loader is null-checked before use.
            Loader<Cursor> twitter = getLoaderManager().getLoader(LOADER_TWITTER);
            Loader<Cursor> linkedin = getLoaderManager().getLoader(LOADER_LINKEDIN);
            
            if (twitter != null) {
                // forceLoad re-runs the query even though the loader already holds a result, so
                // the grid picks up rows the sync has just inserted.
                twitter.forceLoad();
            }
            
            if (linkedin != null) {
                linkedin.forceLoad();
            }

        }
    };
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // clear the stored feeds from the DB before requesting fresh ones
        ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(ValvanexContract.SocialMedia.CONTENT_URI);
        // The batch holds a single delete with no selection, so it targets every row under the
        // social-media URI.
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        operations.add(builder.build());

        ContentResolver resolver = Utils.getContext().getContentResolver();

        try {
            // applyBatch runs synchronously, so the delete has finished before the feed requests
            // below are made and cannot wipe the rows they add.
            resolver.applyBatch("com.valvanex.android",
                    operations);
        } catch (RemoteException e) {
            // Failures are only logged; the fetches below still run, so old rows may stay next to
            // new ones.
            LogUtils.LOGE(TAG, "Exception", e);
        } catch (OperationApplicationException e) {
            LogUtils.LOGE(TAG, "Exception", e);
        }
        SyncServiceHelper.tryGetLinkedInFeed();
        SyncServiceHelper.tryGetTwitterFeed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // With a null parent, the root's layout_* attributes are not applied; the caller attaches
        // the returned view.
        View layout = inflater.inflate(R.layout.fragment_social_media, null);
        mTwitterContent = (GridView) layout.findViewById(R.id.twitter_grid);
        mLinkedinContent = (GridView) layout.findViewById(R.id.linkedin_grid);
        return layout;
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapters are created before the loaders start, because onLoadFinished hands cursors
        // straight to them.
        mTwitterAdapter = new SocialMediaAdapter(getActivity());
        mLinkedinAdapter = new SocialMediaAdapter(getActivity());
        // restartLoader drops any existing loader with the same id and runs a new query, so a
        // recreated view never shows a cached result.
        getLoaderManager().restartLoader(LOADER_LINKEDIN, null, this);
        getLoaderManager().restartLoader(LOADER_TWITTER, null, this);

        mTwitterContent.setAdapter(mTwitterAdapter);
        mLinkedinContent.setAdapter(mLinkedinAdapter);

        mTwitterContent.setOnItemClickListener(mTwitterItemClickListener);
        mLinkedinContent.setOnItemClickListener(mLinkedInItemClickListener);

        
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id other than the two constants returns null.
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_TWITTER:
                // Twitter rows are those whose type column equals "1", ordered by the time column,
                // newest first.
                loader = new CursorLoader(getActivity(),
                        ValvanexContract.SocialMedia.CONTENT_URI, QuerySocialMedia.PROJECTION, "type=?",
                        new String[] {"1"} , "time DESC");
                break;
            case LOADER_LINKEDIN:
                // LinkedIn rows use type "0"; the projection and ordering match the Twitter query,
                // so both adapters read the same column layout.
                loader = new CursorLoader(getActivity(),
                                ValvanexContract.SocialMedia.CONTENT_URI, QuerySocialMedia.PROJECTION, "type=?",
                                new String[] {"0"} , "time DESC");
                break;
        }

        return loader;
    }
    

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null cursor leaves the grid showing whatever it already had.
        if (data != null) {
            switch (loader.getId()) {
                case LOADER_TWITTER:
                    mTwitterAdapter.changeCursor(data);
                    break;
                case LOADER_LINKEDIN:
                    mLinkedinAdapter.changeCursor(data);
                    break;
            }
        }
    }
    

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
    }
    

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Passing true for notifyForDescendants means changes reported on any URI below
        // CONTENT_URI also trigger the observer.
        activity.getContentResolver().registerContentObserver(ValvanexContract.SocialMedia.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here pairs with the registration in onAttach.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }


    private AdapterView.OnItemClickListener mTwitterItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adp, View v, int pos, long id) {
            // The adapter item is read as a Cursor positioned on the clicked row; the columns
            // below are indexes into QuerySocialMedia.PROJECTION.
            Cursor cursor = (Cursor) adp.getItemAtPosition(pos);

            if (cursor != null) {
                // Column 1 holds the post text; pullLinks extracts the URLs found in it, and only
                // the first one is opened.
                List<String> urls = UIUtils.pullLinks(cursor
                                .getString(1));
                LogUtils.LOGD(TAG, "[Social Media][Twitter LINKS]: " + urls);

                // A post with no link makes the click do nothing.
                if (urls != null && !urls.isEmpty()) {

                    Utils.openUrl(getActivity(), urls.get(0), null);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mLinkedInItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adp, View v, int pos, long id) {
            Cursor cursor = (Cursor) adp.getItemAtPosition(pos);
            if (cursor != null) {
                // LinkedIn rows carry a ready URL in column 7 instead of links embedded in text.
                String url = cursor.getString(7);
                LogUtils.LOGD(TAG, "[Social Media][Linked In LINKS]: " + url);

                

                // A null or empty URL is ignored.
                if (url != null && !"".equals(url)) {

                    Utils.openUrl(getActivity(), url, null);
                }
            }
        }
    };

}
