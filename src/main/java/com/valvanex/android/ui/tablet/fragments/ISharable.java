package com.valvanex.android.ui.tablet.fragments;

/**
 * In view of sharing.
 */
public interface ISharable {
	/**
	 * What text this view gives to be shared.
	 */
	public String getShareText();
}
