/*
 * Opens a section screen from a tap on the home image. A touch listener on the root view times
 * each press, and a press of under TAP_THRESHOLD ms is a tap. For a tap, getColor reads the pixel
 * under the finger from a cached bitmap of the blind_bg view, and checkMatch maps that pixel to a
 * new section fragment. The fragment is then handed to the hosting MainActivityTablet. The
 * fragment also supplies a tutorial overlay that points at the top-left corner.
 */
package com.valvanex.android.ui.tablet.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valvanex.android.R;
import com.valvanex.android.ui.common.fragments.BlogFragment;
import com.valvanex.android.ui.common.fragments.WebinarsFragment;
import com.valvanex.android.ui.tablet.MainActivityTablet;
import com.valvanex.android.ui.tablet.widgets.TutorialView;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Utils;

public class HomeFragment extends Fragment implements ITutorial {

    private static final int COLOR_THRESHOLD = 20;// When colors diff is larger than this number threshold, consider that it doesn't match
    private static final int TAP_THRESHOLD = 400;//threshold for what is considered a tap and what a swipe, in ms
    /**
     * Reference pixel values for each section's region; a tapped pixel matches one when the two
     * ints differ by at most COLOR_THRESHOLD.
     */
    private static final int COLOR_NEWS = -16733795;
    private static final int COLOR_LIBRARY = -65281;
    private static final int COLOR_CAREERS = -256;
    private static final int COLOR_SOCIAL = -16776961;
    private static final int COLOR_CS = -7551425;
    private static final int COLOR_BLOG = -7133297;
    private static final int COLOR_WEB = -1237980;
    private static final int COLOR_MEDIA = -552162;
    private static final int COLOR_EVENT = -16711936;

    /**
     * Snapshot of blind_bg, built on the first tap and reused for every later tap of this fragment
     * instance.
     */
    private Bitmap drawCache = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root;
        // If the first inflate throws anything, it is tried once more; a second failure propagates
        // to the caller.
        try {
            root = inflater.inflate(R.layout.fragment_home, container, false);
        } catch (Throwable e) {
            root = inflater.inflate(R.layout.fragment_home, container, false);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnTouchListener(mTouchListener);
    }

    /**
     * Gets the color from the bitmap representation of the blindLayout
     */
    private int getColor(float x, float y) {
        int color = 0;
        // The drawing cache is enabled only long enough to copy it, and the copy outlives the
        // cache being disabled.
        if (drawCache == null) {
            View blind = getView().findViewById(R.id.blind_bg);
            blind.setDrawingCacheEnabled(true);
            drawCache = Bitmap.createBitmap(blind.getDrawingCache());
            blind.setDrawingCacheEnabled(false);
        }
        // Touches outside the bitmap give 0, which checkMatch treats like any other unmatched
        // value.
        if (x < drawCache.getWidth() && y < drawCache.getHeight() && x >= 0 && y >= 0) {
            color = drawCache.getPixel((int) x, (int) y);
        }
        return color;
    }

