package com.valvanex.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class that is responsible for notifying a particular UI element about search
 * query changes in the main activity.
 */
public abstract class SearchReceiver extends BroadcastReceiver {

	/**
	 * Shared by all receivers and holds the last query; an empty query is stored as null.
	 */
	public static String currentQuery = null;

	/**
	 * String action to initiate a new search
	 */
	public static final String SEARCH_ACTION = "search_action";

	/**
	 * Specifies the query string in intents of action SEARCH_ACTION
	 */
	public static final String SEARCH_QUERY = "search_query";
	
	/**
	 * String action to initiate a search mode change
	 */
	public static final String SEARCH_MODE_ACTION = "search_mode_action";
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (SEARCH_ACTION.equals(intent.getAction())) {
			currentQuery = intent.getStringExtra(SEARCH_QUERY);
			// Empty and missing queries are treated alike, so subclasses only ever get a non-empty
			// string or null.
			if (currentQuery == null || currentQuery.length() == 0) {
				currentQuery = null;
			}
			onSearch(currentQuery);
		}
		else if(SEARCH_MODE_ACTION.equals(intent.getAction())) {
			// The mode comes from stored user settings, not from the intent.
			onSearchModeChanged(UserUtils.getSearchFilter());
		}
	}

	/**
	 * Called upon receipt of a new search.
	 * 
	 * @param query query string or null. 
	 */
	public abstract void onSearch(final String query);
	
	/**
	 * Called upon receipt of a search mode change intent.
	 * 
	 * @param searchFilter search mode id
	 */
	public abstract void onSearchModeChanged(final int searchFilter);

}
