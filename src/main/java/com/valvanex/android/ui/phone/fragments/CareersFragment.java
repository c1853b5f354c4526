/*
 * Phone careers screen with two modes chosen from an action-bar spinner. One mode is a job search
 * that shows jobs from the content provider on a map tab and a list tab; the other is a local HTML
 * page in a WebView. The filter widgets (days, country, requisition id, student and professional
 * toggles) and map movements write into shared filter fields, then restart a single CursorLoader
 * whose query onCreateLoader builds from those fields. onLoadFinished may trim the results to the
 * visible map radius, then hands the same cursor to the map markers and the list adapter. A
 * ContentObserver reloads whenever job rows change, and several filters also ask SyncServiceHelper
 * to fetch more jobs.
 */
package com.valvanex.android.ui.phone.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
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
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.maps.MapsInitializer;
import com.valvanex.android.R;
import com.valvanex.android.io.QueryJobs;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.sync.SyncServiceHelper;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.models.CategoryHolder;
import com.valvanex.android.ui.phone.spinners.adapters.CustomSpinnerAdapter;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.ui.tablet.fragments.SimpleSpinnerAdapter;
import com.valvanex.android.ui.tablet.widgets.CustomMapFragment;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.MapHelper;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.UIUtils;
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
 * Serves as the callbacks for its own loader, as the map's location and marker-click receiver, and
 * as a tutorial source. onLoadFinished uses mMapFragment and mListFragment, which the pager
 * adapter fills as it creates or restores the pages.
 */
public class CareersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        CustomMapFragment.LocationUpdatedCallback, ITutorial {

    /**
     * The only loader id this fragment creates; onCreateLoader throws for any other id.
     */
    private static final int LOADER_CONTENT = 0;
    private static final String TAG = LogUtils.makeLogTag(com.valvanex.android.ui.tablet.fragments.LibraryFragment.class);
    private PagerSlidingTabStrip mTabs;
    private ViewPager mContentPager;
    /**
     * Spinner rows built from the fixed MatrixCursor in onViewCreated, then handed to the
     * action-bar spinner adapter.
     */
    private List<CategoryHolder> categoryHolders = new ArrayList<CategoryHolder>();
    /**
     * Holds this fragment so the anonymous action-bar spinner listener can pass it to
     * restartLoader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    /**
     * Category types; they equal the action-bar spinner positions, which switchCategory receives
     * directly.
     */
    public static final int JOB_SEARCH = 0;
    public static final int WORKING_AT_VALVANEX = 1;

    private View mJobSearchView, mJobWebView;
    private WebView mJobWebPage;

    private View mAdvancedSearchContainer, mAdvancedSearchOptions;
    private Spinner mDaysSpinner, mCountrySpinner;
    private EditText mIdEditText;
    private ToggleButton mStudentsButton, mProfessionalsButton;
    private ImageView mAdvancedSearchArrowIV;

    private SimpleDateFormat mDateFormatter;
    private CareersListFragment mListFragment;
    private CustomMapFragment mMapFragment;

    /**
     * Lower bound on job_posted_date in epoch milliseconds; 0 lets every posted date through.
     */
    private long mDateFilter = 0;
    /**
     * Empty country and unit strings become '%%' patterns that match any value, a non-empty id
     * filter overrides every other filter, and mLevelFilter is SQL text appended to the selection.
     */
    private String mCountryFilter = "", mUnitFilter = "", mIdFilter = "", mLevelFilter = "";
    /**
     * Sort order passed to the CursorLoader: newest posting first.
     */
    private String mCurrentSort = "jobs.job_posted_date DESC";

    /**
     * Center and radius used to trim results when no country or id filter is set; these starting
     * values hold until the map reports its first location change. The radius is compared with the
     * output of MapHelper.computeDistanceToCoordinates, so it uses that method's unit.
     */
    private double mLatitude = 37.793661, mLongitude = -122.396883, mMapVisibleRadius = 800000;

    /**
     * Registered in onAttach for the jobs URI and its descendants; any change re-runs the existing
     * loader with its current query instead of building a new one.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Changes can arrive after the fragment has left its activity, when the loader manager
            // must not be used.
            if (getActivity() == null) {
                return;
            }

            // Null until the first restartLoader call creates the loader, in which case there is
            // nothing to refresh.
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_CONTENT);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * Filter change settings listeners
     */

