/*
 * Shows the tablet media screen: a grid or list of items from the contents provider for one of two
 * fixed categories (video or podcast), plus a slide-up description panel for sharing, saving,
 * opening or playing an item. onViewCreated builds the two category toggles, and selectTopCat sets
 * contentColId and restarts the loader. onCreateLoader filters by that category and optional
 * search text, and onLoadFinished feeds the cursor to MediaAdapter and sets the column count. An
 * item click fills the panel through showPopup and, for podcasts, starts playback from
 * mPodcastCursor; a long click starts a drag toward the library drawer. A content observer forces
 * reloads, and a download receiver registered in onAttach drives one row's progress bar through
 * the shared fields mDownloadPos and mSelectedSection.
 */
package com.valvanex.android.ui.tablet.fragments;

import static com.valvanex.android.utils.AnimationUtils.inFromLeftAnimation;
import static com.valvanex.android.utils.AnimationUtils.inFromRightAnimation;
import static com.valvanex.android.utils.AnimationUtils.outToLeftAnimation;
import static com.valvanex.android.utils.AnimationUtils.outToRightAnimation;
import static com.valvanex.android.utils.LogUtils.LOGE;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.DownloadReceiver;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.ui.tablet.TutorialActivity;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;

public class MediaFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ISearchable, ISharable, IDPActions, ITutorial {
    private static final String TAG = LogUtils.makeLogTag(MediaFragment.class);
    /**
     * The only loader id; onCreateLoader throws for any other id.
     */
    private static final int LOADER_CONTENT = 0;

    /**
     * These category ids match the id_category values of the rows built in onViewCreated. They end
     * up in the toggle tags, then in contentColId, and are used as the content_category selection
     * argument.
     */
    public static final String VIDEO = "media_video";
    public static final String PODCAST = "media_podcast";

    /**
     * Id of the current category, copied from the checked toggle's tag by selectTopCat. It stays
     * null until a toggle is found, and it drives the query, the panel choice, the column count
     * and the tutorial key.
     */
    private String contentColId;
    private RadioGroup mFilterGroup;
    private MediaAdapter mContentAdapter;
    private GridView mContentGrid;
    private View mMyLibraryToggle;
    private MediaDownloadReceiver mDownloadReceiver;
    /**
     * Pixel offset read in onCreate and passed to openDrawer when a long click starts a drag.
     */
    private int mDropOffset = 0;
    /**
     * Adapter position of the item being downloaded; -1 until onStart or the first onProgress
     * resolves it from the item id.
     */
    private int mDownloadPos = -1;
    /**
     * Category whose row owns the visible download bar. Null means no owner, so progress is shown
     * in whatever category is current; onAttach and onFinish reset it to null.
     */
    private String mSelectedSection = VIDEO;
    private ProgressBar mCurrentDownloadProgress;
    private LinearLayout mTopCategories;
    private LayoutParams mCatParams;
    private LayoutInflater mInflater;
    /**
     * Text matched against title and description; null means no search clause is added to the
     * query.
     */
    private String mSearchFilter = null;
    /**
     * Grid position whose panel was last opened, or -1 for none. It is used to skip refilling the
     * panel and to uncheck the row on close.
     */
    private int mSelectedPos = -1;
    /**
     * Panel for the current category, either popup_video or popup_podcast; it is reassigned on
     * each load.
     */
    private View mPopup;
    private View mRoot;
    /**
     * Last cursor loaded for the podcast category. The adapter shows the same cursor, so grid
     * positions index straight into it when a playlist is built.
     */
    private Cursor mPodcastCursor;
    private MainActivityTablet act;
    private TextView shareExt;
    private TextView email;
    private Switch twitter;
    private Switch linkedIn;
    /**
     * Layout type: 1 is the value stored for the list filter and UserUtils.TYPE_GRID for the grid.
     * The filter listener leaves it at -1 if the checked id is neither button.
     */
    private int mType;

    /**
     * Switches between grid and list, saves the choice through UserUtils and reapplies the current
     * cursor. The grid gets 4 columns when a category is selected, otherwise 1; the list always
     * gets 1. The adapter is set again so the grid rebuilds its item views for the new type, any
     * open panel is closed, and the tutorial may show for a non-empty grid.
     */
    private RadioGroup.OnCheckedChangeListener mFilterSelectedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Cursor c = null;
            int nrCol = 1;

