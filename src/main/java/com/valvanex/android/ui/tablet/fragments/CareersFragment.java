/*
 * Shows job postings from the content provider as a sortable list and as map markers, with a
 * slide-up detail popup for sharing, saving and applying, plus a second tab that shows a bundled
 * web page. Filter and sort state lives in fields (date bound, country, requisition ID,
 * career-level clause, ORDER BY) that onCreateLoader reads each time the single loader is
 * restarted, and every filter control restarts it after changing its field. A content observer
 * forces a reload whenever jobs data changes. onLoadFinished narrows rows to the visible map area
 * unless a country or ID search is active, then feeds the same cursor to both the map markers and
 * the list adapter. Map pans arrive through onLocationChanged, which updates the map centre and
 * radius, asks the sync service for jobs in that area and reloads.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valvanex.android.R;
import com.valvanex.android.io.DatabaseHelper;
import com.valvanex.android.io.QueryJobs;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.AnimationUtils;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.MapHelper;
import com.valvanex.android.utils.SocialHelper;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Implements the loader callbacks for the jobs query, the map's location and marker callbacks, and
 * the share and tutorial interfaces used by the hosting activity.
 */
public class CareersFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        CustomMapFragment.LocationUpdatedCallback,
        ISharable, ITutorial {

    private static final String TAG = LogUtils.makeLogTag(LibraryFragment.class);
    private View mPopup;
    private EditText mIdEditText;
    private Spinner mDaysSpinner;
    private Spinner mCountrySpinner;
    private ListView mContentList;

    private TextView mNoContent;

    private CareersAdapter mContentAdapter;

    public static final String JOBS = "jobs";

    /**
     * ORDER BY clause passed unchanged to the CursorLoader; replaced by updateSortColumn, and its
     * default matches the date column that onViewCreated marks as sorted.
     */
    private String mCurrentSort = "jobs.job_posted_date DESC";

    private SimpleDateFormat mDateFormatter;

    /**
     * Lower bound in epoch milliseconds for job_posted_date; 0 means no date limit, since the
     * query compares with a strict greater-than.
     */
    private long mDateFilter = 0;
    /**
     * Substring matched with LIKE after wrapping in %, so an empty value matches any non-null
     * country; a non-empty value also turns off the map-radius filtering in onLoadFinished.
     */
    private String mCountryFilter = "";
    /**
     * Wrapped in % like the country filter; while empty, the pattern is %%, which matches any
     * non-null unit.
     */
    private String mUnitFilter = "";
    /**
     * Requisition ID search; when non-empty it replaces the whole selection, and onLocationChanged
     * clears it.
     */
    private String mIdFilter = "";
    /**
     * Raw SQL fragment appended inside the selection's parentheses; updateContentForLeftFilters
     * sets it either to empty or to a clause starting with " AND ".
     */
    private String mLeftFilter = "";

    private ToggleButton mAdvancedSearchButton;
    private ToggleButton mStudentsButton;
    private ToggleButton mProfessionalsButton;
    private LinearLayout mTopCategories;
    /**
     * Created lazily on the first tab and then shared by every top tab, giving each the same
     * weight-1 layout.
     */
    private LinearLayout.LayoutParams mCatParams;
    private LayoutInflater mInflater;

    private LinearLayout mSearchContainer;

    private RelativeLayout mDateColumn;
    private RelativeLayout mTitleColumn;
    private RelativeLayout mLocationColumn;
    private RelativeLayout mTypeColumn;

    private ImageView mDateColumnImageView;
    private ImageView mTypeColumnImageView;
    private ImageView mTitleColumnImageView;
    private ImageView mLocationColumnImageView;

    private CustomMapFragment mMapFragment;

    private WebView mWebView;

    /**
     * The only loader ID here; onCreateLoader throws for any other.
     */
    private static final int LOADER_CONTENT = 0;

    /**
     * Map centre and visible radius used by filterSourceByLocation; these defaults apply until the
     * first onLocationChanged. The radius is compared directly with
     * MapHelper.computeDistanceToCoordinates, so it must use the same unit as that result.
     */
    private double mLatitude = 37.793661d;
    private double mLongitude = -122.396883d;
    private double mMapVisibleRadius = 80d;

    /**
     * Copied from the share field on the UI thread before the background share thread starts, and
     * read back through getShareText.
     */
    private String mShareText;

    /**
     * Reassigned on each showPopup; the switch listener keeps exactly one of the two visible.
     */
    private View mShareExt;
    private View mEmailBtn;

    private Switch mTwitterSwitch;
    private Switch mLinkedInSwitch;

    /**
     * Pixel offset read once in onCreate and passed to the drawer when a long-press drag begins.
     */
    private int mDropOffset = 0;
    private View mMyLibraryToggle;

    /**
     * Registered in onAttach for the jobs URI and its descendants and unregistered in onDetach.
     * forceLoad reruns the current query without rebuilding it, so the filter fields stay as they
     * are. The Handler is created during field initialisation, so change callbacks are posted to
     * the thread that built the fragment.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // After detach there is no loader manager to query, so a late change notification is
            // ignored.
            if (getActivity() != null) {
                Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_CONTENT);
                if (loader != null)
                    loader.forceLoad();
            }
        }
    };

    /**
     * The adapter's getItem returns the job ID string from cursor column 1, not a row object; that
     * ID opens the popup and highlights the matching marker.
     */
    private AdapterView.OnItemClickListener mContentItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            String jobId = (String) mContentAdapter.getItem(pos);
            if (jobId != null) {
                showPopup(mPopup, jobId);
                mMapFragment.updateSelectedMarkerById(jobId);
            }

        }
    };

    /**
     * Long-press opens the end drawer at mDropOffset, reveals its drop_add target and starts a
     * drag. The job ID and the tag "job" travel in the local-state array, while the ClipData is
     * empty. Returning true consumes the event, so no click follows.
     */
    private AdapterView.OnItemLongClickListener mOnLongItemClick
            = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END,
                    mDropOffset);
            ((MainActivityTablet) getActivity()).getDrawer().findViewById(
                    R.id.drop_add).setVisibility(View.VISIBLE);
            // ClipData.newPlainText needs a label and text even though the drag's content is
            // carried in the local-state argument.
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, new String[]{
                    (String) mContentAdapter.getItem(position),
                    "job"}, 0);
            return true;
        }
    };

    private View.OnClickListener mLibraryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                LogUtils.LOGE(TAG, "Clicked my library");
                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.END);
            }

        }
    };

    /**
     * The selected spinner text is either "All" or a whole number of days. Any other text would
     * make Integer.parseInt throw NumberFormatException.
     */
    private AdapterView.OnItemSelectedListener mDaysFilterListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int item, long id) {
            // The view can be null when the spinner has no laid-out item, so the filter is only
            // applied when a view exists.
            TextView tv = (TextView) view;
            if (tv != null) {
                if (tv.getText().equals("All")) {
                    mDateFilter = 0;
                } else {
                    int days = Integer.parseInt(tv.getText().toString());
                    // Goes one extra day back: for 7 days the bound is now minus 8 × 86,400,000 =
                    // 691,200,000 ms. The 24L literal makes the product long arithmetic, so large
                    // day counts do not overflow int.
                    mDateFilter = System.currentTimeMillis() - (days + 1) * 24L * 60 * 60 * 1000;
                }
                getLoaderManager().restartLoader(LOADER_CONTENT, null,
                        CareersFragment.this);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {

        }
    };

    /**
     * "Select Country" is the placeholder entry and maps to an empty filter that matches every
     * country. A real country both reloads locally and asks the sync service to fetch jobs for
     * that country.
     */
    private AdapterView.OnItemSelectedListener mCountryFilterListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int item, long id) {
            TextView tv = (TextView) view;
            if (tv != null) {
                mCountryFilter = tv.getText().toString().equals("Select Country") ? ""
                        : tv.getText().toString();
                getLoaderManager().restartLoader(LOADER_CONTENT, null,
                        CareersFragment.this);
                // Only a chosen country triggers a fetch; going back to the placeholder just
                // widens the local query.
                if (mCountryFilter.length() > 0)
                    SyncServiceHelper.tryGetJobs(null, null,
                            0.0d, mCountryFilter, null);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    /**
     * Acts only on the key-up of Enter. It stores the typed ID, asks the sync service for that
     * requisition, requeries and hides the keyboard. An empty field leaves mIdFilter empty, so the
     * normal filtered selection is used again.
     */
    private View.OnKeyListener mIdFilterListener
            = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                mIdFilter = mIdEditText.getText().toString();
                SyncServiceHelper.tryGetJobs(null, null,
                        0.0d, null, mIdFilter);
                getLoaderManager().restartLoader(LOADER_CONTENT, null,
                        CareersFragment.this);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mIdEditText.getWindowToken(), 0);
                return true;

            }
            // Other keys, including the Enter key-down, are not consumed, so the EditText still
            // handles ordinary typing.
            return false;
        }
    };

    /**
     * While either network is switched on, the social share button shows and the email button
     * hides; with both switches off only email is offered.
     */
    private CompoundButton.OnCheckedChangeListener mShareSwitchesListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mShareExt.setVisibility(mTwitterSwitch.isChecked()
                    || mLinkedInSwitch.isChecked() ? View.VISIBLE : View.GONE);
            mEmailBtn.setVisibility(mTwitterSwitch.isChecked()
                    || mLinkedInSwitch.isChecked() ?
                    View.GONE : View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drop offset is read from resources once, in pixels, and reused by every long-press.
        mDropOffset = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.drop_offset);

        // Starts the jobs loader with the default filters; every later change restarts it under
        // the same ID, so onCreateLoader sees the current field values.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);

        // A single formatter in the default locale is shared by the popup subtitle and the list's
        // date column.
        mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_careers, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The true flag also reports changes to descendant URIs such as single-job rows.
        activity.getContentResolver().registerContentObserver(
                ValvanexContract.Jobs.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The map is a child found through the activity's fragment manager, so it is removed
        // explicitly here and in onDestroyView.
        removeMapFragment();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeMapFragment();
    }

    /**
     * Finds the map fragment by its layout ID and commits its removal. Any exception, such as the
     * IllegalStateException commit throws after state has been saved, is swallowed.
     */
    private void removeMapFragment() {
        try {
            CustomMapFragment mapFragment = (CustomMapFragment)
                    getFragmentManager().findFragmentById(R.id.careers_map_fragment);
            if (mapFragment != null)
                getFragmentManager().beginTransaction().remove(mapFragment).commit();

        } catch (Exception e) {
        }
    }

    /**
     * Wires all views and listeners. Order matters: the tab buttons must exist before selectTopCat
     * checks them, the WebView must be set up before selectTopCat changes its visibility, and the
     * map fragment must be found before any load result reaches createMarkerInfoAndAddToMap.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts with no cursor and no auto-requery; data arrives only through onLoadFinished.
        mContentAdapter = new CareersAdapter(getActivity(), null, false);
        mContentList = (ListView) view.findViewById(R.id.content);

        mContentList.setAdapter(mContentAdapter);
        mContentList.setOnItemClickListener(mContentItemClickListener);
        mContentList.setOnItemLongClickListener(mOnLongItemClick);

        mTopCategories = (LinearLayout) view.findViewById(R.id.titles);

        mPopup = view.findViewById(R.id.popup);

        mMyLibraryToggle = view.findViewById(R.id.my_library);
        mMyLibraryToggle.setOnClickListener(mLibraryClickListener);

        mStudentsButton = (ToggleButton) view.findViewById(R.id.careers_students_tb);
        mProfessionalsButton = (ToggleButton) view.findViewById(R.id.careers_professionals_tb);

        mAdvancedSearchButton = (ToggleButton) view.findViewById(R.id.careers_search_tb);

        mDaysSpinner = (Spinner) view.findViewById(R.id.careers_days_s);
        mCountrySpinner = (Spinner) view.findViewById(R.id.careers_country_s);

        mIdEditText = (EditText) view.findViewById(R.id.careers_req_id_et);

        // DaysSpinnerAdapter uses a layout whose views the days listener casts to TextView.
        mDaysSpinner.setAdapter(new DaysSpinnerAdapter(getActivity(),
                getResources().getStringArray(R.array.careers_spinner_days)));

        mCountrySpinner.setAdapter(
                new SimpleSpinnerAdapter(getActivity(), getResources()
                        .getStringArray(R.array.careers_spinner_countries),
                        R.layout.item_spinner_careers_simple));

        mDaysSpinner.setOnItemSelectedListener(mDaysFilterListener);
        mCountrySpinner.setOnItemSelectedListener(mCountryFilterListener);

        mIdEditText.setOnKeyListener(mIdFilterListener);

        mDateColumn = (RelativeLayout) view.findViewById(R.id.careers_column_date);
        mTypeColumn = (RelativeLayout) view.findViewById(R.id.careers_column_type);
        mTitleColumn = (RelativeLayout) view.findViewById(R.id.careers_column_title);
        mLocationColumn = (RelativeLayout) view.findViewById(R.id.careers_column_location);

        ColumnSortListener columnListener = new ColumnSortListener();

        mDateColumn.setOnClickListener(columnListener);
        mTypeColumn.setOnClickListener(columnListener);
        mTitleColumn.setOnClickListener(columnListener);
        mLocationColumn.setOnClickListener(columnListener);

        mDateColumnImageView = (ImageView) view.findViewById(R.id.careers_column_date_iv);
        mTypeColumnImageView = (ImageView) view.findViewById(R.id.careers_column_type_iv);
        mTitleColumnImageView = (ImageView) view.findViewById(R.id.careers_column_title_iv);
        mLocationColumnImageView = (ImageView) view.findViewById(R.id.careers_column_location_iv);

        // Looked up in the fragment manager rather than in this view, then registered so map pans
        // and marker taps call back into this fragment.
        mMapFragment = (CustomMapFragment) getFragmentManager()
                .findFragmentById(R.id.careers_map_fragment);
        mMapFragment.updateLocationCallbackReceiver(this);

        mSearchContainer = (LinearLayout) view.findViewById(R.id.search_container);

        mNoContent = (TextView) view.findViewById(R.id.content_empty_view);
        // The list shows mNoContent automatically whenever the adapter is empty.
        mContentList.setEmptyView(mNoContent);

        mWebView = (WebView) view.findViewById(R.id.careers_webview);
        initWebView();

        // The advanced-search toggle shows or hides the search container and swaps the arrow image
        // to match its checked state.
        mAdvancedSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdvancedSearchButton.isChecked())
                    mSearchContainer.setVisibility(View.VISIBLE);
                else
                    mSearchContainer.setVisibility(View.GONE);
                updateSearchDrawable();
            }
        });

        FilterButtonListener buttonListener = new FilterButtonListener();
        mStudentsButton.setOnClickListener(buttonListener);
        mProfessionalsButton.setOnClickListener(buttonListener);

        // Label order sets tab positions: index 0 is the job list and index 1 shows the web page,
        // matching the switch in selectTopCat.
        ArrayList<String> tabArray = new ArrayList<String>();
        tabArray.add("Job Search");
        tabArray.add("Working at Example Corp");

        createAndAddTopTabs(tabArray, mTopCategories);

        selectTopCat(0);

        updateSearchDrawable();

        // Marks the date column and restarts the loader, the same as a tap on that header.
        updateSortColumn(mDateColumn);
    }

    /**
     * JavaScript is enabled both for the bundled page and for the script that VideoWebViewClient
     * injects once each page finishes loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new VideoWebViewClient(getActivity()));
        mWebView.loadUrl("file:///android_asset/careers/index.html");
    }

    /**
     * Picks the opened or closed arrow from the toggle state. Because setCompoundDrawables uses
     * the drawable's own bounds, they are set first from dp values: at density 2 they become (0,
     * -6, 48, 90). The padding of 5 is in raw pixels.
     */
    private void updateSearchDrawable() {

        Drawable imgDrawable;

        if (mAdvancedSearchButton.isChecked()) {
            imgDrawable = getResources().getDrawable(
                    R.drawable.ac_arrow_opened);
        } else {
            imgDrawable = getResources().getDrawable(
                    R.drawable.ac_arrow_closed);
        }
        imgDrawable.setBounds(0, computePixelValue(-3),
                computePixelValue(24), computePixelValue(45));
        mAdvancedSearchButton.setCompoundDrawables(imgDrawable, null, null, null);
        mAdvancedSearchButton.setCompoundDrawablePadding(5);
    }

    /**
     * Converts dp to pixels by truncating toward zero: 24 dp at density 1.5 gives 36, and -3 dp
     * gives -4.5, which becomes -4.
     */
    private int computePixelValue(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * By the time onClick runs, the ToggleButton has already flipped its checked state, so the
     * style follows the new state before the career-level filter is rebuilt.
     */
    private void toggleFilterButton(final ToggleButton button) {
        if (!button.isChecked()) {
            button.setTextAppearance(getActivity(),
                    R.style.LeftColumnFilterDisabled);
        } else {
            button.setTextAppearance(getActivity(),
                    R.style.LeftColumnFilterEnabled);
        }
        updateContentForLeftFilters();
    }

    /**
     * Both buttons checked means no career-level restriction. Students alone keeps levels
     * containing "Inter" or "Campus", and professionals alone keeps the rest. Rows with a null
     * level are dropped there, since NOT LIKE on NULL is not true. Neither checked appends an
     * always-false test, so the list comes up empty.
     */
    private void updateContentForLeftFilters() {
        if (mStudentsButton.isChecked() && mProfessionalsButton.isChecked())
            mLeftFilter = ""; // no filter
        else if (mStudentsButton.isChecked())
            mLeftFilter = " AND (job_career_level LIKE"
                    + " \'%Inter%\' OR job_career_level LIKE \'%Campus%\')";
        else if (mProfessionalsButton.isChecked()) {
            mLeftFilter = " AND (job_career_level NOT LIKE"
                    + " \'%Inter%\' AND job_career_level NOT LIKE \'%Campus%\')";
        } else {
            mLeftFilter = " AND 1=0";
        }

        getLoaderManager().restartLoader(LOADER_CONTENT, null,
                this);
    }

    /**
     * Hides every sort arrow, then shows the one for the tapped header and sets its ORDER BY. Date
     * sorts newest first and the other columns sort ascending. Location sorts by country, then
     * state, then city. A view that is not one of the four headers leaves the sort unchanged but
     * still hides all arrows and reloads.
     */
    private void updateSortColumn(RelativeLayout columnHeader) {
        mDateColumnImageView.setVisibility(View.GONE);
        mTypeColumnImageView.setVisibility(View.GONE);
        mTitleColumnImageView.setVisibility(View.GONE);
        mLocationColumnImageView.setVisibility(View.GONE);

        if (columnHeader == mDateColumn) {
            mDateColumnImageView.setVisibility(View.VISIBLE);
            mCurrentSort = "jobs.job_posted_date"
                    + " DESC";
        } else if (columnHeader == mTypeColumn) {
            mTypeColumnImageView.setVisibility(View.VISIBLE);
            mCurrentSort = "jobs.job_career_level"
                    + " ASC";
        } else if (columnHeader == mTitleColumn) {
            mTitleColumnImageView.setVisibility(View.VISIBLE);
            mCurrentSort = "jobs.job_title"
                    + " ASC";
        } else if (columnHeader == mLocationColumn) {
            mLocationColumnImageView.setVisibility(View.VISIBLE);
            mCurrentSort = "jobs.job_country"
                    + " ASC, job_state ASC, "
                    + "job_city ASC";
        }
        getLoaderManager().restartLoader(LOADER_CONTENT, null,
                this);
    }


    /**
     * Adds one ToggleButton per label to root, with the same text for both states so the label
     * does not change when toggled. Nothing is added while the fragment has no activity.
     */
    private void createAndAddTopTabs(ArrayList<String> categories, ViewGroup root) {

        if (getActivity() != null)
            for (int pos = 0; pos < categories.size(); pos++) {

                // A final copy of the loop index is captured by each click listener so every tab
                // selects its own position.
                final int listenerPos = pos;

                if (mCatParams == null) {
                    mCatParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    mCatParams.weight = 1;
                }

                if (mInflater == null) {
                    mInflater = LayoutInflater.from(getActivity());
                }

                // Inflated with a null parent, so the layout parameters are supplied when the
                // button is added to root.
                ToggleButton child = (ToggleButton) mInflater.inflate(
                        R.layout.item_top_cat, null);
                child.setTextOn(categories.get(pos));
                child.setTextOff(categories.get(pos));

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTopCat(listenerPos);
                    }
                });

                root.addView(child, mCatParams);
            }
    }

    /**
     * Checks only the tab at pos, so tapping the already-selected tab leaves it checked instead of
     * toggling it off.
     */
    private void selectTopCat(int pos) {

        for (int i = 0; i < mTopCategories.getChildCount(); i++) {
            ToggleButton toggleBtn = (ToggleButton) mTopCategories.getChildAt(i);
            toggleBtn.setChecked(i == pos);
        }

        // Position 0 makes the WebView INVISIBLE, which keeps its layout space while showing the
        // list; position 1 shows it. Other positions leave the WebView as it is.
        switch (pos) {
            case 0:
                mWebView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mWebView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds the jobs query from the filter fields. Four placeholders take the date bound, the
     * country and unit patterns and the active flag, and the career-level fragment is appended as
     * raw SQL. For example, with no date limit and country "Spain", the arguments are ["0",
     * "%Spain%", "%%", "1"].
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case LOADER_CONTENT:
                String selection = "( job_posted_date > ?" + " AND "
                        + "job_country LIKE ?" + " AND "
                        + "job_unit LIKE ?" + " AND "
                        + "job_is_active=? " + mLeftFilter + ")";

                String[] selArgs = new String[]{Long.toString(mDateFilter),
                        "%" + mCountryFilter + "%", "%" + mUnitFilter + "%", "1"};
                // An ID search replaces the selection entirely, so the date, country, unit, active
                // and career-level filters are all ignored for it.
                if (!mIdFilter.isEmpty()) {
                    selection = "job_sf_id=?";
                    selArgs = new String[]{
                            mIdFilter};
                }

                return new CursorLoader(getActivity(),
                        ValvanexContract.Jobs.CONTENT_URI, QueryJobs.PROJECTION,
                        selection, selArgs, mCurrentSort);

        }
        throw new InvalidParameterException("Loader id does not exist");
    }

    /**
     * Shows the tutorial only when some jobs were loaded. Without a country or ID search, rows are
     * cut to the visible map radius. Markers and list then come from the same cursor, so both show
     * the same jobs.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_CONTENT:
                if (cursor != null) {
                    LogUtils.LOGI(TAG, "Loaded " + cursor.getCount() + " content items");
                    if (cursor.getCount() != 0)
                        Utils.showTutorial(getActivity(), CareersFragment.class.getSimpleName());
                    Cursor data = cursor;
                    // Country and ID searches can reach beyond the map view, so their results are
                    // not narrowed by distance.
                    if (mCountryFilter.length() == 0 && mIdFilter.length() == 0) {
                        data = filterSourceByLocation(cursor);
                    }
                    createMarkerInfoAndAddToMap(data);
                    mContentAdapter.changeCursor(data);
                }
                break;
        }

    }

    /**
     * Keeps only jobs within mMapVisibleRadius of the map centre, using MapHelper's distance, and
     * copies them into an in-memory cursor. The source cursor stays open: it is the loader's. Every
     * value in the copy is stored as a string, and later numeric reads convert it back.
     */
    private Cursor filterSourceByLocation(Cursor cursor) {
        String[] columnNames = cursor.getColumnNames();
        MatrixCursor result = new MatrixCursor(columnNames);
        double latitude;
        double longitude;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // columns 12 and 13 hold the job's latitude and longitude
                latitude = cursor.getDouble(12);
                longitude = cursor.getDouble(13);
                // Strictly less than the radius, so a job lying exactly on the edge is dropped.
                if (MapHelper.computeDistanceToCoordinates(latitude,
                        longitude, mLatitude, mLongitude) < mMapVisibleRadius) {
                    String[] row = copyRowToStringArray(cursor);
                    result.addRow(row);
                }
            }
            while (cursor.moveToNext());
        }

        return result;
    }

    /**
     * Reads every column as text in column order, so the row lines up with the MatrixCursor's
     * column names; 50 is only the list's starting capacity.
     */
    private String[] copyRowToStringArray(Cursor cursor) {
        List<String> toReturn = new ArrayList<String>(50);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            toReturn.add(cursor.getString(i));
        }
        return toReturn.toArray(new String[toReturn.size()]);
    }


    /**
     * Sends one JSON object per row, holding the latitude, longitude and the job ID from column 1
     * (the same ID getItem returns), so a marker and a list row refer to the same job. An empty
     * cursor still sends an empty array.
     */
    private void createMarkerInfoAndAddToMap(Cursor cursor) {

        JSONArray contentArray = new JSONArray();

        if (cursor != null && cursor.moveToFirst()) {
            JSONObject content;
            do {
                content = new JSONObject();
                content.put("latitude",
                        cursor.getDouble(12));
                content.put("longitude",
                        cursor.getDouble(13));
                content.put("id", cursor.getString(1));
                contentArray.put(content);

            } while (cursor.moveToNext());
        }

        mMapFragment.updateMarkersOnMap(contentArray);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Asks the sync service for jobs around the new centre, stores the centre and radius for the
     * distance filter, and drops any ID search before reloading. The country filter is kept, so
     * while it is set the distance filter stays off.
     */
    @Override
    public void onLocationChanged(double latitude, double longitude, double radius) {
        SyncServiceHelper.tryGetJobs(Double.toString(latitude), Double.toString(longitude),
                radius, null, null);
        mLatitude = latitude;
        mLongitude = longitude;
        mMapVisibleRadius = radius;
        // reset id filter on location change
        mIdFilter = "";
        getLoaderManager().restartLoader(LOADER_CONTENT, null,
                this);
    }

    /**
     * A marker tap opens the same popup as a list tap, using the marker's job ID.
     */
    @Override
    public void onMarkerClicked(String id) {
        if (id != null)
            showPopup(mPopup, id);
    }

    /**
     * Disables header sorting and list taps while the popup is open, and turns them back on when
     * it closes.
     */
    private void enableContentInteraction(boolean enable) {
        mTitleColumn.setEnabled(enable);
        mDateColumn.setEnabled(enable);
        mTypeColumn.setEnabled(enable);

        mLocationColumn.setEnabled(enable);
        mContentList.setEnabled(enable);
    }

    /**
     * Undoes showPopup: hides the panel, clears the map and list selection and re-enables the
     * list.
     */
    private void closePopup() {
        mPopup.setVisibility(View.GONE);
        mMapFragment.resetSelectedMarker();
        mContentList.clearChoices();
        enableContentInteraction(true);
    }

    /**
     * Loads the job's details as JSON through DatabaseHelper, locks the list, resets the popup to
     * its details panel, fills in the text, wires every button to this job and slides the popup up
     * from below. Each call replaces the listeners, so only the latest job is acted on.
     */
    private void showPopup(final View popup, final String id) {
        if (popup != null) {
            final JSONObject jobDetails = DatabaseHelper.getInstance().getJobById(id);

            enableContentInteraction(false);

            // Read before the slide so the popup can start exactly its own height below its
            // resting place.
            final int height = popup.getHeight();

            LogUtils.LOGE(TAG, "Height: " + height);

            final View dpanelFirst = popup.findViewById(R.id.dpanel_first);
            final View dpanelSecond = popup.findViewById(R.id.dpanel_second);
            final View dpanelFirstControls = popup.findViewById(R.id.dpanel_first_controls);
            final View dpanelFirstControlsExt = popup.findViewById(R.id.dpanel_first_controls_ext);

            // Each open starts on the details panel with its normal controls, even if the previous
            // job was left on the share panel.
            dpanelFirst.setVisibility(View.VISIBLE);
            dpanelSecond.setVisibility(View.GONE);

            dpanelFirstControls.setVisibility(View.VISIBLE);
            dpanelFirstControlsExt.setVisibility(View.GONE);

            final View backBtn = popup.findViewById(R.id.image_back_ext);
            final EditText shareEt = (EditText) popup.findViewById(R.id.edit_text_share);

            TextView titleTv = (TextView) popup.findViewById(R.id.title);
            TextView subtitleTv = (TextView) popup.findViewById(R.id.subtitle);
            TextView descTv = (TextView) popup.findViewById(R.id.description);

            titleTv.setText(jobDetails.getString("job_title"));

            Date toFormat = new Date();
            // job_posted_date is read as epoch milliseconds, the same unit the date filter
            // compares against.
            toFormat.setTime(jobDetails.getLong("job_posted_date"));

            // Produces text like "Job Number 123 - Posted 03/15/2014 - unit - level - country -
            // state - city", in the field order below.
            subtitleTv.setText("Job Number "
                    + jobDetails.getString("job_sf_id")
                    + " - Posted "
                    + mDateFormatter.format(toFormat)
                    + " - " + jobDetails.getString("job_unit")
                    + " - " + jobDetails.getString("job_career_level")
                    + " - " + jobDetails.getString("job_country")
                    + " - " + jobDetails.getString("job_state")
                    + " - " + jobDetails.getString("job_city"));

            descTv.setText(Html.fromHtml(jobDetails.getString(
                    "job_description")));

            ImageButton closeBtn = (ImageButton) popup.findViewById(R.id.image_close);

            mShareExt = (TextView) popup.findViewById(R.id.image_share_extended);
            mEmailBtn = (TextView) popup.findViewById(R.id.image_email_extended);

            mTwitterSwitch = (Switch) popup.findViewById(R.id.sw_twitter);
            mLinkedInSwitch = (Switch) popup.findViewById(R.id.sw_linkedin);

            mTwitterSwitch.setOnCheckedChangeListener(mShareSwitchesListener);
            mLinkedInSwitch.setOnCheckedChangeListener(mShareSwitchesListener);

            View share = popup.findViewById(R.id.image_share);
            View save = popup.findViewById(R.id.image_save);
            View linkedInApply = popup.findViewById(R.id.image_apply_linkedin_ext);

            String defShare = getResources().getString(R.string.share_job);

            // Pre-fills the share text with the localized share message followed by a link to the
            // job's posted URL, both as the visible text and as the target.
            shareEt.setText(Html.fromHtml("<p>"
                            + defShare + "</p>"
                            + "<a href=\""
                            + jobDetails.getString("job_posted_url")
                            + "\">" + jobDetails.getString("job_posted_url")
                            + "</a>"
            ));

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup();
                }
            });

            // Back slides the share panel out to the right and the details panel in from the left,
            // and swaps the extended controls for the normal ones.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dpanelSecond.setAnimation(
                            AnimationUtils.outToRightAnimation());
                    dpanelSecond.setVisibility(View.GONE);
                    dpanelFirst.setAnimation(AnimationUtils.inFromLeftAnimation());
                    dpanelFirst.setVisibility(View.VISIBLE);
                    dpanelFirstControlsExt.setVisibility(View.INVISIBLE);
                    dpanelFirstControls.setVisibility(View.VISIBLE);
                }
            });

            // Share does the reverse of back: the share panel comes in from the right while the
            // details panel leaves to the left.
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

            String applyJobId = jobDetails.getString("job_sf_id");
            String applyJobName = jobDetails.getString("job_title");

            // Clears the name and email left over from a previous job.
            emailEditText.setText("");
            nameEditText.setText("");

            applyJobConfirm.setText(getResources().getString(R.string.career_call_for_action));

            // The apply listener gets the name and email fields plus this job's ID and title.
            applyButton.setOnClickListener(new ApplyJobListener(getActivity(), nameEditText,
                    emailEditText, applyJobId, applyJobName));

            // Save and LinkedIn-apply share this listener, and both mark the job as the user's own
            // through modifyMineJob with true.
            View.OnClickListener saveClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseHelper.getInstance().modifyMineJob(id, true, getActivity());
                }
            };

            save.setOnClickListener(saveClickListener);
            linkedInApply.setOnClickListener(saveClickListener);

            mEmailBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.shareByEmail(getActivity(), getActivity().getString(
                            R.string.def_email_subject_career),
                            shareEt.getText().toString());
                }
            });


            // When online, the edited share text is captured on the UI thread, then a background
            // thread posts it to each switched-on network in turn. When offline, only a toast is
            // shown.
            mShareExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (Utils.isOnline()) {
                        mShareText = shareEt.getText().toString();
                        new Thread() {
                            public void run() {
                                // 1 shares to Twitter, 2 to LinkedIn
                                if (mTwitterSwitch.isChecked())
                                    SocialHelper.getInst(getActivity())
                                            .share(1,
                                                    getShareText());
                                if (mLinkedInSwitch.isChecked())
                                    SocialHelper.getInst(getActivity())
                                            .share(2,
                                                    getShareText());

                            }

                            ;
                        }.start();
                    } else
                        Toast.makeText(getActivity(), getResources()
                                        .getString(R.string.can_not_share),
                                Toast.LENGTH_LONG
                        ).show();

                }
            });

            // The popup starts shifted down by its height and animates up by the same amount,
            // ending at translation 0: for a height of 400 it moves from 400 px down to its place.
            popup.setTranslationY(height);
            popup.animate().translationYBy(-height);
            popup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the text captured by the last social share, or null before the first one.
     */
    @Override
    public String getShareText() {
        return mShareText != null ? mShareText : null;
    }

    @Override
    public View getCurrentTutorialView() {
        // Falls back to the application context when the fragment is not attached.
        return new CareersTutorial(getActivity() == null ?
                Utils.getContext() : getActivity());
    }

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Tutorial overlay for this screen. It reads the window positions of the location and type
     * column headers and of the map view when it is constructed, so those views must already be
     * laid out for the hints to land on them.
     */
    private class CareersTutorial extends TutorialView {

        private Bitmap singleTap = null;
        private Bitmap pinch = null;
        private Bitmap swipeRight = null;
        private Bitmap arrowRight = null;

        private float sortX;
        private float sortY;
        private float sortTextX;
        private float sortTextY;

        private float openX;
        private float openY;
        private float openTextX;
        private float openTextY;

        private float pinchX;
        private float pinchY;

        private float swipeX;
        private float swipeY;
        private float mapTextX;
        private float mapTextY;
        private Path mMapPath;
        private float mapStartX;
        private float mapStartY;
        private float mapEndX;
        private float mapEndY;
        private float arrowX;
        private float arrowY;

        private float updatesX;
        private float updatesY;

        public CareersTutorial(Context context) {
            super(context);
            init();
        }

        @Override
        protected void init() {
            super.init();

            singleTap = BitmapFactory
                    .decodeResource(mResources, R.drawable.single_tap);
            pinch = BitmapFactory
                    .decodeResource(mResources, R.drawable.pinch);
            swipeRight = BitmapFactory
                    .decodeResource(mResources, R.drawable.swipe_right);
            arrowRight = BitmapFactory
                    .decodeResource(mResources, R.drawable.tut_arrow_right);

            // One two-element buffer is reused by each getLocationInWindow call and filled with
            // window x and y.
            int[] loc = new int[2];

            mLocationColumn.getLocationInWindow(loc);

            // The sort hint sits just to the right of and above the location header's top-left
            // corner.
            sortX = loc[0] + dp(15);
            sortY = loc[1] - dp(10);

            sortTextX = sortX + dp(5);
            sortTextY = sortY + singleTap.getWidth() / 2;

            mTypeColumn.getLocationInWindow(loc);

            // The open hint sits under the middle of the type header, 40 dp below its bottom edge.
            openX = loc[0] + mTypeColumn.getWidth() / 2;
            openY = loc[1] + mTypeColumn.getHeight() + dp(40);

            openTextX = openX + singleTap.getWidth() - dp(20);
            openTextY = openY + singleTap.getHeight() / 2 + dp(20);

            // The pinch icon sits at the map's left edge and the swipe icon at its right edge,
            // both 30 dp below its top.
            mMapFragment.getView().getLocationInWindow(loc);

            pinchX = loc[0];
            pinchY = loc[1] + dp(30);

            swipeX = loc[0] + mMapFragment.getView().getWidth() - swipeRight.getWidth();
            swipeY = loc[1] + dp(30);

            mapTextX = pinchX + dp(30);
            mapTextY = pinchY - dp(20);

            mapStartX = swipeX + swipeRight.getWidth() / 2;
            mapStartY = swipeY + swipeRight.getHeight() / 2;

            mapEndY = openY + singleTap.getHeight() + dp(30);
            mapEndX = openX - dp(50);

            // The path runs down from the centre of the swipe icon, then left to a point near the
            // open hint, where the arrow image is centred; the updates text follows to the right
            // of the arrow.
            mMapPath = new Path();
            mMapPath.moveTo(mapStartX, mapStartY);
            mMapPath.lineTo(mapStartX, mapEndY);
            mMapPath.lineTo(mapEndX, mapEndY);

            arrowX = mapEndX - arrowRight.getWidth() / 2;
            arrowY = mapEndY - arrowRight.getHeight() / 2;

            updatesX = arrowX + arrowRight.getWidth() + dp(5);
            updatesY = arrowY + dp(18);
        }

        /**
         * Draws the hand icons, the connecting path and arrow, and then the four hint texts; the
         * sort text is drawn with drawBackwardText.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawBitmap(singleTap, sortX, sortY, mPaint);
            canvas.drawBitmap(singleTap, openX, openY, mPaint);
            canvas.drawBitmap(pinch, pinchX, pinchY, mPaint);
            canvas.drawBitmap(swipeRight, swipeX, swipeY, mPaint);
            canvas.drawPath(mMapPath, mPaint);
            canvas.drawBitmap(arrowRight, arrowX, arrowY, mPaint);

            drawText(mResources.getString(R.string.tutorial_careers_open),
                    canvas, openTextX, openTextY, mTextPaint);
            drawBackwardText(mResources.getString(R.string.tutorial_careers_sort),
                    canvas, sortTextX, sortTextY, mTextPaint);
            drawText(mResources.getString(R.string.tutorial_careers_updates),
                    canvas, updatesX, updatesY, mTextPaint);
            drawText(mResources.getString(R.string.tutorial_careers_map),
                    canvas, mapTextX, mapTextY, mTextPaint);
        }
    }

    /**
     * Binds the day options to a custom item layout; this ArrayAdapter constructor needs that
     * layout to be a TextView, which the days listener relies on when it casts the selected view.
     */
    class DaysSpinnerAdapter extends ArrayAdapter<String> {
        public DaysSpinnerAdapter(Context context, String[] contents) {
            super(context, R.layout.item_spinner_careers_days, contents);
        }
    }

    /**
     * Attached only to the four RelativeLayout headers, which the cast here requires.
     */
    class ColumnSortListener implements View.OnClickListener {
        public ColumnSortListener() {
        }

        @Override
        public void onClick(View view) {
            RelativeLayout sortColumn = (RelativeLayout) view;
            updateSortColumn(sortColumn);
        }
    }

    /**
     * Attached only to the students and professionals toggles, which the cast requires.
     */
    class FilterButtonListener implements View.OnClickListener {
        public FilterButtonListener() {
        }

        @Override
        public void onClick(View view) {
            ToggleButton button = (ToggleButton) view;
            toggleFilterButton(button);
        }
    }

    /**
     * Adapts the jobs cursor to list rows. getItem returns the job ID from column 1 rather than a
     * row object, which the click and drag listeners rely on.
     */
    class CareersAdapter extends CursorAdapter {

        Date mDateToFormat;
        LayoutInflater mInflater;

        public CareersAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mInflater = LayoutInflater.from(context);
            mDateToFormat = new Date();
        }

        @Override
        public Object getItem(int position) {

            // Moves the adapter's own cursor; bindView always receives the cursor already
            // positioned, so rows still draw correctly.
            getCursor().moveToPosition(position);
            return getCursor().getString(1);
        }

        /**
         * Gives even positions the normal background and odd ones the alternative, so rows 0, 1, 2
         * read normal, alternative, normal. It formats column 8 as a date from epoch milliseconds
         * and joins columns 11, 10 and 9 with " - " for the location. A view without a holder is
         * left unchanged.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CareersViewHolder holder = (CareersViewHolder) view.getTag();
            if (holder != null) {
                holder.container.setBackgroundResource((cursor.getPosition() % 2) == 0 ?
                        R.drawable.item_list_careers_normal :
                        R.drawable.item_list_careers_alternative);
                mDateToFormat.setTime(
                        cursor.getLong(8));
                holder.dateColumn
                        .setText(mDateFormatter.format(mDateToFormat));
                holder.typeColumn
                        .setText(
                                cursor.getString(6));
                holder.titleColumn
                        .setText(
                                cursor.getString(4));
                holder.locationColumn
                        .setText(
                                cursor.getString(11) +
                                        " - "
                                        + cursor.getString(10)
                                        + " - "
                                        + cursor.getString(9));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with a null parent; the holder caches the five child lookups so bindView
            // does not search the row again.
            View row = mInflater.inflate(R.layout.item_list_careers, null);
            CareersViewHolder holder = new CareersViewHolder();
            holder.container = row.findViewById(R.id.careers_row_container);
            holder.dateColumn = (TextView) row.findViewById(R.id.careers_row_date_tv);
            holder.typeColumn = (TextView) row.findViewById(R.id.careers_row_type_tv);
            holder.titleColumn = (TextView) row.findViewById(R.id.careers_row_title_tv);
            holder.locationColumn = (TextView) row.findViewById(R.id.careers_row_location_tv);
            row.setTag(holder);
            return row;
        }

        class CareersViewHolder {
            View container;
            TextView dateColumn;
            TextView typeColumn;
            TextView titleColumn;
            TextView locationColumn;
        }
    }

    /**
     * Sends YouTube links from the careers page to an external viewer and, once each page loads,
     * covers embedded iframes with tappable links.
     */
    public class VideoWebViewClient extends WebViewClient {
        public Activity mActivity;

        public VideoWebViewClient(Activity activity) {
            mActivity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getHost() != null && uri.getHost().contains("youtube.com")) {
                viewYoutube(mActivity, url);
                return true;
            }
            return false;
        }

        public void viewYoutube(Context context, String url) {
            viewWithPackageName(context, url, "com.google.android.youtube");
        }

        /**
         * Targets the named app only when it is installed. If starting the activity throws for any
         * reason, it retries with an untargeted VIEW intent; an exception from that retry is not
         * caught.
         */
        public void viewWithPackageName(Context context, String url, String packageName) {
            try {
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(url));
                if (isAppInstalled(context, packageName)) {
                    viewIntent.setPackage(packageName);
                }
                context.startActivity(viewIntent);
            } catch (Exception e) {
                // fall back to opening the url without a target package
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(url));
                context.startActivity(viewIntent);
            }
        }

        /**
         * getPackageInfo throws NameNotFoundException for a package that is not installed, which
         * is the only failure turned into false here.
         */
        public boolean isAppInstalled(Context context, String packageName) {
            boolean installed = false;
            PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            return installed;
        }

        /**
         * After each page load, a script adds a transparent, same-size link over every iframe that
         * points at the iframe's src. A tap on an embedded video then becomes a navigation that
         * shouldOverrideUrlLoading can route to the YouTube app; this needs the JavaScript enabled
         * in initWebView.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            String javascript = "javascript:var iframes = document.getElementsByTagName('iframe');" +
                    "for (var i = 0, l = iframes.length; i < l; i++) {" +
                    "   var iframe = iframes[i]," +
                    "   a = document.createElement('a');" +
                    "   a.setAttribute('href', iframe.src);" +
                    "   d = document.createElement('div');" +
                    "   d.style.width = iframe.offsetWidth + 'px';" +
                    "   d.style.height = iframe.offsetHeight + 'px';" +
                    "   d.style.top = iframe.offsetTop + 'px';" +
                    "   d.style.left = iframe.offsetLeft + 'px';" +
                    "   d.style.position = 'absolute';" +
                    "   d.style.opacity = '0';" +
                    "   d.style.filter = 'alpha(opacity=0)';" +
                    "   d.style.background = 'black';" +
                    "   a.appendChild(d);" +
                    "   iframe.offsetParent.appendChild(a);}";
            view.loadUrl(javascript);
            super.onPageFinished(view, url);
        }
    }

}