    private AdapterView.OnItemSelectedListener mDaysFilterListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selected view is the spinner's TextView and can be null; the label is either
            // "All" or a whole number of days, as parsed below.
            TextView tv = (TextView) view;
            if (tv != null) {
                if (tv.getText().equals("All")) {
                    mDateFilter = 0;
                } else {
                    int days = Integer.parseInt(tv.getText().toString());
                    // The cutoff is now minus days+1 days; for example, 7 gives now − 8 ×
                    // 86,400,000 = now − 691,200,000 ms. The 24L keeps the product in long
                    // arithmetic.
                    mDateFilter = System.currentTimeMillis() - (days + 1) * 24L * 60 * 60 * 1000;
                }

                // Restart rather than forceLoad, so onCreateLoader rebuilds the selection with the
                // new cutoff.
                getLoaderManager().restartLoader(LOADER_CONTENT, null, CareersFragment.this);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemSelectedListener mCountryFilterListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TextView tv = (TextView) view;
            if (tv != null) {
                // The placeholder entry clears the filter, which the LIKE pattern then turns into
                // a match-all '%%'.
                mCountryFilter = tv.getText().toString().equals("Select Country") ? "" : tv.getText().toString();
                getLoaderManager().restartLoader(LOADER_CONTENT, null, CareersFragment.this);
                // A server fetch is requested only for a real country; the local reload above does
                // not wait for it.
                if (mCountryFilter.length() > 0) {
                    SyncServiceHelper.tryGetJobs(null, null, 0.0, mCountryFilter, null);
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnKeyListener mIdFilterListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-up of Enter acts, so one press triggers a single fetch and reload;
            // other keys return false and reach the EditText normally.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Empty text clears the id filter, which restores the combined filters in
                // onCreateLoader.
                mIdFilter = mIdEditText.getText().toString();
                SyncServiceHelper.tryGetJobs(null, null, 0.0, null, mIdFilter);
                getLoaderManager().restartLoader(LOADER_CONTENT, null, CareersFragment.this);

                // Hides the keyboard once the search is submitted.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mIdEditText.getWindowToken(), 0);

                // Consumes the Enter key so it is not also handled by the EditText.
                return true;
            }

            return false;
        }
    };

