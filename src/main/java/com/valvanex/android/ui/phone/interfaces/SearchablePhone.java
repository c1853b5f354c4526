package com.valvanex.android.ui.phone.interfaces;

/**
 * Interface to search on all searchable Fragments
 */
public interface SearchablePhone {
    /**
     * Receives the query string; each searchable fragment decides how to apply it.
     */
    public void search(String s);
}
