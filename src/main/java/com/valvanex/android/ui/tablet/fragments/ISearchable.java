/*
 * Passes a search query to a screen and cancels that search.
 */
package com.valvanex.android.ui.tablet.fragments;

public interface ISearchable {
    void onSearch(String query);

    boolean cancelSearch();
}
