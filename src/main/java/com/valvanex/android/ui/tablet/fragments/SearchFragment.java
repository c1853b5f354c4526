/*
 * Shows search results from the contents provider as a grid or list, filtered by the category
 * chosen in a left column and by the text passed to updateData. A query change, a category tap or
 * a provider change notice restarts or forces the single cursor loader. onLoadFinished binds the
 * result to a ContentAdapter or, for the video and podcast categories, a MediaAdapter, and picks
 * the matching details panel. Tapping an item slides that panel up through showPopup with read,
 * save and share actions, and a long press starts a drag toward the drawer. Two download receivers
 * registered in onAttach and removed in onDetach drive a progress bar on the downloading row,
 * tracked through mDownloadPos and mSelectedSection.
 */
package com.valvanex.android.ui.tablet.fragments;

import static com.valvanex.android.utils.LogUtils.LOGE;

import android.app.Activity;
import android.content.ClipData;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.DownloadReceiver;
import com.valvanex.android.sync.download.EpubDownloadReceiver;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.utils.AnimationUtils;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

/**
 * Implements the callbacks for its one loader; getShareText and the two ITutorial methods are near
 * the end of the class.
 */
public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ISharable, ITutorial {
    private static final String TAG = LogUtils.makeLogTag(SearchFragment.class);
    /**
     * Id of the only loader; onCreateLoader throws for any other id.
     */
    private static final int LOADER_CONTENT = 1;

    private View mRoot;
    /**
     * Text matched against titles; stays null until updateData or the first onCreateLoader, which
     * turns null into an empty string so the LIKE pattern becomes %% and matches every title in
     * the category.
     */
    private String mQuery;
    private GridView mContentGrid;
    private GridView mLeftCategories;
    private RadioGroup mFilterGroup;
    /**
     * Progress bar of the row being downloaded, looked up again in initUpdateListItem and
     * updateProgressListItem and hidden in onFinish; null until a downloading row has been found
     * on screen.
     */
    private ProgressBar mCurrentDownloadProgress;

    /**
     * Details panel in use: onLoadFinished switches it between the video, podcast and general
     * popup views to match mFilter, so showPopup fills the panel for the category just loaded.
     */
    private View mPopup;

    /**
     * Share widgets of the panel last shown; showPopup reassigns them on every call, and
     * mShareSwitchesListener and the share thread read them.
     */
    private TextView shareExt;
    private TextView email;
    private Switch linkedIn;
    private Switch twitter;
    /**
     * Text taken from the share box when the extended share button is pressed, handed to
     * SocialHelper through getShareText.
     */
    private String mShareText;

    private SimpleCategoriesAdapter mCategoriesAdapter;

    /**
     * Current category; starts as the first CONTENT_CATEGORIES entry and is replaced by the tapped
     * SEARCH_CATEGORIES entry. It is the first selection argument of the query and, by equality
     * with media_video or media_podcast, decides which adapter, column count and popup are used.
     */
    private String mFilter = Constants.CONTENT_CATEGORIES[0];

    private ContentAdapter mContentAdapter;
    private MediaAdapter mMediaAdapter;
    /**
     * The EPUB receiver is given the id of an item opened from the read button and cleared on long
     * press; the SearchDownloadReceiver drives the row progress bar.
     */
    private EpubDownloadReceiver mDownloadReceiver;
    private SearchDownloadReceiver mProgressDownloadReceiver;

    /**
     * Category in which a download row was marked; progress is applied only while this is null or
     * equals mFilter, so a row position found in one category is not drawn into another category's
     * grid. onFinish resets it to null.
     */
    private String mSelectedSection;

    /**
     * Position last tapped, unchecked again when the panel closes; -1 before any tap.
     */
    private int mSelectedItemPosition = -1;
    private MainActivityTablet act;

    /**
     * Cursor of the last media load, set only in the media branch of onLoadFinished; a podcast tap
     * builds its song list from it, so the tapped pos indexes this same cursor.
     */
    private Cursor mCursor;

    /**
     * Adapter position of the downloading item; -1 means not yet resolved, and onProgress looks it
     * up only in that case.
     */
    private int mDownloadPos = -1;


    /**
     * Category tap: stores the new filter, marks it selected, closes any open panel and restarts
     * the loader, whose onCreateLoader reads the new mFilter.
     */
    private AdapterView.OnItemClickListener mLeftCategoriesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            mFilter = (String) mCategoriesAdapter.getItem(pos);
            // The saved state wraps setSelectedPosition so the category column keeps its scroll
            // state.
            Parcelable savedState = mLeftCategories.onSaveInstanceState();
            mCategoriesAdapter.setSelectedPosition(pos);
            mLeftCategories.onRestoreInstanceState(savedState);
            // setSelectedPosition does not rebind rows, so the tapped icon is made opaque here
            // directly; getView applies the alpha on later binds.
            v.setAlpha(1);
            closeDescriptionPanel(mPopup);
            getLoaderManager().restartLoader(LOADER_CONTENT, null, SearchFragment.this);
        }
    };

    /**
     * Grid/list toggle: stores the choice through UserUtils, sets the column count (grid: 2 for
     * video, 3 for podcast, 4 otherwise; list: 1) and rebuilds the adapter for the current
     * category around the cursor the old one held, so the results change layout without a reload.
     */
    private RadioGroup.OnCheckedChangeListener mFilterSelectedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int type = -1, nrCol = 1;
            Cursor c = null;
            // c stays null when the matching adapter does not exist yet; the new adapter then
            // starts with no cursor.
            if (null != mMediaAdapter && (mFilter.equals("media_video") || mFilter.equals("media_podcast"))) {
                c = mMediaAdapter.getCursor();
            } else if (null != mContentAdapter) {
                c = mContentAdapter.getCursor();
            }
            // Any other checkedId, such as -1 when the group is cleared, leaves type at -1, nrCol
            // at 1 and the grid's column count unchanged.
            switch (checkedId) {
                case R.id.filter_grid:
                    UserUtils.setMyContentType(UserUtils.TYPE_GRID);
                    type = UserUtils.TYPE_GRID;
                    if (mFilter.equals("media_video")) {
                        nrCol = 2;
                    } else if (mFilter.equals("media_podcast")) {
                        nrCol = 3;
                    } else {
                        nrCol = 4;
                    }
                    mContentGrid.setNumColumns(nrCol);
                    break;
                case R.id.filter_list:
                    // List mode is stored as the literal 1, the same value the type == 1 checks
                    // elsewhere in this class treat as list.
                    UserUtils.setMyContentType(1);
                    type = 1;
                    nrCol = 1;
                    mContentGrid.setNumColumns(1);

                    break;
            }
            // A new adapter is built rather than updated because type and column count are
            // constructor arguments; changeCursor hands it the existing cursor.
            if (mFilter.equals("media_video") || mFilter.equals("media_podcast")) {
                mMediaAdapter = new MediaAdapter(getActivity(), type, nrCol, mFilter, true);
                mMediaAdapter.changeCursor(c);
                mContentGrid.setAdapter(mMediaAdapter);
            } else {
                mContentAdapter = new ContentAdapter(getActivity(), type, nrCol);
                mContentAdapter.changeCursor(c);
                mContentGrid.setAdapter(mContentAdapter);

            }

        }
    };


    /**
     * Item tap: records the position, reads the item id from whichever adapter serves the
     * category, starts playback for podcasts, then shows the details panel for that id.
     */
    private AdapterView.OnItemClickListener mContentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            mSelectedItemPosition = pos;
            String itemId = null;
            if (mFilter.equals("media_video") || mFilter.equals("media_podcast")) {
                itemId = (String) mMediaAdapter.getItem(pos);
            } else {
                itemId = (String) mContentAdapter.getItem(pos);
            }
            if (mFilter.equals("media_podcast")) {
                // With music already playing the list is replaced directly through MusicUtils;
                // otherwise, only when act is set, the podcast is marked selected, the list opens
                // through Quicklist and the player is shown if hidden.
                if (MusicUtils.isPlaying()) {

                    MusicUtils.open(MusicUtils.getSongListForCursor(mCursor), pos);
                } else {
                    if (act != null) {
                        act.setPodcastSelected(true);
                        Quicklist.getInstance().open(MusicUtils.getSongListForCursor(mCursor), pos);
                        if (act.getPlayer().getVisibility() != View.VISIBLE) {
                            act.showPlayer();
                        }
                    }
                }
            }
            // A null item id shows no panel.
            if (null != itemId) {
                showPopup(mPopup, v, itemId);
            }

        }
    };

    /**
     * Any change under the contents URI, descendants included, forces the existing loader to
     * reload with its current query; nothing happens while detached or before the loader exists.
     * The Handler delivers onChange on the looper of the thread that built the fragment.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                final Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_CONTENT);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    /**
     * Long press: clears the EPUB receiver's current item, opens the end drawer by drop_offset,
     * shows its drop target and starts a drag carrying the item id.
     */
    private AdapterView.OnItemLongClickListener mOnLongItemClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (mDownloadReceiver != null) {
                mDownloadReceiver.setCurrentItemId(null);
            }
            // Search results are dropped on My Library, as in the other sections.
            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END,
                    getResources().getDimensionPixelSize(R.dimen.drop_offset));
            // (this screen's layout has a drop_add of its own: the drawer's is meant)
            getActivity().findViewById(R.id.right_drawer).findViewById(R.id.drop_add).setVisibility(View.VISIBLE);
            // The clip data is empty; the item id travels as the drag's local state instead.
            ClipData data = ClipData.newPlainText("", "");

            // The cast requires each grid cell to be a ViewGroup; its first child is drawn as the
            // drag shadow.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(((ViewGroup) v).getChildAt(0));
            String itemId = null;

            if (mFilter.equals("media_video") || mFilter.equals("media_podcast")) {
                itemId = (String) mMediaAdapter.getItem(position);
            } else {
                itemId = (String) mContentAdapter.getItem(position);
            }
            // Returning true consumes the long press, so no item click follows it.
            v.startDrag(data, shadowBuilder, itemId, 0);
            return true;
        }
    };

    /**
     * Either social switch on shows the extended share button and hides email; both off reverses
     * that, so one of the two actions is visible at a time.
     */
    private CompoundButton.OnCheckedChangeListener mShareSwitchesListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


            shareExt.setVisibility(twitter.isChecked() || linkedIn.isChecked() ? View.VISIBLE : View.GONE);
            email.setVisibility(twitter.isChecked() || linkedIn.isChecked() ? View.GONE : View.VISIBLE);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the library screen's layout; onViewCreated swaps in the search background.
        return inflater.inflate(R.layout.fragment_my_library, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // act is cached for the podcast tap, which checks it for null.
        act = (MainActivityTablet) getActivity();
        mRoot = view;
        mRoot.findViewById(R.id.main).setBackgroundResource(R.drawable.src_background);

        mLeftCategories = (GridView) view.findViewById(R.id.categories);
        mContentGrid = (GridView) view.findViewById(R.id.content);
        mFilterGroup = (RadioGroup) view.findViewById(R.id.filter_group);

        mPopup = view.findViewById(R.id.popup);
        // The listener is attached before check() so the stored layout goes through it too; the
        // adapter created just below then replaces whatever adapter that call set.
        mFilterGroup.setOnCheckedChangeListener(mFilterSelectedListener);
        int type = UserUtils.getContentType();
        mFilterGroup.check(type == 1 ? R.id.filter_list : R.id.filter_grid);
        // Any stored type other than 1 is shown as a grid of 4 columns.
        int nrCol = type == 1 ? 1 : 4;
        mContentAdapter = new ContentAdapter(getActivity(), type, nrCol);
        mContentGrid.setAdapter(mContentAdapter);
        mContentGrid.setOnItemClickListener(mContentItemClickListener);
        mContentGrid.setOnItemLongClickListener(mOnLongItemClick);

        mCategoriesAdapter = new SimpleCategoriesAdapter();
        mLeftCategories.setAdapter(mCategoriesAdapter);
        mLeftCategories.setOnItemClickListener(mLeftCategoriesListener);

        // restartLoader rather than initLoader, so a recreated view reloads with the current
        // mFilter and mQuery instead of reusing an older result.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);


    }

    /**
     * Receivers and the content observer follow attach and detach rather than the view, so they
     * are live before onViewCreated; onDetach unregisters these same instances.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mDownloadReceiver = new EpubDownloadReceiver(activity);
        mProgressDownloadReceiver = new SearchDownloadReceiver();
        Utils.registerDownloadReceiver(activity, mProgressDownloadReceiver);
        Utils.registerDownloadReceiver(activity, mDownloadReceiver);
        activity.getContentResolver().registerContentObserver(ValvanexContract.Contents.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        // Unregistering happens before super.onDetach(), while getActivity() still returns the
        // host.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().unregisterReceiver(mDownloadReceiver);
        getActivity().unregisterReceiver(mProgressDownloadReceiver);
        super.onDetach();
    }

    /**
     * Entry point for new search text: stores it and restarts the loader with the current
     * category.
     */
    public void updateData(String query) {

        mQuery = query;
        getLoaderManager().restartLoader(LOADER_CONTENT, null, SearchFragment.this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != LOADER_CONTENT) {
            throw new UnsupportedOperationException("Bad loader id!");
        }
        if (mQuery == null) {
            mQuery = "";
        }
        // Both values are bound as selection arguments, so they are matched as text, not SQL,
        // though a % or _ in the query still acts as a LIKE wildcard. Example: mFilter media_video
        // and query tax select rows with content_category = 'media_video' and title LIKE '%tax%',
        // ordered by contents._id.
        String query = "content_category=? AND title LIKE ?";
        String[] selectionArgs = new String[]{mFilter, "%" + mQuery + "%"};
        return new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                QueryContents.PROJECTION, query, selectionArgs, "contents._id ASC");


    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // A null cursor leaves the current adapter and panel as they are.
        if (c != null) {

            // Column count follows the same table as the toggle: list 1, otherwise video 2,
            // podcast 3, anything else 4.
            int type = UserUtils.getContentType(), nrCol;

            if (mFilter.equals("media_video") || mFilter.equals("media_podcast")) {
                if (type == 1) {
                    nrCol = 1;
                } else {
                    nrCol = mFilter.equals("media_video") ? 2 : 3;
                }
                // mPopup is switched here rather than on the category tap, so it matches the
                // adapter this load puts on the grid.
                mPopup = mFilter.equals("media_video") ? mRoot.findViewById(R.id.popup_video) : mRoot.findViewById(R.id.popup_podcast);
                mMediaAdapter = new MediaAdapter(getActivity(), type, nrCol, mFilter, true);
                mMediaAdapter.changeCursor(c);
                mContentGrid.setAdapter(mMediaAdapter);
                mContentGrid.setNumColumns(nrCol);
                // Only the media branch keeps the cursor, for podcast playback.
                mCursor = c;
            } else {
                nrCol = (type == 1) ? 1 : 4;
                mPopup = mRoot.findViewById(R.id.popup);
                // The content adapter is reused with only its type updated, while the media branch
                // builds a new MediaAdapter on every load.
                mContentAdapter.setContentType(type);
                mContentAdapter.changeCursor(c);
                mContentGrid.setAdapter(mContentAdapter);
                mContentGrid.setNumColumns(nrCol);

            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Fills the given panel from the database row for id and slides it up from below. Returns
     * early if the panel or cursor is null and does nothing when the row is missing. Each call
     * rebinds every button listener and resets the switches, so nothing from the previous item's
     * panel carries over.
     */
    private void showPopup(final View popup, View anchor, final String id) {
        if (popup == null) {
            return;
        }
        Cursor c = DatabaseHelper.getInstance().getContentById(id);
        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            // get dimensions of popup window
            int height = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.popup_height);
            // Positions 3, 4, 5 and 12 must match the column order of the cursor getContentById
            // returns.
            String title = c.getString(3);
            String description = c.getString(4);
            String thumbUrl = c.getString(5);
            String articleUrl = c.getString(12);

            TextView titleTv = (TextView) popup.findViewById(R.id.title);
            TextView descTv = (TextView) popup.findViewById(R.id.description);

            final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
            final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
            ImageButton backBtn = (ImageButton) popup.findViewById(R.id.image_back_ext);
            ImageButton closeExtBtn = (ImageButton) popup.findViewById(R.id.image_close_ext);
            ImageButton closeBtn = (ImageButton) popup.findViewById(R.id.image_close);

            NetworkImageView thumb = (NetworkImageView) popup.findViewById(R.id.thumb);
            NetworkImageView thumbExt = (NetworkImageView) popup.findViewById(R.id.thumb_extended);

            final EditText shareEt = (EditText) popup.findViewById(R.id.edit_text_share);

            final TextView share = (TextView) popup.findViewById(R.id.image_share);
            // The search lists all content, so its panels save items as the other sections' do.
            TextView imageSave = (TextView) popup.findViewById(R.id.image_save);
            imageSave.setVisibility(View.VISIBLE);
            popup.findViewById(R.id.image_delete).setVisibility(View.GONE);
            TextView watch = (TextView) popup.findViewById(R.id.image_read);
            TextView overlayExtendedTitle = (TextView) popup.findViewById(R.id.thumb_extended_overlay_title);
            TextView overlayTitle = (TextView) popup.findViewById(R.id.thumb_overlay_title);
            // Overlay titles exist only in some panel layouts, so they are filled only when both
            // are present.
            if (overlayTitle != null && overlayExtendedTitle != null) {
                overlayTitle.setText(c.getString(3));
                overlayExtendedTitle.setText(c.getString(3));
            }

            // The id is set on the EPUB receiver before ContentUtils opens the item.
            if (watch != null) {
                watch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDownloadReceiver.setCurrentItemId(id);
                        ContentUtils.getInst().open(getActivity(), id);
                    }
                });
            }


            // Replaced on every call so the switch listener and share thread work on the widgets
            // of the panel now shown.
            shareExt = (TextView) popup.findViewById(R.id.image_share_extended);
            email = (TextView) popup.findViewById(R.id.image_email_extended);
            twitter = (Switch) popup.findViewById(R.id.sw_twitter);
            linkedIn = (Switch) popup.findViewById(R.id.sw_linkedin);


            // Both switches start off for each item; the listener from an earlier call is still
            // attached, so turning a checked switch off also brings back the email-only state.
            twitter.setChecked(false);
            linkedIn.setChecked(false);
            twitter.setOnCheckedChangeListener(mShareSwitchesListener);
            linkedIn.setOnCheckedChangeListener(mShareSwitchesListener);


            titleTv.setText(title);
            descTv.setText(description);
            ImageUtils.load(thumbExt, thumbUrl);
            // thumb is shown only in list mode (type 1); in grid mode it and the small overlay
            // title are hidden and only the extended thumbnail is loaded.
            if (thumb != null) {
                int contentType = UserUtils.getContentType();
                if (contentType == 1) {
                    thumb.setVisibility(View.VISIBLE);
                    ImageUtils.load(thumb, thumbUrl);
                } else {
                    thumb.setVisibility(View.GONE);
                    if (overlayTitle != null) {
                        overlayTitle.setVisibility(View.GONE);
                    }
                }
            }
            // Default share text, replaced for the video and podcast categories.
            String defShare = getResources().getString(R.string.def_share);

            if (mFilter.equals("media_video")) {
                defShare = getResources().getString(R.string.share_video);
            } else if (mFilter.equals("media_podcast")) {
                defShare = getResources().getString(R.string.share_podcast);
            }


            // The share box holds the message followed by the article URL as link text; the link
            // target is #, so when the box's plain text is shared only the visible URL carries the
            // address.
            shareEt.setText(Html.fromHtml("<p>" + defShare + "</p>" + "<a href=\"#\">" + articleUrl + "</a>"));


            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDescriptionPanel(popup);
                }
            });

            // Each opening starts on the first panel, whichever one was showing when it last
            // closed.
            dpanelSecond.setVisibility(View.GONE);
            dpanelFirst.setVisibility(View.VISIBLE);

            closeExtBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDescriptionPanel(popup);

                }
            });
            // Back slides the second panel out to the right and the first in from the left, the
            // reverse of the share button below.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dpanelSecond.setAnimation(AnimationUtils.outToRightAnimation());
                    dpanelSecond.setVisibility(View.GONE);
                    dpanelFirst.setAnimation(AnimationUtils.inFromLeftAnimation());
                    dpanelFirst.setVisibility(View.VISIBLE);
                }
            });


            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.shareByEmail(getActivity(), shareEt.getText().toString());
                }
            });

            // Online, the edited text is stored in mShareText before the thread starts, and the
            // thread reads it through getShareText for each checked network while the panel closes
            // at once. Offline, a toast is shown and the panel stays open.
            shareExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isOnline()) {
                        mShareText = shareEt.getText().toString();
                        new Thread() {
                            @Override
                            public void run() {
                                // The switches are read on the background thread; with both
                                // checked, two separate shares are made.
                                if (twitter.isChecked()) {
                                    SocialHelper.getInst(getActivity()).share(1, getShareText());
                                }
                                if (linkedIn.isChecked()) {
                                    SocialHelper.getInst(getActivity()).share(2, getShareText());

                                }
                            }
                        }.start();
                        closeDescriptionPanel(popup);

                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.can_not_share, Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dpanelSecond.setAnimation(AnimationUtils.inFromRightAnimation());
                    dpanelSecond.setVisibility(View.VISIBLE);
                    dpanelFirst.setAnimation(AnimationUtils.outToLeftAnimation());
                    dpanelFirst.setVisibility(View.GONE);
                }
            });

            // Save marks the item as mine in the database and closes the panel; if that write
            // notifies the contents URI, the observer reloads the results.
            imageSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        DatabaseHelper.getInstance().modifyMine(id, true, getActivity());
                    }
                    closeDescriptionPanel(popup);
                }
            });


            // The panel is moved down by height before it is made visible and then animated up by
            // the same amount, so it slides in rather than jumping into place.
            popup.setTranslationY(height);
            popup.animate().translationYBy(-height);
            popup.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                ((MainActivityTablet) getActivity()).hideSoftKeyboard();
            }
            // Closed only after every value has been read from the row.
            c.close();
        }

    }


    /**
     * Category column adapter: one icon per SEARCH_CATEGORIES entry, with CONTENT_DRAWABLES read
     * at the same position, so that array must be at least as long. The selected icon is opaque
     * and the others at 30% alpha.
     */
    public class SimpleCategoriesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Defaults to 0, so the first icon is shown as selected before any tap.
         */
        private int mSelectedPosition;

        public SimpleCategoriesAdapter() {
            mInflater = LayoutInflater.from(Utils.getContext());
        }

        @Override
        public int getCount() {
            return Constants.SEARCH_CATEGORIES.length;
        }

        @Override
        public Object getItem(int pos) {
            return Constants.SEARCH_CATEGORIES[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // View holder pattern: a recycled row keeps its cached ImageView, so alpha and image
            // are set again on every bind.
            if (v == null) {
                v = mInflater.inflate(R.layout.item_cat_my_lib, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) v.findViewById(R.id.thumb);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            holder.image.setAlpha(pos == mSelectedPosition ? 1.0f : 0.3f);
            holder.image.setImageResource(Constants.CONTENT_DRAWABLES[pos]);


            return v;
        }

        public void setSelectedPosition(int value) {
            mSelectedPosition = value;
        }

        class ViewHolder {
            ImageView image;
        }
    }

    @Override
    public String getShareText() {
        // Returns mShareText as it is, null until a share has been started.
        return mShareText != null ? mShareText : null;
    }

    /**
     * Unchecks the last tapped item and slides the panel down by its own height; it leaves the
     * panel visible and mSelectedItemPosition set, and the next showPopup resets the translation
     * before sliding it up again.
     */
    private void closeDescriptionPanel(View descriptionPanel) {
        if (mContentGrid != null) {
            mContentGrid.setItemChecked(mSelectedItemPosition, false);
        }
        if (descriptionPanel != null) {
            descriptionPanel.animate().translationYBy(descriptionPanel.getHeight());
        }
    }

    /**
     * Maps download callbacks for an item id to a row on screen: onStart finds the position and
     * shows an indeterminate bar, onProgress makes it determinate with the percent, onFinish hides
     * it and clears the marked position and section. Each override calls super first.
     */
    private class SearchDownloadReceiver extends DownloadReceiver {
        @Override
        public void onStart(String itemId) {
            super.onStart(itemId);


            // An offline start only toasts and logs, leaving mDownloadPos unresolved so onProgress
            // looks it up itself.
            if (!Utils.isOnline()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.please_connect), Toast.LENGTH_LONG).show();
                LOGE(TAG, "[NO INTERNET!!!]");
            } else {
                // The lookup searches whichever adapter is on the grid now, so the position
                // belongs to the category being shown.
                mDownloadPos = UIUtils.selectPositionFromAdapter(mContentGrid.getAdapter(), itemId);
                initUpdateListItem(mDownloadPos);
                LOGE(TAG, "[DWD ON START][DWD POS]: " + mDownloadPos);
            }
        }

        @Override
        public void onFinish(String itemId, int status) {
            super.onFinish(itemId, status);
            // Runs only if a bar was found during the download; the adapter's downloading position
            // is set back to -1.
            if (mCurrentDownloadProgress != null) {
                mCurrentDownloadProgress.setVisibility(View.GONE);
                if (mContentGrid.getAdapter() instanceof MediaAdapter) {
                    ((MediaAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(-1);
                } else if (mContentGrid.getAdapter() instanceof ContentAdapter) {
                    ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(-1);
                }
                mSelectedSection = null;
            }
        }

        @Override
        public void onProgress(String itemId, int percent) {
            super.onProgress(itemId, percent);
            LOGE(TAG, "[Download][ITEM]: " + itemId + " [Procent]: " + percent);
            // Example: if onStart ran offline, the first progress call for an item finds its
            // adapter position, say 7, and later calls reuse 7.
            if (mDownloadPos == -1) {
                mDownloadPos = UIUtils.selectPositionFromAdapter(mContentGrid.getAdapter(), itemId);

            }
            updateProgressListItem(mDownloadPos, percent);
            LOGE(TAG, "[DWD ON PROGRESS][DWD POS]: " + mDownloadPos);
        }
    }

    /**
     * Grid children exist only for visible rows, so the adapter position is turned into a child
     * index by subtracting the first visible position: item 10 with first visible 8 is child 2. A
     * row that is off screen gives null and nothing is marked.
     */
    private void initUpdateListItem(int index) {
        if (mSelectedSection == null || mSelectedSection.equals(mFilter)) {
            View v = mContentGrid.getChildAt(index - mContentGrid.getFirstVisiblePosition());
            if (null != v) {
                mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
                if (mCurrentDownloadProgress != null) {
                    mCurrentDownloadProgress.setIndeterminate(true);
                    mCurrentDownloadProgress.setVisibility(View.VISIBLE);
                    if (mContentGrid.getAdapter() instanceof MediaAdapter) {
                        ((MediaAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
                    } else if (mContentGrid.getAdapter() instanceof ContentAdapter) {
                        ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
                    }
                    // Marking the section keeps later progress updates tied to this category.
                    mSelectedSection = mFilter;
                }
            }

        }
    }

    /**
     * Same child lookup as initUpdateListItem; the bar and adapter position are set again on each
     * call since cells are rebound while scrolling. The bar turns determinate and shows percent,
     * but 0 or 1 leaves the previous progress value unchanged.
     */
    private void updateProgressListItem(int index, int percent) {
        if (mSelectedSection == null || mSelectedSection.equals(mFilter)) {
            View v = mContentGrid.getChildAt(index - mContentGrid.getFirstVisiblePosition());
            if (null != v) {
                mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
                if (null != mCurrentDownloadProgress) {
                    if (mContentGrid.getAdapter() instanceof MediaAdapter) {
                        ((MediaAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
                    } else if (mContentGrid.getAdapter() instanceof ContentAdapter) {
                        ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
                    }
                    mCurrentDownloadProgress.setVisibility(View.VISIBLE);
                    mCurrentDownloadProgress.setIndeterminate(false);
                    if (percent > 1) {
                        mCurrentDownloadProgress.setProgress(percent);
                    }
                }
            }
        }
    }

    @Override
    public View getCurrentTutorialView() {
        // This screen supplies no tutorial view.
        return null;
    }

    @Override
    public int getType() {
        // Fixed type value reported through ITutorial.
        return 2;
    }
}
