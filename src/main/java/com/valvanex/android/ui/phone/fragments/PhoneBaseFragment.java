/*
 * Base for phone fragments that take part in search. It registers a SearchReceiver while attached
 * and turns its broadcasts into the onNewSearchQuery and onSearchModeChanged hooks, which are
 * empty here. When a subclass supplies a pager adapter through getAdapter, onSearch stores the
 * query and passes it to the page fragment now showing. Selecting another page passes the stored
 * query again. Subclasses also share fields for the pager, tabs, categories and loader ids.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.ui.phone.adapters.ValvanexViewPagerAdapter;
import com.valvanex.android.ui.phone.models.CategoryHolder;
import com.valvanex.android.ui.tablet.fragments.ISearchable;
import com.valvanex.android.utils.SearchReceiver;
import com.valvanex.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhoneBaseFragment extends Fragment implements ISearchable {
	
	//ActionBar title
	protected String title;
	
	//ViewPager for content
	protected ViewPager valvanexViewPager;
	//Tabs Holder
	protected PagerSlidingTabStrip valvanexTabsHolder;
	//Content ViewPagerAdapter
	protected ValvanexViewPagerAdapter adapter;
	
	//Left Category Name and id
	protected String mLeftCategory;
	protected String mLeftCategoryId;
	//Top Category Name and id
	protected String mTopCategory;
	protected String mTopCategoryId;
	//Content Category Name
	protected String mContentCategory;
	//Share text
	protected String mShareText;
	
	//Search filters
	protected String mSearchFilter = null;
	
	//Loaders
	protected static final int LOADER_TOP_CAT = 0;
	protected static final int LOADER_LEFT_CAT = 1;
	protected static final int LOADER_CATEGORIES = 2;
	protected static final int LOADER_CONTENT = 3;
	
	//List of all Content Categorys on the page
	protected List<CategoryHolder> categoryHolders = new ArrayList<CategoryHolder>();
	
	//LoaderManager Callback
	protected LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	
	//determine if view is created or not
	protected boolean isFragmentViewCreated = false;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Turns off any custom action bar view and shows the plain title with the home icon. It needs
	 * an attached activity.
	 */
	public void setSimpleTitle(String title){
		ActionBar actionBar = getActivity().getActionBar();
    	actionBar.setDisplayShowCustomEnabled(false);
    	actionBar.setDisplayShowTitleEnabled(true); 
		actionBar.setDisplayShowHomeEnabled(true); 
		actionBar.setTitle(title);
	}
	
	/**
	 * Search
	 */
	
	protected String mSearchString;
	private SearchReceiver mSearchReceiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered in onAttach and unregistered in onDetach, so broadcasts reach the hooks only
		// while the fragment is attached.
		mSearchReceiver = new OnSearchReceiver();
		Utils.registerSearchReceiver(activity, mSearchReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(mSearchReceiver);
	}

    @Override
    public void onResume() {
        super.onResume();
        // The tab strip is null in subclasses that never set it. When it is set, it gets the
        // listener that reapplies the search on each page change.
        if (valvanexTabsHolder != null) {
            valvanexTabsHolder.setOnPageChangeListener(mPageChangeListener);
        }
    }
    
	@Override
	public void onSearch(String query) {
		mSearchString = query;
		if (valvanexViewPager != null) {
			updateSearch(valvanexViewPager.getCurrentItem());
		}
	}

	/**
	 * Returns null by default, which makes updateSearch do nothing. Subclasses with a pager
	 * override it.
	 */
	protected PagerAdapter getAdapter() {
		return null;
	}

	/**
	 * instantiateItem gives the fragment the pager already shows on the page.
	 */
	private void updateSearch(int pos) {
		if (getAdapter() != null) {
			Object f = getAdapter().instantiateItem(valvanexViewPager, pos);
			// Pages that do not implement ISearchable are skipped.
			if (f != null && f instanceof ISearchable) {
				((ISearchable) f).onSearch(mSearchString);
			}
		}
	}

	@Override
	public boolean cancelSearch() {
		// Cancelling forwards null as the query to the current page. The method always returns
		// false.
		onSearch(null);
		return false;
	}

	public void onNewSearchQuery(String query) {
	}

	public void onSearchModeChanged(int searchMode) {
	}

	class OnSearchReceiver extends SearchReceiver {
		@Override
		public void onSearch(String query) {
			// The activity check drops broadcasts that arrive when the fragment has no activity.
			if (getActivity() != null)
				PhoneBaseFragment.this.onNewSearchQuery(query);
		}

		@Override
		public void onSearchModeChanged(int searchMode) {
			if (getActivity() != null)
				PhoneBaseFragment.this.onSearchModeChanged(searchMode);
		}
	};
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Each newly selected page receives the stored query, so switching tabs keeps the
			// search applied.
			updateSearch(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
	
}
