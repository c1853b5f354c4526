/*
 * Shows the phone home screen: seven buttons, each with an icon and a title and each leading to a
 * navigation item, plus a tutorial overlay. Three arrays are matched by index, so the button with
 * id mHomeButtonIds[i] gets mHomeButtonDrawables[i] and mHomeButtonTitles[i], and a click on it
 * selects navigation item i + 1. The inner tutorial view draws a tap image with a menu hint at the
 * top left, and a dot, a line and a hint at the top right, placed from the canvas width.
 */
package com.valvanex.android.ui.phone.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanex.android.R;
import com.valvanex.android.ui.phone.MainActivityPhone;
import com.valvanex.android.ui.phone.interfaces.MenuOptionsManager;
import com.valvanex.android.ui.phone.interfaces.MyLibraryManager;
import com.valvanex.android.ui.tablet.fragments.ITutorial;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.Constants;
import com.valvanex.android.utils.Utils;


public class HomeFragment extends PhoneBaseFragment implements
                                                   android.view.View.OnClickListener, ITutorial {

    /**
     * These three arrays must keep the same length and order. onViewCreated loops over
     * mHomeButtonIds, so a shorter array here throws ArrayIndexOutOfBoundsException.
     */
    private String[] mHomeButtonTitles = { "Thought Leadership",
            "Media", "Case Studies", "Flash Reports", "Social Media", "Blog",
            "Contacts" };

    private int[] mHomeButtonDrawables = { R.drawable.ap_home_tl,
                                          R.drawable.ap_home_media,
                                          R.drawable.ap_home_cs,
                                          R.drawable.ap_home_news,
                                          R.drawable.ap_home_sm,
                                          R.drawable.ap_home_blog,
                                          R.drawable.ap_home_contact };

    private int[] mHomeButtonIds = { R.id.button_tl,
                                     R.id.button_media,
                                     R.id.button_casestudies,
                                     R.id.button_news,
                                     R.id.button_socialmedia,
                                     R.id.button_blog,
                                     R.id.button_contacts };

    // //////////////////////////////////////////////////////////////////////////
    // Lifecycle management
    // //////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        return inflater.inflate(R.layout.fragment_home_phone, container, false);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        for (int i = 0; i < mHomeButtonIds.length; ++i) {
            initHomeButton(view.findViewById(mHomeButtonIds[i]), mHomeButtonDrawables[i],
                    mHomeButtonTitles[i]);
        }
        
        ((MyLibraryManager)getActivity()).myLibrarySetVisible(false);
        ((MenuOptionsManager)getActivity()).setGridListMenuOptionsVisibility(false);
        
        // Index 0 of Constants.MENU_CATEGORIES gives this screen's title, which the override below
        // writes to the action bar.
        setSimpleTitle(Constants.MENU_CATEGORIES[0]);
        
        Utils.showPhoneTutorial((MainActivityPhone)getActivity(), getClass().getSimpleName());
    }

    /**
     * The button layout must contain ihb_icon_iv and ihb_title_tv views; the fragment itself
     * handles every button's click.
     */
    private void initHomeButton(View button, int icId, String title) {
        button.setOnClickListener(this);
        ((ImageView)button.findViewById(R.id.ihb_icon_iv)).setImageResource(icId);
        ((TextView)button.findViewById(R.id.ihb_title_tv)).setText(title);
    }

    /**
     * Sets the title directly on the activity's action bar, hiding any custom view and showing the
     * title and the home icon.
     */
    @Override
	public void setSimpleTitle(String title) 
	{
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(title);
	}    
    
    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // The button's index in mHomeButtonIds; the +1 skips nav item 0, taken here to be home
        // itself.
        if(getActivity() != null) {
            int position = 0;
            // The listener is set only on the buttons in mHomeButtonIds, so this search stops
            // inside the array. Example: the Flash Reports button is at index 3 and selects item
            // 4.
            while (mHomeButtonIds[position] != view.getId()) {
                position++;
            }
            ((MainActivityPhone)getActivity()).selectNavItem(position + 1);
        }
    }

    @Override
    public View getCurrentTutorialView() {
        // Falls back to Utils.getContext() when the fragment has no activity.
        return new MenuTutorial(getActivity() == null ? Utils.getContext():getActivity());
    }


    @Override
    public int getType() {
        return 2;
    }
    
    /**
     * Positions are kept in fields and recomputed on each draw, since the right-hand items depend
     * on the canvas width.
     */
    private class MenuTutorial extends TutorialView{
        private Point              openMenuImage;
        private Point              openMenuText;
        private Point              openActionMenuCircle;
        private Path               openActionMenuPath;
        private Point              openActionMenuText;

        private Bitmap             singleTap;
        private Bitmap             whiteDot;

        public MenuTutorial(Context context) {
            super(context);
        }

        /**
         * Receive as param the current canvas if is preferable to get the canvas
         * sizes.
         * 
         * @param canvas
         */
        protected void init(Canvas canvas) {
            super.init();

            singleTap = BitmapFactory.decodeResource(mResources,
                    R.drawable.ap_single_tap);
            whiteDot = BitmapFactory.decodeResource(mResources,
                    R.drawable.ap_white_mark);

            openMenuImage = new Point(dp(10), dp(10));

            // The menu text starts just right of the tap image, 50dp from the top.
            openMenuText = new Point(openMenuImage.x + singleTap.getWidth(), dp(50));

            // The dot sits 40dp in from the right edge and 10dp from the top.
            openActionMenuCircle = new Point(canvas.getWidth() - dp(40),
                    dp(10));

            // A vertical line through the dot's horizontal centre, running from 15dp to 220dp down
            // the screen.
            openActionMenuPath = getLinePath(new Path(),
                    openActionMenuCircle.x + whiteDot.getWidth() / 2, dp(15),
                    openActionMenuCircle.x + whiteDot.getWidth() / 2, dp(220));

            // The hint text is anchored 10dp in from the right edge, 25dp below the end of the
            // line.
            openActionMenuText = new Point(
                    canvas.getWidth() - dp(10), dp(245));

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // init must run before the drawing calls, because they use the bitmaps and points it
            // sets.
            init(canvas);

            canvas.drawBitmap(singleTap, openMenuImage.x, openMenuImage.y, mPaint);
            drawText(
                    getString(R.string.tutorial_home_menu),
                    canvas, openMenuText.x, openMenuText.y, mTextPaint);

            canvas.drawBitmap(whiteDot, openActionMenuCircle.x,
                    openActionMenuCircle.y, mPaint);

            canvas.drawPath(openActionMenuPath, mPaint);

            drawBackwardText(
                    getString(R.string.tutorial_home_action_menu),
                    canvas, openActionMenuText.x, openActionMenuText.y, mTextPaint);

        }
    }

}