    @Override
    public View getCurrentTutorialView() {
        // The tutorial layout is inflated fresh on each call, without a parent.
        return LayoutInflater.from(getActivity()).inflate(R.layout.tutorial_careers_phone, null);
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * WebView client for the local careers page: links whose host contains youtube.com leave the
     * WebView and open through an ACTION_VIEW intent, using the YouTube app when it is installed;
     * other URLs load in place.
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
                // Returning true tells the WebView not to load the URL itself.
                return true;
            } else {
                return false;
            }
        }

        public void viewYoutube(Context context, String url) {
            viewWithPackageName(context, url, "com.google.android.youtube");
        }

        /**
         * Targets the package only when it is installed. If starting the targeted intent throws,
         * the catch retries with an untargeted ACTION_VIEW so the system picks a handler.
         */
        public void viewWithPackageName(Context context, String url, String pack) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                if (isAppInstalled(context, pack)) {
                    intent.setPackage(pack);
                }

                context.startActivity(intent);
            } catch (Exception e) {
                // Fall back to a plain view intent
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)));
            }
        }

        public boolean isAppInstalled(Context context, String pack) {
            PackageManager packMan = context.getPackageManager();
            boolean installed;
            try {
                // getPackageInfo throws when the package is not installed, so reaching the next
                // line means it is.
                packMan.getPackageInfo(pack, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (Exception e) {
                installed = false;
            }

            return installed;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Injected after each page load: for every iframe it appends an invisible, absolutely
            // positioned div with the iframe's size and offset, wrapped in a link to the iframe's
            // src. A tap on the embed then navigates to that URL, which passes through
            // shouldOverrideUrlLoading above.
            String code = "javascript:" + "var iframes = document.getElementsByTagName('iframe');" +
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
                    "   iframe.offsetParent.appendChild(a);" +
                    "}";

            // Loading a javascript: URL runs the script in the current page without replacing it.
            view.loadUrl(code);
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        // Kept for the action-bar spinner listener, where this would refer to the anonymous class.
        // The casts that follow require the host activity to implement MyLibraryManager and
        // MenuOptionsManager; they hide the library toggle and the grid/list menu options on this
        // screen.
        loaderCallbacks = this;
        ((MyLibraryManager) getActivity()).myLibrarySetVisible(false);
        ((MenuOptionsManager) getActivity()).setGridListMenuOptionsVisibility(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_careers_phone, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered with descendants included and unregistered in onDetach, so reloads follow job
        // changes only while the fragment is attached.
        activity.getContentResolver().registerContentObserver(ValvanexContract.Jobs.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Also run from onDestroyView; once the map fragment is gone, the lookup returns null and
        // nothing happens.
        removeMapFragment();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeMapFragment();
    }

    /**
     * Removes the fragment the fragment manager holds under careers_map_fragment, if any. Any
     * exception from the lookup, cast or commit is swallowed so teardown continues.
     */
    private void removeMapFragment() {
        try {
            CustomMapFragment f = (CustomMapFragment)
                    getFragmentManager().findFragmentById(R.id.careers_map_fragment);
            if (f != null) {
                getFragmentManager().beginTransaction().remove(f).commit();
            }
        } catch (Exception e) {
            //do nothing;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Initializes the Maps library before the map page in the pager is created.
        MapsInitializer.initialize(getActivity());

        mAdvancedSearchArrowIV = (ImageView) view.findViewById(R.id.fcp_advanced_search_iv);
        mAdvancedSearchOptions = view.findViewById(R.id.fcp_advanced_search_options);
        mAdvancedSearchContainer = view.findViewById(R.id.fcp_advanced_search_container);

        // Toggles the advanced options panel and swaps the arrow image to match its visibility.
        mAdvancedSearchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdvancedSearchOptions.getVisibility() == View.GONE) {
                    mAdvancedSearchOptions.setVisibility(View.VISIBLE);
                    mAdvancedSearchArrowIV.setImageResource(R.drawable.ap_as_arrow_open);
                } else {
                    mAdvancedSearchOptions.setVisibility(View.GONE);
                    mAdvancedSearchArrowIV.setImageResource(R.drawable.ap_as_arrow);
                }
            }
        });

        mDaysSpinner = (Spinner) view.findViewById(R.id.careers_days_s);
        mCountrySpinner = (Spinner) view.findViewById(R.id.careers_country_s);
        mIdEditText = (EditText) view.findViewById(R.id.careers_req_id_et);

        // Spinner labels come from string arrays; the days listener parses these labels, so
        // entries in the days array must be "All" or integers.
        mDaysSpinner.setAdapter(new DaysSpinnerAdapter(getActivity(),
                getResources().getStringArray(R.array.careers_spinner_days)));
        mCountrySpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(),
                getResources().getStringArray(R.array.careers_spinner_countries),
                R.layout.item_spinner_careers_simple_phone));

        // A Spinner calls onItemSelected for its initial selection once laid out, so these
        // listeners also start the first load.
        mDaysSpinner.setOnItemSelectedListener(mDaysFilterListener);
        mCountrySpinner.setOnItemSelectedListener(mCountryFilterListener);
        mIdEditText.setOnKeyListener(mIdFilterListener);

        /** FILTERS **/

        mStudentsButton = (ToggleButton) view.findViewById(R.id.fcp_filter_student_tb);
        mProfessionalsButton = (ToggleButton) view.findViewById(R.id.fcp_filter_pro_tb);

        // One listener serves both toggles; updateContentForLeftFilters reads the states of both.
        FilterButtonListener buttonListener = new FilterButtonListener();
        mStudentsButton.setOnClickListener(buttonListener);
        mProfessionalsButton.setOnClickListener(buttonListener);

        mContentPager = (ViewPager) view.findViewById(R.id.fcp_pager);
        // The child fragment manager scopes the map and list pages to this fragment.
        mContentPager.setAdapter(new CareersPagerAdapter(getChildFragmentManager()));

        MatrixCursor matrix = new MatrixCursor(new String[]{"_id",
                "id_category",
                "thumb",
                "name"});
        // Fixed two-row cursor for the category spinner; column 1 becomes the id and column 3 the
        // name, so row order must match JOB_SEARCH and WORKING_AT_VALVANEX.
        matrix.addRow(new Object[]{"0", 0, "", "Job Search"});
        matrix.addRow(new Object[]{"1", 1, "", "Working at Valvanex"});

        // Cleared first because onViewCreated runs again each time the view is recreated, while
        // the list lives as long as the fragment.
        categoryHolders.clear();
        categoryHolders.addAll(generateCategoriesForSpinner(matrix));

        // Must follow the fill above, because the action-bar spinner adapter receives
        // categoryHolders.
        generateSpinnerOptionsCareersCategory();

        mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.fcp_tabs);
        // Tab titles come from CareersPagerAdapter.getPageTitle.
        mTabs.setViewPager(mContentPager);

        UIUtils.configureTabStrip(mTabs, R.dimen.ml_tabs_padding);

        mJobSearchView = view.findViewById(R.id.fcp_job_search);
        mJobWebView = view.findViewById(R.id.fcp_job_webview);
        mJobWebPage = (WebView) view.findViewById(R.id.fcp_job_webview_containter);

        // Needs mJobWebPage, which is found just above.
        initWebView();

        // Display Tutorial Dialog
        // Delayed by one second so the tutorial shows after the screen has settled; it casts the
        // activity, so it assumes MainActivityPhone is still attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showPhoneTutorial((MainActivityPhone) getActivity(),
                        CareersFragment.this.getClass().getSimpleName());
            }
        }, 1000);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // JavaScript is required for the iframe overlay injected in onPageFinished.
        mJobWebPage.getSettings().setJavaScriptEnabled(true);
        mJobWebPage.getSettings().setPluginState(WebSettings.PluginState.ON);
        mJobWebPage.setHorizontalScrollBarEnabled(false);
        mJobWebPage.setVerticalScrollBarEnabled(false);
        mJobWebPage.setWebViewClient(new VideoWebViewClient(getActivity()));

        // Loads the bundled careers page from assets; it stays hidden until WORKING_AT_VALVANEX is
        // chosen.
        mJobWebPage.loadUrl("file:///android_asset/careers/index.html");
    }

    /**
     * Reads every remaining row from the cursor's current position, taking column 1 as the id and
     * column 3 as the name; on the fresh MatrixCursor this means both rows.
     */
    private List<CategoryHolder> generateCategoriesForSpinner(Cursor cursor) {
        List<CategoryHolder> topCategories = new ArrayList<CategoryHolder>();
        while (cursor.moveToNext()) {
            CategoryHolder catHolder = new CategoryHolder();
            catHolder.id = cursor.getString(1);
            catHolder.name = cursor.getString(3);
            topCategories.add(catHolder);
        }

        return topCategories;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_CONTENT:
                // mLevelFilter is appended inside the parentheses, so it adds conditions through
                // its own leading AND, or adds nothing when it is empty.
                String selection = "( job_posted_date > ? AND job_country LIKE ? AND " +
                        "job_unit LIKE ? AND job_is_active=? " + mLevelFilter + ")";
                // Arguments in placeholder order; for example, country "Spain" becomes "%Spain%"
                // and an empty unit becomes "%%", which matches any value. Only rows with
                // job_is_active=1 are kept.
                String[] selArgs = new String[]{Long.toString(mDateFilter), "%" + mCountryFilter + "%", "%" + mUnitFilter + "%", "1"};

                // A requisition id search drops every other filter, including the active check,
                // and matches job_sf_id exactly.
                if (!mIdFilter.isEmpty()) {
                    selection = "job_sf_id=?";
                    selArgs = new String[]{mIdFilter};
                }
                return new CursorLoader(getActivity(),
                        ValvanexContract.Jobs.CONTENT_URI, QueryJobs.PROJECTION, selection, selArgs, mCurrentSort);
            default:
                throw new InvalidParameterException("Loader id does not exist");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_CONTENT:
                // When data is null, the map and list keep their previous contents.
                if (data != null) {
                    LogUtils.LOGI(TAG, "Loaded " + data.getCount() + " content items");

                    // List is filtered based on current location center coordinates

                    if (mCountryFilter.length() == 0 && mIdFilter.length() == 0) {
                        // A detached copy replaces the loader's cursor, which the loader keeps.
                        data = filterSourceByLocation(data);
                    }
                    // The map markers and the list receive the same cursor, whether trimmed or
                    // not.
                    createMarkerInfoAndAddToMap(data);
                    // mListFragment is set when the pager creates or restores the list page.
                    mListFragment.changeCursor(data);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Builds one JSON object per row with latitude and longitude (columns 12 and 13) and the id
     * (column 1), and passes the array to updateMarkersOnMap. An empty or null cursor passes an
     * empty array.
     */
    private void createMarkerInfoAndAddToMap(Cursor cursor) {
        JSONArray contentArray = new JSONArray();
        // moveToFirst resets the position, so a cursor that filterSourceByLocation has already
        // walked is read from the start again.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                JSONObject content = new JSONObject();
                content.put("latitude", cursor.getDouble(12));
                content.put("longitude", cursor.getDouble(13));
                content.put("id", cursor.getString(1));

                contentArray.put(content);
            } while (cursor.moveToNext());

        }
        mMapFragment.updateMarkersOnMap(contentArray);
    }

    /**
     * Copies only the rows whose coordinates lie within mMapVisibleRadius of the current map
     * center into a new MatrixCursor with the same column names. Every value is copied as a
     * string, so later getDouble and getLong calls on the copy parse those strings.
     */
    private Cursor filterSourceByLocation(Cursor cursor) {
        // The cursor is dereferenced here, so callers must pass a non-null cursor; onLoadFinished
        // checks data first.
        String[] columnNames = cursor.getColumnNames();
        MatrixCursor result = new MatrixCursor(columnNames);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                double latitude = cursor.getDouble(12);
                double longitude = cursor.getDouble(13);
                // The test is strict: with the default radius of 800000, a job at a computed
                // distance of 799999 is kept and one at exactly 800000 is dropped.
                if (MapHelper.computeDistanceToCoordinates(latitude, longitude,
                        mLatitude, mLongitude) < mMapVisibleRadius) {
                    result.addRow(copyRowToStringArray(cursor));
                }
            } while (cursor.moveToNext());
        }

        return result;
    }

    /**
     * Loads a row from a cursor into a string array
     *
     * @param cursor The cursor to read data from
     * @return string[]. The data read into a string array
     */
    private String[] copyRowToStringArray(Cursor cursor) {
        // 50 is only the initial capacity; the list grows to the actual column count.
        List<String> toReturn = new ArrayList<String>(50);

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // getString turns each column's value into text; SQL NULL values stay null.
            toReturn.add(cursor.getString(i));
        }

        return toReturn.toArray(new String[toReturn.size()]);
    }

    /**
     * Maps the two toggles to SQL on job_career_level. Both on adds nothing; students only keeps
     * levels containing Inter or Campus; professionals only keeps the rest; neither adds 1=0, so
     * the query returns no rows.
     */
    private void updateContentForLeftFilters() {
        if (mStudentsButton.isChecked() && mProfessionalsButton.isChecked()) {
            mLevelFilter = "";
        } else if (mStudentsButton.isChecked()) {
            mLevelFilter = " AND (job_career_level LIKE '%Inter%' OR " +
                    "job_career_level LIKE '%Campus%')";
        } else if (mProfessionalsButton.isChecked()) {
            mLevelFilter = " AND (job_career_level NOT LIKE '%Inter%' AND " +
                    "job_career_level NOT LIKE '%Campus%')";
        } else {
            mLevelFilter = " AND 1=0";
        }
        // Restarts so onCreateLoader picks up the new clause.
        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    @Override
    public void onLocationChanged(double latitude, double longitude, double radius) {
        // Asks the sync service for jobs around the new center, passing the coordinates as
        // strings, before the local query is restarted.
        SyncServiceHelper.tryGetJobs(Double.toString(latitude), Double.toString(longitude),
                radius, null, null);
        mLatitude = latitude;
        mLongitude = longitude;
        mMapVisibleRadius = radius;
        // Moving the map drops any requisition id search, so the location-based query applies
        // again.
        mIdFilter = "";

        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);
    }

    @Override
    public void onMarkerClicked(String id) {
        // Marker ids come from column 1 through createMarkerInfoAndAddToMap; a null id opens no
        // popup.
        if (id != null) {
            ((MainActivityPhone) getActivity()).mPopupHandler
                    .updatePopupForContent(id, false, PopupHandler.ContentType.JOB);
            ((MainActivityPhone) getActivity()).mPopupHandler.showPopup();
        }
    }

    /**
     * Two pages, the map at 0 and the list at 1. getItem creates each page lazily and stores it in
     * the outer fields so loads can reach it.
     */
    class CareersPagerAdapter extends FragmentStatePagerAdapter {
        private final int TAB_MAP = 0;
        private final int TAB_LIST = 1;

        public CareersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case TAB_MAP:
                    // Reuses the existing map fragment if the adapter asks for this page again.
                    if (mMapFragment == null) {
                        mMapFragment = new CustomMapFragment();
                        mMapFragment.updateLocationCallbackReceiver(CareersFragment.this);
                        mMapFragment.setFollowMarkerOnClick(false);
                    }
                    fragment = mMapFragment;
                    break;
                case TAB_LIST:
                    if (mListFragment == null) {
                        mListFragment = new CareersListFragment();
                    }
                    fragment = mListFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored from saved state skip getItem, so the fields take the pages shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Any position other than TAB_MAP is treated as the list, which holds because getCount
            // is 2.
            if (position == TAB_MAP) {
                mMapFragment = (CustomMapFragment) fragment;
                mMapFragment.updateLocationCallbackReceiver(CareersFragment.this);
            } else {
                mListFragment = (CareersListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // "Error" is returned only for positions beyond the two tabs.
            String response = "Error";
            switch (position) {
                case TAB_MAP:
                    response = "Map";
                    break;
                case TAB_LIST:
                    response = "List";
                    break;
            }

            return response;
        }
    }

    /**
     * List page: a grid bound to the loader's cursor through changeCursor. Tapping an item opens
     * the job popup for that row's id.
     */
    public static class CareersListFragment extends Fragment {
        private GridView mGrid;
        private EventListAdapter mContentAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.simple_grid, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The adapter starts without a cursor; rows appear once onLoadFinished calls
            // changeCursor.
            mContentAdapter = new EventListAdapter(Utils.getContext());
            mGrid = (GridView) view.findViewById(R.id.gridview);
            mGrid.setAdapter(mContentAdapter);
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((MainActivityPhone) getActivity()).mPopupHandler
                            .updatePopupForContent((String) mContentAdapter.getItem(position), false, PopupHandler.ContentType.JOB);
                    ((MainActivityPhone) getActivity()).mPopupHandler.showPopup();
                }
            });
        }

        /**
         * mContentAdapter exists only after onViewCreated has run.
         */
        public void changeCursor(Cursor cursor) {
            mContentAdapter.changeCursor(cursor);
        }

        class EventListAdapter extends CursorAdapter {
            private LayoutInflater mInflater;
            private SimpleDateFormat mDateFormatter;
            private Date mDateToFormat;

            public EventListAdapter(Context context) {
                super(context, null, 0);
                mInflater = LayoutInflater.from(context);
                mDateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                mDateToFormat = new Date();
            }

            /**
             * Returns the job id in column 1 for a position rather than the row itself, and the
             * popup opens with this id; returns null when no cursor is set.
             */
            @Override
            public Object getItem(int position) {
                String entryId = null;
                if (getCursor() != null) {
                    getCursor().moveToPosition(position);
                    entryId = getCursor().getString(1);
                }
                return entryId;
            }

            @Override
            public long getItemId(int position) {
                // Row ids are not used; every row reports 0.
                return 0;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View view = mInflater.inflate(R.layout.item_list_events_phone, null);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.ilep_event_title);
                holder.date = (TextView) view.findViewById(R.id.ilep_event_date);
                holder.type = (TextView) view.findViewById(R.id.ilep_event_type);
                holder.location = (TextView) view.findViewById(R.id.ilep_event_location);
                holder.container = view.findViewById(R.id.ilep_event_container);

                view.setTag(holder);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder holder = (ViewHolder) view.getTag();

                // Column 8 holds a millisecond timestamp; one Date instance is reused for every
                // row.
                mDateToFormat.setTime(cursor.getLong(8));

                holder.title.setText(cursor.getString(4));
                holder.date.setText("Date: " + mDateFormatter.format(mDateToFormat));
                holder.type.setText("Type: " + cursor.getString(6));
                // The location text joins columns 11, 10 and 9 in that order, separated by " - ".
                holder.location.setText("Location: " + cursor.getString(11) +
                                " - " + cursor.getString(10) +
                                " - " + cursor.getString(9)
                );

                // Alternates backgrounds by row position: even rows get the normal drawable, odd
                // rows the alternative one.
                holder.container.setBackgroundResource(cursor.getPosition() % 2 == 0 ?
                        R.drawable.item_list_phone_events_normal :
                        R.drawable.item_list_phone_events_alternative);
            }

            class ViewHolder {
                TextView title;
                TextView date;
                TextView type;
                TextView location;
                View container;
            }
        }
    }

    /**
     * Adapter for the days spinner that uses the careers days item layout for each label string.
     */
    class DaysSpinnerAdapter extends ArrayAdapter<String> {

        public DaysSpinnerAdapter(Context context, String[] contents) {
            super(context, R.layout.item_spinner_careers_days_phone, contents);
        }
    }

    class FilterButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Updates the toggle's check icon and left padding to match its new state, then
            // rebuilds the level filter and reloads.
            ToggleButton button = (ToggleButton) v;

            if (button.isChecked()) {
                button.setCompoundDrawablesWithIntrinsicBounds(Utils.getContext().getResources()
                                .getDrawable(R.drawable.ap_select), null, null,
                        null);
                button.setPadding(Math.round(Utils.getContext().getResources()
                        .getDimension(R.dimen.events_filter_on_padding)), 0, 0, 0);
            } else {
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                button.setPadding(Math.round(Utils.getContext().getResources()
                        .getDimension(R.dimen.events_filter_off_padding)), 0, 0, 0);
            }

            updateContentForLeftFilters();
            getLoaderManager().restartLoader(LOADER_CONTENT, null, CareersFragment.this);
        }
    }


    /**
     * Puts a category spinner into the action bar, built from categoryHolders and the two option
     * labels. Selecting an item restyles the shown label with the "Careers - " prefix, marks only
     * that position as selected in the adapter, and switches the visible mode.
     */
    public void generateSpinnerOptionsCareersCategory() {

        View customActionbarView = addCustomViewToActionBar(R.layout.thought_leadership_custom_actionbar_view_phone);
        Spinner careersSpinner = (Spinner) customActionbarView.findViewById(R.id.spinnerThoughtLeadership);

        String[] careersOptions = {"Job Search", "Working at Valvanex"};

        final CustomSpinnerAdapter careersCustomSpinnerAdapter = new CustomSpinnerAdapter(getActivity(),
                R.layout.custom_spinner_item, categoryHolders, careersOptions);

        careersCustomSpinnerAdapter.setItemOptions(careersOptions);
        careersCustomSpinnerAdapter.setTopCategory("Careers - ");

        careersSpinner.setAdapter(careersCustomSpinnerAdapter);
        careersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // view is the selected item view from CustomSpinnerAdapter; its text gets the
                // prefix and its image is hidden below.
                TextView spinnerItemTextView = (TextView) view.findViewById(R.id.spinerItemText);
                int color = 0xFF0A84D0;
                spinnerItemTextView.setTextColor(color);

                String spinnerItemTextSelection = spinnerItemTextView.getText().toString();

                // Restarts through this fragment's loader manager, using the stored callbacks.
                getLoaderManager().restartLoader(LOADER_CONTENT, null, loaderCallbacks);
                spinnerItemTextView.setText("Careers - " + spinnerItemTextSelection);
                spinnerItemTextView.setTextColor(color);
                spinnerItemTextView.setGravity(Gravity.CENTER);

                view.findViewById(R.id.spinnerItemImage).setVisibility(View.GONE);
                // Clears all selection flags, then sets only the chosen position, so one item at a
                // time is marked.
                careersCustomSpinnerAdapter.resetItemsStatesValues();
                careersCustomSpinnerAdapter.getItemSelectedStatesValues()[position] = true;

                // Position equals category type, so the spinner order must stay "Job Search" then
                // "Working at Valvanex".
                switchCategory(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows either the job search views or the web page and closes any open job popup; any
     * position beyond the two categories throws.
     */
    private void switchCategory(int type) {
        switch (type) {
            case JOB_SEARCH:
                mJobSearchView.setVisibility(View.VISIBLE);
                mJobWebView.setVisibility(View.GONE);

                ((MainActivityPhone) getActivity()).mPopupHandler.closePopup();
                break;
            case WORKING_AT_VALVANEX:
                mJobSearchView.setVisibility(View.GONE);
                mJobWebView.setVisibility(View.VISIBLE);

                ((MainActivityPhone) getActivity()).mPopupHandler.closePopup();
                break;
            default:
                throw new IllegalArgumentException("invalid type");
        }
    }

    /**
     * Replaces the action bar title with the inflated layout while keeping the up affordance. The
     * view is inflated without a parent and returned so callers can find widgets in it.
     */
    private View addCustomViewToActionBar(int layoutId) {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = (LayoutInflater) getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutId, null);

        actionBar.setCustomView(v);
        return v;
    }
}
