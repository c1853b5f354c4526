/*
 * Hosts the search screen as tabbed pages, one per category in Constants.SEARCH_CATEGORIES, titled
 * from SEARCH_CATEGORIES_TITLES. onViewCreated binds the inherited tab strip and pager fields and
 * builds the pager adapter on the child fragment manager. updateData hands a new query to the page
 * at the pager's current position.
 */
package com.valvanex.android.ui.phone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.ui.phone.adapters.SearchCategoriesViewPagerAdapter;
import com.valvanex.android.ui.phone.interfaces.SpinnerOptionsGenerationStrategy;
import com.valvanex.android.ui.tablet.fragments.IDPActions;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.ui.tablet.fragments.ISharable;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.UIUtils;

public class SearchMainFragment extends PhoneBaseFragment implements SpinnerOptionsGenerationStrategy,IDPActions,ISharable,ITutorial {

    private SearchCategoriesViewPagerAdapter searchViewPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so this fragment takes part in menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_main_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The tab strip and the pager must be assigned before changeViewPagerAdapterData, which
        // binds them together.
        valvanexTabsHolder = (PagerSlidingTabStrip)view.findViewById(R.id.tabsSearch);
        UIUtils.configureTabStrip(valvanexTabsHolder, R.dimen.frp_tabs_padding);
        valvanexViewPager =  (ViewPager)view.findViewById(R.id.viewPagerSearch);

        changeViewPagerAdapterData(Constants.SEARCH_CATEGORIES, Constants.SEARCH_CATEGORIES_TITLES);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On a repeat call the pager is emptied and detached from the old adapter before the new one
     * is attached. The tab strip is then rebound and told to redraw its tabs; the first call takes
     * the shorter path.
     */
    private void changeViewPagerAdapterData(String[] topCategories, String[] titles) {
        if (searchViewPagerAdapter != null) {
            searchViewPagerAdapter = null;



            searchViewPagerAdapter = new SearchCategoriesViewPagerAdapter(getChildFragmentManager());
            searchViewPagerAdapter.setTitles(titles);
            searchViewPagerAdapter.setSearchTopCategories(topCategories);

            valvanexViewPager.removeAllViews();
            valvanexViewPager.setAdapter(null);

            valvanexViewPager.setAdapter(searchViewPagerAdapter);
            valvanexTabsHolder.setViewPager(valvanexViewPager);
            valvanexTabsHolder.notifyDataSetChanged();
        } else {
            setupViewPagerAdapterFirstTime(topCategories,titles);
        }
    }

    private void setupViewPagerAdapterFirstTime(String[] topCategories, String[] titles) {
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        searchViewPagerAdapter = new SearchCategoriesViewPagerAdapter(getChildFragmentManager());
        searchViewPagerAdapter.setTitles(titles);
        searchViewPagerAdapter.setSearchTopCategories(topCategories);
        valvanexViewPager.setAdapter(searchViewPagerAdapter);
        valvanexTabsHolder.setViewPager(valvanexViewPager);
    }

    @Override
    public void generateSpinnerOptionsThoughtLeadershipCategory() {

    }

    @Override
    public void hideDescriptionPanel() {

    }

    @Override
    public String getShareText() {
        return null;
    }
    public void updateData(String query){
        mSearchFilter = query;
        // Only the fragment the adapter returns for the current position gets the query, and only
        // if it implements ISearchable.
        int currentVisibleFragmentIndex = valvanexViewPager.getCurrentItem();
        Fragment currentVisibleFragment = searchViewPagerAdapter.getItem(currentVisibleFragmentIndex);

        if(currentVisibleFragment instanceof ISearchable) {
            ((ISearchable) currentVisibleFragment).onSearch(mSearchFilter);
        }
    }

    @Override
    public View getCurrentTutorialView() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }
}
