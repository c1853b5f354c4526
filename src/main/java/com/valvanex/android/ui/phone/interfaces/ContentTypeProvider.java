package com.valvanex.android.ui.phone.interfaces;

/**
 * Keeps two separate values: the general content type and the one used in My library.
 */
public interface ContentTypeProvider {
    /**
     * get type of content to show
     */
    public int getContentType();

    /**
     * get type of content to show in "My library" section
     */
    public int getMyLibraryContentType();
}