            if (mContentAdapter != null) {
                c = mContentAdapter.getCursor();
            }
            mType = -1;
            switch (checkedId) {
                case R.id.filter_grid:
                    UserUtils.setContentType(UserUtils.TYPE_GRID);
                    mType = UserUtils.TYPE_GRID;
                    nrCol = (contentColId != null) ? 4 : 1;
                    mContentGrid.setNumColumns(nrCol);
                    break;
                case R.id.filter_list:
                    UserUtils.setContentType(1);
                    mType = 1;
                    nrCol = 1;
                    mContentGrid.setNumColumns(1);
                    break;
            }
            mContentAdapter.setContentType(mType);
            mContentAdapter.setMaxRows(nrCol);
            mContentAdapter.setCategory(contentColId);
            mContentAdapter.changeCursor(c);
            // Setting the adapter again makes the grid recreate its rows with the new content type
            // instead of reusing views of the old type.
            mContentGrid.setAdapter(mContentAdapter);
            if (mPopup != null) {
                closeDescriptionPanel(mPopup);
            }
            // The tutorial is offered only in grid mode and only when the current cursor has rows.
            if (c != null && c.getCount() != 0 && mType == UserUtils.TYPE_GRID) {
                showTutorial();
            }
        }
    };

    /**
     * Opens the library drawer on the end side while the fragment is attached.
     */
    private OnClickListener mLibraryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                LOGE(TAG, "Clicked my library");
                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END);
            }
        }
    };

    /**
     * Opens the description panel for the clicked item and records the position. In the podcast
     * category it also starts playback, unless that item is already the current track. If music is
     * playing, MusicUtils replaces the list at this position; otherwise, when the service is
     * ready, Quicklist opens the list and the player is revealed. When offline, a toast is shown
     * instead.
     */
    private OnItemClickListener mContentItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            String itemId = (String) mContentAdapter.getItem(pos);
            // The panel is refilled only when it is hidden or a different row was clicked;
            // clicking position 3 twice while its panel is visible leaves it as it is.
            if (itemId != null && (mPopup.getVisibility() == View.GONE || mSelectedPos != pos)) {
                showPopup(mPopup, itemId);
            }
            mSelectedPos = pos;

            // An early return when the clicked item is already playing, so the track is not
            // restarted.
            if (itemId != null && Quicklist.getInstance().getCurrentTrack() != null && Quicklist.getInstance().getCurrentTrack().equals(itemId)) {
                return;
            }
            if (contentColId.equals(PODCAST)) {
                if (Utils.isOnline()) {
                    if (MusicUtils.isPlaying()) {
                        // pos is valid for mPodcastCursor because that cursor is the one the
                        // adapter displays.
                        MusicUtils.open(MusicUtils.getSongListForCursor(mPodcastCursor), pos);
                    } else if (act != null && act.getService() != null) {
                        act.setPodcastSelected(true);
                        Quicklist.getInstance().open(MusicUtils.getSongListForCursor(mPodcastCursor), pos);
                        if (act.getPlayer().getVisibility() != View.VISIBLE) {
                            act.showPlayer();
                        }
                    }
                } else {
                    if (act != null) {
                        Toast.makeText(act, getResources().getString(R.string.can_not_open), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drop offset is read once from the dimension resources for later drag calls.
        mDropOffset = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.drop_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the views, restores the saved layout type and builds the category toggles before
        // the adapter, because the adapter needs contentColId.
        act = (MainActivityTablet)getActivity();
        mRoot = view;
        mContentGrid = (GridView) view.findViewById(R.id.content);
        mTopCategories = (LinearLayout) view.findViewById(R.id.titles);

        mFilterGroup = (RadioGroup) view.findViewById(R.id.filter_group);
        mMyLibraryToggle = view.findViewById(R.id.my_library);
        mType = UserUtils.getContentType();
        // The button is checked before the listener is attached, at the end of this method. The
        // listener would otherwise run while mContentAdapter is still null and call methods on it.
        mFilterGroup.check(mType == 1 ? R.id.filter_list : R.id.filter_grid);
        mMyLibraryToggle.setOnClickListener(mLibraryClickListener);

        // Two fixed categories built as an in-memory cursor. Column 1 becomes each toggle's tag
        // and column 3 its label, and generateTopCategories closes the cursor.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
                "id_category", "thumb",
                "name"});
        cursor.addRow(new Object[] { "0", "media_video", "" , "Video" });
        cursor.addRow(new Object[] { "1", "media_podcast", "" , "Podcasts" });
        generateTopCategories(cursor);
        // Selects the video category, which sets contentColId and restarts the content loader
        // before this method reads contentColId below.
        selectTopCat(0);
        int tmpNrCol = -1;
        if (contentColId.equals(VIDEO)) {
            mPopup = view.findViewById(R.id.popup_video);
            tmpNrCol = 4;
        } else if (contentColId.equals(PODCAST)) {
            mPopup = view.findViewById(R.id.popup_podcast);
            tmpNrCol = 4;
        }
        // The list type (1) forces one column; any other type uses the per-category count of 4.
        int nrCol = mType != 1 ? tmpNrCol : 1;
        mContentAdapter = new MediaAdapter(getActivity(), mType, nrCol, contentColId, false);
        mContentGrid.setAdapter(mContentAdapter);
        mContentGrid.setOnItemClickListener(mContentItemClickListener);
        mContentGrid.setOnItemLongClickListener(mOnLongItemClick);
        mFilterGroup.setOnCheckedChangeListener(mFilterSelectedListener);
    }

    /**
     * Registers a content observer on the categories URI (including descendants) and the download
     * receiver; onDetach unregisters both, so the two calls must stay paired.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.getContentResolver()
                .registerContentObserver(ValvanexContract.Categories.CONTENT_URI, true, mObserver);

        mDownloadReceiver = new MediaDownloadReceiver();
        Utils.registerDownloadReceiver(activity, mDownloadReceiver);

        // A fresh attach starts with no category owning the download bar.
        mSelectedSection = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Returns null when no category is selected. For category "media_video" and search "jazz", the
     * selection is "content_category=? AND (title LIKE ? OR description LIKE ?)" with arguments
     * media_video, %jazz% and %jazz%, sorted by ascending contents._id.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (contentColId == null) {
            return null;
        }

        String query = "content_category=?";
        String[] selectionArgs = new String[]{contentColId};
        // An empty search string is not null, so the LIKE clause is still added, with the pattern
        // %%.
        if (mSearchFilter != null) {
            query += " AND (title LIKE ? OR description LIKE ?)";
            selectionArgs = new String[]{contentColId, "%" + mSearchFilter + "%",
                    "%" + mSearchFilter + "%"};
        }
        switch (id) {
            case LOADER_CONTENT:
                return new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                        QueryContents.PROJECTION, query, selectionArgs, "contents._id ASC");
            default:
                throw new InvalidParameterException("Loader id does not exist");
        }
    }

    /**
     * Reads the stored layout type again: a grid with a category gets 4 columns, and anything else
     * gets 1. The panel is chosen by category, and every category other than VIDEO uses the
     * podcast panel. The podcast cursor is kept for playback. The tutorial check uses the mType
     * field, not the freshly read type.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_CONTENT:
                if (cursor != null) {
                    LOGE(TAG, "Loaded " + cursor.getCount() + " content items");
                    int nrCol = 1;
                    int type = UserUtils.getContentType();
                    if (type == UserUtils.TYPE_GRID && contentColId != null) {
                        nrCol = 4;
                    }
                    if (contentColId != null) {
                        mPopup = contentColId.equals(VIDEO) ? mRoot.findViewById(R.id.popup_video) : mRoot.findViewById(R.id.popup_podcast);
                        if (contentColId.equals(PODCAST)) {
                            mPodcastCursor = cursor;
                        }
                    }
                    mContentAdapter.setContentType(type);
                    mContentAdapter.setMaxRows(nrCol);
                    mContentAdapter.setCategory(contentColId);
                    mContentAdapter.changeCursor(cursor);
                    mContentGrid.setAdapter(mContentAdapter);
                    mContentGrid.setNumColumns(nrCol);
                    if (cursor.getCount() != 0 && mType == UserUtils.TYPE_GRID) {
                        showTutorial();
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing to do here
    }

    /**
     * Loads the item by id and fills the panel from fixed cursor columns: 3 is the title, 4 the
     * description, 5 the thumbnail URL and 12 the article URL. It resets both share switches,
     * shows the first panel page, wires every button and slides the panel up. A null or empty
     * cursor leaves the panel untouched. The cursor is closed at the end.
     */
    private void showPopup(final View popup, final String id) {
        if (popup != null) {
            Cursor c = DatabaseHelper.getInstance().getContentById(id);
            if (c != null && c.moveToFirst()) {
                // The panel height drives the slide: translation is set to +height, then animated
                // by -height. With a height of 300 px, the panel starts 300 px below its place and
                // ends at offset 0.
                final int height = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.popup_height);
                final String title = c.getString(3);
                String description = c.getString(4);
                String articleUrl = c.getString(12);
                final String thumbUrl = c.getString(5);
                TextView titleTv = (TextView) popup.findViewById(R.id.title);
                TextView descTv = (TextView) popup.findViewById(R.id.description);
                ImageButton closeBtn = (ImageButton) popup.findViewById(R.id.image_close);
                NetworkImageView thumb = (NetworkImageView) popup.findViewById(R.id.thumb);

                final NetworkImageView thumbExt = (NetworkImageView) popup.findViewById(R.id.thumb_extended);
                final EditText shareEt = (EditText) popup.findViewById(R.id.edit_text_share);

                final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
                final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
                TextView share = (TextView) popup.findViewById(R.id.image_share);
                TextView readLater = (TextView) popup.findViewById(R.id.image_save);
                // These four views go into fields because mShareSwitchesListener and the share
                // thread read them after this method returns.
                shareExt = (TextView) popup.findViewById(R.id.image_share_extended);
                email = (TextView) popup.findViewById(R.id.image_email_extended);
                twitter = (Switch) popup.findViewById(R.id.sw_twitter);
                linkedIn = (Switch) popup.findViewById(R.id.sw_linkedin);

                //Set switches to off and add OnCheckedChangeListeners
                twitter.setChecked(false);
                linkedIn.setChecked(false);
                twitter.setOnCheckedChangeListener(mShareSwitchesListener);
                linkedIn.setOnCheckedChangeListener(mShareSwitchesListener);

                //Set title
                titleTv.setText(title);

                //Set description
                descTv.setText(description);

                // The default share text, used only when the category is neither VIDEO nor
                // PODCAST.
                String defShare = getResources().getString(R.string.def_share);

                //Set second description panel layout to GONE
                dpanelSecond.setVisibility(View.GONE);

                //Set first description panel layout to VISIBLE
                dpanelFirst.setVisibility(View.VISIBLE);
                ImageButton backBtn = (ImageButton) popup.findViewById(R.id.image_back_ext);
                ImageButton closeExtBtn = (ImageButton) popup.findViewById(R.id.image_close_ext);
                closeExtBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDescriptionPanel(mPopup);
                    }
                });
                // Back returns from the share page to the first page, with the animations
                // mirroring the share button's.
                backBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Set second description panel layout to GONE
                        dpanelSecond.setAnimation(outToRightAnimation());
                        dpanelSecond.setVisibility(View.GONE);

                        //Set first description panel layout to VISIBLE
                        dpanelFirst.setAnimation(inFromLeftAnimation());
                        dpanelFirst.setVisibility(View.VISIBLE);

                    }
                });


                ImageUtils.load(thumbExt, thumbUrl);

                if (contentColId.equals(VIDEO)) {
                    defShare = getResources().getString(R.string.share_video);
                } else if (contentColId.equals(PODCAST)) {
                    defShare = getResources().getString(R.string.share_podcast);
                }
                // The share text is a paragraph followed by a link whose visible text is the
                // article URL and whose href is "#", turned into styled text by Html.fromHtml.
                shareEt.setText(Html
                        .fromHtml("<p>" + defShare + "</p>"
                                + "<a href=\"#\">" + articleUrl + "</a>"));

                closeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDescriptionPanel(popup);
                    }
                });
                share.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Set second description layout to VISIBLE
                        dpanelSecond.setAnimation(inFromRightAnimation());
                        dpanelSecond.setVisibility(View.VISIBLE);

                        //Set first description panel layout to GONE
                        dpanelFirst.setAnimation(outToLeftAnimation());
                        dpanelFirst.setVisibility(View.GONE);

                    }
                });

                email.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.shareByEmail(getActivity(), shareEt.getText().toString());
                    }
                });

                // Copies the edited text into mShareText before starting the thread, because the
                // thread reads it back through getShareText. It posts to network 1 when the
                // Twitter switch is on and to network 2 when the LinkedIn switch is on. The panel
                // closes without waiting for either post.
                shareExt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShareText = shareEt.getText().toString();
                        if (Utils.isOnline()) {
                            new Thread() {
                                public void run() {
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
                            Toast.makeText(getActivity(), getResources().getString(R.string.can_not_share), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // When online, marks the item as saved through modifyMine with true, then closes
                // the panel; otherwise it shows a toast.
                readLater.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isOnline()) {
                            if (getActivity() != null) {
                                DatabaseHelper.getInstance().modifyMine(id, true, getActivity());
                            }
                            closeDescriptionPanel(popup);
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.can_not_save), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Only video items show the inline thumbnail (and only for list type 1) and get a
                // watch button that opens the item through ContentUtils when online.
                if (contentColId.equals(VIDEO)) {
                    int contentType = UserUtils.getContentType();
                    if (contentType == 1) {
                        thumb.setVisibility(View.VISIBLE);
                        ImageUtils.load(thumb, thumbUrl);
                    } else {
                        thumb.setVisibility(View.GONE);
                    }
                    TextView watch = (TextView) popup.findViewById(R.id.image_read);
                    watch.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Utils.isOnline()) {
                                ContentUtils.getInst().open(getActivity(), id);
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.can_not_open), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                popup.setTranslationY(height);
                popup.animate().translationYBy(-height);
                popup.setVisibility(View.VISIBLE);

                // Hides the soft keyboard once the panel is showing.
                if (getActivity() != null) {
                    ((MainActivityTablet) getActivity()).hideSoftKeyboard();
                }
                c.close();
            }
        }
    }

    /**
     * Visibility is computed from both switches, not from the one that changed. If either switch
     * is on, the share button shows and email hides; if both are off, the reverse holds.
     */
    private CompoundButton.OnCheckedChangeListener mShareSwitchesListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            shareExt.setVisibility((twitter.isChecked() || linkedIn.isChecked()) ? View.VISIBLE : View.GONE);
            email.setVisibility((twitter.isChecked() || linkedIn.isChecked()) ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * An empty cursor is only closed, so the existing toggles stay. Otherwise the row is rebuilt
     * from scratch, one toggle per cursor row indexed by cursor position. The cursor is closed in
     * both cases.
     */
    private void generateTopCategories(Cursor c) {
        if (c != null) {
            if (c.getCount() == 0) {
                c.close();
            } else {
                mTopCategories.removeAllViews();
                while (c.moveToNext()) {
                    createAndAddView(c, mTopCategories, c.getPosition());
                }
                c.close();
            }
        }
    }

    /**
     * Does nothing when detached, so no toggle is added and selectTopCat will not find a category.
     * Each toggle has weight 1, so the toggles share the row equally. It shows the same label
     * checked or unchecked and selects its own index when clicked.
     */
    private void createAndAddView(Cursor c, ViewGroup root, final int pos) {
        if (getActivity() != null) {
            if (mCatParams == null) {
                mCatParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                mCatParams.weight = 1;
            }
            if (mInflater == null) {
                mInflater = LayoutInflater.from(getActivity());
            }
            ToggleButton child = (ToggleButton) mInflater.inflate(
                    R.layout.item_top_cat, null);
            child.setTag(R.id.key_id, c.getString(1));
            child.setTextOn(c.getString(3));
            child.setTextOff(c.getString(3));
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTopCat(pos);
                }
            });
            root.addView(child, mCatParams);
        }
    }

    /**
     * Checks only the toggle at pos and takes its tag as the category; pos 1 sets contentColId to
     * "media_podcast". A position that exists closes the panel, restarts the loader (the search
     * text is kept) and clears the selection. The adapter's downloading position is cleared in
     * every case.
     */
    private void selectTopCat(int pos) {
        boolean found = false;
        for (int i = 0; i < mTopCategories.getChildCount(); i++) {
            ToggleButton toggleBtn = (ToggleButton) mTopCategories.getChildAt(i);
            toggleBtn.setChecked(i == pos);
            if (i == pos) {
                found = true;
                contentColId = (String) toggleBtn.getTag(R.id.key_id);
            }
        }
        if (found) {
            if (mPopup != null) {
                closeDescriptionPanel(mPopup);
            }
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
            mSelectedPos = -1;
        }
        if (mContentGrid != null && mContentGrid.getAdapter() != null) {
            ((MediaAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(-1);
        }
    }

    /**
     * The tutorial key is the class name plus the category, for example
     * "MediaFragmentmedia_video", so each category shows it once. The flag is cleared after
     * TutorialActivity starts.
     */
    private void showTutorial() {
        if (UserUtils.shouldShowTutorial(MediaFragment.class.getSimpleName() + contentColId)) {
            ((MainActivityTablet) getActivity()).getCurrentTutorialView();
            getActivity().startActivity(new Intent(getActivity(), TutorialActivity.class));
            UserUtils.setShowTutorial(MediaFragment.class.getSimpleName() + contentColId, false);
        }
    }

    /**
     * onCreateLoader reads mSearchFilter, so the field must be set before the restart.
     */
    private void filter(String q) {
        mSearchFilter = q;
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    @Override
    public void onSearch(String q) {
        filter(q);
    }

    /**
     * Returns true when no search is active (null or empty), telling the caller it can leave
     * search mode. Otherwise it clears the search with "" and returns false, so a second call
     * returns true.
     */
    @Override
    public boolean cancelSearch() {

        boolean finishSearchMode = mSearchFilter == null
                || "".equals(mSearchFilter);
        if (!finishSearchMode) {
            filter("");
        }
        return finishSearchMode;
    }

    /**
     * The Handler belongs to the thread that creates the fragment, and change callbacks are posted
     * there. Only an existing content loader is reloaded, and only while the fragment is attached.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                Loader<Cursor> loader = getLoaderManager().getLoader(
                        LOADER_CONTENT);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    /**
     * Written by the share button and read by getShareText, including from the background share
     * thread.
     */
    private String mShareText;

    @Override
    public String getShareText() {
        return (mShareText != null) ? mShareText : null;
    }

    /**
     * Opens the drawer at the drop offset, reveals the drop_add target and starts a drag with an
     * empty plain-text clip. The shadow comes from the row's first child, and the drag's local
     * state is the adapter item. Returning true consumes the long press, so the item click does
     * not also fire.
     */
    private OnItemLongClickListener mOnLongItemClick = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v,
                                       int position, long id) {

            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END,
                    mDropOffset);
            ((MainActivityTablet) getActivity()).getDrawer().findViewById(R.id.drop_add)
                    .setVisibility(View.VISIBLE);

            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                    ((ViewGroup) v).getChildAt(0));
            v.startDrag(data, shadowBuilder, mContentAdapter.getItem(position),
                    0);
            return true;
        }

    };

    /**
     * Runs only when no category owns the bar or the current category owns it. The adapter
     * position becomes a child index by subtracting the first visible position: index 12 with
     * position 8 first visible maps to child 4. An off-screen row gives null and nothing changes.
     * Otherwise the bar is indeterminate until progress arrives, and the current category claims
     * ownership.
     */
    private void initUpdateListItem(int index) {
        if (mSelectedSection == null || mSelectedSection.equals(contentColId)) {
            View v = mContentGrid.getChildAt(index
                    - mContentGrid.getFirstVisiblePosition());
            if (v != null) {
                mCurrentDownloadProgress = (ProgressBar) v
                        .findViewById(R.id.progress_download);
                if (mCurrentDownloadProgress != null) {
                    mCurrentDownloadProgress.setIndeterminate(true);
                    mCurrentDownloadProgress.setVisibility(View.VISIBLE);
                    ((MediaAdapter) mContentGrid.getAdapter())
                            .setPositionDownloadingItem(index);
                    mSelectedSection = contentColId;
                }
            }
        }
    }

    /**
     * Uses the same ownership check and position-to-child mapping as initUpdateListItem, but makes
     * the bar determinate. A percent of 0 or 1 leaves the bar's value as it was.
     */
    private void updateProgressListItem(int index, int percent) {
        if (mSelectedSection == null || mSelectedSection.equals(contentColId)) {
            View v = mContentGrid.getChildAt(index
                    - mContentGrid.getFirstVisiblePosition());
            if (v != null) {
                mCurrentDownloadProgress = (ProgressBar) v
                        .findViewById(R.id.progress_download);
                if (mCurrentDownloadProgress != null) {
                    ((MediaAdapter) mContentGrid.getAdapter())
                            .setPositionDownloadingItem(index);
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
    public void hideDescriptionPanel() {
        closeDescriptionPanel(mPopup);
    }

    /**
     * Unchecks the selected row, hides the soft keyboard and slides the panel down by its own
     * height. It needs an attached activity and a created view, because it calls getActivity and
     * getView unguarded.
     */
    private void closeDescriptionPanel(View descriptionPanel) {
        if (mContentGrid != null) {
            mContentGrid.setItemChecked(mSelectedPos, false);
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (descriptionPanel != null) {
            descriptionPanel.animate().translationYBy(descriptionPanel.getHeight());
        }
        mSelectedPos = -1;
    }

    /**
     * Maps download events to the matching grid row: onStart resolves the row and starts an
     * indeterminate bar, onProgress updates it and onFinish hides it.
     */
    private class MediaDownloadReceiver extends DownloadReceiver {

        @Override
        public void onStart(String itemId) {
            super.onStart(itemId);
            //check network connection
            if (!Utils.isOnline()) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.please_connect),
                        Toast.LENGTH_LONG).show();
                LOGE(TAG, "[NO INTERNET!!!]");
            } else {
                mDownloadPos = UIUtils.selectPositionFromAdapter(
                        mContentGrid.getAdapter(), itemId);
                initUpdateListItem(mDownloadPos);
                LOGE(TAG, "[DWD ON START][DWD POS]: " + mDownloadPos);
            }

        }

        @Override
        public void onFinish(String itemId, int status) {
            super.onFinish(itemId, status);
            // The bar is hidden and ownership released only if a bar was found earlier.
            if (mCurrentDownloadProgress != null) {
                mCurrentDownloadProgress.setVisibility(View.GONE);
                ((MediaAdapter) mContentGrid.getAdapter())
                        .setPositionDownloadingItem(-1);
                mSelectedSection = null;
            }
        }

        @Override
        public void onProgress(String itemId, int percent) {
            super.onProgress(itemId, percent);
            LOGE(TAG, "[Download][ITEM]: " + itemId + " [Procent]: "
                    + percent);
            // When onStart did not resolve a position, the first progress event looks the item up
            // in the adapter.
            if (mDownloadPos == -1) {
                mDownloadPos = UIUtils.selectPositionFromAdapter(
                        mContentGrid.getAdapter(), itemId);
                ((MediaAdapter) mContentGrid.getAdapter())
                        .setPositionDownloadingItem(mDownloadPos);
            }
            updateProgressListItem(mDownloadPos, percent);
            LOGE(TAG, "[DWD ON PROGRESS][DWD POS]: " + mDownloadPos);
        }

    }

    /**
     * Falls back to the application context when detached; the video flag picks the video or audio
     * thumbnail and text.
     */
    @Override
    public View getCurrentTutorialView() {
        return new MediaTutorial(getActivity() == null ? Utils.getContext()
                : getActivity(), VIDEO.equals(contentColId));
    }

    @Override
    public int getType() {
        return mType;
    }

    /**
     * Overlay that draws tutorial hints: a tap hint on the grid, a swipe hint toward the library
     * and a dot at the library toggle, joined by a path. init computes every coordinate once from
     * the current positions of the grid and the library toggle.
     */
    private class MediaTutorial extends TutorialView {
        private Path switchPath;
        private Bitmap singleTap = null;
        private Bitmap swipeRight = null;
        private Bitmap arrowRight = null;
        private Bitmap thumbVideo = null;
        private Bitmap thumbAudio = null;
        private Bitmap dot = null;
        private Bitmap toDraw = null;
        private float openThumbX;
        private float openThumbY;
        private float openX;
        private float openY;
        private float openTextX;
        private float openTextY;
        private float dropThumbX;
        private float dropThumbY;
        private float dropX;
        private float dropY;
        private float dropTextX;
        private float dropTextY;
        private float dotX;
        private float dotY;
        private boolean isVideo = true;

        public MediaTutorial(Context context, boolean video) {
            super(context);
            isVideo = video;
            init();
        }

        @Override
        protected void init() {
            super.init();
            // Returns before any bitmap or coordinate is set when the grid view does not exist
            // yet.
            if (MediaFragment.this.mContentGrid == null) {
                return;
            }

            singleTap = BitmapFactory.decodeResource(mResources,
                    R.drawable.single_tap);
            swipeRight = BitmapFactory.decodeResource(mResources,
                    R.drawable.swipe_right);
            arrowRight = BitmapFactory.decodeResource(mResources,
                    R.drawable.tut_arrow_right);
            thumbVideo = BitmapFactory.decodeResource(mResources,
                    R.drawable.video_thumb);
            thumbAudio = BitmapFactory.decodeResource(mResources,
                    R.drawable.podcast_thumb);
            dot = BitmapFactory.decodeResource(mResources, R.drawable.white_dot);

            if (isVideo) {
                toDraw = thumbVideo;
            } else {
                toDraw = thumbAudio;
            }

            // The open hint is placed from the grid's window position: the thumbnail sits 25 dp
            // above the grid's top-left, the tap icon 120 dp to its right, and the text 15 dp
            // further right. Both variants use the video thumbnail's size.
            int loc[] = new int[2];
            MediaFragment.this.mContentGrid.getLocationInWindow(loc);
            openThumbX = loc[0];
            openThumbY = loc[1] - dp(25);
            openX = openThumbX + dp(120);
            openY = openThumbY + thumbVideo.getHeight() - dp(40);
            openTextX = openX + dp(15);
            // The text's vertical position is the midpoint of the tap icon's top and bottom.
            openTextY = (openY + openY + singleTap.getHeight()) / 2;

            // The same array is reused for the library toggle's screen position. The drop
            // thumbnail sits 90 dp left of the toggle and 60 dp below its bottom edge.
            mMyLibraryToggle.getLocationOnScreen(loc);
            dropThumbX = loc[0] - dp(90);
            dropThumbY = loc[1] + mMyLibraryToggle.getHeight() + dp(60);
            dropX = dropThumbX + dp(40);
            dropY = dropThumbY + thumbVideo.getHeight() - dp(50);
            dropTextX = dropX + dp(10);
            dropTextY = dropY + dp(80);

            // The path gets two segments: from the open thumbnail's lower right to the drop
            // thumbnail, then from 350 dp left of the dot up to the dot's vertical middle.
            switchPath = new Path();
            switchPath = getLinePath(switchPath, openThumbX
                            + thumbVideo.getWidth() - dp(30),
                    openThumbY + thumbVideo.getHeight(), dropThumbX - dp(15),
                    dropThumbY + thumbVideo.getHeight() / 3);

            dotX = loc[0] + dp(25);
            dotY = loc[1] + dp(10) - dp(20);
            switchPath = getLinePath(switchPath, dotX - dp(350), dotY
                            + dp(80), dotX,
                    dotY + dot.getHeight() / 2);

        }

        /**
         * The path is drawn first so that the bitmaps and text are painted over it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawPath(switchPath, mPaint);
            canvas.drawBitmap(toDraw, openThumbX, openThumbY, mPaint);
            canvas.drawBitmap(toDraw, dropThumbX, dropThumbY, mPaint);
            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            canvas.drawBitmap(swipeRight, dropX, dropY, mPaint);
            canvas.drawBitmap(arrowRight, dropThumbX - dp(20), dropThumbY
                    + toDraw.getHeight() / 3 - dp(10), mPaint);
            canvas.drawBitmap(dot, dotX, dotY, mPaint);
            drawBackwardText(mResources.getString(isVideo ? R.string.tutorial_video_open : R.string.tutorial_audio_open), canvas, openTextX, openTextY, mTextPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_library_save), canvas, dropTextX, dropTextY, mTextPaint);
            drawText(mResources.getString(R.string.tutorial_library_open_mylib), canvas, dotX - dp(430), dotY + dp(100), mTextPaint);
        }
    }
}
