/*
 * Lets a caller ask a screen to close its description panel.
 */
package com.valvanex.android.ui.tablet.fragments;

public interface IDPActions {
    void hideDescriptionPanel();
}
