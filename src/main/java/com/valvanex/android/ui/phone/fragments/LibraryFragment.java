/*
 * Shows a library of contents in a grid, narrowed by two levels of categories read from the
 * content provider, and tracks downloads of those contents. Three chained cursor loaders drive it:
 * the top-level categories load first, the first of them supplies the parent id for the side
 * categories, and the chosen side category together with the top one builds the tag filter for the
 * content loader. The fields contentCol, contentColId, contentRow and mSearchFilter are the shared
 * state those loaders read when they are created, so each must be set before the matching
 * restartLoader call. A content observer registered in onAttach reloads the top categories on
 * database changes, and a download receiver moves a progress bar on the matching grid cell. A
 * tutorial overlay draws hints placed from the fragment's laid-out views.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryCategories;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.EpubDownloadReceiver;
import com.valvanex.android.ui.phone.models.CategoryHolder;
import com.valvanex.android.ui.tablet.fragments.CategoriesAdapter;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ISharable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class LibraryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ISearchable, ISharable, IDPActions, ITutorial {

    private final static String TAG = LogUtils.makeLogTag(LibraryFragment.class);

    /**
     * Value of the category column that both category loaders match.
     */
    private final static String CATEGORY = "leadership";
    /**
     * Loader ids.
     */
    private final static int LOADER_TOP_CAT = 0;
    private final static int LOADER_LEFT_CAT = 1;
    /**
     * The content loader gets no loader from onCreateLoader until both a top and a side category
     * are chosen.
     */
    private final static int LOADER_CONTENT = 2;

    private ContentAdapter mContentAdapter;
    private CategoriesAdapter mCategoriesAdapter;

    private LinearLayout mTopCategories;
    private GridView mLeftCategories;
    private GridView mContentGrid;

    private TextView mNoContent;

    private View mPopup;

    private Switch twitter;
    private Switch linkedIn;

    private TextView email;
    private TextView shareExt;

    private LinearLayout.LayoutParams mCatParams;

    private View mMyLibraryToggle;
    private RadioGroup mFilterGroup;

    private int mDropOffset = 0;

    private LayoutInflater mInflater;

    /**
     * Current selected categories
     */
    private String contentRow;
    /**
     * contentCol is the name and contentColId the id of the selected top category; the id is the
     * parent filter of the side-category loader, and the name is one of the two tag filters of the
     * content loader, next to contentRow.
     */
    private String contentCol;
    private String contentColId;

    // Search
    private String mSearchFilter = null;

    /**
     * Grid position that closeDescriptionPanel unchecks.
     */
    private int mSelectedItemPosition;

    /**
     * Built from the last non-empty top-category cursor; while it is null, selectTopCat does
     * nothing.
     */
    private ArrayList<CategoryHolder> topCategories;

    /**
     * Current display type given to the content adapter: 1 for one column and UserUtils.TYPE_GRID
     * for two, as switchView sets them; getType and the tutorial check read it.
     */
    private int mType;

    // Downloads
    private int mDownloadPos = -1;
    private String mShareText;
    /**
     * Created in onAttach and unregistered in onDetach, so it receives download events only while
     * the fragment is attached.
     */
    private LibraryDownloadReceiver mDownloadReceiver;
    /**
     * Progress bar of the cell last found for a download; onFinish hides this bar.
     */
    private ProgressBar mCurrentDownloadProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDropOffset = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.drop_offset);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContentGrid = (GridView) view.findViewById(R.id.content);
        mLeftCategories = (GridView) view.findViewById(R.id.categories);
        mTopCategories = (LinearLayout) view.findViewById(R.id.titles);
        mFilterGroup = (RadioGroup) view.findViewById(R.id.filter_group);
        mMyLibraryToggle = view.findViewById(R.id.my_library);
        mCategoriesAdapter = new CategoriesAdapter(Utils.getContext());
        mLeftCategories.setAdapter(mCategoriesAdapter);
        mLeftCategories.setOnItemClickListener(mLeftCategoriesListener);

        // The user's saved type picks the first layout, and mType mirrors it so getType and the
        // tutorial check agree with the adapter.
        int type = UserUtils.getContentType();
        mType = type;
        mContentAdapter = new ContentAdapter(getActivity(), type);

        mContentGrid.setAdapter(mContentAdapter);
        mContentGrid.setOnItemLongClickListener(mOnLongItemClick);

        // Starts the loader chain; restartLoader drops any earlier top-category loader and queries
        // again each time the view is created.
        getLoaderManager().restartLoader(LOADER_TOP_CAT, null, this);

        mNoContent = (TextView) view.findViewById(R.id.content_empty_view);
        // The grid shows mNoContent while its adapter has no rows.
        mContentGrid.setEmptyView(mNoContent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Registrar el content observer para observar cambios en la base de datos
        activity.getContentResolver().registerContentObserver(ValvanexContract.Categories.CONTENT_URI, true, mObserver);

        // Filtro de intents para los Downloads
        mDownloadReceiver = new LibraryDownloadReceiver(activity);
        // Paired with the unregisterReceiver call in onDetach.
        Utils.registerDownloadReceiver(activity, mDownloadReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes both registrations made in onAttach.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().unregisterReceiver(mDownloadReceiver);
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public void hideDescriptionPanel() {
        closeDescriptionPanel(mPopup);
    }

    private AdapterView.OnItemLongClickListener mOnLongItemClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // A long press marks the item as the user's own; the adapter item is cast to its
            // String id, and returning true tells the grid the press was handled.
            DatabaseHelper.getInstance().modifyMine((String) mContentAdapter.getItem(position), true, getActivity());
            return true;
        }
    };

    private AdapterView.OnItemClickListener mLeftCategoriesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // The chosen side category drives the content grid, as the default one does.
            mCategoriesAdapter.setSelectedPosition(pos);
            contentRow = (String) mCategoriesAdapter.getItem(pos);
            // Restarting drops the previous content query and reads the new row; an active search
            // filter still applies.
            getLoaderManager().restartLoader(LOADER_CONTENT, null, LibraryFragment.this);
        }
    };

    /**
     * The Handler belongs to the thread that creates the fragment, so onChange runs there.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // getActivity() is null once the fragment is detached; the check keeps the observer
            // from touching the loader manager then.
            if (getActivity() != null) {
                Loader<Cursor> topLoader = getLoaderManager().getLoader(LOADER_TOP_CAT);
                if (topLoader != null) {
                    // The reload reaches onLoadFinished, which selects the first top category
                    // again and so reruns the side and content loaders too.
                    topLoader.forceLoad();
                }
            }
        }
    };

    /**
     * Changes the grid between its two layouts. Example: switchView(1) sets one column and adapter
     * type 1; switchView(UserUtils.TYPE_GRID) sets two columns; any other value returns before
     * mType or the adapter changes.
     */
    public void switchView(int type) {
        switch (type) {
            case 1:
                mContentGrid.setNumColumns(1);
                break;

            case UserUtils.TYPE_GRID:
                mContentGrid.setNumColumns(2);
                break;

            default:
                return;
        }

        mType = type;
        mContentAdapter.setContentType(type);
        // Setting the adapter again makes the grid clear its recycled views and build every
        // visible cell in the new layout.
        mContentGrid.setAdapter(mContentAdapter);
    }

    // Top Menu
    private void generateTopCategories(Cursor cursor) {
        // The cursor is the loader's, so it stays open; one delivered again was read to its end.
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                // An empty result leaves the categories as they are.
                return;
            }
            // A new list replaces the old one, so categories that were removed disappear.
            topCategories = new ArrayList<CategoryHolder>();

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                CategoryHolder catHold = new CategoryHolder();
                // Column 1 holds the category id and column 3 its name, by their positions in
                // QueryCategories.PROJECTION.
                catHold.id = cursor.getString(1);
                catHold.name = cursor.getString(3);
                topCategories.add(catHold);
            }
        }
    }

    /**
     * Takes the name and id of the top category at pos as the current column, closes any open
     * description panel and reloads the side categories under that id. With a null list or pos
     * past the end, nothing changes and the old side categories and content stay.
     */
    private void selectTopCat(int pos) {
        if (topCategories != null && pos < topCategories.size()) {

            contentCol = topCategories.get(pos).name;
            contentColId = topCategories.get(pos).id;

            if (mPopup != null) {
                closeDescriptionPanel(mPopup);
            }

            getLoaderManager().restartLoader(LOADER_LEFT_CAT, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        switch (loaderId) {
            case LOADER_TOP_CAT:
                // Level-0 rows of this category in priority order; the order decides which row
                // selectTopCat(0) picks.
                return new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION,
                        "category=? AND level=?",
                        new String[]{CATEGORY, "0"},
                        "categories.priority ASC");

            case LOADER_LEFT_CAT:
                // Level-1 rows whose parent is the selected top category; selectTopCat sets
                // contentColId before it restarts this loader.
                return new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI,
                        QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?",
                        new String[]{CATEGORY, "1", contentColId},
                        "categories.priority ASC");

            case LOADER_CONTENT:
                // Without both selections there is no content query, and null is returned instead
                // of a loader.
                if (contentCol == null || contentRow == null) {
                    return null;
                }

                // Both selections match as substrings of tags. Example: contentCol "Teams" and
                // contentRow "Coaching" give the arguments "%Teams%" and "%Coaching%", so only
                // rows whose tags contain both words pass.
                String query = "tags LIKE ? AND tags LIKE ?";
                String[] selectionArgs = new String[]{"%" + contentCol + "%",
                        "%" + contentRow + "%"};

                // An empty filter is not null, so after cancelSearch the clause is still added
                // with "%%" patterns, which match any non-null title or description.
                if (mSearchFilter != null) {
                    query = query + " AND (title LIKE ? OR description LIKE ?)";
                    selectionArgs = new String[]{"%" + contentCol + "%",
                            "%" + contentRow + "%",
                            "%" + mSearchFilter + "%",
                            "%" + mSearchFilter + "%"};
                }

                return new CursorLoader(getActivity(),
                        ValvanexContract.Contents.CONTENT_URI,
                        QueryContents.PROJECTION,
                        query,
                        selectionArgs,
                        "contents._id ASC");

            default:
                // Only the three loader ids above are created here.
                throw new InvalidParameterException("Loader id does not exist");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case LOADER_TOP_CAT:
                LogUtils.LOGE("finishedLoader", "top-cat");
                generateTopCategories(cursor);
                // Picks the first top category after every top load, including one forced by the
                // observer, which in turn restarts the side loader and then the content loader.
                selectTopCat(0);
                break;

            case LOADER_LEFT_CAT:

                if (cursor != null) LogUtils.LOGE(TAG, "Loaded " + cursor.getCount());

                mCategoriesAdapter.changeCursor(cursor);

                // moveToPosition(1) succeeds only with at least two rows, so the second side
                // category becomes the default row; with zero or one row the content loader is not
                // restarted and the grid keeps its previous content.
                if (cursor != null && cursor.moveToPosition(1)) {
                    mCategoriesAdapter.setSelectedPosition(1);
                    contentRow = (String) mCategoriesAdapter.getItem(1);
                    LogUtils.LOGE("SELECTED ROW", "ContentRow: " + contentRow);
                    getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
                }

                break;

            case LOADER_CONTENT:
                if (cursor != null) {
                    LogUtils.LOGI(TAG, "Loaded " + cursor.getCount() + " content items");

                    mContentAdapter.changeCursor(cursor);
                    // The tutorial is shown only in grid mode (type 2) and only when content
                    // exists. mType is the type of the view, set in onViewCreated and switchView.
                    if (cursor.getCount() != 0 && mType == UserUtils.TYPE_GRID) {
                        Utils.showTutorial(getActivity(), LibraryFragment.class.getSimpleName());
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Try to filter content base in the search query.
     */
    private void filter(String q) {
        // Stores the query and reruns only the content loader; the category selections stay as
        // they are.
        mSearchFilter = q;
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    /**
     * Try to search base in the search query.
     */
    @Override
    public void onSearch(String q) {
        filter(q);
    }

    /**
     * Try to cancel search.
     *
     * @return boolean that indicate if search can be canceled or not.
     */
    @Override
    public boolean cancelSearch() {
        // With a non-empty filter, the call clears it and returns false; with no filter or an
        // empty one it returns true. So when a filter is set, the first call returns false and the
        // next returns true.
        if (mSearchFilter != null && !"".equals(mSearchFilter)) {
            filter("");
            return false;
        }
        return true;
    }

    /**
     * Obtain the current text that should be shared
     *
     * @return Text to share
     */
    @Override
    public String getShareText() {
        return (mShareText != null ? mShareText : null);
    }

    private void initUpdateListItem(int position) {
        // Converts an adapter position to an index among the visible children. Example: position
        // 12 with first visible position 10 gives child 2; for a cell scrolled out of view the
        // index is outside the children, getChildAt returns null and nothing is shown.
        View view = mContentGrid.getChildAt(position - mContentGrid.getFirstVisiblePosition());
        if (view != null) {
            mCurrentDownloadProgress = (ProgressBar) view.findViewById(R.id.progress_download);

            if (mCurrentDownloadProgress != null) {
                // Stays indeterminate until a progress report arrives.
                mCurrentDownloadProgress.setIndeterminate(true);
                mCurrentDownloadProgress.setVisibility(View.VISIBLE);
                ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(position);
            }
        }
    }

    private void updateProgressListItem(int position, int progress) {
        View view = mContentGrid.getChildAt(position - mContentGrid.getFirstVisiblePosition());
        if (view != null) {
            mCurrentDownloadProgress = (ProgressBar) view.findViewById(R.id.progress_download);
            if (mCurrentDownloadProgress != null) {
                ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(position);
                mCurrentDownloadProgress.setVisibility(View.VISIBLE);
                mCurrentDownloadProgress.setIndeterminate(false);
                // Reports of 0 or 1 leave the bar's value unchanged; only higher values move it.
                if (progress > 1) {
                    mCurrentDownloadProgress.setProgress(progress);
                }
            }
        }
    }

    /**
     * Links download events for content ids to grid cells by finding each id's position in the
     * grid adapter.
     */
    private class LibraryDownloadReceiver extends EpubDownloadReceiver {

        public LibraryDownloadReceiver(Context ctx) {
            super(ctx);
        }

        @Override
        public void onStart(String id) {
            super.onStart(id);
            // When offline, only a message appears; mDownloadPos keeps its earlier value and no
            // bar is started.
            if (!Utils.isOnline()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.please_connect), Toast.LENGTH_LONG).show();
                LogUtils.LOGE(TAG, "[NO INTERNET!!!]");
            } else {
                mDownloadPos = UIUtils.selectPositionFromAdapter(mContentGrid.getAdapter(), id);
                initUpdateListItem(mDownloadPos);
            }
        }

        @Override
        public void onFinish(String id, int status) {
            super.onFinish(id, status);
            // Hides the last bar touched and clears the adapter's downloading row so rebinding no
            // longer shows it; mDownloadPos keeps its value.
            if (mCurrentDownloadProgress != null) {
                mCurrentDownloadProgress.setVisibility(View.GONE);
                ((ContentAdapter) mContentGrid.getAdapter()).setPositionDownloadingItem(-1);
            }
        }

        @Override
        public void onProgress(String id, int progress) {
            super.onProgress(id, progress);
            // The position is looked up only while none is known, as when progress arrives without
            // an earlier online onStart; later reports reuse the stored position.
            if (mDownloadPos == -1) {
                mDownloadPos = UIUtils.selectPositionFromAdapter(mContentGrid.getAdapter(), id);
            }
            updateProgressListItem(mDownloadPos, progress);
        }
    }

    /**
     * Cerrar el panel lateral de descripcion de libro
     */
    private void closeDescriptionPanel(View view) {
        // Unchecks the selected grid item and slides the panel down by its own height;
        // translationYBy is relative, so each call moves the panel a further height down.
        if (mContentGrid != null) {
            mContentGrid.setItemChecked(mSelectedItemPosition, false);
        }
        if (view != null) {
            view.animate().translationYBy(view.getHeight());
        }
    }

    @Override
    public View getCurrentTutorialView() {
        // A new overlay is built on each call, so its positions follow the views' current layout;
        // the application context stands in when the fragment has no activity.
        return new LibraryTutorial(getActivity() == null ? Utils.getContext() : getActivity());
    }

    // TUTORIAL

    private class LibraryTutorial extends TutorialView {

        /**
         * Overlay coordinates in pixels, computed once in init from the positions of the
         * fragment's filter group, top category bar and library toggle.
         */
        private float switchStartX1;
        private float switchStartY1;
        private float switchStartX2;
        private float switchStartY2;
        private float switchMiddleX;
        private float switchMiddleY;
        private float switchEndX;
        private float switchEndY;
        private float openX;
        private float openY;
        private float dropX;
        private float dropY;
        private float openTextX;
        private float openTextY;
        private float dropTextX;
        private float dropTextY;
        private float openThumbX;
        private float openThumbY;
        private float dropThumbX;
        private float dropThumbY;
        private float dotX;
        private float dotY;

        private Bitmap singleTap = null;
        private Bitmap swipeRight = null;
        private Bitmap arrowRight = null;
        private Bitmap thumb = null;
        private Bitmap dot = null;

        private Path switchPath;

        public LibraryTutorial(Context context) {
            super(context);
            // init reads mFilterGroup, mTopCategories and mMyLibraryToggle, so the overlay can
            // only be built after onViewCreated, and its positions make sense only once those
            // views are laid out.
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

            // Grafica del switch
            mFilterGroup.getLocationInWindow(loc);
            // Example: a filter group at x 100 and 400 px wide gives start points at 200 and 400,
            // a middle at 300 and an end dp(120) to the right of it; the width fractions use
            // integer division.
            switchStartX1 = loc[0] + mFilterGroup.getWidth() / 4;
            switchStartX2 = switchStartX1 + mFilterGroup.getWidth() / 2;
            // Both start points share one y, dp(20) above the group's bottom edge.
            switchStartY1 = switchStartY2 = loc[1] + mFilterGroup.getHeight() - dp(20);
            switchMiddleY = switchStartY1 + dp(40);
            switchMiddleX = (switchStartX1 + switchStartX2) / 2;
            switchEndX = switchMiddleX + dp(120);
            switchEndY = switchMiddleY + dp(270);

            // Dibujar grafica
            switchPath = new Path();
            // The path forms a Y: two lines from the start points meet at the middle point, and a
            // third runs on to the end point, where the switch text is drawn.
            switchPath = getLinePath(switchPath, switchStartX1, switchStartY1, switchMiddleX, switchMiddleY);
            switchPath = getLinePath(switchPath, switchStartX2, switchStartY2, switchMiddleX, switchMiddleY);
            switchPath = getLinePath(switchPath, switchMiddleX, switchMiddleY, switchEndX, switchEndY);


            // Ventana
            mTopCategories.getLocationInWindow(loc);

            openThumbX = loc[0];
            openThumbY = loc[1] + mTopCategories.getHeight() - dp(23);
            openX = openThumbX + dp(70);
            openY = openThumbY + thumb.getHeight() - dp(40);

            openTextX = openX + dp(15);
            // Average of the tap icon's top and bottom, so the text is centred on the icon.
            openTextY = (openY + openY + singleTap.getHeight()) / 2;

            // Lateral
            mMyLibraryToggle.getLocationOnScreen(loc);
            // Screen coordinates here, unlike the window coordinates above; loc keeps these values
            // for the dot placed below.
            dropThumbX = loc[0] - dp(75);
            dropThumbY = loc[1] - dp(30) + mMyLibraryToggle.getHeight() + dp(100);
            dropX = dropThumbX - dp(25);
            dropY = dropThumbY + thumb.getHeight() - dp(30);

            dropTextX = dropX + dp(15);
            dropTextY = dropY + dp(10);

            // Other Paths
            switchPath.moveTo(openThumbX, openThumbY + thumb.getHeight() * 2 / 3);
            // Horizontal segment at two thirds of the first thumb's height, then a line to the
            // middle of the second thumb's left side.
            switchPath.lineTo(openThumbX + dp(180), openThumbY + thumb.getHeight() * 2 / 3);
            switchPath = getLinePath(switchPath,
                    openThumbX + dp(180), openThumbY + thumb.getHeight() * 2 / 3,
                    dropThumbX - dp(15), dropThumbY + thumb.getHeight() / 2);

            // Destacado
            dotX = loc[0] + dp(25);
            // The net offset puts the dot dp(10) above the toggle's top edge.
            dotY = loc[1] + dp(10) - dp(20);

            switchPath = getLinePath(switchPath, dotX - dp(320), dotY + dp(80), dotX, dotY + dot.getHeight() / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draw order sets stacking: the path first, then thumbs, icons and the dot, and the
            // texts last, on top.
            super.onDraw(canvas);

            // Dibujar grafica
            canvas.drawPath(switchPath, mPaint);

            // Globalview
            String textTip = mResources.getString(R.string.tutorial_library_switch);
            drawText(textTip, canvas, switchEndX, switchEndY, mTextPaint);

            // Window
            canvas.drawBitmap(thumb, openThumbX, openThumbY, mPaint);
            canvas.drawBitmap(thumb, dropThumbX, dropThumbY, mPaint);

            // Option
            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            canvas.drawBitmap(swipeRight, dropX, dropY, mPaint);
            canvas.drawBitmap(arrowRight, dropThumbX - dp(20), dropThumbY + thumb.getHeight() / 2 - dp(10), mPaint);

            // Destacado Mis Libros
            canvas.drawBitmap(dot, dotX, dotY, mPaint);

            // Texts
            textTip = mResources.getString(R.string.tutorial_library_open);
            drawBackwardText(textTip, canvas, openTextX, openTextY, mTextPaint);

            textTip = mResources.getString(R.string.tutorial_library_save);
            drawBackwardText(textTip, canvas, dropTextX, dropTextY, mTextPaint);

            textTip = mResources.getString(R.string.tutorial_library_open_mylib);
            // Placed dp(400) left of and dp(100) below the dot, near where the last path segment
            // begins.
            drawText(textTip, canvas, dotX - dp(400), dotY + dp(100), mTextPaint);
        }
    }
}
