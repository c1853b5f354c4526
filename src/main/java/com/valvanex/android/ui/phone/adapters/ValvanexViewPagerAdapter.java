/*
 * Pages over a caller-supplied list of fragments, taking titles from each fragment's getTitle.
 * setFragments must run before the pager uses the adapter. Because getItemPosition returns
 * POSITION_NONE, each notifyDataSetChanged rebuilds every page.
 */
package com.valvanex.android.ui.phone.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valvanex.android.ui.phone.fragments.PhoneBaseFragment;

import java.util.List;

public class ValvanexViewPagerAdapter extends FragmentPagerAdapter {
	
	private List<PhoneBaseFragment> fragments;
	private FragmentManager fragManager;
	
	public List<PhoneBaseFragment> getFragments() {
		return fragments;
	}

	public void setFragments(List<PhoneBaseFragment> fragments) {
		this.fragments = fragments;
	}

	public ValvanexViewPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fragManager = fm;
	}

	@Override
	public int getItemPosition(Object object){	
		return POSITION_NONE;
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		return fragments.get(position).getTitle();
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the list's own instance for that position, not a new one.
		return fragments.get(position);
	}
	
	/**
	 * Removes every fragment of this adapter from the fragment manager.
	 */
	public void clearAll(){
		// Each fragment is removed in its own committed transaction; the list itself is left
		// unchanged, so the pager still counts those fragments until setFragments replaces them.
		for(int i = 0; i < fragments.size(); i++){
			fragManager.beginTransaction().remove(fragments.get(i)).commit();
		}
	}
}