    /**
     * Checks for color match and returns the corresponding fragment, or null if no match
     */
    private Fragment checkMatch(int color) {
        LogUtils.LOGE("ColorMatch", "Color: " + color);
        Fragment fragment = null;
        // Branches are tested in this order and the first close match wins, so overlapping ranges
        // resolve to the earlier section; with no match the result is null.
        if (closeMatch(color, COLOR_NEWS)) {//News
            LogUtils.LOGE("ColorMatch", "News");
            fragment = new NewsFragment();
        } else if (closeMatch(color, COLOR_LIBRARY)) {//Library
            LogUtils.LOGE("ColorMatch", "Library");
            fragment = new LibraryFragment();
        } else if (closeMatch(color, COLOR_CAREERS)) {//Careers
            LogUtils.LOGE("ColorMatch", "Careers");
            fragment = new CareersFragment();
        } else if (closeMatch(color, COLOR_CS)) {//Case Studies
            LogUtils.LOGE("ColorMatch", "CaseStudies");
            fragment = new CaseStudiesFragment();
        } else if (closeMatch(color, COLOR_SOCIAL)) {//SocialMedia
            LogUtils.LOGE("ColorMatch", "Social Media");
            fragment = new SocialMediaFragment();
        } else if (closeMatch(color, COLOR_BLOG)) {//Blog
            LogUtils.LOGE("ColorMatch", "Blog");
            fragment = new BlogFragment();
        } else if (closeMatch(color, COLOR_WEB)) {//web
            LogUtils.LOGE("ColorMatch", "Webinars");
            fragment = new WebinarsFragment();
        } else if (closeMatch(color, COLOR_MEDIA)) {//media
            LogUtils.LOGE("ColorMatch", "Media");
            fragment = new MediaFragment();
        } else if (closeMatch(color, COLOR_EVENT)) {//event
            LogUtils.LOGE("ColorMatch", "Event");
            fragment = new EventsFragment();
        }
        return fragment;
    }

    /**
     * Compares the packed ints directly, so a pixel of COLOR_NEWS + 15 matches News while
     * COLOR_NEWS + 21 does not.
     */
    private boolean closeMatch(int color1, int color2) {
        return Math.abs(color1 - color2) <= COLOR_THRESHOLD;
    }

    //region TOUCH HANDLING
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        // Holds the ACTION_DOWN timestamp, then is overwritten with the press duration on
        // ACTION_UP.
        private long time = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int color;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    time = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // Example: a down at 1000 ms and an up at 1250 ms give 250, under the 400
                    // threshold, so the tap is handled.
                    time = System.currentTimeMillis() - time;
                    if (time < TAP_THRESHOLD) {//It's a Tap!
                        color = getColor(event.getX(), event.getY());
                        Fragment fragment = checkMatch(color);
                        // When the fragment is detached there is no activity, so the tap is
                        // dropped; when attached, the host is assumed to be a MainActivityTablet.
                        if (getActivity() != null) {
                            ((MainActivityTablet) getActivity()).switchFragment(fragment);
                        }
                    }
                    //else it's a swipe, do nothing
                    break;
            }

            // Consuming every event, ACTION_DOWN included, keeps the view receiving the matching
            // ACTION_UP.
            return true;
        }
    };
    //endregion

    @Override
    public int getType() {
        // Fixed type value that this fragment reports through ITutorial.
        return -1;
    }

    @Override
    public View getCurrentTutorialView() {
        // Falls back to the application-wide context when the fragment has no activity.
        return new HomeTutorial(getActivity() == null ? Utils.getContext() : getActivity());
    }

    private class HomeTutorial extends TutorialView {

        private float openTextX, openTextY;
        private float dotX, dotY;
        private Path openPath;
        private Bitmap dot;

        public HomeTutorial(Context context) {
            super(context);
            init();
        }

        protected void init() {
            super.init();

            dot = BitmapFactory.decodeResource(mResources, R.drawable.white_dot);
            // Offsets the dot by half its bitmap size so that it sits around the point dp(28),
            // dp(24).
            dotX = dp(28) - (dot.getWidth() / 2);
            dotY = dp(24) - (dot.getWidth() / 2);

            // The caption is anchored 400dp right of and 150dp below the dot's corner.
            openTextX = dotX + dp(400);
            openTextY = dotY + dp(150);
            openPath = new Path();

            // The line runs from the caption anchor back to the same point the dot is placed
            // around.
            openPath = getLinePath(openPath, openTextX, openTextY, dp(28), dp(24));

        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(dot, dotX, dotY, mPaint);
            canvas.drawPath(openPath, mPaint);

            // Text is shifted 20dp left of and below the line's end, so it does not sit on the
            // line.
            drawText(mResources.getString(R.string.tutorial_home), canvas, openTextX - dp(20), openTextY + dp(20), mTextPaint);

        }
    }
}
