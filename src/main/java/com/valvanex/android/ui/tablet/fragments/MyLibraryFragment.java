/*
 * Shows the user's own library on a tablet screen. A left column of categories sets mFilter, and
 * mFilter picks the loader, the adapter, the column count and the description panel. Two cursor
 * loaders query rows marked is_mine, optionally narrowed by a search. onLoadFinished passes each
 * cursor to loadCursor, which installs the adapter for the current category. Tapping an item
 * slides up a description panel with share and remove actions. Long-pressing an item drags it onto
 * a remove target, and a content observer forces the active loader to reload when the underlying
 * data changes. onAttach registers the observer and the download receiver, and onViewCreated then
 * wires the views and starts the first load.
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
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.io.QueryJobs;
import com.valvanex.android.player.MusicUtils;
import com.valvanex.android.player.Quicklist;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.download.DownloadServiceHelper;
import com.valvanex.android.sync.download.EpubDownloadReceiver;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.AnimationUtils;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.ContentUtils;
import com.valvanex.android.utils.ImageUtils;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.me.JSONObject;

public class MyLibraryFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor>,
    ISearchable,
    ISharable,
    IDPActions,
    ITutorial {
    private static final String TAG = LogUtils.makeLogTag(MyLibraryFragment.class);

    /**
     * Loader ids. The category "jobs" uses LOADER_JOBS and every other category, media included,
     * uses LOADER_CONTENT.
     */
    private static final int LOADER_CONTENT = 1;
    private static final int LOADER_JOBS = 2;

    /**
     * Adapter for the category column, with one item per entry of Constants.CONTENT_CATEGORIES.
     * Each item is drawn with the drawable at the same index in CONTENT_DRAWABLES, so
     * CONTENT_DRAWABLES must be at least as long as CONTENT_CATEGORIES and in the same order.
     */
    public class SimpleCategoriesAdapter extends BaseAdapter {

        /**
         * Starts at 0, so the first category is highlighted before any click, which matches the
         * initial mFilter of CONTENT_CATEGORIES[0].
         */
        private int mSelectedPosition;

        @Override
        public int getCount() {
            return Constants.CONTENT_CATEGORIES.length;
        }

        /**
         * The inflater comes from Utils.getContext() rather than from the fragment's activity, so
         * the adapter can be built without a fragment context.
         */
        private LayoutInflater mInflater = LayoutInflater.from(Utils.getContext());

        @Override
        public Object getItem(int pos) {
            // Returns the category string itself. The click listener stores it in mFilter, where
            // it is compared with values such as "jobs".
            return Constants.CONTENT_CATEGORIES[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Standard holder reuse: a recycled row keeps its ImageView in the tag, so
            // findViewById runs only once per inflated row.
            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                v = mInflater.inflate(R.layout.item_cat_my_lib, parent, false);

                holder = new ViewHolder();
                holder.image = (ImageView) v.findViewById(R.id.thumb);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // The selected category is fully opaque and the others are dimmed to 0.3. For example,
            // with mSelectedPosition 2, row 2 draws at alpha 1.0 and rows 0, 1 and 3 draw at 0.3.
            holder.image.setAlpha(pos == mSelectedPosition ? 1.0f : 0.3f);
            holder.image.setImageResource(Constants.CONTENT_DRAWABLES[pos]);

            return v;
        }

        /**
         * Only stores the index and does not notify observers. The click listener brightens the
         * tapped row itself, and other rows pick up the new alpha the next time getView runs for
         * them.
         */
        public void setSelectedPosition(int value) {
            mSelectedPosition = value;
        }

        class ViewHolder {
            ImageView image;
        }
    }

    /**
     * Tutorial overlay for this screen. init reads the window positions of the content grid and
     * the filter group once. From them it places two thumbnails with tap and swipe icons, text
     * anchors and a connecting path. onDraw paints everything with the base class paints. Because
     * positions are read at construction, the overlay reflects the layout as it was when
     * getCurrentTutorialView built it.
     */
    private class NewsTutorial extends TutorialView {
        private Path switchPath;

        public NewsTutorial(Context context) {
            super(context);
            // init runs right after super(context) and calls super.init() before using mResources,
            // so the base resources are ready when the bitmaps are decoded.
            init();
        }

        private Bitmap singleTap = null;
        private Bitmap swipeRight = null;
        private Bitmap arrowRight = null;
        private Bitmap thumb = null;

        /**
         * Drawing positions in pixels. The "open" group sits at the content grid and the "drop"
         * group sits near the filter group. Each group has a thumbnail, a gesture icon and a text
         * anchor.
         */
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

        @Override
        protected void init() {
            super.init();

            singleTap = BitmapFactory.decodeResource(mResources, R.drawable.single_tap);
            swipeRight = BitmapFactory.decodeResource(mResources, R.drawable.swipe_right);
            arrowRight = BitmapFactory.decodeResource(mResources, R.drawable.tut_arrow_right);
            thumb = BitmapFactory.decodeResource(mResources, R.drawable.cs_thumb);

            int loc[] = new int[2];

            mFilterGroup.getLocationInWindow(loc);

            switchPath = new Path();

            mContentGrid.getLocationInWindow(loc);

            // The open thumbnail sits at the grid's left edge, 25dp above its top. For example, if
            // dp(25) returns 50 and the grid is at (100, 300), the thumbnail is at (100, 250).
            openThumbX = loc[0];
            openThumbY = loc[1] - dp(25);

            openX = openThumbX + dp(20);
            openY = openThumbY + thumb.getHeight() - dp(40);

            openTextX = openX + dp(15);
            // This is the vertical middle of the single-tap icon, since (openY + openY + h) / 2
            // equals openY + h / 2. For example, openY 400 with an icon 80 high gives 440.
            openTextY = (openY + openY + singleTap.getHeight()) / 2;

            mFilterGroup.getLocationOnScreen(loc);

            // The drop group is placed from mFilterGroup's on-screen position: 40dp left of it,
            // and 80dp below its bottom edge (loc[1] plus its height) less 20dp.
            dropThumbX = loc[0] - dp(40);
            dropThumbY = loc[1] - dp(20) + mFilterGroup.getHeight() + dp(80);

            dropX = dropThumbX - dp(25);
            dropY = dropThumbY + thumb.getHeight() - dp(30);

            dropTextX = dropX + dp(15);
            // The delete text anchor sits 110dp above the swipe icon, so the text is drawn above
            // the drop thumbnail.
            dropTextY = dropY - dp(110);

            // The path starts two thirds of the way down the open thumbnail and runs 180dp to the
            // right. Integer division applies here, so a thumbnail 100 high gives 66. getLinePath
            // receives this path, plus a segment from its end to 15dp left of the drop thumbnail's
            // middle, and its return value replaces switchPath. The moveTo and lineTo must
            // therefore come first.
            switchPath.moveTo(openThumbX, openThumbY + thumb.getHeight() * 2 / 3);
            switchPath.lineTo(openThumbX + dp(180), openThumbY + thumb.getHeight() *  2 / 3);

            switchPath = getLinePath(switchPath,
                                     openThumbX + dp(180),
                                     openThumbY + thumb.getHeight() * 2 / 3,
                                     dropThumbX - dp(15),
                                     dropThumbY + thumb.getHeight() / 2);
        }

        /**
         * Draws on top of the base overlay in this order: path, thumbnails, gesture icons, arrow,
         * texts. Later items paint over earlier ones.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawPath(switchPath, mPaint);

            canvas.drawBitmap(thumb, openThumbX, openThumbY, mPaint);
            canvas.drawBitmap(thumb, dropThumbX, dropThumbY, mPaint);

            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            canvas.drawBitmap(swipeRight, dropX, dropY, mPaint);
            // The arrow sits 20dp left of the drop thumbnail and 10dp above its vertical middle.
            canvas.drawBitmap(arrowRight, dropThumbX - dp(20),
                              dropThumbY + thumb.getHeight() / 2 - dp(10),
                              mPaint);

            drawBackwardText(mResources.getString(R.string.tutorial_mylibrary_open), canvas, openTextX, openTextY, mTextPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_mylibrary_delete), canvas, dropTextX, dropTextY, mTextPaint);
        }
    }

    /**
     * Host activity, cast once in onViewCreated. The code null-checks it before using it from
     * click handlers.
     */
    private MainActivityTablet act;

    /**
     * One adapter per kind of category. ContentAdapter serves general content, MediaAdapter serves
     * media_video and media_podcast, and CareersLibraryAdapter serves jobs. Only mContentAdapter
     * exists after onViewCreated; the media and careers adapters stay null until their category
     * first loads or the list/grid switch runs for it.
     */
    private ContentAdapter mContentAdapter;

    private SimpleCategoriesAdapter mCategoriesAdapter;
    private MediaAdapter mMediaAdapter;

    private CareersLibraryAdapter mCareersAdapter;

    private GridView mLeftCategories;
    private GridView mContentGrid;
    private RadioGroup mFilterGroup;

    /**
     * Display mode set by the radio listener: 1 for list, UserUtils.TYPE_GRID for grid, and -1
     * when the checked id matches neither button. It is returned by getType.
     */
    private int mType;
    /**
     * Current category string. It drives the loader, adapter, panel and column count throughout
     * the fragment. "jobs", "media_video" and "media_podcast" get special handling, and any other
     * value is treated as general content.
     */
    private String mFilter = Constants.CONTENT_CATEGORIES[0];
    /**
     * Search text. When it is non-null it adds a LIKE clause to the query. With "" the patterns
     * become "%%", which match any non-null title or description.
     */
    private String mSearchFilter = null;

    /**
     * Created and registered in onAttach and unregistered in onDetach. The watch button tells it
     * the id being opened.
     */
    private EpubDownloadReceiver mDownloadReceiver;

    /**
     * Grid position whose description panel is shown, or -1 when none is. The item click listener
     * compares it with the tapped position to decide whether to rebuild the panel.
     */
    private int mSelectedPosition = -1;
    /**
     * Panel used for descriptions. loadCursor switches it between the content, video, podcast and
     * careers panels, so it matches mFilter only after a load for that category has finished.
     */
    private View mPopup;
    private View mRoot;
    private TextView mNoContent;
    /**
     * Cursor of the media or careers adapter. It is used to build the podcast play list and is not
     * set for general content.
     */
    private Cursor mCursor;
    /**
     * Last cursor from the content loader (never from the jobs loader). downloadCurrentContent
     * walks it.
     */
    private Cursor mDwdCursor;
    /**
     * Row count of the last non-null cursor from either loader.
     */
    private int mCursorCount;


    /**
     * Share controls of whichever panel was filled last. showPopup and showCareersPopup rebind
     * them, and both mShareSwitchesListener and the share threads read these fields.
     */
    private TextView shareExt;
    private Switch twitter;
    private Switch linkedIn;
    private TextView email;

    /**
     * Share text copied on the UI thread before the background share thread starts. The thread
     * reads it back through getShareText.
     */
    private String mShareText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All wiring happens in onViewCreated, once the views exist.
        return inflater.inflate(R.layout.fragment_my_library, container, false);
    }

    /**
     * Switches category. It stores the new filter, moves the highlight, closes any open panel and
     * restarts the matching loader. The result reaches loadCursor through onLoadFinished.
     */
    private AdapterView.OnItemClickListener mLeftCategoriesListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            mFilter = (String) mCategoriesAdapter.getItem(pos);

            // Saving and restoring the grid's instance state around the highlight change keeps the
            // category column at its scroll position.
            Parcelable savedState = mLeftCategories.onSaveInstanceState();
            mCategoriesAdapter.setSelectedPosition(pos);
            mLeftCategories.onRestoreInstanceState(savedState);
            // The tapped row is brightened immediately because setSelectedPosition does not redraw
            // rows that already exist.
            v.setAlpha(1.0f);

            // mPopup still points to the previous category's panel here, because loadCursor swaps
            // it only after the new load finishes.
            closeDescriptionPanel(mPopup);

            if (mFilter.equals("jobs")) {
                getLoaderManager().restartLoader(LOADER_JOBS, null, MyLibraryFragment.this);
            } else {
                getLoaderManager().restartLoader(LOADER_CONTENT, null, MyLibraryFragment.this);
            }

            mSelectedPosition = -1;
        }
    };

    /**
     * Handles the list/grid radio buttons. It saves the choice through UserUtils, sets the column
     * count and rebuilds the current category's adapter around the cursor it already holds, so no
     * reload is needed.
     */
    private RadioGroup.OnCheckedChangeListener mFilterSelectedListener =
        new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The cursor is fetched before filterAdapters replaces the adapter that holds it.
                Cursor c = selectCursor();

                // If checkedId matches neither button, mType stays -1 and nrCol stays 1, and the
                // adapter is still rebuilt with those values.
                mType = -1;

                int nrCol = 1;
                switch (checkedId) {
                    case R.id.filter_list:
                        UserUtils.setMyContentType(1);
                        mType = 1;
                        nrCol = 1;
                        mContentGrid.setNumColumns(nrCol);
                        break;
                    case R.id.filter_grid:
                        UserUtils.setMyContentType(UserUtils.TYPE_GRID);
                        mType = UserUtils.TYPE_GRID;
                        // Grid mode uses 3 columns for jobs and 4 for every other category. List
                        // mode always uses 1.
                        nrCol = mFilter.equals("jobs") ? 3 : 4;
                        mContentGrid.setNumColumns(nrCol);
                        break;
                }

                filterAdapters(mType, nrCol, c);

                if (mPopup != null) {
                    closeDescriptionPanel(mPopup);
                }
            }
        };

    /**
     * Handles a tap on an item. It opens the careers or content panel unless the same item's panel
     * is already showing. In the podcast category it also starts playback of the tapped episode
     * when that episode is not the current track.
     */
    private AdapterView.OnItemClickListener mContentItemClickListener =
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                String itemId = selectId(pos);
                    if (itemId != null) {
                        // The panel is rebuilt when it is GONE or when a different position was
                        // tapped. A second tap on the item already shown leaves the panel as it
                        // is.
                        if (mPopup.getVisibility() == View.GONE || mSelectedPosition != pos) {
                        if (mFilter.equals("jobs")) {
                            showCareersPopup(mPopup, itemId);
                        } else {
                            showPopup(mPopup, v, itemId);
                        }
                    }
                }
                // Recorded even when itemId is null, so closeDescriptionPanel later unchecks this
                // position.
                mSelectedPosition = pos;

                // Runs only for media_podcast, and only when the tapped id differs from
                // Quicklist's current track or either of them is null. Tapping the episode that is
                // already current does nothing here.
                if ((itemId == null ||
                        Quicklist.getInstance().getCurrentTrack() == null ||
                        !Quicklist.getInstance().getCurrentTrack().equals(itemId)) &&
                        mFilter.equals("media_podcast")
                ){
                    // If something is already playing, MusicUtils.open switches to the list built
                    // from mCursor at pos. Otherwise the Quicklist is loaded, podcast mode is
                    // flagged on the activity and the player is shown if hidden. pos must index
                    // mCursor, the same cursor the media adapter displays.
                    if(MusicUtils.isPlaying()) {
                        MusicUtils.open(MusicUtils.getSongListForCursor(mCursor), pos);
                    } else {
                        if(act != null) {
                            act.setPodcastSelected(true);
                            Quicklist.getInstance().open(MusicUtils.getSongListForCursor(mCursor), pos);
                            if (act.getPlayer().getVisibility() != View.VISIBLE) {
                                act.showPlayer();
                            }
                        }
                    }
                }
            }
        };

    /**
     * Forces the active loader to reload whenever a URI registered in onAttach changes, so the
     * grid follows data changes. Its Handler is bound to the thread that constructs the fragment.
     * It returns early when no activity is attached.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null)
                return;

            Loader<Cursor> loader;
            if (mFilter.equals("jobs")) {
                loader = getLoaderManager().getLoader(LOADER_JOBS);
            } else {
                loader = getLoaderManager().getLoader(LOADER_CONTENT);
            }

            // getLoader returns null before onViewCreated starts the first loader, and in that
            // case nothing is reloaded.
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * A long press shows the remove_drop target and starts dragging the item. Dropping the item on
     * the target clears its mine flag through modifyMineJob for jobs or modifyMine otherwise.
     */
    private AdapterView.OnItemLongClickListener mOnLongItemClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            final View drop = getActivity().findViewById(R.id.remove_drop);
            drop.setVisibility(View.VISIBLE);
            // Each long press installs a new listener on the target. mFilter is read when the drop
            // happens, not when the drag starts.
            drop.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        // The item id travels as the drag's local state set by startDrag below.
                        // The ClipData is empty and carries nothing.
                        String itemId = (String) event.getLocalState();
                        // Returning false for a null id, which means selectId found no item,
                        // rejects the drop.
                        if (itemId == null) return false;

                        // do action based on item dragged
                        if (getActivity() != null) {
                            if (mFilter.equals("jobs")) {
                                DatabaseHelper.getInstance().modifyMineJob(itemId, false, getActivity());
                            } else {
                                DatabaseHelper.getInstance().modifyMine(itemId, false, getActivity());
                            }
                        }
                    }
                    else if(event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                        // The listener returns true for every event, including the drag start, so
                        // ACTION_DRAG_ENDED reaches it and hides the target whether or not a drop
                        // occurred.
                        drop.setVisibility(View.GONE);
                    }
                    return true;
                }
            });

            ClipData data = ClipData.newPlainText("", "");
            // The shadow is built from the item's first child, so every grid item view must be a
            // ViewGroup with at least one child.
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                ((ViewGroup) v).getChildAt(0));

            String itemId = selectId(position);
            v.startDrag(data, shadowBuilder, itemId, 0);
            // Returning true consumes the long press, so no click is delivered after it.
            return true;
        }
    };

    /**
     * Shows the external share button when either social switch is on, and the email button only
     * when both switches are off. For example, twitter on and linkedIn off shows shareExt and
     * hides email.
     */
    private CompoundButton.OnCheckedChangeListener mShareSwitchesListener =
        new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            shareExt.setVisibility(twitter.isChecked() || linkedIn.isChecked() ? View.VISIBLE : View.GONE);
            email.setVisibility(twitter.isChecked() || linkedIn.isChecked() ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Binds views, applies the saved list/grid preference, installs the adapters and listeners,
     * then starts the loader for mFilter. The radio listener is attached before check(), so
     * check() can run it and set mType. The ContentAdapter created just below then replaces any
     * adapter that listener installed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        act = (MainActivityTablet)getActivity();
        mRoot = view;

        mLeftCategories = (GridView) view.findViewById(R.id.categories);
        mContentGrid = (GridView) view.findViewById(R.id.content);
        mFilterGroup = (RadioGroup) view.findViewById(R.id.filter_group);
        mPopup = view.findViewById(R.id.popup);

        mFilterGroup.setOnCheckedChangeListener(mFilterSelectedListener);

        int type = UserUtils.getMyContentType();

        // Any stored type other than 1 selects the grid button.
        mFilterGroup.check(type == 1 ? R.id.filter_list : R.id.filter_grid);

        // 1 column in list mode and 4 otherwise, matching what loadCursor uses for general
        // content.
        int nrCol = type == 1 ? 1 : 4;
        mContentAdapter = new ContentAdapter(getActivity(), type, nrCol);
        mContentGrid.setAdapter(mContentAdapter);
        mContentGrid.setOnItemClickListener(mContentItemClickListener);
        mContentGrid.setOnItemLongClickListener(mOnLongItemClick);

        mCategoriesAdapter = new SimpleCategoriesAdapter();
        mLeftCategories.setAdapter(mCategoriesAdapter);
        mLeftCategories.setOnItemClickListener(mLeftCategoriesListener);

        mNoContent = (TextView) view.findViewById(R.id.content_empty_view);
        // The grid shows mNoContent whenever its adapter is empty.
        mContentGrid.setEmptyView(mNoContent);

        // mFilter is an instance field, so when the view is recreated on the same fragment the
        // last chosen category reloads.
        if ("jobs".equals(mFilter)) {
            getLoaderManager().restartLoader(LOADER_JOBS, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        }
    }

    /**
     * Registers the observer on both the contents and jobs URIs, with notifyForDescendants set to
     * true, and creates and registers the download receiver. onDetach releases both, so they live
     * as long as the fragment stays attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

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

    /**
     * Builds a query for the requested loader. LOADER_CONTENT selects general-content rows of the
     * current category that are marked mine; LOADER_JOBS selects jobs marked mine. Either can be
     * narrowed by a LIKE search, and rows are sorted by id ascending. An unknown id yields a null
     * loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_CONTENT:
                String query = "content_category=? AND is_mine=?";
                // Values are passed as bound arguments, in the same order as the ? placeholders:
                // category, the mine flag "1", then the two search patterns.
                String selectionArgs[] = new String[]{
                    mFilter,
                    "1"
                };

                if (mSearchFilter != null) {
                    // The search text is wrapped in % signs and matched against both title and
                    // description. For example, "java" becomes "%java%".
                    query += " AND (title LIKE ? OR description LIKE ?)";
                    selectionArgs = new String[]{
                        mFilter,
                        "1",
                        "%" + mSearchFilter + "%",
                        "%" + mSearchFilter + "%"
                    };
                }

                LogUtils.LOGW(TAG, "[QUERY]: " + query + "[PROJ]: " + selectionArgs.toString());

                loader = new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI,
                    QueryContents.PROJECTION, query, selectionArgs, "contents._id ASC");
                break;
            case LOADER_JOBS:
                // Jobs have no category clause, only the mine flag and the optional search on
                // job_title and job_description.
                query = "is_mine=?";
                selectionArgs = new String[]{
                    "1"
                };

                if (mSearchFilter != null) {
                    query += " AND (job_title LIKE ? OR job_description LIKE ?)";
                    selectionArgs = new String[]{
                        "1",
                        "%" + mSearchFilter + "%",
                        "%" + mSearchFilter + "%"
                    };
                }

                loader = new CursorLoader(getActivity(), ValvanexContract.Jobs.CONTENT_URI,
                    QueryJobs.PROJECTION, query, selectionArgs, "jobs._id ASC");
                break;
        }
        return loader;
    }

    /**
     * Content cursors are also kept in mDwdCursor for downloadCurrentContent; jobs cursors are
     * not. loadCursor picks the adapter by mFilter, not by the loader id. A null cursor leaves the
     * grid unchanged.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (c != null) {
            if(loader.getId() != LOADER_JOBS) {
                mDwdCursor = c;
            }
            loadCursor(c);
            mCursorCount = c.getCount();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Queues a download for each row of the last content cursor whose offline path is null or
     * empty. It then moves the cursor back to its first row, because this is the same cursor
     * object the adapter holds.
     */
    public void downloadCurrentContent(){
        // On an empty cursor moveToFirst returns false and the loop is skipped.
        if(mDwdCursor != null && mDwdCursor.moveToFirst())
        {
            do {
                // column 10 holds the offline path, column 1 the content id
                String offlinePath = mDwdCursor.getString(10);
                String id = mDwdCursor.getString(1);
                if(offlinePath == null || "".equals(offlinePath)) {
                    LogUtils.LOGE(TAG, "[DOWNLOAD CURRENT CONTENT ID]: " + id);
                    DownloadServiceHelper.downloadItem(id);
                }
            } while(mDwdCursor.moveToNext());
        }
        if(mDwdCursor != null) {
            mDwdCursor.moveToFirst();
        }
    }

    /**
     * Fills the general or media description panel from the database row for id, then slides the
     * panel up. The first page shows the details and actions, and the share button swaps in the
     * second page with the share controls. The method returns without showing anything when the
     * panel is null or no row matches. If the item has no offline path, a download is queued.
     */
    private void showPopup(final View popup, View anchor, final String id) {
        if (popup == null)
            return;

        Cursor c = DatabaseHelper.getInstance().getContentById(id);

        if (c == null || !c.moveToFirst())
            return;

        String offlinePath = c.getString(10);
        if(offlinePath == null || "".equals(offlinePath)){
            DownloadServiceHelper.downloadItem(id);
        }
        // The panel is moved down by popup_height and animated up by the same amount, so it ends
        // at its resting position and only the slide is visible.
        int height = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.popup_height);

        String title = c.getString(3);
        String description = c.getString(4);
        String thumbUrl = c.getString(5);
        String articleUrl = c.getString(12);

        final TextView titleTv = (TextView) popup.findViewById(R.id.title);
        final TextView descTv = (TextView) popup.findViewById(R.id.description);
        final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
        final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
        ImageButton backBtn = (ImageButton) popup.findViewById(R.id.image_back_ext);
        ImageButton closeExtBtn = (ImageButton) popup.findViewById(R.id.image_close_ext);
        ImageButton closeBtn = (ImageButton) popup.findViewById(R.id.image_close);
        NetworkImageView thumb = (NetworkImageView) popup.findViewById(R.id.thumb);
        NetworkImageView thumbExt = (NetworkImageView) popup.findViewById(R.id.thumb_extended);
        final EditText shareEt = (EditText) popup.findViewById(R.id.edit_text_share);
        TextView share = (TextView) popup.findViewById(R.id.image_share);
        TextView imageRemove = (TextView) popup.findViewById(R.id.image_delete);
        TextView watch = (TextView) popup.findViewById(R.id.image_read);
        TextView overlayExtendedTitle = (TextView)popup.findViewById(R.id.thumb_extended_overlay_title);
        TextView overlayTitle = (TextView)popup.findViewById(R.id.thumb_overlay_title);

        // These null checks, and the ones below, let the method fill a panel whose layout lacks
        // some of these views.
        if(overlayTitle != null && overlayExtendedTitle != null) {
            overlayTitle.setText(c.getString(3));
            overlayExtendedTitle.setText(c.getString(3));
        }

        if (watch != null) {
            watch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDownloadReceiver.setCurrentItemId(id);
                    ContentUtils.getInst().open(getActivity(), id);
                }
            });
        }

        // The share controls are looked up again for this panel and stored in the fields that
        // mShareSwitchesListener and the share thread read.
        shareExt = (TextView) popup.findViewById(R.id.image_share_extended);
        email = (TextView) popup.findViewById(R.id.image_email_extended);
        twitter = (Switch) popup.findViewById(R.id.sw_twitter);
        linkedIn = (Switch) popup.findViewById(R.id.sw_linkedin);

        // the default state is unchecked
        twitter.setChecked(false);
        linkedIn.setChecked(false);

        twitter.setOnCheckedChangeListener(mShareSwitchesListener);
        linkedIn.setOnCheckedChangeListener(mShareSwitchesListener);

        titleTv.setText(title);
        descTv.setText(description);

        // The extended thumbnail is always loaded. In list mode (content type 1) the small
        // thumbnail and overlay title are shown and loaded; in grid mode they are hidden.
        ImageUtils.load(thumbExt, thumbUrl);
        final int contentType = UserUtils.getMyContentType();
        if(contentType == 1) {
            if(thumb != null) {
                thumb.setVisibility(View.VISIBLE);
            }
            ImageUtils.load(thumb, thumbUrl);
            if(overlayTitle != null) {
                overlayTitle.setVisibility(View.VISIBLE);
            }
        } else {
            if(thumb != null) {
                thumb.setVisibility(View.GONE);
            }
            if(overlayTitle != null) {
                overlayTitle.setVisibility(View.GONE);
            }
        }

        // The default share text depends on the category: share_video, share_podcast, or def_share
        // for everything else. It is wrapped as HTML with the article URL, so the edit box shows a
        // paragraph followed by a link.
        String defShare = getResources().getString(R.string.def_share);
        if(mFilter.equals("media_video")){
            defShare = getResources().getString(R.string.share_video);
        } else if(mFilter.equals("media_podcast")){
            defShare = getResources().getString(R.string.share_podcast);
        }

        shareEt.setText(Html.fromHtml(new StringBuilder().append("<p>").append(defShare).append("</p>")
            .append("<a href=\"#\">").append(articleUrl).append("</a>").toString()));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDescriptionPanel(popup);
            }
        });

        // Every time the panel opens it resets to the first page, so a panel last left on the
        // share page shows the description again.
        dpanelSecond.setVisibility(View.GONE);
        dpanelFirst.setVisibility(View.VISIBLE);

        closeExtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDescriptionPanel(popup);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back slides the share page out to the right and the description page in from the
                // left. The share button below does the reverse.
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

        shareExt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, a toast is shown and the panel stays open. When online, the text
                // is copied and posted off the UI thread for each enabled switch, with 1 passed
                // when twitter is on and 2 when linkedIn is on. The panel closes without waiting
                // for the thread.
                if (Utils.isOnline()) {
                    mShareText = shareEt.getText().toString();
                    new Thread() {
                        @Override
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
                    if (act != null) {
                        Toast.makeText(act, R.string.can_not_share, Toast.LENGTH_LONG).show();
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

        imageRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    DatabaseHelper.getInstance().modifyMine(id, false, getActivity());
                }

                closeDescriptionPanel(popup);
            }
        });

        // The panel starts one height below its resting place and animates up by that height. For
        // example, with a height of 400px, translationY goes from 400 to 0.
        popup.setTranslationY(height);
        popup.animate().translationYBy(-height);
        popup.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            ((MainActivityTablet)getActivity()).hideSoftKeyboard();
        }
        // The cursor is closed only after every value has been read. The listeners above capture
        // the id and the views, not the cursor.
        c.close();
    }

    /**
     * Used by the careers panel. It hides the panel immediately and clears the grid's choices,
     * but, unlike closeDescriptionPanel, it neither animates nor resets mSelectedPosition.
     */
    private void closePopup() {
        mPopup.setVisibility(View.GONE);
        mContentGrid.clearChoices();
    }

    /**
     * Fills the careers panel from the job JSON for id. It sets the title, a subtitle joining the
     * job number, posting date and location fields, the HTML description, prefilled share text
     * with the posting URL, the apply form and the remove actions. The slide uses the panel's
     * current measured height, so a panel that has not been laid out yet (height 0) simply
     * appears.
     */
    private void showCareersPopup(final View popup, final String id) {
        if (popup == null)
            return;
        JSONObject jobDetails = DatabaseHelper.getInstance().getJobById(id);

        int height = popup.getHeight();

        LogUtils.LOGE(TAG, "Height: " + height);

        final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
        final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
        final View dpanelFirstControls = popup.findViewById(R.id.dpanel_first_controls);
        final View dpanelFirstControlsExt = popup.findViewById(R.id.dpanel_first_controls_ext);

        dpanelFirst.setVisibility(View.VISIBLE);
        dpanelSecond.setVisibility(View.GONE);
        dpanelFirstControls.setVisibility(View.VISIBLE);
        dpanelFirstControlsExt.setVisibility(View.GONE);

        View backBtn = popup.findViewById(R.id.image_back_ext);

        final EditText shareEt = (EditText) popup.findViewById(R.id.edit_text_share);

        TextView titleTv = (TextView) popup.findViewById(R.id.title);
        TextView subtitleTv = (TextView) popup.findViewById(R.id.subtitle);
        TextView descTv = (TextView) popup.findViewById(R.id.description);
        titleTv.setText(jobDetails.getString("job_title"));

        // job_posted_date is read as epoch milliseconds and printed as MM/dd/yyyy in the default
        // time zone and locale. For example, 86400000 shows as 01/02/1970 in a UTC zone.
        Date toFormat = new Date();
        toFormat.setTime(jobDetails.getLong("job_posted_date"));
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        // The subtitle joins fields with " - " in this order: number, date, unit, career level,
        // country, state, city.
        subtitleTv.setText("Job Number " + jobDetails.getString("job_sf_id") + " - Posted " + dateFormatter.format(toFormat)
            + " - " + jobDetails.getString("job_unit") + " - " + jobDetails.getString("job_career_level")
            + " - " + jobDetails.getString("job_country") + " - " + jobDetails.getString("job_state")
            + " - " + jobDetails.getString("job_city"));

        descTv.setText(Html.fromHtml(jobDetails.getString("job_description")));

        ImageButton closeBtn = (ImageButton) popup.findViewById(R.id.image_close);

        shareExt = (TextView)popup.findViewById(R.id.image_share_extended);
        email = (TextView)popup.findViewById(R.id.image_email_extended);
        twitter = (Switch)popup.findViewById(R.id.sw_twitter);
        linkedIn = (Switch)popup.findViewById(R.id.sw_linkedin);

        twitter.setOnCheckedChangeListener(mShareSwitchesListener);
        linkedIn.setOnCheckedChangeListener(mShareSwitchesListener);

        View share = popup.findViewById(R.id.image_share);

        View remove = popup.findViewById(R.id.image_delete);

        View linkedInApply = popup.findViewById(R.id.image_apply_linkedin_ext);

        String defShare = getResources().getString(R.string.share_job);
        // Unlike the content panel, the link's href here is the posting URL itself rather than
        // "#".
        shareEt.setText(Html.fromHtml(new StringBuilder().append("<p>").append(defShare).append("</p>")
            .append("<a href=\"").append(jobDetails.getString("job_posted_url")).append("\">")
            .append(jobDetails.getString("job_posted_url")).append("</a>").toString()));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpanelSecond.setAnimation(AnimationUtils.outToRightAnimation());
                dpanelSecond.setVisibility(View.GONE);

                dpanelFirst.setAnimation(AnimationUtils.inFromLeftAnimation());
                dpanelFirst.setVisibility(View.VISIBLE);

                // Back restores the description page and the first control row. The extended row
                // becomes INVISIBLE, keeping its space, whereas on opening it was GONE.
                dpanelFirstControlsExt.setVisibility(View.INVISIBLE);
                dpanelFirstControls.setVisibility(View.VISIBLE);
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dpanelSecond.setAnimation(AnimationUtils.inFromRightAnimation());
                dpanelSecond.setVisibility(View.VISIBLE);
                dpanelFirst.setAnimation(AnimationUtils.outToLeftAnimation());
                dpanelFirst.setVisibility(View.INVISIBLE);

                dpanelFirstControlsExt.setVisibility(View.VISIBLE);
                dpanelFirstControls.setVisibility(View.INVISIBLE);
            }
        });

        Button applyButton = (Button) popup.findViewById(R.id.careers_apply_ib);
        TextView applyJobConfirm = (TextView) popup.findViewById(R.id.careers_apply_text);
        EditText emailEditText = (EditText) popup.findViewById(R.id.dpanel_email);
        EditText nameEditText = (EditText) popup.findViewById(R.id.dpanel_name);

        String applyJobId = jobDetails.getString("job_sf_id"),
            applyJobName = jobDetails.getString("job_title");

        // The name and email fields are cleared on each opening, so text typed for a previous job
        // is not carried over.
        emailEditText.setText("");
        nameEditText.setText("");

        applyJobConfirm.setText(getResources().getString(R.string.career_call_for_action));

        applyButton.setOnClickListener(new ApplyJobListener(
            getActivity(), nameEditText,
            emailEditText, applyJobId, applyJobName));

        // The remove button and the LinkedIn apply button share this one listener, which clears
        // the job's mine flag and hides the panel.
        View.OnClickListener removeContent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper.getInstance().modifyMineJob(id, false, getActivity());
                closePopup();
            }
        };

        remove.setOnClickListener(removeContent);
        linkedInApply.setOnClickListener(removeContent);

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.shareByEmail(getActivity(), getActivity().getString(R.string.def_email_subject_career), shareEt.getText().toString());
            }
        });

        // Uses the same online check and network ids as the content panel, but the panel stays
        // open after sharing.
        shareExt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline()) {
                    mShareText = shareEt.getText().toString();
                    new Thread() {
                        @Override
                        public void run() {
                            if (twitter.isChecked()) {
                                SocialHelper.getInst(getActivity()).share(1, getShareText());
                            }
                            if (linkedIn.isChecked()) {
                                SocialHelper.getInst(getActivity()).share(2, getShareText());
                            }
                        }
                    }.start();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.can_not_share), Toast.LENGTH_LONG).show();
                }
            }
        });

        popup.setTranslationY(height);
        popup.animate().translationYBy(-height);
        popup.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the cursor of the adapter for mFilter. If the media or careers adapter has not been
     * created yet, it falls back to the content adapter. It returns null only when no matching
     * adapter exists.
     */
    private Cursor selectCursor() {
        Cursor c = null;

        if (mMediaAdapter != null && (mFilter.equals("media_video") || mFilter.equals("media_podcast"))) {
            c = mMediaAdapter.getCursor();
        } else if(mCareersAdapter != null && mFilter.equals("jobs")) {
            c = mCareersAdapter.getCursor();
        } else if (mContentAdapter != null) {
            c = mContentAdapter.getCursor();
        }

        return c;
    }

    /**
     * Chooses the adapter, panel and column count for mFilter each time a load finishes. Media and
     * jobs get a fresh adapter every time, while general content reuses mContentAdapter with its
     * type updated. Columns are 1 in list mode and 4 otherwise; for jobs, any type other than
     * TYPE_GRID counts as list.
     */
    private void loadCursor(Cursor c) {
        int type = UserUtils.getMyContentType();

        int nrCol = 4;
        if (mFilter.equals("media_video") || mFilter.equals("media_podcast")) {
            nrCol = type == 1 ? 1 : 4;
            // The panel is swapped here, so a description panel opened afterwards matches the
            // category just loaded.
            mPopup = mFilter.equals("media_video")
                    ? mRoot.findViewById(R.id.popup_video)
                    : mRoot.findViewById(R.id.popup_podcast);
            mMediaAdapter = new MediaAdapter(getActivity(), type, nrCol, mFilter ,true);
            mCursor = c;
            mMediaAdapter.changeCursor(c);
            mContentGrid.setAdapter(mMediaAdapter);
            mContentGrid.setNumColumns(nrCol);
        } else if(mFilter.equals("jobs")) {
            nrCol = type != UserUtils.TYPE_GRID ? 1 : 4;
            mPopup = mRoot.findViewById(R.id.popup_careers);
            mCareersAdapter = new CareersLibraryAdapter(getActivity(), type, nrCol);
            mCursor = c;
            mCareersAdapter.changeCursor(c);
            mContentGrid.setAdapter(mCareersAdapter);
            mContentGrid.setNumColumns(nrCol);
        } else {
            nrCol = type == 1 ? 1 : 4;
            mPopup = mRoot.findViewById(R.id.popup);
            mContentAdapter.setContentType(type);
            mContentAdapter.changeCursor(c);
            mContentGrid.setAdapter(mContentAdapter);
            mContentGrid.setNumColumns(nrCol);
        }
    }

    /**
     * Maps a grid position to an item id string through the adapter for mFilter. That adapter must
     * already exist, which holds once loadCursor or filterAdapters has run for the category.
     */
    private String selectId(int pos) {
        String itemId = null;
        if (mFilter.equals("media_video") || mFilter.equals("media_podcast")) {
            itemId = (String) mMediaAdapter.getItem(pos);
        } else if(mFilter.equals("jobs")){
            itemId = (String) mCareersAdapter.getItem(pos);
        } else {
            itemId = (String) mContentAdapter.getItem(pos);
        }
        return itemId;
    }

    /**
     * Recreates the adapter for mFilter with the new type and column count around the given
     * cursor, and installs it. Unlike loadCursor, it also replaces mContentAdapter and leaves
     * mPopup and mCursor untouched.
     */
    private void filterAdapters(int type, int nrCol, Cursor c) {
        if (mFilter.equals("media_video") || mFilter.equals("media_podcast")) {
            mMediaAdapter = new MediaAdapter(getActivity(), type, nrCol, mFilter, true);
            mMediaAdapter.changeCursor(c);
            mContentGrid.setAdapter(mMediaAdapter);
        } else if (mFilter.equals("jobs")){
            mCareersAdapter = new CareersLibraryAdapter(getActivity(), type, nrCol);
            mCareersAdapter.changeCursor(c);
            mContentGrid.setAdapter(mCareersAdapter);
        } else {
            mContentAdapter = new ContentAdapter(getActivity(), type, nrCol);
            mContentAdapter.changeCursor(c);
            mContentGrid.setAdapter(mContentAdapter);
        }
    }

    /**
     * Stores the search text and restarts the active loader, so onCreateLoader rebuilds the query
     * with it.
     */
    private void filter(String q) {
        mSearchFilter = q;

        if (mFilter.equals("jobs")) {
            getLoaderManager().restartLoader(LOADER_JOBS, null, this);
        } else {
            getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
        }
    }

    @Override
    public void onSearch(String q) {
        filter(q);
    }

    /**
     * Returns true when the search is already the empty string. Otherwise it sets the search to
     * "", reloads and returns false. Because the initial value is null, the first cancel always
     * reloads, and afterwards the LIKE clause stays in place with "%%" patterns.
     */
    @Override
    public boolean cancelSearch() {
        if ("".equals(mSearchFilter)) {
            return true;
        }

        filter("");
        return false;
    }

    /**
     * Returns null until a share has been started from either panel.
     */
    @Override
    public String getShareText() {
        return mShareText != null ? mShareText : null;
    }

    @Override
    public void hideDescriptionPanel() {
        // Closes whichever panel mPopup currently points to.
        closeDescriptionPanel(mPopup);
    }

    /**
     * Unchecks the selected grid item and slides the panel down by its own height without changing
     * its visibility. For example, a 400px panel goes from translationY 0 to 400. It then resets
     * mSelectedPosition to -1.
     */
    private void closeDescriptionPanel(View descriptionPanel) {
        if (mContentGrid != null)
            mContentGrid.setItemChecked(mSelectedPosition, false);

        if (descriptionPanel != null)
            descriptionPanel.animate().translationYBy(descriptionPanel.getHeight());

        mSelectedPosition = -1;
    }

    @Override
    public View getCurrentTutorialView() {
        // Falls back to Utils.getContext() when no activity is attached. A new overlay is built on
        // every call, so its positions follow the current layout.
        return new NewsTutorial(getActivity() == null ? Utils.getContext() : getActivity());
    }

    /**
     * Row count from the last load. setCursorCount overrides it until the next load finishes.
     */
    public int getCursorCount() {
        return mCursorCount;
    }

    public void setCursorCount(int mCursorCount) {
        this.mCursorCount = mCursorCount;
    }

    @Override
    public int getType() {
        return mType;
    }

    /**
     * Checks only mContentAdapter, not the media or careers adapter.
     */
    public boolean hasContent() {
        return mContentAdapter != null && mContentAdapter.getCount() > 0;
    }
}
