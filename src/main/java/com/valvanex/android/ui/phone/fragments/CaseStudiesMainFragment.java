/*
 * Shows case-study content on a phone as an action-bar spinner of top-level categories, a tabbed
 * pager of second-level category pages, and a grid of content items that fades in over the pager.
 * Cursor loaders drive the flow. The top-category query fills the spinner. A spinner choice stores
 * the chosen name and id and restarts the second-level query, whose rows become one page fragment
 * each. The content query filters by tag text built from the current category names plus any
 * active search string, and its cursor feeds the grid, whose alpha doubles as its shown state.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.io.QueryCategories;
import com.valvanex.android.io.QueryContents;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.adapters.ValvanexViewPagerAdapter;
import com.valvanex.android.ui.phone.interfaces.BackButtonListener;
import com.valvanex.android.ui.phone.interfaces.DragAndDropReactor;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.models.CategoryHolder;
import com.valvanex.android.ui.phone.spinners.adapters.CustomSpinnerAdapter;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.PopupHandler;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.UserUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class CaseStudiesMainFragment extends PhoneBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearchable, BackButtonListener, ITutorial {

    /**
     * Value matched against the category column in every category query here, so only case-study
     * categories are loaded.
     */
    private static final String CATEGORY = "case_study";

    public GridView mCaseStudiesGridItem;

    public ContentAdapter mGridContentAdapter;

    private Spinner mSpinner;

    /**
     * Posts the delayed step that hides the grid once its fade-out has run.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the spinner listener, where this refers to the anonymous listener, can still
        // pass this fragment as the loader callback.
        loaderCallbacks = this;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_case_studies_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        valvanexViewPager = (ViewPager) view.findViewById(R.id.pager_case_studies);
        valvanexTabsHolder = (PagerSlidingTabStrip) view.findViewById(R.id.tabs_case_studies);
        UIUtils.configureTabStrip(valvanexTabsHolder, R.dimen.thought_leadership_tabs_padding);
        ((MyLibraryManager) getActivity()).myLibrarySetVisible(true);
        ((MenuOptionsManager) getActivity()).setGridListMenuOptionsVisibility(true);
        // Loaders 0, 1 and 3 run on this fragment's loader manager, so they end with the fragment.
        getLoaderManager().restartLoader(LOADER_TOP_CAT, null, this);
        // Empty names turn the top and left tag patterns of the content query into "%%", which
        // matches any non-null tags value, so the first content load is not narrowed by those
        // categories; a null name would skip creating the content loader.
        mTopCategory = "";
        mLeftCategory = "";

        mCaseStudiesGridItem = (GridView) view.findViewById(R.id.fcsp_details_gv);
        int type = UserUtils.getContentType();
        // Content type 1 is shown as a single-column list
        if (type == 1) {
            mCaseStudiesGridItem.setNumColumns(1);
        } else {
            mCaseStudiesGridItem.setNumColumns(2);
        }

        mGridContentAdapter = new ContentAdapter(getActivity(), type);
        mCaseStudiesGridItem.setAdapter(mGridContentAdapter);

        mCaseStudiesGridItem.setOnItemLongClickListener(mContentLongItemClickListener);
        mCaseStudiesGridItem.setOnItemClickListener(mContentItemClickListener);

        // The grid starts fully transparent, so back handling and the tutorial treat it as hidden
        // until showDetailsGrid fades it in.
        mCaseStudiesGridItem.setAlpha(0f);

        getLoaderManager().restartLoader(LOADER_CONTENT, null, this);

        // The tutorial is keyed by class name here, while showDetailsGrid adds "details" to the
        // key, so the pager and the grid each get their own tutorial.
        Utils.showPhoneTutorial((MainActivityPhone) getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearch(String q) {
        super.onSearch(q);

        int currentVisibleFragmentIndex = valvanexViewPager.getCurrentItem();

        // Asks the pager adapter for the fragment at the visible page and forwards the query only
        // when that page can search.
        Fragment currentVisibleFragment = adapter.getItem(currentVisibleFragmentIndex);
        if (currentVisibleFragment instanceof ISearchable) {
            ((ISearchable) currentVisibleFragment).onSearch(q);
        }
    }

    @Override
    public void onNewSearchQuery(String query) {
        super.onNewSearchQuery(query);
        // Re-runs the search on the visible page after the base class has handled the new query.
        onSearch(query);
    }

    @Override
    public void onSearchModeChanged(int searchMode) {
        super.onSearchModeChanged(searchMode);
        // The spinner is locked while search mode 2 is active
        mSpinner.setEnabled(searchMode != 2);
        mSpinner.setClickable(searchMode != 2);
    }

    @Override
    protected PagerAdapter getAdapter() {
        return adapter;
    }

    public void showDetailsGrid() {
        // Brought to front and made visible before the 300 ms fade to full opacity, because
        // hideDetailsGrid leaves it invisible.
        mCaseStudiesGridItem.bringToFront();
        mCaseStudiesGridItem.setVisibility(View.VISIBLE);
        mCaseStudiesGridItem.setAlpha(0f);
        mCaseStudiesGridItem.animate().setDuration(300L).alpha(1f);
        Utils.showPhoneTutorial((MainActivityPhone) getActivity(), getClass().getSimpleName() + "details");

        ((MainActivityPhone) getActivity()).setGridListMenuOptionsVisibility(false);
    }

    public void hideDetailsGrid() {
        mCaseStudiesGridItem.animate().setDuration(300L).alpha(0f);
        // Visibility changes to INVISIBLE only after the same 300 ms as the fade, so the animation
        // is seen before the view stops drawing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCaseStudiesGridItem.setVisibility(View.INVISIBLE);
            }
        }, 300L);
        ((MainActivityPhone) getActivity()).setGridListMenuOptionsVisibility(true);
    }

    @Override
    public boolean onBackPressed() {
        // Any alpha above zero counts as shown, including partway through a fade, so the press is
        // consumed and the grid hidden; otherwise false lets the press go on to the caller.
        if (mCaseStudiesGridItem != null && mCaseStudiesGridItem.getAlpha() > 0f) {
            hideDetailsGrid();
            return true;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        // Each id maps to one query; an unknown id throws, and the content case returns null when
        // either category name is null.
        switch (id) {
            case LOADER_TOP_CAT:
                cursorLoader = new CursorLoader(getActivity(), ValvanexContract.Categories.CONTENT_URI, QueryCategories.PROJECTION,
                        "category=? AND level=?", new String[]{CATEGORY, "0"}, "categories.priority ASC");
                break;
            case LOADER_LEFT_CAT:
                // Second-level rows are those whose parent is the chosen top category id; they use
                // the same priority order as the top list.
                cursorLoader = new CursorLoader(getActivity(), ValvanexContract.Categories.CONTENT_URI, QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?", new String[]{CATEGORY, "1", mTopCategoryId},
                        "categories.priority ASC");
                break;
            case LOADER_CATEGORIES:
                // Third-level rows are those under mLeftCategoryId, in priority order.
                cursorLoader = new CursorLoader(getActivity(), ValvanexContract.Categories.CONTENT_URI, QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?", new String[]{CATEGORY, "2", mLeftCategoryId},
                        "categories.priority ASC");
                break;
            case LOADER_CONTENT:
                if (mTopCategory == null || mLeftCategory == null) {
                    break;
                }
                // The search string is read from SearchReceiver when the loader is created, so
                // restarting the content loader picks up the latest query.
                mSearchFilter = SearchReceiver.currentQuery;
                String query = "tags LIKE ? AND tags LIKE ? AND tags LIKE ?";
                String[] queryValues = {"%" + mTopCategory + "%", "%" + mLeftCategory + "%", "%" + mContentCategory + "%"};
                // Example: top "Cardio", left "" and search "valve" give the arguments "%Cardio%",
                // "%%", the content pattern, then "%valve%" twice, so a row needs tags containing
                // Cardio and a title or description containing valve.
                if (mSearchFilter != null) {
                    query += " AND (title LIKE ? OR description LIKE ?)";
                    queryValues = new String[]{"%" + mTopCategory + "%", "%" + mLeftCategory + "%", "%" + mContentCategory + "%",
                            "%" + mSearchFilter + "%", "%" + mSearchFilter + "%"};
                }
                // Matching rows come back ordered by content id ascending.
                cursorLoader = new CursorLoader(getActivity(), ValvanexContract.Contents.CONTENT_URI, QueryContents.PROJECTION, query,
                        queryValues, "contents._id ASC");
                break;
            default:
                throw new InvalidParameterException("Loader id does not exist");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<CategoryHolder> leftCategories;
        switch (loader.getId()) {
            case LOADER_TOP_CAT:
                //Spinner Categories
                //Here initialize the Spinner with data equals to the name
                categoryHolders.clear();
                // Rebuilt in place from the cursor, so categoryHolders keeps the same order as the
                // spinner options built from it next.
                categoryHolders.addAll(generateCategoriesForSpinner(cursor));
                generateSpinnerOptionsCaseStudiesCategory();
                break;
            case LOADER_LEFT_CAT:
                if (cursor != null) {
                    // Each second-level row becomes one pager page; a null cursor leaves the
                    // current pages in place.
                    leftCategories = generateCategoriesForSpinner(cursor);
                    changeViewPagerAdapterData(mTopCategory, leftCategories);
                }
                break;
            case LOADER_CONTENT:
                if (cursor != null) {
                    // Swaps the new rows into the grid; a null cursor keeps the old ones.
                    mGridContentAdapter.changeCursor(cursor);
                    mGridContentAdapter.notifyDataSetChanged();
                }
                break;
            // Results for any other loader id, including LOADER_CATEGORIES, leave the views
            // unchanged.
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private String[] getSpinnerOptionsFromCategories(List<CategoryHolder> categories) {
        // Names come out in list order, so spinner position n matches categoryHolders entry n.
        List<String> categoriesNames = new ArrayList<String>();
        for (CategoryHolder holder : categories) {
            categoriesNames.add(holder.name);
        }
        return categoriesNames.toArray(new String[categoriesNames.size()]);
    }

    private List<PhoneBaseFragment> getNewFragmentsToShow(String topCategory, List<CategoryHolder> categoriesHolder) {
        List<PhoneBaseFragment> newFragments = new ArrayList<PhoneBaseFragment>();
        // One content fragment per category, given its name and id, the current top category name
        // and this fragment.
        for (CategoryHolder holder : categoriesHolder) {
            newFragments.add(CaseStudiesContentFragment.getCaseStudiesFragment(holder.name, topCategory, holder.id,
                    this));
        }
        return newFragments;
    }

    private void changeViewPagerAdapterData(String topCategory, List<CategoryHolder> categoriesHolder) {
        // When pages already exist, a fresh adapter is built instead of updating the old one. The
        // pager's views are cleared and its adapter reset before the new one is attached. The tab
        // strip is then re-bound and refreshed so its tabs follow the new pages.
        if (adapter != null) {
            adapter = null;
            adapter = new ValvanexViewPagerAdapter(getChildFragmentManager());
            adapter.setFragments(getNewFragmentsToShow(topCategory, categoriesHolder));
            valvanexViewPager.removeAllViews();
            valvanexViewPager.setAdapter(null);
            valvanexViewPager.setAdapter(adapter);
            valvanexTabsHolder.setViewPager(valvanexViewPager);
            valvanexTabsHolder.notifyDataSetChanged();
        } else {
            setupViewPagerAdapterFirstTime(topCategory, categoriesHolder);
        }
    }

    /**
     * First build of the pager adapter, used when no adapter exists yet; it also binds the tab
     * strip to the pager.
     */
    private void setupViewPagerAdapterFirstTime(String topCategory, List<CategoryHolder> categoriesHolders) {
        adapter = new ValvanexViewPagerAdapter(getChildFragmentManager());
        adapter.setFragments(getNewFragmentsToShow(topCategory, categoriesHolders));
        valvanexViewPager.setAdapter(null);
        valvanexViewPager.setAdapter(adapter);
        valvanexTabsHolder.setViewPager(valvanexViewPager);
        adapter.notifyDataSetChanged();
    }

    private List<CategoryHolder> generateCategoriesForSpinner(Cursor cursor) {
        CategoryHolder catHolder;
        List<CategoryHolder> topCategories = new ArrayList<CategoryHolder>();
        // The loop starts from the first row, also when the loader hands over a cursor already
        // read; column 1 is the id and column 3 the name, by projection order.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            catHolder = new CategoryHolder();
            catHolder.id = cursor.getString(1);
            catHolder.name = cursor.getString(3);
            topCategories.add(catHolder);
        }
        return topCategories;
    }

    public void generateSpinnerOptionsCaseStudiesCategory() {
        // Each top-category load replaces the action-bar custom view with a freshly inflated
        // spinner, so its adapter and listener are set again on every load.
        mSpinner = (Spinner) addCustomViewToActionBar(R.layout.thought_leadership_custom_actionbar_view_phone)
                .findViewById(R.id.spinnerThoughtLeadership);

        // Get dynamic options
        String[] caseStudiesOptions = getSpinnerOptionsFromCategories(categoryHolders);
        final CustomSpinnerAdapter caseStudiesCustomSpinnerAdapter = new CustomSpinnerAdapter(getActivity(),
                R.layout.custom_spinner_item, categoryHolders, caseStudiesOptions);

        caseStudiesCustomSpinnerAdapter.setItemOptions(caseStudiesOptions);

        mSpinner.setAdapter(caseStudiesCustomSpinnerAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
                // Old pages are cleared before the second-level query runs for the new top
                // category.
                if (adapter != null)
                    adapter.clearAll();
                TextView spinnerItemTextView = (TextView) view.findViewById(R.id.spinerItemText);
                String spinnerItemTextSelection = spinnerItemTextView.getText().toString();
                // The selected item's text view carries the category id as its tag and the name as
                // its text; both are stored for the second-level query and the content tag filter.
                mTopCategoryId = (String) spinnerItemTextView.getTag();
                mTopCategory = spinnerItemTextSelection;
                // With no activity the fragment is detached, so nothing is reloaded or restyled.
                if (getActivity() != null) {
                    // Loader 1 runs on this fragment's loader manager with loaderCallbacks as the
                    // callback.
                    getLoaderManager().restartLoader(LOADER_LEFT_CAT, null, loaderCallbacks);
                    // Restyles the selected item view shown in the closed spinner, for example
                    // "Case Studies - Cardio", and hides its image.
                    spinnerItemTextView.setText("Case Studies - " + spinnerItemTextSelection);
                    spinnerItemTextView.setTextColor(0xff0a84d0);
                    spinnerItemTextView.setGravity(Gravity.CENTER);
                    spinnerItemTextView.setPadding(0, 12, 0, 0);
                    view.findViewById(R.id.spinnerItemImage).setVisibility(View.GONE);
                    // Clears every selection flag and then sets only this position, so exactly one
                    // entry is flagged.
                    caseStudiesCustomSpinnerAdapter.resetItemsStatesValues();
                    caseStudiesCustomSpinnerAdapter.getItemSelectedStatesValues()[position] = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
    }

    /**
     * @param resource Custom View I want to inflate and use
     * @return View        Inflated View
     */
    private View addCustomViewToActionBar(int resource) {
        // Needs an activity with an action bar; the title is hidden so the custom view takes its
        // place beside the up button.
        ActionBar actionBar = getActivity().getActionBar();
        // Enable/disable action bar home button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Get layout inflater service
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the given layout resource
        View v = inflater.inflate(resource, null);
        // Returned so the caller can find the spinner inside the inflated layout.
        actionBar.setCustomView(v);
        return v;
    }

    @Override
    public View getCurrentTutorialView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The same alpha test as back handling picks the details tutorial while the grid is shown.
        if (mCaseStudiesGridItem.getAlpha() > 0f) {
            return inflater.inflate(R.layout.tutorial_cs_details_phone, null);
        } else {
            return inflater.inflate(R.layout.tutorial_cs_phone, null);
        }
    }

    @Override
    public int getType() {
        return 2;
    }

    private AdapterView.OnItemLongClickListener mContentLongItemClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            ((DragAndDropReactor) getActivity()).reactOnDragEvent();
            // The activity is told about the drag first. The clip data is empty, and the item's
            // adapter value travels as the drag's local state, with the shadow drawn from the
            // cell's first child.
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                    ((ViewGroup) view).getChildAt(0));
            view.startDrag(data, shadowBuilder, mGridContentAdapter.getItem(pos), 0);
            // Returning true consumes the long press so no click follows.
            return true;

        }
    };

    private AdapterView.OnItemClickListener mContentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Grid items are content id strings; a null id opens nothing, otherwise the activity's
            // popup is loaded with this content as an EPUB and shown.
            String contentId = (String) mGridContentAdapter.getItem(pos);

            if (contentId != null) {
                ((MainActivityPhone) (getActivity())).mPopupHandler.updatePopupForContent(contentId, false, PopupHandler.ContentType.EPUB);
                ((MainActivityPhone) (getActivity())).mPopupHandler.showPopup();
            }

        }
    };
}
