/*
 * Shows a tutorial view that is prepared elsewhere and held statically, full screen, in its own
 * activity. In tablet mode it takes MainActivityTablet.getTut(), otherwise
 * MainActivityPhone.tutorialView, and any tap on it closes the activity.
 */
package com.valvanex.android.ui.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.util.ScreenSizeHandler;

/**
 * Shows the tutorial view that MainActivityTablet (or MainActivityPhone) prepared over the screen;
 * a tap dismisses it.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ScreenSizeHandler.isTabletMode() chooses which screen's tutorial view is shown.
        View tutorial = ScreenSizeHandler.isTabletMode() ? MainActivityTablet.getTut() : MainActivityPhone.tutorialView;
        // When no tutorial view has been prepared, the activity closes at once instead of showing
        // an empty screen.
        if (tutorial == null) {
            finish();
            return;
        }
        // A view can have only one parent, and setContentView throws if the view is still attached
        // to the screen that built it, so it is detached first.
        if (tutorial.getParent() != null) {
            ((ViewGroup) tutorial.getParent()).removeView(tutorial);
        }
        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(tutorial);
    }
}
