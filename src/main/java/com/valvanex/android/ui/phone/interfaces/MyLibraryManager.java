package com.valvanex.android.ui.phone.interfaces;

/**
 * true expands the My Library section and false collapses it.
 */
public interface MyLibraryManager {

    /**
     * show expanded/collapsed "My Library" section
     */
    public void myLibrarySetVisible(boolean visible);
}
