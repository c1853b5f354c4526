/*
 * Builds the flash reports screen: a tab strip over a view pager, with one page per second-level
 * news category under the first top-level one. Two cursor loaders run in order. The top-level
 * loader stores the first category's id and name in the inherited mTopCategoryId and mTopCategory,
 * then restarts the child loader, whose query needs that id. When the children arrive, their names
 * become page titles and a new pager adapter replaces the old one. Grid/list menu items only ask
 * the current adapter to redraw its pages.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.io.QueryCategories;
import com.valvanex.android.phone.models.NavigationDrawerOptions;
import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.adapters.ValvanexStateViewPagerAdapter;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.phone.interfaces.SpinnerOptionsGenerationStrategy;
import com.valvanex.android.ui.phone.models.CategoryHolder;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISharable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.UIUtils;
import com.valvanex.android.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class FlashReportsMainFragment extends PhoneBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SpinnerOptionsGenerationStrategy, IDPActions, ISharable, ITutorial
{

    private ValvanexStateViewPagerAdapter flashReportsAdapter;

    /**
     * Index of this screen's title in Constants.MENU_CATEGORIES.
     */
    private static final int FLASH_REPORTS_TITLE_INDEX = 3;

    /**
     * Value matched against the category column in both loader queries.
     */
    private static final String CATEGORY = "news";

    public FlashReportsMainFragment()
    {
        // Required empty public constructor
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loaderCallbacks = this;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_main_flash_reports,
                container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ((item.getItemId() == R.id.action_switch_view_grid || item.getItemId() == R.id.action_switch_view_list)
                && flashReportsAdapter != null) {
            // Pages are redrawn for grid/list switches only, once they exist; returning false lets
            // the pages handle the item too.
            flashReportsAdapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle("Flash reports");
        ((MyLibraryManager)getActivity()).myLibrarySetVisible(true);
        ((MenuOptionsManager)getActivity()).setGridListMenuOptionsVisibility(true);
        // Unlike on the content pages, the tab strip here is looked up in this fragment's own
        // view.
        valvanexTabsHolder = (PagerSlidingTabStrip)view
                .findViewById(R.id.tabsFlashRep);

        UIUtils.configureTabStrip(valvanexTabsHolder, R.dimen.frp_tabs_padding);
        valvanexViewPager = (ViewPager)view.findViewById(R.id.pagerFlashRep);
        // Clears any page views left in the pager before a new adapter is set.
        valvanexViewPager.removeAllViews();
        setSimpleTitle(Constants.MENU_CATEGORIES[FLASH_REPORTS_TITLE_INDEX]);
        
        // Loader 0 loads the top-level (level 0) news categories; when it finishes, loader 1 is
        // started for their children. Both belong to this fragment and end with it.
        getLoaderManager().restartLoader(LOADER_TOP_CAT, null, this);
        Utils.showPhoneTutorial((MainActivityPhone)getActivity(), getClass().getSimpleName());
        
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_TOP_CAT:
                // Level 0 rows of the news category, lowest priority value first, so the first row
                // becomes the top category.
                loader = new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI, QueryCategories.PROJECTION,
                        "category=? AND level=?",
                        new String[] { CATEGORY, "0" },
                        "categories.priority ASC");
                break;

            case LOADER_LEFT_CAT:
                // Level 1 rows whose id_parent is mTopCategoryId. That field must already be set,
                // which onLoadFinished does before starting this loader.
                loader = new CursorLoader(getActivity(),
                        ValvanexContract.Categories.CONTENT_URI, QueryCategories.PROJECTION,
                        "category=? AND level=? AND id_parent=?",
                        new String[] { CATEGORY, "1", mTopCategoryId },
                        "categories.priority ASC");
                break;
            default:
                throw new InvalidParameterException("Loader id does not exist");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {

        switch (cursorLoader.getId()) {
            case LOADER_TOP_CAT:
                // The list is cleared first, so a repeated delivery does not add the same
                // categories twice.
                categoryHolders.clear();
                categoryHolders.addAll(generateCategoriesForSpinner(cursor));

                // The first category in priority order becomes the top category. With none stored
                // yet the screen stays empty; this loader delivers again when they arrive.
                if (categoryHolders.isEmpty()) {
                    break;
                }
                // Example: top categories with ids 7 and 9 give the id 7, and the child loader
                // then asks for level 1 rows with id_parent 7.
                mTopCategoryId = categoryHolders.get(0).id;
                mTopCategory = categoryHolders.get(0).name;
                getLoaderManager().restartLoader(LOADER_LEFT_CAT, null,
                        this);
                break;
            case LOADER_LEFT_CAT:
                // A null cursor leaves the pages as they are.
                if (cursor != null) {

                    // Example: children named Energy and Finance give two pages titled Energy and
                    // Finance, each built for the same top category.
                    List<CategoryHolder> leftCategories = generateCategoriesForSpinner(
                            cursor);
                    String[] titles = getSpinnerOptionsFromCategories(
                            leftCategories);

                    changeViewPagerAdapterData(mTopCategory, titles);
                }
            default:
                break;
        }
    }

    /**
     * Used to take the spinner options from a list.
     * 
     * @param categories
     * 
     * @return
     */
    private String[] getSpinnerOptionsFromCategories(
            List<CategoryHolder> categories)
    {
        // Names keep the list's order, so the tabs follow the categories' priority; an empty list
        // gives an empty array.
        List<String> categoriesNames = new ArrayList<String>();
        for (CategoryHolder holder : categories) {
            categoriesNames.add(holder.name);
        }

        return categoriesNames
                .toArray(new String[categoriesNames.size()]);
    }

    /**
     * @param categoryName
     *            The top category for the flash reports pages
     * @param titles
     *            The titles for the flash reports pages
     */
    private void changeViewPagerAdapterData(String categoryName, String[] titles)
    {

        // Runs only when a previous adapter exists, just before it is replaced.
        if (flashReportsAdapter != null) {
            valvanexViewPager.setOffscreenPageLimit(0);
        }

        // A fresh adapter on the child fragment manager is built on every load, carrying the top
        // category, the titles and the page type.
        flashReportsAdapter = new ValvanexStateViewPagerAdapter(
                getChildFragmentManager());
        flashReportsAdapter.setTopCategory(categoryName);
        flashReportsAdapter.setTitles(titles);
        flashReportsAdapter.setType(NavigationDrawerOptions.FLASH_REPORT);
        
        // Detach the previous adapter before attaching the new one
        valvanexViewPager.setAdapter(null);
        valvanexViewPager.setAdapter(flashReportsAdapter);
        // The tab strip is bound to the pager again and refreshed, so its tabs show the new
        // titles.
        valvanexTabsHolder.setViewPager(valvanexViewPager);
        valvanexTabsHolder.notifyDataSetChanged();

    }

    /**
     * Returns the categories (id and name) read from the rows of the
     * cursor.
     * 
     * @param cursor
     * @return
     *         A list with the categories of the cursor.
     */
    private List<CategoryHolder> generateCategoriesForSpinner(Cursor cursor)
    {
        // An empty cursor gives an empty list.
        List<CategoryHolder> topCategories = new ArrayList<CategoryHolder>();
        // Reads from the first row, also when the loader hands over a cursor already read. Column 1
        // is taken as the id and column 3 as the name, so this depends on the column order of
        // QueryCategories.PROJECTION.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            CategoryHolder catHolder = new CategoryHolder();
            catHolder.id = cursor.getString(1);
            catHolder.name = cursor.getString(3);
            topCategories.add(catHolder);
        }

        return topCategories;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
    }

    @Override
    public void generateSpinnerOptionsThoughtLeadershipCategory()
    {
    }

    @Override
    public String getShareText()
    {
        return null;
    }

    @Override
    public View getCurrentTutorialView()
    {
        // Inflated with no parent, so the root view gets no layout parameters from a container.
        return LayoutInflater.from(getActivity())
                .inflate(R.layout.tutorial_tl_phone, null);
    }

    @Override
    protected PagerAdapter getAdapter() 
    {
        // Null until the first child categories have loaded.
        return flashReportsAdapter;
    }
    
    @Override

    public int getType()
    {
        return 0;
    }
    
    @Override
    public void hideDescriptionPanel() {
    }

}
