/*
 * Drives the action bar's home button from a MyDrawerLayout's start-side drawer. It registers as
 * that layout's DrawerListener and keeps the button's content description in step with the drawer.
 * The owning activity should call syncState once the layout exists, forward
 * onConfigurationChanged, and pass menu selections to onOptionsItemSelected so the home button
 * toggles the drawer.
 */
package com.valvanex.android.ui.tablet.widgets;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

/**
 * Ties the action bar's home button to the left drawer of a MyDrawerLayout: the button shows the
 * drawer image, opens and closes the drawer, and is described by the drawer's state.
 */
public class MyActionBarDrawerToggle implements MyDrawerLayout.DrawerListener {

    private final Activity mActivity;
    private final MyDrawerLayout mDrawerLayout;
    private final int mDrawerImageRes;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;

    public MyActionBarDrawerToggle(Activity activity, MyDrawerLayout drawerLayout, int drawerImageRes,
                                   int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mDrawerImageRes = drawerImageRes;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /**
     * Sets the home indicator image and the description that matches the drawer's current open
     * flag. Call it after the activity is created and after a configuration change, so the button
     * matches the drawer again.
     */
    public void syncState() {
        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setHomeAsUpIndicator(mDrawerImageRes);
        describe(mDrawerLayout.isDrawerOpen(Gravity.START));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /**
     * Only the home item is handled. It closes an open drawer or opens a closed one and returns
     * true, which marks the item as consumed; any other item, or null, returns false so the
     * activity can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return false;
    }

    private void describe(boolean open) {
        // The description names the action a tap will perform: while the drawer is open it reads
        // as close, and while it is closed it reads as open. A drawer opened only part way never
        // fires onDrawerOpened, so its description stays as open.
        mActivity.getActionBar().setHomeActionContentDescription(open ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        describe(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        describe(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
