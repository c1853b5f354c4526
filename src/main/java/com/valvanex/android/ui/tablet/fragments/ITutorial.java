package com.valvanex.android.ui.tablet.fragments;

import android.view.View;

public interface ITutorial {
    /**
     * Get next tutorial view based on current view
     */
    public View getCurrentTutorialView();

    /**
     * Tutorial type identifier; the home screen reports -1.
     */
    int getType();
}
