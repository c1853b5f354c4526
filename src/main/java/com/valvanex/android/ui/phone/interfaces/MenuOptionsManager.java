package com.valvanex.android.ui.phone.interfaces;

/**
 * In hideOptionsMenu, true hides the options. In the two visibility setters, true shows them.
 */
public interface MenuOptionsManager {
    /**
     * show or hide "Menu" Fragment options
     */
    public void hideOptionsMenu(boolean hide);

    /**
     * show or hide "search" item into menu options
     *
     * @param visible show if true, hide otherwise
     */
    public void setSearchMenuOptionVisibility(boolean visible);

    /**
     * show or hide 'list', 'grid' item into the menu options
     */
    public void setGridListMenuOptionsVisibility(boolean visible);
}
