/*
 * Pages search results by top category, creating one SearchCategoryFragment per position from the
 * matching entries in searchTopCategories and the inherited titles. The page count comes from
 * titles, so both arrays must be set before use and cover the same positions.
 */
package com.valvanex.android.ui.phone.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valvanex.android.ui.phone.fragments.SearchCategoryFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Search pages are cached by position, so each one keeps its fragment instead of being recreated,
 * until notifyDataSetChanged brings new categories or titles.
 */
public class SearchCategoriesViewPagerAdapter extends ValvanexStateViewPagerAdapter {

	private String [] searchTopCategories;

	/**
	 * Index i of this array is paired with titles[i] in getItem; a shorter array fails at the
	 * first missing position.
	 */
	public void setSearchTopCategories(String[] searchTopCategories){
		this.searchTopCategories = searchTopCategories;
	}
	
	private Map<Integer, SearchCategoryFragment> cachedFragments = new HashMap<Integer, SearchCategoryFragment>();
	
	public SearchCategoriesViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		if(cachedFragments.get(position) != null)
			fragment = cachedFragments.get(position);
		else {
			fragment = SearchCategoryFragment.getSearchCategoryFragment(searchTopCategories[position], titles[position]);
			cachedFragments.put(position, (SearchCategoryFragment) fragment);
		}
		return fragment;
	}

	@Override
	public void notifyDataSetChanged() {
		// The cache is cleared before the base call so that, with getItemPosition returning
		// POSITION_NONE, the pager rebuilds each page from the new arrays.
		cachedFragments.clear();
		super.notifyDataSetChanged();
	}
}
