package com.valvanex.android.ui.phone.interfaces;

/**
 * Implemented by components that may consume a back press; returning false leaves it to the
 * caller.
 */
public interface BackButtonListener {

    /**
     * listener for back button event
     *
     * @return return true if event is successfully consumed
     */
    public boolean onBackPressed();

}
