/*
 * Shows the library as swipeable pages under a tab strip, one page per entry in
 * Constants.CONTENT_CATEGORIES, titled from CONTENT_CATEGORIES_TITLES. Any options-menu selection
 * replaces the pager adapter and returns to the page that was showing, so the pages are built
 * again.
 */
package com.valvanex.android.ui.phone.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.valvanex.android.R;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.UIUtils;

public class MyLibraryFragment extends Fragment{

	private PagerAdapter			mPagerAdapter;
	private ViewPager				mPager;

	//The category which will be used to filter
	private String mFilter = Constants.CONTENT_CATEGORIES[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_my_library_phone, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mPager = (ViewPager) view.findViewById(R.id.my_library_pager);
		// The child fragment manager owns the page fragments because they sit inside this
		// fragment.
		mPagerAdapter = new MyLibraryViewPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.my_library_tabs);
		tabs.setViewPager(mPager);
		UIUtils.configureTabStrip(tabs, R.dimen.ml_tabs_padding );

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The position is saved first because the pager starts from the first page when it gets a
		// new adapter.
		int pos = mPager.getCurrentItem();
		mPagerAdapter = new MyLibraryViewPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(pos);
		return super.onOptionsItemSelected(item);
	}


	public class MyLibraryViewPagerAdapter extends FragmentStatePagerAdapter {

		public MyLibraryViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The page at position i shows category i; the count comes from the titles array, so
			// CONTENT_CATEGORIES needs at least as many entries.
			return new MyLibraryViewPagerFragment(Constants.CONTENT_CATEGORIES[position]);
		}


		@Override
		public CharSequence getPageTitle(int position) {
			return Constants.CONTENT_CATEGORIES_TITLES[position];
		}

		@Override
		public int getCount() {
			return Constants.CONTENT_CATEGORIES_TITLES.length;
		}
	}
}
