package com.valvanex.android.ui.phone.interfaces;

/**
 * The text is requested from the implementer each time something is shared.
 */
public interface ISharable {

    /**
     * share message
     *
     * @return String message that will be shared with the selected application
     */
    public String getShareText();
}
