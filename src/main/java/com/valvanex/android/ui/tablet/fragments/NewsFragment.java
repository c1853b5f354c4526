/*
 * Shows news content on a tablet screen through a chain of cursor loaders. onViewCreated starts
 * the top-category load; its result becomes a row of toggles, and the first one is selected.
 * Selecting position 0 (FLASH) loads sub-categories into the left list, whose chosen row then
 * drives the content query; selecting position 1 (UPDATES) loads content straight from the top
 * category's name. The fields contentCol, contentColId, contentRow, mSearchFilter and
 * mSelectedTopCategory are shared state that onCreateLoader reads, so they must be set before a
 * loader is restarted. Tapping an item slides up a detail panel with share, save and read actions;
 * long-pressing starts a drag toward the library drawer; a download receiver shows progress in
 * grid cells.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryCategories;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.EpubDownloadReceiver;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.AnimationUtils;
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;

public class NewsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearchable, ISharable,
        IDPActions, ITutorial {
    private static final String TAG = LogUtils.makeLogTag(NewsFragment.class);

    /**
     * Looked up again on each showPopup call and kept so mShareSwitchesListener and the share
     * thread can reach them; null until a popup has been shown.
     */
    private TextView shareExt;
    private TextView email;

    private Switch twitter;
    private Switch linkedIn;

    /**
     * Matched against the category column in both category queries and against content_category in
     * the content query.
     */
    public static final String NEWS = "news";

    private GridView mLeftCategories;
    private GridView mContentGrid;
    private LinearLayout mTopCategories;
    private View mHeadlines;

    private ContentAdapter mContentAdapter;
    private CategoriesAdapter mCategoriesAdapter;

    /**
     * Row chosen in the left list. It starts at 0, so the first sub-category is used when
     * LOADER_LEFT_CAT finishes, and it is not reset when the top tab changes.
     */
    private int mSelectedCategory;
    /**
     * Index of the checked top toggle, compared against FLASH and UPDATES in selectTopCat,
     * onCreateLoader and onLoadFinished.
     */
    private int mSelectedTopCategory;

    /**
     * These values serve both as top-category positions and as content-type values stored through
     * UserUtils, where UPDATES selects the one-column list.
     */
    private static final int FLASH = 0;
    private static final int UPDATES = 1;

    private RadioGroup mFilterGroup;
    /**
     * Layout chosen in the filter group: UPDATES, UserUtils.TYPE_GRID, or -1 for an unmatched
     * button. getType returns it, and it decides whether the tutorial is shown.
     */
    private int mType;
    private View mPopup;

    /**
     * Pixel offset read in onCreate and passed to the drawer when a long-press drag begins.
     */
    private int mDropOffset = 0;

    /**
     * Both are created lazily in createAndAddView; the weight of 1 gives each top toggle an equal
     * share of the bar's width.
     */
    private LayoutInflater mInflater;
    private LinearLayout.LayoutParams mCatParams;

    // Loader constants
    private static final int LOADER_TOP_CAT = 0;
    private static final int LOADER_LEFT_CAT = 1;
    private static final int LOADER_CONTENT = 2;

    // Filter variables
    private String contentCol;
    /**
     * contentColId is the id tag of the selected top toggle and becomes the id_parent argument of
     * LOADER_LEFT_CAT. contentCol is its name, LIKE-matched against tags for UPDATES. contentRow
     * is the chosen left-list value, matched the same way for FLASH.
     */
    private String contentColId;
    private String contentRow;
    private View mMyLibraryToggle;
    /**
     * Stays -1 until an item is tapped; closeDescriptionPanel unchecks this position.
     */
    private int mSelectedItemPosition = -1;

    /**
     * Null means the content query has no title/description clause. An empty string still adds the
     * clause, with "%%" patterns that match any non-null title or description.
     */
    private String mSearchFilter = null;

    /**
     * Captured from the share text box when share is pressed, and read back through getShareText
     * by the background share thread.
     */
    private String mShareText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = Utils.getContext();
        mDropOffset = context.getResources().getDimensionPixelSize(R.dimen.drop_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    /**
     * Looks up the views, wires the listeners and builds the first content adapter from the stored
     * content type. It then starts the top-category loader, which drives all later loads through
     * onLoadFinished.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // View initialization
        mLeftCategories = (GridView) view.findViewById(R.id.categories);
        mContentGrid = (GridView) view.findViewById(R.id.content);
        mTopCategories = (LinearLayout) view.findViewById(R.id.titles);
        mTopCategories.setVisibility(View.INVISIBLE);
        mFilterGroup = (RadioGroup) view.findViewById(R.id.filter_group);
        mPopup = view.findViewById(R.id.popup);
        mMyLibraryToggle = view.findViewById(R.id.my_library);
        mHeadlines = view.findViewById(R.id.top_headlines);

        // Filter
        mCategoriesAdapter = new CategoriesAdapter(Utils.getContext());
        mLeftCategories.setAdapter(mCategoriesAdapter);
        mLeftCategories.setOnItemClickListener(mLeftCategoriesListener);
        mFilterGroup.setOnCheckedChangeListener(mFilterSelectedListener);

        int type = UserUtils.getContentType();
        // The change listener is attached before this call, so a change of the checked button here
        // runs mFilterSelectedListener, which sets mType. The adapter that listener builds is
        // replaced a few lines below.
        mFilterGroup.check(type == UPDATES ? R.id.filter_list : R.id.filter_grid);
        mMyLibraryToggle.setOnClickListener(mLibraryClickListener);

        // Content initialization
        int columns = (type == UPDATES ? 1 : 4);

        mContentAdapter = new ContentAdapter(getActivity(), type, columns);
        mContentGrid.setAdapter(mContentAdapter);
        mContentGrid.setOnItemClickListener(mContentItemClickListener);
        mContentGrid.setOnItemLongClickListener(mOnLongItemClick);

        // Filling top categories
        getLoaderManager().restartLoader(LOADER_TOP_CAT, null, this);

    }

    /**
     * The observer is registered with descendants enabled, so a change to any URI under Categories
     * reaches it. The download receiver is created here so it exists before any popup's read
     * button sets an item id; onDetach undoes both registrations.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.getContentResolver().registerContentObserver(ValvanexContract.Categories.CONTENT_URI, true,
                mObserver);
        mDownloadReceiver = new NewsDownloadReceiver(activity);
        Utils.registerDownloadReceiver(activity, mDownloadReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Rebuilds the top bar with one toggle per cursor row, in cursor order; a null cursor changes
     * nothing.
     */
    private void generateTopCategories(Cursor c) {
        if (c != null) {
            // An empty result leaves the existing buttons in place rather than clearing the bar.
            // The cursor is the loader's, so it stays open.
            if (c.getCount() == 0) {
                return;
            }

            mTopCategories.removeAllViews();
            // A cursor delivered again was read to its end last time.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                int pos = c.getPosition();
                createAndAddView(c, mTopCategories, pos);
            }
        }
    }

    /**
     * Inflates one toggle, tags it with column 1 as its id and column 3 as its name, and uses
     * column 3 for both labels. The click handler captures the row position, so tapping the toggle
     * calls selectTopCat with that index. Nothing is added once the fragment has no activity.
     */
    private void createAndAddView(Cursor c, ViewGroup root, final int pos) {
        if (getActivity() == null) {
            return;
        }

        if (mCatParams == null) {
            mCatParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mCatParams.weight = 1;
        }

        if (mInflater == null) {
            mInflater = LayoutInflater.from(getActivity());
        }

        // Inflating with a null root leaves the layout parameters to addView, which applies
        // mCatParams.
        ToggleButton child = (ToggleButton) mInflater.inflate(R.layout.item_top_cat, null);
        child.setTag(R.id.key_id, c.getString(1));
        child.setTag(R.id.key_name, c.getString(3));
        child.setTextOn(c.getString(3));
        child.setTextOff(c.getString(3));

        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTopCat(pos);
            }
        });

        root.addView(child, mCatParams);
    }

    /**
     * Checks only the toggle at pos and copies its tags into contentCol and contentColId. If pos
     * matches no child, every toggle is unchecked and no loader starts, but mSelectedTopCategory
     * still takes the value.
     */
    private void selectTopCat(int pos) {
        boolean found = false;
        for (int i = 0; i < mTopCategories.getChildCount(); i++) {
            ToggleButton toggleBtn = (ToggleButton) mTopCategories.getChildAt(i);
            toggleBtn.setChecked((i == pos));
            if (i == pos) {
                found = true;
                contentCol = (String) toggleBtn.getTag(R.id.key_name);
                contentColId = (String) toggleBtn.getTag(R.id.key_id);
            }
        }
        mSelectedTopCategory = pos;

        if (found) {
            if (mPopup != null) {
                // Closes any open detail panel so it does not keep showing an item from the
                // previous category.
                closeDescriptionPanel(mPopup);
            }

            // Position 0 loads sub-categories first, and their finish then loads content. Position
            // 1 loads content directly. Higher positions start no loader.
            switch (mSelectedTopCategory) {
                case FLASH:
                    // load filter options
                    getLoaderManager().restartLoader(LOADER_LEFT_CAT, null, this);
                    break;

                case UPDATES:
                    getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
                    break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case LOADER_TOP_CAT:
                // Top-level (level 0) news categories, ordered by priority.
                return new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI, QueryCategories.PROJECTION,
                        "category=? AND level=?", new String[] {
                                NEWS, "0"
                        }, "categories.priority ASC");

            case LOADER_LEFT_CAT:
                // Level 1 children of the selected top category; contentColId was set by
                // selectTopCat before this loader was restarted.
                return new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI, QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?", new String[] {
                                NEWS, "1", contentColId
                        }, "categories.priority ASC");

            case LOADER_CONTENT:
                if (contentCol == null || contentRow == null) {
                    // error occurred
                    return null;
                }
                // Example: contentRow "Energy" with search "oil" gives the arguments "%Energy%",
                // "news", "%oil%", "%oil%", that is, tags containing Energy and a title or
                // description containing oil.
                String query = "tags LIKE ? AND content_category = ?";
                String[] flashArgs = new String[] {
                        "%" + contentRow + "%", NEWS
                };
                String[] updatesArgs = new String[] {
                        "%" + contentCol + "%", NEWS
                };
                if (mSearchFilter != null) {
                    query += " AND (title LIKE ? OR description LIKE ?)";
                    flashArgs = new String[] {
                            "%" + contentRow + "%", NEWS, "%" + mSearchFilter + "%", "%" + mSearchFilter + "%"
                    };
                    updatesArgs = new String[] {
                            "%" + contentCol + "%", NEWS, "%" + mSearchFilter + "%", "%" + mSearchFilter + "%"
                    };
                }
                // FLASH filters by the left-list value and UPDATES by the top-category name. Any
                // other top index leaves this switch and falls through to the exception below.
                switch (mSelectedTopCategory) {
                    case FLASH:
                        return new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                                QueryContents.PROJECTION, query, flashArgs, "contents._id ASC");
                    case UPDATES:
                        return new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                                QueryContents.PROJECTION, query, updatesArgs, "contents._id ASC");
                }
        }

        throw new InvalidParameterException("Loader id does not exist");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_TOP_CAT:
                generateTopCategories(cursor);
                // Runs on every top-category delivery, including reloads forced by mObserver, so a
                // category change switches the screen back to the first tab.
                selectTopCat(0);
                return;
            case LOADER_LEFT_CAT:
                if (cursor != null) {
                    LogUtils.LOGI(TAG, "Loaded " + cursor.getCount());
                }
                mCategoriesAdapter.changeCursor(cursor);
                mCategoriesAdapter.setSelectedPosition(mSelectedCategory);
                // moveToPosition fails when the saved row is past the end. For example, if
                // mSelectedCategory is 5 and only 3 rows arrive, no content load starts and
                // contentRow keeps its old value.
                if (cursor != null && cursor.moveToPosition(mSelectedCategory)) {
                    contentRow = (String) mCategoriesAdapter.getItem(mSelectedCategory);
                    getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
                }
                return;
            case LOADER_CONTENT:
                if (cursor != null) {
                    LogUtils.LOGE(TAG, "Loaded " + cursor.getCount() + " content items");
                    // The tutorial is requested only when the grid layout is active and has items.
                    if (cursor.getCount() != 0 && mType == UserUtils.TYPE_GRID) {
                        Utils.showTutorial(getActivity(), NewsFragment.class.getSimpleName());
                    }
                }
                // FLASH shows the left list and the layout filter and hides the headlines; UPDATES
                // does the opposite and keeps the filter's space by making it INVISIBLE.
                switch (mSelectedTopCategory) {
                    case FLASH:
                        mLeftCategories.setVisibility(View.VISIBLE);
                        mFilterGroup.setVisibility(View.VISIBLE);
                        mHeadlines.setVisibility(View.GONE);

                        int type = UserUtils.getContentType();
                        int columns = (type != UPDATES ? 4 : 1);

                        // A new adapter is built on each load so its type and column count match
                        // the stored layout setting at this moment.
                        mContentAdapter = new ContentAdapter(getActivity(), type, columns);
                        mContentAdapter.changeCursor(cursor);
                        mContentGrid.setAdapter(mContentAdapter);
                        mContentGrid.setNumColumns(columns);
                        break;
                    case UPDATES:
                        mLeftCategories.setVisibility(View.GONE);
                        mHeadlines.setVisibility(View.VISIBLE);
                        mFilterGroup.setVisibility(View.INVISIBLE);

                        // The UPDATES tab uses a fixed type value and one column, whatever layout
                        // is stored.
                        mContentAdapter = new ContentAdapter(getActivity(), 3, 1);
                        mContentAdapter.changeCursor(cursor);
                        mContentGrid.setAdapter(mContentAdapter);
                        mContentGrid.setNumColumns(1);

                        break;
                }
                return;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Ignores clicks on rows whose view carries no ViewHolder tag. Otherwise it records the row's
     * value and position, highlights the row and reloads content.
     */
    private AdapterView.OnItemClickListener mLeftCategoriesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            CategoriesAdapter.ViewHolder holder = (CategoriesAdapter.ViewHolder) v.getTag();
            if (holder == null) {
                LogUtils.LOGW(TAG, "Holder is null");
            } else {
                contentRow = (String) mCategoriesAdapter.getItem(pos);
                mSelectedCategory = pos;

                mCategoriesAdapter.setSelectedPosition(pos);
                // NewsFragment.this is needed because plain "this" here is the listener.
                getLoaderManager().restartLoader(LOADER_CONTENT, null, NewsFragment.this);
            }
        }
    };

    /**
     * The Handler is bound to the looper of the thread constructing the fragment, so onChange runs
     * there. Forcing the top loader makes onLoadFinished rebuild the bar and reselect position 0;
     * nothing happens once the fragment is detached.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_TOP_CAT);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * Switches the grid between the list (UPDATES, 1 column) and the grid (TYPE_GRID, 4 columns)
     * and saves the choice. It rebuilds the adapter around the current cursor, so no reload is
     * needed.
     */
    private RadioGroup.OnCheckedChangeListener mFilterSelectedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Cursor c = null;
            if (mContentAdapter != null) {
                c = mContentAdapter.getCursor();
            }

            // An unmatched button id leaves mType at -1 and a single column.
            mType = -1;
            int nrCol = 1;

            switch (checkedId) {
                case (R.id.filter_list):
                    UserUtils.setContentType(UPDATES);
                    mType = UPDATES;
                    nrCol = 1;
                    mContentGrid.setNumColumns(nrCol);
                    break;

                case (R.id.filter_grid):
                    UserUtils.setContentType(UserUtils.TYPE_GRID);
                    mType = UserUtils.TYPE_GRID;
                    nrCol = 4;
                    mContentGrid.setNumColumns(nrCol);
                    break;
            }

            mContentAdapter = new ContentAdapter(getActivity(), mType, nrCol);
            mContentAdapter.changeCursor(c);
            mContentGrid.setAdapter(mContentAdapter);
            closeDescriptionPanel(mPopup);
            // Clearing choices keeps checked state from the old layout from carrying over to the
            // new adapter.
            mContentGrid.clearChoices();

            if (c != null && c.getCount() != 0 && mType == UserUtils.TYPE_GRID) {
                Utils.showTutorial(getActivity(), NewsFragment.class.getSimpleName());
            }
        }
    };

    /**
     * The adapter item is the content id string; a null id records the position but opens no
     * panel.
     */
    private AdapterView.OnItemClickListener mContentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            String itemId = (String) mContentAdapter.getItem(pos);
            mSelectedItemPosition = pos;
            if (itemId != null) {
                showPopup(mPopup, itemId);
            }
        }
    };

    /**
     * Opens the drawer at the end edge; the cast requires the host activity to be
     * MainActivityTablet.
     */
    private View.OnClickListener mLibraryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }

            LogUtils.LOGE(TAG, "Clicked my library");
            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END);
        }
    };

    /**
     * Starts a drag of the item toward the library drawer. The ClipData is empty, and the item
     * value travels as the drag's local state for the drop target to read. Returning true consumes
     * the long press, so the item click listener does not also fire.
     */
    private AdapterView.OnItemLongClickListener mOnLongItemClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (mDownloadReceiver != null) {
                mDownloadReceiver.setCurrentItemId(null);
            }
            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END, mDropOffset);
            ((MainActivityTablet) getActivity()).getDrawer().findViewById(R.id.drop_add).setVisibility(View.VISIBLE);

            ClipData data = ClipData.newPlainText("", "");

            // The shadow is drawn from the cell's first child, so each cell view must be a
            // ViewGroup.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(((ViewGroup) v).getChildAt(0));
            v.startDrag(data, shadowBuilder, mContentAdapter.getItem(position), 0);

            return true;
        }
    };

    /**
     * Fills the sliding detail panel for one content id from a fresh database query, wires its
     * buttons, then slides it up from below. It does nothing if the panel is missing or the id has
     * no row.
     */
    private void showPopup(final View popup, final String id) {
        if (popup == null) {
            return;
        }

        Cursor c = DatabaseHelper.getInstance().getContentById(id);
        if (c == null || !c.moveToFirst()) {
            return;
        }

        Context context = Utils.getContext();
        final int height = context.getResources().getDimensionPixelSize(R.dimen.popup_height);

        // Columns 3, 4, 5 and 12 of the row feed the title, description, thumbnail and link text.
        String title = c.getString(3);
        String description = c.getString(4);
        String thumbUrl = c.getString(5);
        String articleUrl = c.getString(12);

        final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
        final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
        // The panel always opens on its first page, even if the share page was showing for the
        // previous item.
        dpanelFirst.setVisibility(View.VISIBLE);
        dpanelSecond.setVisibility(View.GONE);

        // common
        TextView titleTv = (TextView) popup.findViewById(R.id.title);
        TextView descTv = (TextView) popup.findViewById(R.id.description);
        ImageButton closeBtn = (ImageButton) popup.findViewById(R.id.image_close);
        ImageButton backBtn = (ImageButton) popup.findViewById(R.id.image_back_ext);
        ImageButton closeExtBtn = (ImageButton) popup.findViewById(R.id.image_close_ext);
        NetworkImageView thumb = (NetworkImageView) popup.findViewById(R.id.thumb);
        NetworkImageView thumbExt = (NetworkImageView) popup.findViewById(R.id.thumb_extended);
        final EditText shareEt = (EditText) popup.findViewById(R.id.edit_text_share);

        TextView share = (TextView) popup.findViewById(R.id.image_share);

        TextView readLater = (TextView) popup.findViewById(R.id.image_save);
        TextView overlayExtendedTitle = (TextView) popup.findViewById(R.id.thumb_extended_overlay_title);
        TextView overlayTitle = (TextView) popup.findViewById(R.id.thumb_overlay_title);
        TextView read = (TextView) popup.findViewById(R.id.image_read);

        // Setting titles
        if (overlayTitle != null && overlayExtendedTitle != null) {
            overlayTitle.setText(c.getString(3));
            overlayExtendedTitle.setText(c.getString(3));
        }

        // extended
        shareExt = (TextView) popup.findViewById(R.id.image_share_extended);
        email = (TextView) popup.findViewById(R.id.image_email_extended);
        twitter = (Switch) popup.findViewById(R.id.sw_twitter);
        linkedIn = (Switch) popup.findViewById(R.id.sw_linkedin);

        // Setting checkboxes listeners
        twitter.setChecked(false);
        linkedIn.setChecked(false);
        twitter.setOnCheckedChangeListener(mShareSwitchesListener);
        linkedIn.setOnCheckedChangeListener(mShareSwitchesListener);

        titleTv.setText(title);
        descTv.setText(description);

        // In the list layout the small thumbnail and its overlay title are shown. Otherwise both
        // are hidden and the image goes into the extended thumbnail instead.
        int contentType = UserUtils.getContentType();
        if (contentType == UPDATES) {
            thumb.setVisibility(View.VISIBLE);
            overlayTitle.setVisibility(View.VISIBLE);
            ImageUtils.load(thumb, thumbUrl);
        } else {
            thumb.setVisibility(View.GONE);
            overlayTitle.setVisibility(View.GONE);
            ImageUtils.load(thumbExt, thumbUrl);
        }

        String defShare = getResources().getString(R.string.def_share);
        // The share text is the default message followed by the link text, converted from HTML
        // into styled text.
        shareEt.setText(Html.fromHtml("<p>" + defShare + "</p>" + "<a href=\"#\">" + articleUrl + "</a>"));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDescriptionPanel(popup);
            }
        });
        closeExtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDescriptionPanel(popup);
            }
        });

        // Back and share swap the two panel pages with mirrored slide animations; share moves to
        // the second page.
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dpanelSecond.setAnimation(AnimationUtils.outToRightAnimation());
                dpanelSecond.setVisibility(View.GONE);
                dpanelFirst.setAnimation(AnimationUtils.inFromLeftAnimation());
                dpanelFirst.setVisibility(View.VISIBLE);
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

        email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.shareByEmail(getActivity(), shareEt.getText().toString());
            }
        });
        // Captures the edited text into mShareText, then posts to each checked network from a
        // background thread. The panel closes at once without waiting for the posts. When offline,
        // a toast is shown and the panel stays open.
        shareExt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareText = shareEt.getText().toString();
                if (Utils.isOnline()) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // 1 = Twitter, 2 = LinkedIn
                            if (twitter.isChecked()) {
                                SocialHelper.getInst(getActivity()).share(1, getShareText());
                            }
                            if (linkedIn.isChecked()) {
                                SocialHelper.getInst(getActivity()).share(2, getShareText());
                            }
                        }
                    };
                    thread.start();
                    closeDescriptionPanel(popup);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.can_not_share), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        // Offline shows a toast and keeps the panel open. Online, it marks the item through
        // modifyMine with true and then closes the panel; the panel still closes if the activity
        // has gone.
        readLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.isOnline()) {
                    if (getActivity() != null) {
                        DatabaseHelper.getInstance().modifyMine(id, true, getActivity());
                        mContentGrid.clearChoices();
                    }
                    closeDescriptionPanel(popup);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.can_not_save), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline()) {
                    // Setting the receiver's current id before opening lets the download callbacks
                    // for this item locate its grid cell.
                    mDownloadReceiver.setCurrentItemId(id);
                    ContentUtils.getInst().open(getActivity(), id);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.can_not_open), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        // The panel is placed one popup_height below and animated by the negative amount, which
        // brings it back to zero offset; closeDescriptionPanel later slides it down by its
        // measured height.
        popup.setTranslationY(height); // Reset translation
        popup.animate().translationYBy(-height); // Trigger animation
        popup.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            ((MainActivityTablet) getActivity()).hideSoftKeyboard();
        }
        // Closed only after every value is read; the listeners capture strings, not the cursor.
        c.close();
    }

    /**
     * Stores the search text and reloads content with it. If contentCol or contentRow is still
     * null, onCreateLoader returns no loader.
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
     * Returns false when an active filter was just cleared, and true when there was nothing to
     * clear. For example, after searching "oil" the first call resets the filter and returns
     * false; the next call sees "" and returns true.
     */
    @Override
    public boolean cancelSearch() {
        if (mSearchFilter != null && !("".equals(mSearchFilter))) {
            filter("");
            return false;
        }
        return true;
    }

    /**
     * Null until share has been pressed at least once.
     */
    @Override
    public String getShareText() {
        return mShareText != null ? mShareText : null;
    }

    /**
     * Unchecks the last tapped item and slides the panel down by its height. The panel stays
     * VISIBLE and is only moved, and the move is relative: closing twice from 0 ends at twice the
     * height. showPopup undoes this with setTranslationY.
     */
    private void closeDescriptionPanel(View descriptionPanel) {
        if (mContentGrid != null) {
            mContentGrid.setItemChecked(mSelectedItemPosition, false);
        }
        if (descriptionPanel != null) {
            descriptionPanel.animate().translationYBy(descriptionPanel.getHeight());
        }
    }

    @Override
    public void hideDescriptionPanel() {
        closeDescriptionPanel(mPopup);
    }

    /**
     * Passes each event to EpubDownloadReceiver first, then shows the download state in the
     * matching grid cell.
     */
    private class NewsDownloadReceiver extends EpubDownloadReceiver {
        public NewsDownloadReceiver(Context context) {
            super(context);
        }

        @Override
        public void onStart(String itemId) {
            super.onStart(itemId);

            if (!Utils.isOnline()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.please_connect), Toast.LENGTH_LONG)
                        .show();
                LogUtils.LOGE(TAG, "[NO INTERNET!!!]");
            } else {
                // Finds the adapter position holding itemId and shows an indeterminate bar in that
                // cell while the size is unknown.
                mDownloadPos = UIUtils.selectPositionFromAdapter(mContentGrid.getAdapter(), itemId);
                initUpdateListItem(mDownloadPos);
            }
        }

        @Override
        public void onFinish(String itemId, int status) {
            super.onFinish(itemId, status);

            // Runs only if a progress bar was found in an earlier callback; it hides that bar and
            // clears the adapter's downloading position.
            if (mCurrentDownloadProgress != null) {
                mCurrentDownloadProgress.setVisibility(View.GONE);
                ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(-1);
            }
        }

        @Override
        public void onProgress(String itemId, int percent) {
            super.onProgress(itemId, percent);
            // The position is looked up only while mDownloadPos is -1; otherwise the one found in
            // onStart is reused.
            if (mDownloadPos == -1) {
                mDownloadPos = UIUtils.selectPositionFromAdapter(mContentGrid.getAdapter(), itemId);
            }
            updateProgressListItem(mDownloadPos, percent);
        }
    }

    private NewsDownloadReceiver mDownloadReceiver;
    /**
     * The bar in the cell most recently updated, or null if none has been found yet.
     */
    private ProgressBar mCurrentDownloadProgress;
    private int mDownloadPos;

    /**
     * Child index is the adapter position minus the first visible position. For example, position
     * 12 with position 8 first visible is child 4. An off-screen item gives a null child, and
     * nothing changes.
     */
    private void initUpdateListItem(int index) {
        View v = mContentGrid.getChildAt(index - mContentGrid.getFirstVisiblePosition());
        if (v != null) {
            mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
            if (mCurrentDownloadProgress != null) {
                mCurrentDownloadProgress.setIndeterminate(true);
                mCurrentDownloadProgress.setVisibility(View.VISIBLE);
                ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
            }
        }
    }

    /**
     * Same cell lookup as initUpdateListItem, but it switches the bar to determinate mode.
     */
    private void updateProgressListItem(int index, int percent) {
        View v = mContentGrid.getChildAt(index - mContentGrid.getFirstVisiblePosition());

        if (v != null) {
            mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
            if (mCurrentDownloadProgress != null) {
                ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(index);
                mCurrentDownloadProgress.setVisibility(View.VISIBLE);
                mCurrentDownloadProgress.setIndeterminate(false);
                // Percent values of 0 and 1 leave the bar's previous progress in place.
                if (percent > 1) {
                    mCurrentDownloadProgress.setProgress(percent);
                }
            }
        }
    }

    @Override
    public View getCurrentTutorialView() {
        // Uses the application context when the fragment has no activity.
        return new NewsTutorial(getActivity() == null ? Utils.getContext() : getActivity());
    }

    @Override
    public int getType() {
        return mType;
    }

    /**
     * Draws the tutorial overlay: a tap hint at the top bar, a swipe hint toward the library
     * toggle, a dot near it, and a path joining them. All positions come from the views' current
     * locations when init runs, so the views must already be laid out.
     */
    private class NewsTutorial extends TutorialView {
        private Path switchPath;

        private float openX;
        private float openY;
        private float openThumbX;
        private float openThumbY;

        private float openTextX;
        private float openTextY;

        private float dropX;
        private float dropY;
        private float dropThumbX;
        private float dropThumbY;

        private float dropTextX;
        private float dropTextY;

        private float dotX;
        private float dotY;

        private Bitmap singleTap = null;
        private Bitmap swipeRight = null;
        private Bitmap arrowRight = null;
        private Bitmap thumb = null;
        private Bitmap dot = null;

        public NewsTutorial(Context context) {
            super(context);
            init();
        }

        @Override
        protected void init() {
            super.init();
            singleTap = BitmapFactory.decodeResource(mResources, R.drawable.single_tap);
            swipeRight = BitmapFactory.decodeResource(mResources, R.drawable.swipe_right);
            arrowRight = BitmapFactory.decodeResource(mResources, R.drawable.tut_arrow_right);
            thumb = BitmapFactory.decodeResource(mResources, R.drawable.cs_thumb);
            dot = BitmapFactory.decodeResource(mResources, R.drawable.white_dot);

            int[] loc = new int[2];

            mFilterGroup.getLocationInWindow(loc);

            switchPath = new Path();

            // The same array is reused; this call overwrites the location just read from the
            // filter group.
            mTopCategories.getLocationInWindow(loc);

            openThumbX = loc[0];
            // The open-hint thumbnail sits 20dp above the bottom edge of the top bar.
            openThumbY = loc[1] + mTopCategories.getHeight() - dp(20);
            openX = openThumbX + dp(70);
            openY = openThumbY + thumb.getHeight() - dp(40);

            openTextX = openX + dp(15);
            openTextY = (openY + openY + singleTap.getHeight()) / 2;

            // From here on, loc holds the library toggle's screen position, which places the drop
            // hint and the dot.
            mMyLibraryToggle.getLocationOnScreen(loc);

            dropThumbX = loc[0] - dp(75);
            dropThumbY = loc[1] - dp(30) + mMyLibraryToggle.getHeight() + dp(100);

            dropX = dropThumbX - dp(25);
            dropY = dropThumbY + thumb.getHeight() - dp(30);

            dropTextX = dropX + dp(15);
            dropTextY = dropY + dp(10);

            // The path runs 180dp right at two-thirds of the thumbnail's height, then a line to
            // just left of the drop thumbnail, then a second segment ending at the dot's vertical
            // centre.
            switchPath.moveTo(openThumbX, openThumbY + thumb.getHeight() * 2 / 3);
            switchPath.lineTo(openThumbX + dp(180), openThumbY + thumb.getHeight() * 2 / 3);

            switchPath = getLinePath(switchPath, openThumbX + dp(180), openThumbY + thumb.getHeight() * 2 / 3,
                    dropThumbX - dp(15), dropThumbY + thumb.getHeight() / 2);

            dotX = loc[0] + dp(25);
            dotY = loc[1] + dp(10) - dp(20);

            switchPath = getLinePath(switchPath, dotX - dp(320), dotY + dp(80), dotX, dotY + dot.getHeight() / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws the path first so the bitmaps and text paint over it.
            super.onDraw(canvas);
            canvas.drawPath(switchPath, mPaint);

            canvas.drawBitmap(thumb, openThumbX, openThumbY, mPaint);
            canvas.drawBitmap(thumb, dropThumbX, dropThumbY, mPaint);

            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            canvas.drawBitmap(swipeRight, dropX, dropY, mPaint);
            canvas.drawBitmap(arrowRight, dropThumbX - dp(20), dropThumbY + thumb.getHeight() / 2 - dp(10), mPaint);

            canvas.drawBitmap(dot, dotX, dotY, mPaint);

            drawBackwardText(mResources.getString(R.string.tutorial_library_open), canvas, openTextX, openTextY,
                    mTextPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_library_save), canvas, dropTextX, dropTextY,
                    mTextPaint);
            drawText(mResources.getString(R.string.tutorial_library_open_mylib), canvas, dotX - dp(400), dotY
                    + dp(100), mTextPaint);

        }
    }

    /**
     * Shows the share button when at least one network is on and the email button otherwise, so
     * exactly one of the two is visible after any switch change.
     */
    private CompoundButton.OnCheckedChangeListener mShareSwitchesListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            shareExt.setVisibility((twitter.isChecked() || linkedIn.isChecked()) ? View.VISIBLE : View.GONE);
            email.setVisibility((twitter.isChecked() || linkedIn.isChecked()) ? View.GONE : View.VISIBLE);
        }
    };
}
