/*
 * Shows case-study content on a tablet screen through three levels of categories, a slide-up grid
 * of content items and a detail popup. Loaders run in a chain: the top-category load builds toggle
 * buttons and selects the first one, which restarts the left-category load, whose first row
 * restarts the third-level load shown as a grid or an expandable list. Tapping a third-level tile
 * or running a search starts the content load and slides up the content grid popup. Each loader
 * reads the selected names and ids from fields, so those fields must be set before the loader is
 * restarted. A download receiver and the tutorial overlay read the same list views and positions.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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

import static com.valvanex.android.utils.LogUtils.LOGE;
import static com.valvanex.android.utils.LogUtils.LOGI;
import static com.valvanex.android.utils.LogUtils.LOGW;

public class CaseStudiesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ISearchable, IDPActions, ISharable, ITutorial {

    /**
     * Bound as the value of the "category" column in all three category loaders, so only
     * case-study categories are loaded.
     */
    private static final String CATEGORY = "case_study";
    /**
     * Loader ids, also used as the switch keys in onCreateLoader and onLoadFinished. The first
     * three run in chain order top, left, then third level; the content loader is started only by
     * a tile tap or a search.
     */
    private static final int LOADER_TOP_CAT = 0;
    private static final int LOADER_LEFT_CAT = 1;
    private static final int LOADER_CATEGORIES = 2;
    private static final int LOADER_CONTENT = 3;
    private static final String TAG = LogUtils.makeLogTag(CaseStudiesFragment.class);
    /**
     * Holds the third-level categories and provides both the grid adapter and the expandable list
     * adapter. It is created lazily by mFilterSelectedListener, so that listener must run before
     * any loader result uses it.
     */
    private CaseStudiesAdapter mContentCategoriesAdapter;
    /**
     * Left column adapter for the second-level categories; its cursor column 3 gives the name and
     * column 1 the id.
     */
    private CategoriesAdapter mCategoriesAdapter;
    private LinearLayout mTopCategories;
    /**
     * Built once in createAndAddView; weight 1 with MATCH_PARENT gives every top toggle an equal
     * share of the bar.
     */
    private LinearLayout.LayoutParams mCatParams;
    private LayoutInflater mInflater;
    /**
     * The top and left names are used as LIKE patterns on content tags, while the ids are used as
     * id_parent arguments for the next category level.
     */
    private String mTopCategory;
    private String mTopCategoryId;
    private String mLeftCategory;
    private String mLeftCategoryId;
    private GridView mLeftCategories;

    private GridView mCategoriesGrid;
    private RadioGroup mFilterGroup;
    private View mCategoryContentPopup;
    /**
     * The popup's layout params as inflated, kept so showCategoryContentPopup can restore them
     * after a search has made the popup full screen.
     */
    private ViewGroup.LayoutParams mCategoryContentLayoutParams;
    private View mContentPopup;
    private ExpandableListView mExpandableList;
    private GridView mExpandedContentGrid;
    private ContentAdapter mContentAdapter;
    private View mMyLibraryToggle;
    /**
     * Pixel offset passed to openDrawer when a drag starts from a long click.
     */
    private int mDropOffset = 0;
    /**
     * Third-level category name, set by a tap on the centre grid; it becomes the third tag pattern
     * of the content query.
     */
    private String mContentCategory;
    /**
     * Null means no search. When it is non-null, the content query adds a title/description clause
     * and the category popup opens full screen unless the text is empty.
     */
    private String mSearchFilter = null;
    private TextView mNoContent;
    private String mShareText;
    /**
     * Progress bar of the row updated last; onFinish hides this bar.
     */
    private ProgressBar mCurrentDownloadProgress;
    private CaseStudiesDownloadReceiver mDownloadReceiver;
    /**
     * Adapter position of the downloading item in the popup grid; -1 means it has not been looked
     * up, and onProgress looks it up only while it is -1.
     */
    private int mDownloadPos = -1;
    /**
     * Flat position of the downloading row in the expandable list, used to find its child view;
     * mDownPos holds the matching group and child pair that the list adapter needs.
     */
    private int mExpDownPos = -1;
    private int[] mDownPos = {-1, -1};
    /**
     * These two flags let the close and hide methods animate only when a popup is shown, so a
     * repeated close does not slide the view down twice.
     */
    private boolean mCategoryContentPopupVisible = false;
    private boolean mContentPopupVisible = false;
    /**
     * Set when the detail popup is closed by its own buttons or by sharing, so closeContentPopup
     * brings the category grid popup back in grid mode.
     */
    private boolean shouldOpenCategoryContent = false;
    private TextView shareExt;
    private TextView email;
    private Switch twitter;
    private Switch linkedIn;
    /**
     * View mode chosen by the radio group: TYPE_GRID for the grid, 1 for the list, and -1 for any
     * other checked id. getType returns it, and openFirstCategory skips list mode.
     */
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here because both long-click listeners use it each time a drag starts.
        mDropOffset = Utils.getContext().getResources()
                .getDimensionPixelSize(R.dimen.drop_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_case_studies, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Find all views that can be acted on
        mLeftCategories = (GridView) view.findViewById(R.id.categories);
        mCategoriesGrid = (GridView) view.findViewById(R.id.content);
        mTopCategories = (LinearLayout) view.findViewById(R.id.titles);
        mFilterGroup = (RadioGroup) view.findViewById(R.id.filter_group);
        mCategoryContentPopup = view.findViewById(R.id.case_studies_popup);
        // Saved before anything changes the params, so it holds the layout's own size for the
        // non-search case.
        mCategoryContentLayoutParams = mCategoryContentPopup.getLayoutParams();
        mContentPopup = view.findViewById(R.id.popup);
        mMyLibraryToggle = view.findViewById(R.id.my_library);
        mExpandableList = (ExpandableListView) view.findViewById(R.id.case_studies_expandable_list);
        mExpandableList.setOnChildClickListener(mOnChildClickListener);
        mExpandableList.setOnItemLongClickListener(mOnLongChildClick);

        // Expanded content grid
        mExpandedContentGrid = (GridView) mCategoryContentPopup.findViewById(R.id.popup_case_studies_grid);
        // The popup grid uses one ContentAdapter for its whole life; the content loader swaps its
        // cursor and sets it on the grid again.
        mContentAdapter = new ContentAdapter(getActivity(), UserUtils.TYPE_GRID, 7);
        mExpandedContentGrid.setOnItemClickListener(mOnContentItemClickListener);
        mExpandedContentGrid.setOnItemLongClickListener(mOnLongItemClick);
        // Shown by the grid when the adapter is empty.
        mExpandedContentGrid.setEmptyView(mCategoryContentPopup.findViewById(R.id.content_empty_view));

        // Close category-content button
        ImageButton closeButton = (ImageButton) mCategoryContentPopup.findViewById(R.id.popup_case_studies_close_ib);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCategoryContentPopup();
            }
        });
        // The left column starts with no cursor; the left-category loader fills it through
        // changeCursor.
        mCategoriesAdapter = new CategoriesAdapter(Utils.getContext());
        mLeftCategories.setAdapter(mCategoriesAdapter);
        mLeftCategories.setOnItemClickListener(mLeftCategoriesListener);
        mFilterGroup.setOnCheckedChangeListener(mFilterSelectedListener);
        // A stored type of 1 checks the list button and any other value checks the grid. The
        // listener is set first so that a check which changes the selection reaches it, and that
        // listener is where mContentCategoriesAdapter is first created, before the loader chain
        // below uses it.
        int type = UserUtils.getContentType();
        mFilterGroup.check(type == 1 ? R.id.filter_list : R.id.filter_grid);
        mMyLibraryToggle.setOnClickListener(mLibraryClickListener);
        mCategoriesGrid.setOnItemClickListener(mCenterCategoriesItemClickListener);

        // Create category loader for top menu
        getLoaderManager().restartLoader(LOADER_TOP_CAT, null, this);

        // No content views
        mNoContent = (TextView) view.findViewById(R.id.content_empty_view);
        // Both the centre grid and the expandable list use the same empty-state text, since only
        // one of them is visible at a time.
        mCategoriesGrid.setEmptyView(mNoContent);
        mExpandableList.setEmptyView(mNoContent);

    }

    /**
     * Listener for normal download receiver
     */
    private class CaseStudiesDownloadReceiver extends EpubDownloadReceiver {

        /**
         * Sends download events for an item id to whichever view is showing: the expandable list
         * in list mode, otherwise the popup content grid.
         */
        public CaseStudiesDownloadReceiver(Context context) {
            super(context);
        }

        @Override
        public void onStart(String itemId) {
            super.onStart(itemId);
            if (!Utils.isOnline()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.please_connect),
                        Toast.LENGTH_LONG).show();
                LOGE(TAG, "[NO INTERNET!!!]");
            } else {
                if (mExpandableList.getVisibility() == View.VISIBLE) {
                    // The flat position finds the on-screen child view; the group and child pair
                    // is what the expandable adapter stores as its downloading item.
                    mExpDownPos = UIUtils.selectPositionFromAdapter(mExpandableList.getAdapter(), itemId);
                    mDownPos = UIUtils.selectPositionFromExpandableAdapter(mExpandableList.getExpandableListAdapter(), itemId);
                    initUpdateExpandableListItem(mExpDownPos);
                } else {
                    mDownloadPos = UIUtils.selectPositionFromAdapter(mExpandedContentGrid.getAdapter(), itemId);
                    initUpdateListItem(mDownloadPos);
                }
            }
        }

        @Override
        public void onFinish(String itemId, int status) {
            super.onFinish(itemId, status);
            // Does nothing unless a progress bar was found earlier. Resetting the adapter's
            // downloading marker to -1 or {-1, -1} stops recycled rows from showing progress again
            // when they are rebound.
            if (mCurrentDownloadProgress != null) {
                mCurrentDownloadProgress.setVisibility(View.GONE);
                if (mExpandableList.getVisibility() == View.VISIBLE) {
                    ((CaseStudiesAdapter.CaseStudiesExpandableListAdapter) mExpandableList.getExpandableListAdapter())
                            .setDownloadPos(new int[]{-1, -1});
                } else {
                    ((ContentAdapter) mExpandedContentGrid.getAdapter()).setPositionDownloadingItem(-1);
                }
            }
        }

        @Override
        public void onProgress(String itemId, int percent) {
            super.onProgress(itemId, percent);
            if (mExpandableList.getVisibility() == View.VISIBLE) {
                if (mExpDownPos == -1) {
                    mExpDownPos = UIUtils.selectPositionFromAdapter(mExpandableList.getAdapter(), itemId);
                    mDownPos = UIUtils.selectPositionFromExpandableAdapter(mExpandableList.getExpandableListAdapter(), itemId);

                }
                updateProgressExpandableListItem(mExpDownPos, percent);
            } else {
                if (mDownloadPos == -1) {
                    mDownloadPos = UIUtils.selectPositionFromAdapter(mExpandedContentGrid.getAdapter(), itemId);
                }
                updateProgressListItem(mDownloadPos, percent);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Content observer
        activity.getContentResolver().registerContentObserver(ValvanexContract.Categories.CONTENT_URI,
                true, mObserver);
        // Register EPUB downloader
        mDownloadReceiver = new CaseStudiesDownloadReceiver(activity);
        Utils.registerDownloadReceiver(activity, mDownloadReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Creates categories on the top by a loader. Adds them into @mTopCategories
     *
     * @param c Cursor to iterate over
     */
    private void generateTopCategories(Cursor c) {
        if (c != null) {
            if (c.getCount() == 0) {
                return;
            }
            mTopCategories.removeAllViews();
            // The cursor is the loader's and stays open; one delivered again was read to its end.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                createAndAddView(c, mTopCategories, c.getPosition());
            }
        }
    }

    /**
     * Inflates one toggle per row and stores column 1 as its id tag and column 3 as its name tag;
     * the name is the text in both states. A click selects this index and closes both popups. It
     * returns early when detached because the inflater needs the activity.
     */
    private void createAndAddView(Cursor c, ViewGroup root, final int pos) {
        if (getActivity() == null)
            return;
        if (mCatParams == null) {
            mCatParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mCatParams.weight = 1;
        }
        if (mInflater == null) {
            mInflater = LayoutInflater.from(getActivity());
        }
        // Inflated without a root so that addView can apply the shared weighted params below.
        final ToggleButton child = (ToggleButton) mInflater.inflate(R.layout.item_top_cat, null);
        child.setTag(R.id.key_id, c.getString(1));
        child.setTag(R.id.key_name, c.getString(3));
        child.setTextOn(c.getString(3));
        child.setTextOff(c.getString(3));
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTopCat(pos);
                closeCategoryContentPopup();
                mContentPopup.setVisibility(View.GONE);
            }
        });
        root.addView(child, mCatParams);
    }

    /**
     * Checks only the toggle at pos and unchecks the rest, copying its tags into the top fields.
     * With three toggles and pos 1, toggles 0 and 2 are unchecked and toggle 1 supplies the name
     * and id. If pos matches no child, for example 0 with no buttons, nothing is reloaded.
     */
    private void selectTopCat(int pos) {
        boolean found = false;
        for (int i = 0; i < mTopCategories.getChildCount(); i++) {
            ToggleButton toggleBtn = (ToggleButton) mTopCategories.getChildAt(i);
            toggleBtn.setChecked(i == pos);
            if (i == pos) {
                found = true;
                mTopCategory = (String) toggleBtn.getTag(R.id.key_name);
                mTopCategoryId = (String) toggleBtn.getTag(R.id.key_id);
                mContentCategoriesAdapter.setmTopCategory(mTopCategory);
            }
        }
        if (found) {
            collapseAllGroups();
            mExpandableList.clearChoices();
            mExpandedContentGrid.clearChoices();
            // Must come after mTopCategoryId is set, because onCreateLoader passes it as the
            // id_parent argument.
            getLoaderManager().restartLoader(LOADER_LEFT_CAT, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader;
        switch (id) {
            case LOADER_TOP_CAT:
                loader = new CursorLoader(getActivity(), ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION, "category=? AND level=?",
                        new String[]{CATEGORY, "0"}, "categories.priority ASC");
                break;
            case LOADER_LEFT_CAT:
                loader = new CursorLoader(getActivity(), ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION, "category=? AND level=?" +
                        " AND id_parent=?",
                        new String[]{CATEGORY, "1", mTopCategoryId}, "categories.priority ASC");
                break;
            case LOADER_CATEGORIES:
                loader = new CursorLoader(getActivity(), ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION, "category=? AND level=?" +
                        " AND id_parent=?",
                        new String[]{CATEGORY, "2", mLeftCategoryId}, "categories.priority ASC");
                break;
            case LOADER_CONTENT:
                if (mTopCategory == null || mLeftCategory == null) {
                    loader = null;
                } else {
                    // Each name is wrapped in % so it matches anywhere in the tags text. For
                    // example, top "Alpha" and left "Beta" become "%Alpha%" and "%Beta%", and all
                    // three patterns must match the same row.
                    String query = "tags LIKE ? AND " +
                            "tags LIKE ? AND " +
                            "tags LIKE ?";
                    String[] selectionArgs = new String[]{
                            "%" + mTopCategory + "%",
                            "%" + mLeftCategory + "%",
                            "%" + mContentCategory + "%"
                    };
                    if (mSearchFilter != null) {
                        // The arguments are rebuilt with five entries in placeholder order, and
                        // the search text fills both the title and the description placeholder.
                        query += " AND (title LIKE ? OR description LIKE ?)";
                        selectionArgs = new String[]{
                                "%" + mTopCategory + "%",
                                "%" + mLeftCategory + "%",
                                "%" + mContentCategory + "%",
                                "%" + mSearchFilter + "%",
                                "%" + mSearchFilter + "%"
                        };
                    }
                    loader = new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                            QueryContents.PROJECTION, query, selectionArgs, "contents._id ASC");
                }
                break;
            default:
                throw new InvalidParameterException("Loader id does not exist");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_TOP_CAT:
                // Rebuilds the toggles and then selects the first one; this also runs after the
                // observer forces a reload, so a change to categories resets the selection to the
                // first top category.
                generateTopCategories(cursor);
                selectTopCat(0);
                break;
            case LOADER_LEFT_CAT:
                if (cursor != null) {
                    LOGE(TAG, "Loaded " + cursor.getCount());
                }
                // The cursor is swapped in before the empty check, so an empty result clears the
                // left column.
                mCategoriesAdapter.changeCursor(cursor);
                // An empty result ends the chain here, and the third level is not reloaded.
                if (cursor == null || !cursor.moveToPosition(0)) {
                    break;
                }
                mCategoriesAdapter.setSelectedPosition(0);

                // Clear choices and collapse all groups
                mExpandedContentGrid.clearChoices();
                mExpandableList.clearChoices();
                collapseAllGroups();
                // Reads the first row from the adapter's cursor, column 3 as the name and column 1
                // as the id. The id must be set before the restart because onCreateLoader reads
                // mLeftCategoryId.
                Cursor c = mCategoriesAdapter.getCursor();
                c.moveToPosition(0);
                mLeftCategory = c.getString(3);
                mContentCategoriesAdapter.setmLeftCategory(mLeftCategory);
                mLeftCategoryId = c.getString(1);
                getLoaderManager().restartLoader(LOADER_CATEGORIES, null, this);
                break;
            case LOADER_CATEGORIES:
                if (cursor != null) {
                    LOGE(TAG, "Categories loaded: " + cursor.getCount());
                    mContentCategoriesAdapter.changeCursor(cursor);
                    // The first tile is opened automatically only while the tutorial for this
                    // screen is due.
                    if(UserUtils.shouldShowTutorial(CaseStudiesFragment.class.getSimpleName()))
                    openFirstCategory();
                }
                break;
            case LOADER_CONTENT:
                if (cursor != null) {
                    LOGI(TAG, "Loaded " + cursor.getCount() + " content items");
                    // The adapter is set on the grid on every load, and the popup is then slid up
                    // with the category name, which is used only for logging.
                    mContentAdapter.changeCursor(cursor);
                    mExpandedContentGrid.setAdapter(mContentAdapter);
                    showCategoryContentPopup(mCategoryContentPopup, mContentCategory);
                    // Display open tutorial
                    if(cursor.getCount()!= 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null)
                                    return;
                                Utils.showTutorial(getActivity(),
                                        CaseStudiesFragment.class.getSimpleName());
                                ((MainActivityTablet) getActivity()).setIsHelp(false);
                            }
                        }, 500);
                    }
                }
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Collapses all groups of the expandable list if it is shown
     */
    private void collapseAllGroups() {
        // Does nothing while the list is hidden in grid mode. Otherwise the group count comes from
        // the list adapter of mContentCategoriesAdapter.
        if (mExpandableList == null || mExpandableList.getVisibility() == View.GONE)
            return;
        int count = mContentCategoriesAdapter.getListAdapter().getGroupCount();
        for (int i = 0; i < count; i++) {
            mExpandableList.collapseGroup(i);
        }
    }

    /**
     * Listener for left categories
     */
    private AdapterView.OnItemClickListener mLeftCategoriesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // A clicked view with no holder tag is only logged. Otherwise the popup and all
            // selections are cleared, and the row's name and id replace the left fields before the
            // third level is reloaded for that parent.
            CategoriesAdapter.ViewHolder holder = (CategoriesAdapter.ViewHolder) v.getTag();
            if (holder == null) {
                LOGW(TAG, "Holder is null");
            } else {
                closeCategoryContentPopup();
                collapseAllGroups();
                mExpandedContentGrid.clearChoices();
                mExpandableList.clearChoices();
                mLeftCategory = (String) mCategoriesAdapter.getItem(pos);
                mLeftCategoryId = mCategoriesAdapter.getCategoryId(pos);
                mContentCategoriesAdapter.setmLeftCategory(mLeftCategory);
                LOGE("CAT NAME", "CATEGORY: " + mCategoriesAdapter.getItem(pos));
                mCategoriesAdapter.setSelectedPosition(pos);
                getLoaderManager().restartLoader(LOADER_CATEGORIES, null, CaseStudiesFragment.this);
            }
        }
    };

    /**
     * Listener for 'Grid/List' view radio buttons.
     */
    private RadioGroup.OnCheckedChangeListener mFilterSelectedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Maps the checked button to mType and stores it as the user's preference. The adapter
            // is created here on the first call with no cursor, then the matching widget is shown
            // with its adapter and the other is hidden. Both popups are closed, and in grid mode
            // with tiles the first one is opened if the tutorial is due.
            Cursor c = null;
            mType = -1;
            switch (checkedId) {
                case R.id.filter_grid:
                    mType = UserUtils.TYPE_GRID;
                    break;

                case R.id.filter_list:
                    mType = 1;
                    break;
            }
            UserUtils.setContentType(mType);
            if (mContentCategoriesAdapter == null)
                mContentCategoriesAdapter = new CaseStudiesAdapter(getActivity(), mType, c);
            mContentCategoriesAdapter.setContentType(mType);
            if (mType == UserUtils.TYPE_GRID) {
                mCategoriesGrid.setVisibility(View.VISIBLE);
                mExpandableList.setVisibility(View.GONE);
                mCategoriesGrid.setAdapter(mContentCategoriesAdapter.getGridAdapter());
                mContentCategoriesAdapter.getGridAdapter().notifyDataSetChanged();
            } else {
                mCategoriesGrid.setVisibility(View.GONE);
                mExpandableList.setVisibility(View.VISIBLE);
                mExpandableList.setAdapter(mContentCategoriesAdapter.getListAdapter());
                mContentCategoriesAdapter.getListAdapter().notifyDataSetChanged();
            }
            closeCategoryContentPopup();
            closeContentPopup();
            if (mContentCategoriesAdapter != null && mContentCategoriesAdapter.getGridAdapter().getCount() != 0
                    && mType == UserUtils.TYPE_GRID) {
                if(UserUtils.shouldShowTutorial(CaseStudiesFragment.class.getSimpleName()))
                openFirstCategory();
            }
        }
    };

    /**
     * Listener for 'Center categories' click item
     */
    private AdapterView.OnItemClickListener mCenterCategoriesItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            String categoryName = (String) mContentCategoriesAdapter.getGridAdapter().getItem(pos);
            if (categoryName != null) {
                mContentCategory = categoryName;
                closeContentPopup();
                getLoaderManager().restartLoader(LOADER_CONTENT, null, CaseStudiesFragment.this);
            }
        }
    };

    /**
     * Listener for 'My Library' tab
     */
    private View.OnClickListener mLibraryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                LOGE(TAG, "Clicked my library");
                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END);
            }
        }
    };

    /**
     * Long click listener on tiles of the expanded content grid
     */
    private AdapterView.OnItemLongClickListener mOnLongItemClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (mDownloadReceiver != null) {
                mDownloadReceiver.setCurrentItemId(null);
            }

            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END, mDropOffset);
            ((MainActivityTablet) getActivity()).getDrawer().findViewById(R.id.drop_add).setVisibility(View.VISIBLE);

            // The clip data is empty; the item reaches the drop target only through the local
            // state argument of startDrag.
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                    ((ViewGroup) v).getChildAt(0));
            v.startDrag(data, shadowBuilder, mContentAdapter.getItem(position), 0);

            return true;
        }
    };

    /**
     * Long Item click listener on lists
     */
    private AdapterView.OnItemLongClickListener mOnLongChildClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // The flat list position is converted to a packed position so that group rows can be
            // told apart from child rows. Only a child starts a drag, while a long click on a
            // group returns false and is left to default handling.
            long packedPosition = mExpandableList.getExpandableListPosition(position);
            if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                /**
                 * Child clicked
                 */
                LOGE(TAG, "[On child long click]" + "[Group position]: " + groupPosition +
                        " [Child position]: " + childPosition);
                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END, mDropOffset);
                ((MainActivityTablet) getActivity()).getDrawer().findViewById(R.id.drop_add).setVisibility(View.VISIBLE);
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                // The local state is the child item of the list adapter at this group and child,
                // the same kind of value the child click passes to showContentPopup.
                v.startDrag(data, shadowBuilder, mContentCategoriesAdapter.getListAdapter().getChild(groupPosition, childPosition), 0);
                return true;
            }
            return false;
        }
    };

    @Override
    public int getType() {
        return mType;
    }

    /**
     * Listener for 'Expanded content' item click
     */
    private AdapterView.OnItemClickListener mOnContentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String itemId = (String) mContentAdapter.getItem(position);
            if (itemId != null) {
                showContentPopup(mContentPopup, itemId);
                hideCategoryContentPopup();
            }
        }
    };

    /**
     * Expandable list item click listener
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view,
                                    int group, int child, long id) {
            String itemId = (String) mContentCategoriesAdapter.getListAdapter().getChild(group, child);
            int index = expandableListView.getFlatListPosition(
                    ExpandableListView.getPackedPositionForChild(group, child));
            expandableListView.setItemChecked(index, true);
            if (itemId != null) {
                showContentPopup(mContentPopup, itemId);
            }
            return true;
        }
    };

    /**
     * Created with a Handler on the constructing thread, so onChange runs there. Only the
     * top-category loader is forced; its result runs generateTopCategories and selectTopCat(0),
     * which reloads the whole chain from the first top category.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_TOP_CAT);
                if(loader != null)
                    loader.forceLoad();
            }
        }
    };

    /**
     * Stores the query and restarts the content loader, which reads mSearchFilter and the selected
     * categories. It is skipped when the fragment is detached.
     */
    private void filter(String q) {
        try {
            if (getActivity() != null) {
                mSearchFilter = q;
                getLoaderManager().restartLoader(LOADER_CONTENT, null, CaseStudiesFragment.this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the category content popup, full screen while a search is active
     *
     * @param popup View to show
     * @param id    Category id, used for logging
     */
    private void showCategoryContentPopup(View popup, String id) {
        if (popup == null) {
            return;
        }
        // On search the view must be full screen
        if (mSearchFilter != null && !mSearchFilter.isEmpty()) {
            mCategoryContentPopup.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mCategoryContentPopup.setLayoutParams(mCategoryContentLayoutParams);
        }
        int height = mCategoryContentPopup.getHeight();
        LOGE("Popup", "Current height: " + height + " and id: " + id);
        popup.setTranslationY(height);
        popup.animate().translationYBy(-height);
        popup.setVisibility(View.VISIBLE);
        mCategoryContentPopupVisible = true;
    }

    /**
     * Reopens the category popup only once per request, because the flag is cleared here, and only
     * in grid mode; in list mode the flag stays set.
     */
    private void displayCategoryContentPopupIfNeeded() {
        if (shouldOpenCategoryContent && UserUtils.getContentType() == UserUtils.TYPE_GRID) {
            showCategoryContentPopup(mCategoryContentPopup, null);
            shouldOpenCategoryContent = false;
        }
    }

    /**
     * Loads the row for the item id and fills the popup from columns 3 (title), 4 (description), 5
     * (thumbnail URL) and 12 (article URL). If no row is found, nothing is shown. Every call
     * attaches new listeners that capture this id and popup, and the panel starts on its first
     * side.
     */
    private void showContentPopup(final View popup, final String id) {
        if (popup == null)
            return;
        Cursor c = DatabaseHelper.getInstance().getContentById(id);
        if (c != null && c.moveToFirst()) {
            int height = Utils.getContext().getResources().getDimensionPixelSize(R.dimen
                    .popup_height);
            String title = c.getString(3);
            String description = c.getString(4);
            String thumbUrl = c.getString(5);
            final String articleUrl = c.getString(12);
            final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
            final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
            // Each open starts on the first panel, even if the share panel was showing last time.
            dpanelSecond.setVisibility(View.GONE);
            dpanelFirst.setVisibility(View.VISIBLE);
            TextView titleTv = (TextView) popup.findViewById(R.id.title);
            TextView descTv = (TextView) popup.findViewById(R.id.description);
            ImageButton closeBtn = (ImageButton) popup.findViewById(R.id.image_close);
            ImageButton backBtn = (ImageButton) popup.findViewById(R.id.image_back_ext);
            ImageButton closeExtBtn = (ImageButton) popup.findViewById(R.id.image_close_ext);
            NetworkImageView thumb = (NetworkImageView) popup.findViewById(R.id.thumb);
            NetworkImageView thumbExt = (NetworkImageView) popup.findViewById(R.id.thumb_extended);
            final EditText shareEt = (EditText) popup.findViewById(R.id.edit_text_share);
            final TextView share = (TextView) popup.findViewById(R.id.image_share);
            TextView readLater = (TextView) popup.findViewById(R.id.image_save);
            TextView read = (TextView) popup.findViewById(R.id.image_read);
            shareExt = (TextView) popup.findViewById(R.id.image_share_extended);
            email = (TextView) popup.findViewById(R.id.image_email_extended);
            twitter = (Switch) popup.findViewById(R.id.sw_twitter);
            linkedIn = (Switch) popup.findViewById(R.id.sw_linkedin);
            // The social switches start off for every item, so the email button shows until a
            // switch is turned on.
            twitter.setChecked(false);
            linkedIn.setChecked(false);
            twitter.setOnCheckedChangeListener(mShareSwitchesListener);
            linkedIn.setOnCheckedChangeListener(mShareSwitchesListener);

            //Overlay on thumbnail
            final TextView overlayExtendedTitle = (TextView) popup.findViewById(R.id.thumb_extended_overlay_title);
            final TextView overlayTitle = (TextView) popup.findViewById(R.id.thumb_overlay_title);
            // The overlay titles are filled only when both views exist in the layout.
            if (overlayTitle != null && overlayExtendedTitle != null) {
                overlayTitle.setText(c.getString(3));
                overlayExtendedTitle.setText(c.getString(3));
            }

            titleTv.setText(title);
            descTv.setText(description);
            ImageUtils.load(thumbExt, thumbUrl);
            int contentType = UserUtils.getContentType();
            // The inline thumbnail and its overlay title show only in list mode (type 1); the
            // extended thumbnail is loaded in every mode.
            if (contentType == 1) {
                if (overlayTitle != null) {
                    overlayTitle.setVisibility(View.VISIBLE);
                }
                thumb.setVisibility(View.VISIBLE);
                ImageUtils.load(thumb, thumbUrl);
            } else {
                if (overlayTitle != null) {
                    overlayTitle.setVisibility(View.GONE);
                }
                thumb.setVisibility(View.GONE);
            }
            mContentPopupVisible = true;

            //Set up behaviour for share buttons
            String defShare = getResources().getString(R.string.def_share);
            // The editable share text is the default message as one paragraph followed by the
            // article URL as link text.
            shareEt.setText(Html.fromHtml("<p>" + defShare + "</p>" +
                    "<a href=\"#\">" + articleUrl + "</a>"));

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the flag before closeContentPopup makes that call bring the category
                    // grid popup back; the list's checked row is cleared as well.
                    shouldOpenCategoryContent = true;
                    closeContentPopup();
                    mExpandedContentGrid.clearChoices();
                    mExpandableList.clearChoices();
                    mExpandableList.setItemChecked((int) mExpandableList.getSelectedPosition(), false);
                }
            });
            closeExtBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shouldOpenCategoryContent = true;
                    closeContentPopup();
                    mExpandedContentGrid.clearChoices();
                    mExpandableList.clearChoices();
                    mExpandableList.setItemChecked((int) mExpandableList.getSelectedPosition(), false);
                }
            });
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back slides the share panel out to the right and brings the first panel in
                    // from the left; the share button below does the reverse.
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
            read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isOnline()) {
                        // Storing the id first lets the download receiver know which item the open
                        // call may start downloading. When offline, nothing opens and a toast is
                        // shown.
                        mDownloadReceiver.setCurrentItemId(id);
                        ContentUtils.getInst().open(getActivity(), id);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.can_not_open),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            readLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Save to the user's library
                    if (getActivity() != null) {
                        DatabaseHelper.getInstance().modifyMine(id, true, getActivity());
                    }
                    popup.setVisibility(View.GONE);
                }
            });
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.shareByEmail(getActivity(), shareEt.getText().toString());
                }
            });
            shareExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is copied into mShareText on the UI thread, and the background
                    // thread reads it through getShareText. Each checked switch sends one share,
                    // and the popup closes at once without waiting for the shares.
                    mShareText = shareEt.getText().toString();
                    if (Utils.isOnline()) {
                        new Thread() {
                            @Override
                            public void run() {
                                if (twitter.isChecked()) {
                                    SocialHelper.getInst(getActivity()).share(1,
                                            getShareText());
                                }
                                if (linkedIn.isChecked()) {
                                    SocialHelper.getInst(getActivity()).share(2,
                                            getShareText());
                                }
                            }
                        }.start();
                        // Close popup
                        shouldOpenCategoryContent = true;
                        closeContentPopup();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.can_not_share),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Slides up from popup_height pixels below its resting place; the keyboard is hidden
            // because the share field may have focus.
            popup.setTranslationY(height);
            popup.animate().translationYBy(-height);
            popup.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                ((MainActivityTablet) getActivity()).hideSoftKeyboard();
            }

            // The row has been fully read by this point, so the cursor is closed; the listeners
            // hold only copied strings.
            c.close();
        }
    }

    /**
     * Runs only while the detail popup is shown: it slides down by its height, may bring back the
     * category popup, clears item selections and hides the keyboard. It calls getActivity and
     * getView, so it needs an attached fragment with a view.
     */
    public void closeContentPopup() {
        if (mContentPopupVisible) {
            int height = mContentPopup.getHeight();
            mContentPopup.animate().translationYBy(height);
            mContentPopupVisible = false;
            displayCategoryContentPopupIfNeeded();
            mExpandedContentGrid.clearChoices();
            mExpandableList.setItemChecked((int) mExpandableList.getSelectedPosition(), false);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Runs only after onViewCreated has found both views. It clears the choices in the grid and
     * the list, hides the category popup and the keyboard, and, like closeContentPopup, needs an
     * attached activity and view.
     */
    public void closeCategoryContentPopup() {
        if (mCategoriesGrid != null && mExpandableList != null) {
            mCategoriesGrid.clearChoices();
            mExpandableList.clearChoices();
            mCategoriesGrid.setItemChecked(0, true);
            mCategoriesGrid.setItemChecked(0, false);
            LOGE(TAG, "Close content popup!");
            hideCategoryContentPopup();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    public void hideCategoryContentPopup() {
        // Slides the popup down by its full height, but only if it is shown, so repeated calls do
        // not push it further down.
        if (mCategoryContentPopupVisible && mCategoryContentPopup != null) {
            mCategoryContentPopup.animate().translationYBy(mCategoryContentPopup.getHeight());
            mCategoryContentPopupVisible = false;
        }
    }

    /**
     * Handles filtering of content
     *
     * @param q Search query
     */
    @Override
    public void onSearch(String q) {
        filter(q);
    }

    /**
     * Cancel current search
     *
     * @return False if current search cancelled
     */
    @Override
    public boolean cancelSearch() {
        if (!"".equals(mSearchFilter) && mSearchFilter != null) {
            mSearchFilter = null;
            closeCategoryContentPopup();
            return false;
        }
        return true;
    }

    @Override
    public void hideDescriptionPanel() {
        closeCategoryContentPopup();
    }

    @Override
    public String getShareText() {
        if (mShareText != null) {
            return mShareText;
        }
        return null;
    }

    /**
     * Tutorial overlay for case studies
     */

    private class CaseStudiesTutorial extends TutorialView {

        /**
         * Pixel coordinates of the hint bitmaps and texts, derived in init from view locations
         * plus dp offsets.
         */
        private float openTapX, openTapY, openTapSecondX, openTapSecondY;
        private float openX, openY, openTextX, openTextY;
        private float swipeX, swipeY, dropTextX, dropTextY, dropThumbX, dropThumbY;
        private float arrDownX, arrDownY, openContentX, openContentY, openThumbX, openThumbY;
        private Bitmap singleTap = null, swipeRight = null, arrowDown = null, arrowRight = null,
                thumb = null;
        private Path switchPath;

        public CaseStudiesTutorial(Context context) {
            super(context);
            init();
        }

        @Override
        protected void init() {
            super.init();
            // Decoded from mResources, which the base TutorialView provides.
            singleTap = BitmapFactory.decodeResource(mResources, R.drawable.single_tap);
            swipeRight = BitmapFactory.decodeResource(mResources, R.drawable.swipe_right);
            arrowDown = BitmapFactory.decodeResource(mResources, R.drawable.tut_arrow_down);
            thumb = BitmapFactory.decodeResource(mResources, R.drawable.cs_thumb);
            arrowRight = BitmapFactory.decodeResource(mResources, R.drawable.tut_arrow_right);

            int[] loc = new int[2];


            /**
             * Top tap hint
             */
            mFilterGroup.getLocationInWindow(loc);
            switchPath = new Path();
            mTopCategories.getLocationInWindow(loc);
            // The first tap hint sits at the left edge of the top bar, 10 dp above its bottom. Its
            // text is 15 dp to the right and vertically centred on the tap bitmap: with openY 200
            // and a bitmap 60 px tall, (200 + 200 + 60) / 2 = 230.
            openTapX = loc[0];
            openTapY = loc[1] + mTopCategories.getHeight() - dp(10);
            openX = openTapX;
            openY = openTapY;
            openTextX = openX + dp(15);
            openTextY = (openY + openY + singleTap.getHeight()) / 2;

            /**
             * Swipe hint
             */
            mMyLibraryToggle.getLocationOnScreen(loc);
            // The swipe hint is placed 70 dp left of the library toggle and 108 dp below the tap
            // hint, with its drop text and thumbnail offset from that point.
            swipeX = loc[0] - dp(70);
            swipeY = openTapY + dp(108);
            dropTextX = swipeX + dp(15);
            dropTextY = swipeY + dp(60);
            dropThumbX = swipeX + dp(20);
            dropThumbY = swipeY - thumb.getHeight() + dp(30);
            /**
             * Opening content hint
             */
            mCategoryContentPopup.getLocationOnScreen(loc);
            arrDownX = openTapX + dp(120);
            // The down arrow is placed above the popup's bottom edge, lifted by the thumbnail's
            // height plus 50 dp, so the thumbnail drawn beside it stays inside the popup.
            arrDownY = loc[1] + mCategoryContentPopup.getHeight() - thumb.getHeight() - dp(50);
            openTapSecondX = arrDownX + dp(30);
            openTapSecondY = arrDownY + dp(20);
            openContentX = openTapSecondX;
            openContentY = openTapSecondY + dp(70);

            /**
             * Build path for switch
             */
            switchPath.moveTo(arrDownX, openTapY + dp(60));
            switchPath.lineTo(arrDownX, arrDownY);
            switchPath = getLinePath(switchPath, arrDownX + dp(70), arrDownY + dp(10),
                    arrDownX + dp(70), openTapY + dp(118));
            switchPath.moveTo(arrDownX + dp(70), openTapY + dp(118));
            switchPath.lineTo(dropTextX - dp(30), openTapY + dp(118));

            /**
             * Calculate position of the thumbnail
             */
            mCategoryContentPopup.findViewById(R.id.popup_case_studies_close_ib).getLocationOnScreen(
                    loc);
            // The thumbnail is drawn 50 dp left of the arrow and 5 dp below the arrow's top.
            openThumbX = arrDownX - dp(50);
            openThumbY = arrDownY + dp(5);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(switchPath, mPaint);
            canvas.drawBitmap(thumb, openThumbX, openThumbY, mPaint);
            canvas.drawBitmap(thumb, dropThumbX, dropThumbY, mPaint);
            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            canvas.drawBitmap(singleTap, openTapSecondX, openTapSecondY, mPaint);
            canvas.drawBitmap(swipeRight, swipeX, swipeY, mPaint);
            canvas.drawBitmap(arrowDown, arrDownX - dp(10), arrDownY, mPaint);
            canvas.drawBitmap(arrowRight, dropTextX - dp(30), swipeY, mPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_case_studies_open_category),
                    canvas, openTextX, openTextY, mTextPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_library_save),
                    canvas, dropTextX, dropTextY, mTextPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_library_open),
                    canvas, openContentX, openContentY, mTextPaint);
        }
    }

    //These methods are required for opening case studies tutorial
    @Override
    public View getCurrentTutorialView() {
        // Builds a new overlay on every call, using the application context when detached. Because
        // init reads live view positions, it should be called once the screen is laid out.
        return new CaseStudiesTutorial(getActivity()==null?Utils.getContext():getActivity());
    }

    /**
     * Open first category
     * Will skip opening if list is shown
     */
    public void openFirstCategory() {
        // The first tile is clicked only in grid mode, because mType 1 means the list is shown,
        // and only when there is a tile. The click is routed through the listener, as a user tap.
        if (mCategoriesGrid != null && mType != 1 && mCategoriesGrid.getCount() > 0)
            mCategoriesGrid.performItemClick(mCategoriesGrid.
                    getAdapter().getView(0, null, null), 0,
                    mCategoriesGrid.getItemIdAtPosition(0));
    }

    private void initUpdateListItem(int pos) {
        // Converts an adapter position to a child index among the visible children. For example,
        // position 12 with the first visible item at 8 gives child 4. A row that is off screen
        // gives null and is skipped.
        View v = mExpandedContentGrid.getChildAt(pos - mExpandedContentGrid.getFirstVisiblePosition());
        if (v != null) {
            if (initUpdate(v))
                ((ContentAdapter) mExpandedContentGrid.getAdapter())
                        .setPositionDownloadingItem(pos);
        }
    }

    private void initUpdateExpandableListItem(int pos) {
        // Same conversion as initUpdateListItem, but on the flat position; the adapter then stores
        // the group and child pair so that rebinding keeps the bar on the right row.
        View v = mExpandableList.getChildAt(pos - mExpandableList.getFirstVisiblePosition());
        if (v != null) {
            if (initUpdate(v))
                ((CaseStudiesAdapter.CaseStudiesExpandableListAdapter) mExpandableList.getExpandableListAdapter())
                        .setDownloadPos(mDownPos);
        }
    }

    /**
     * Finds the row's progress bar and shows it as indeterminate until the first progress event.
     * It returns false when the row has no bar, so the caller does not mark it as downloading.
     */
    private boolean initUpdate(View v) {
        mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
        if (mCurrentDownloadProgress == null) {
            return false;
        }
        mCurrentDownloadProgress.setIndeterminate(true);
        mCurrentDownloadProgress.setVisibility(View.VISIBLE);
        return true;
    }

    private void updateProgressListItem(int pos, int progress) {
        View v = mExpandedContentGrid.getChildAt(pos - mExpandedContentGrid.getFirstVisiblePosition());
        if (v != null) {
            if (updateProgress(v, progress))
                ((ContentAdapter) mExpandedContentGrid.getAdapter()).setPositionDownloadingItem(pos);
        }
    }

    private void updateProgressExpandableListItem(int pos, int progress) {
        View v = mExpandableList.getChildAt(pos - mExpandableList.getFirstVisiblePosition());
        if (v != null) {
            if (updateProgress(v, progress))
                ((CaseStudiesAdapter.CaseStudiesExpandableListAdapter) mExpandableList.getExpandableListAdapter())
                        .setDownloadPos(mDownPos);
        }
    }

    /**
     * Switches the bar to determinate; percentages of 0 and 1 leave the value as it was, so the
     * bar moves only from 2 upward.
     */
    private boolean updateProgress(View v, int progress) {
        mCurrentDownloadProgress = (ProgressBar) v.findViewById(R.id.progress_download);
        if (mCurrentDownloadProgress == null) {
            return false;
        }
        mCurrentDownloadProgress.setVisibility(View.VISIBLE);
        mCurrentDownloadProgress.setIndeterminate(false);
        if (progress > 1) {
            mCurrentDownloadProgress.setProgress(progress);
        }
        return true;
    }

    /**
     * Keeps exactly one of the two send buttons visible: the social share button while either
     * switch is on, and the email button when both are off.
     */
    private CompoundButton.OnCheckedChangeListener mShareSwitchesListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            shareExt.setVisibility(twitter.isChecked() || linkedIn.isChecked()
                    ? View.VISIBLE : View.GONE);
            email.setVisibility(twitter.isChecked() || linkedIn.isChecked()
                    ? View.GONE : View.VISIBLE);

        }
    };

}
