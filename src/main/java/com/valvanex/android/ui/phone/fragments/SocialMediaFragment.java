/*
 * Shows social media feeds as two swipeable tabs, Twitter and LinkedIn, each a grid backed by the
 * SocialMedia table. The outer fragment sets up the pager and a styled tab strip, hides the host
 * activity's My Library and grid/list options, and sets the title. Each inner page applies a
 * delete on the table when created, asks the sync helper for its own feed, and loads rows of its
 * type newest first. A content observer force-reloads the existing loaders on table changes, so
 * rows written later appear. Taps open a link from the tapped row through Utils.openUrl.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.io.QuerySocialMedia;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.tablet.fragments.SocialMediaAdapter;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SocialMediaFragment extends PhoneBaseFragment {
        private static final String TAG = LogUtils
                .makeLogTag(SocialMediaFragment.class);
    /**
     * Index into Constants.MENU_CATEGORIES that gives this screen's title.
     */
    private static final int SOCIAL_MEDIA_TITLE_INDEX = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_social_media_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager contentPager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager makes the page fragments belong to this fragment.
        contentPager.setAdapter(new SocialMediaPagerAdapter(getChildFragmentManager()));

        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The pager gets its adapter first, because the tab strip reads page titles and icons from
        // it when bound.
        tabs.setViewPager(contentPager);
        tabs.setTextColorResource(R.color.dark_gray);
        tabs.setSelectedTextColorResource(R.color.text_blue);
        tabs.setIndicatorColorResource(R.color.text_blue);
        tabs.setDividerColorResource(R.color.invisible_color);
        tabs.setUnderlineColorResource(R.color.invisible_color);
        tabs.setTabPaddingLeftRightResource(R.dimen.ml_tabs_padding);
        tabs.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tabs.setTabSelectedTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tabs.setTextSizeResource(R.dimen.ml_tabs_fontsize);

        ((MyLibraryManager)getActivity()).myLibrarySetVisible(false);
        ((MenuOptionsManager) getActivity()).setGridListMenuOptionsVisibility(false);
        setSimpleTitle(Constants.MENU_CATEGORIES[SOCIAL_MEDIA_TITLE_INDEX]);
    }

    /**
     * Page 0 is Twitter and every other position is LinkedIn; titles, icons and the inner content
     * type all follow that split.
     */
    private class SocialMediaPagerAdapter extends FragmentStatePagerAdapter implements
            PagerSlidingTabStrip.IconTabProvider {
        public SocialMediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Builds a new inner fragment for each call; FragmentStatePagerAdapter calls this when
            // a page has to be created.
            return SocialMediaInnerFragment.getInstance(position == 0 ? SocialMediaInnerFragment.CONTENT_TYPE_TW : SocialMediaInnerFragment.CONTENT_TYPE_LI);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Twitter" : "Linkedin";
        }


        @Override
        public int getPageIconResId(int position) {
            return position == 0 ? R.drawable.ap_twitter : R.drawable.ap_linkedin;
        }
    }

    static class SocialMediaInnerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Content type values passed through the arguments bundle; any value other than
         * CONTENT_TYPE_TW is treated as LinkedIn.
         */
        public static final int CONTENT_TYPE_TW = 100;
        public static final int CONTENT_TYPE_LI = 101;

        /**
         * Loader ids, also looked up by the content observer.
         */
        public static final int LOADER_TWITTER = 0;
        public static final int LOADER_LINKEDIN = 1;
        public int mContentType;
        private GridView mContentGrid;
        private SocialMediaAdapter mContentAdapter;



        /**
         * The type goes into the arguments so a re-created fragment reads it back in onCreate.
         */
        public static SocialMediaInnerFragment getInstance(int contentType) {
            Bundle bundle = new Bundle();
            bundle.putInt("content_type", contentType);
            SocialMediaInnerFragment smif = new SocialMediaInnerFragment();
            smif.setArguments(bundle);
            return smif;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A missing argument falls back to Twitter.
            mContentType = getArguments().getInt("content_type", CONTENT_TYPE_TW);
            // A single delete on the SocialMedia URI with no selection, applied as a one-item
            // batch under the authority given below.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(ValvanexContract.SocialMedia.CONTENT_URI);
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            batch.add(builder.build());
            ContentResolver contentResolver = Utils.getContext().getContentResolver();
            try {
                contentResolver.applyBatch("com.valvanex.android",
                        batch);
            } catch (RemoteException e) {
                LogUtils.LOGE(TAG, "Exception", e);
            } catch (OperationApplicationException e) {
                LogUtils.LOGE(TAG, "Exception", e);
            }
            // Requests only this page's feed; the observer picks up the rows the sync writes.
            if (mContentType == CONTENT_TYPE_TW)
                SyncServiceHelper.tryGetTwitterFeed();
            else
                SyncServiceHelper.tryGetLinkedInFeed();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_social_grid, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mContentGrid = (GridView) view.findViewById(R.id.gridview);
            mContentAdapter = new SocialMediaAdapter(getActivity());
            // Each page starts only the loader that matches its content type.
            if (mContentType == CONTENT_TYPE_TW) getLoaderManager().restartLoader(LOADER_TWITTER, null, this);
            else
                getLoaderManager().restartLoader(LOADER_LINKEDIN, null, this);
            // The adapter starts without a cursor; onLoadFinished supplies one.
            mContentGrid.setAdapter(mContentAdapter);
            if (mContentType == CONTENT_TYPE_TW) {
                mContentGrid.setOnItemClickListener(mTwitterItemClickListener);
            } else {
                mContentGrid.setOnItemClickListener(mLinkedInItemClickListener);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            CursorLoader loader = null;
            switch (id) {
                case LOADER_TWITTER:
                    // Twitter rows are selected with type 1 and LinkedIn rows with type 0, both
                    // sorted newest first by time.
                    loader = new CursorLoader(getActivity(), ValvanexContract.SocialMedia.CONTENT_URI,
                            QuerySocialMedia.PROJECTION, "type=?", new String[]{"1"},
                            "time DESC");
                    break;
                case LOADER_LINKEDIN:
                    loader = new CursorLoader(getActivity(), ValvanexContract.SocialMedia.CONTENT_URI,
                            QuerySocialMedia.PROJECTION, "type=?", new String[]{"0"},
                            "time DESC");
                    break;
            }
            // An unknown id returns null.
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor != null) {
                // Both ids feed the same adapter, since each page runs only one of the two
                // loaders.
                switch (loader.getId()) {
                    case LOADER_TWITTER:
                    case LOADER_LINKEDIN:
                        mContentAdapter.changeCursor(cursor);
                        break;
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        /**
         * On any change under the table, including the delete in onCreate, it force-reloads
         * whichever of the two loaders exists.
         */
        private ContentObserver mObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                // Checked because a change can be delivered when the fragment has no activity.
                if (getActivity() != null) {
                    Loader<Cursor> loaderTwitter = getLoaderManager().getLoader(LOADER_TWITTER);
                    Loader<Cursor> loaderLinkedin = getLoaderManager().getLoader(LOADER_LINKEDIN);
                    if (loaderTwitter != null) loaderTwitter.forceLoad();
                    if (loaderLinkedin != null) loaderLinkedin.forceLoad();
                }
            }
        };

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Start listening for changes.
            activity.getContentResolver().registerContentObserver(ValvanexContract.SocialMedia.CONTENT_URI,
                    true, mObserver);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Stop listening for changes.
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
        }

        private AdapterView.OnItemClickListener mTwitterItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The cast expects the adapter to return its cursor positioned at the tapped row.
                Cursor c = (Cursor) parent.getItemAtPosition(pos);

                if (c != null) {
                    String text = c.getString(1);
                    // Links are pulled from column 1 of the projection.
                    List<String> links = UIUtils.pullLinks(c.getString(1));
                    String preferredLink = "";

                    // Keeps the last link that does not contain "twitter.com"; e.g. for [t, a, b]
                    // where only t contains it, b is chosen. If every link contains it, the first
                    // link is used.
                    for (String tweeterLink : links) {
                        if (!tweeterLink.contains("twitter.com")) {
                            preferredLink = tweeterLink;
                        }
                    }

                    if (preferredLink.length() == 0 && links.size() > 0) {
                        preferredLink = links.get(0);
                    }

                    LogUtils.LOGD(TAG, "[Social Media][Twitter LINKS]: " + links);

                    // Nothing opens when the text holds no links.
                    if (links != null && !links.isEmpty())
                        Utils.openUrl(getActivity(), preferredLink, null);
                }
            }
        };

        private AdapterView.OnItemClickListener mLinkedInItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Cursor c = (Cursor) parent.getItemAtPosition(pos);
                if (c != null) {
                    String text = c.getString(1);
                    // LinkedIn uses the link stored in column 7 instead of parsing text; a null or
                    // empty value opens nothing.
                    String link = c.getString(7);
                    LogUtils.LOGD(TAG, "[Social Media][Linked In LINKS]: " + link);
                    if (link != null && !"".equals(link))
                        Utils.openUrl(getActivity(), link, null);
                }
            }
        };
    }
}
