/*
 * Supplies one state-saving pager page per title. The navigation type selects a thought-leadership
 * or flash-report fragment, and each fragment receives its title and the shared top category.
 * setType and setTitles must both be called before the pager asks for pages, because getItem and
 * getCount read them directly.
 */
package com.valvanex.android.ui.phone.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valvanex.android.phone.models.NavigationDrawerOptions;
import com.valvanex.android.ui.phone.fragments.FlashReportsContentFragment;
import com.valvanex.android.ui.phone.fragments.PhoneBaseFragment;
import com.valvanex.android.ui.phone.fragments.ThoughtLeadershipFragment;

public class ValvanexStateViewPagerAdapter extends FragmentStatePagerAdapter {

	protected String [] titles;
	protected NavigationDrawerOptions type;
	protected String topCategory;
	private FragmentManager mFragmentManager;

	public void setType(NavigationDrawerOptions type){
		this.type = type;
	}
	
	public void setTitles(String[] titles){
		this.titles = titles;
	}
	
	public void setTopCategory(String topCategory) {
		this.topCategory= topCategory;
	}
	
	public ValvanexStateViewPagerAdapter(FragmentManager fm) {
		super(fm);
		this.mFragmentManager = fm;
	}

	@Override
	public Fragment getItem(int position) {
		PhoneBaseFragment fragment;
		// Only THOUGHT_LEADERSHIP and FLASH_REPORT produce a fragment; any other type returns null
		// for every position.
		switch(type){
		case THOUGHT_LEADERSHIP:
			fragment = ThoughtLeadershipFragment.getThoughtLeadershipFragment(titles[position],topCategory);
			break;
		case FLASH_REPORT:
			fragment = FlashReportsContentFragment.getFlashReportsFragment(titles[position],topCategory);
			break;
		default:
			fragment = null;
			break;
			
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// The page count is the number of titles, so a null titles array fails here.
		return titles.length;
	}
	
	@Override
	public int getItemPosition(Object object){	
		// Every page reports POSITION_NONE, so notifyDataSetChanged destroys and recreates all
		// pages instead of keeping any of them.
		return POSITION_NONE;
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		return titles[position];
	}
	
}
