/*
 * Lays out each child whose layout_gravity resolves to left or right as an edge drawer, and every
 * other child as content that fills the layout inside its margins. How far each drawer is out is
 * the fraction onScreen in its LayoutParams. settle animates that fraction, moveDrawer applies it
 * to the view and reports it to the listeners, and the end of a full open or close sets opened and
 * fires onDrawerOpened or onDrawerClosed. Touch handling lets a finger pull a drawer and then
 * settles it open or closed. A scrim darkens the content in proportion to the drawer that is
 * furthest out.
 */
package com.valvanex.android.ui.tablet.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The tablet's drawer layout: the first child is the content, the others are drawers at the
 * left or right edge (android:layout_gravity). A drawer can also be opened part way, by a number
 * of pixels, so that it peeks out as a drop target while an item is dragged.
 */
public class MyDrawerLayout extends ViewGroup {

    /**
     * onDrawerSlide receives onScreen from 0 (closed) to 1 (fully out), and onDrawerStateChanged
     * receives one of the STATE_ constants below.
     */
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    /**
     * SETTLING is sent when an animation is set up, IDLE when it finishes without being cancelled,
     * and DRAGGING once a finger has moved past the touch slop.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    /**
     * These dp values are converted to pixels in the constructor.
     */
    private static final int MIN_DRAWER_MARGIN = 64; // dp
    private static final int EDGE_SIZE = 20; // dp
    /**
     * Its alpha byte is scaled by how far the drawer is out in drawChild, and its colour bits are
     * kept.
     */
    private static final int SCRIM_COLOR = 0x99000000;
    private static final long SETTLE_DURATION = 250;

    /**
     * Every dispatch loops over a copy of this list, so a listener can add a listener during a
     * callback without a ConcurrentModificationException.
     */
    private final List<DrawerListener> mListeners = new ArrayList<DrawerListener>();
    private final int mEdgeSize;
    private final int mTouchSlop;
    private int mMinDrawerMargin;

    /**
     * Gesture state: it is set on ACTION_DOWN in onInterceptTouchEvent and cleared on up or cancel
     * in onTouchEvent.
     */
    private View mDraggedDrawer;
    private float mDownX;
    private boolean mDragging;

    public MyDrawerLayout(Context context) {
        this(context, null);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 1.33, 64 × 1.33 =
        // 85.12, and adding 0.5 gives 85.62, which becomes 85.
        mMinDrawerMargin = (int) (MIN_DRAWER_MARGIN * density + 0.5f);
        mEdgeSize = (int) (EDGE_SIZE * density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Adds a listener; every listener set is told of the drawers' moves.
     */
    public void setDrawerListener(DrawerListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice.
        mListeners.add(listener);
    }

    /**
     * The least room, in pixels, that an open drawer leaves of the content.
     */
    public void setMinDrawerMargin(int margin) {
        mMinDrawerMargin = margin;
        // A new layout pass is requested because onMeasure uses this margin to cap each drawer's
        // width.
        requestLayout();
    }

    public boolean checkDrawerViewGravity(View drawerView, int checkFor) {
        // Relative gravity such as START is resolved against the layout direction, and the mask
        // drops vertical bits. For example, START in a right-to-left layout becomes RIGHT.
        int absolute = Gravity.getAbsoluteGravity(checkFor, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return drawerGravity(drawerView) == absolute;
    }

    private int drawerGravity(View child) {
        // A child with NO_GRAVITY or vertical-only gravity resolves to 0 here, so isDrawer treats
        // it as content.
        return Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int gravity = drawerGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    /**
     * Returns the first matching drawer in child order, or null if there is none; the open, close
     * and offset calls do nothing for a missing side.
     */
    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && checkDrawerViewGravity(child, gravity)) {
                return child;
            }
        }
        return null;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        // opened changes only at the end of a full open or close, so a drawer that is only peeking
        // reports false.
        return drawer != null && ((LayoutParams) drawer.getLayoutParams()).opened;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            settle(drawer, 1f);
        }
    }

    /**
     * Opens the drawer only as far as shows offset pixels of it.
     */
    public void openDrawer(int gravity, int offset) {
        View drawer = findDrawer(gravity);
        // Before layout the width is 0, and the call does nothing. Example: an offset of 120 on a
        // drawer 400 wide targets 0.3, while an offset of 500 is capped at 1.
        if (drawer != null && drawer.getWidth() > 0) {
            settle(drawer, Math.min(1f, (float) offset / drawer.getWidth()));
        }
    }

    /**
     * The view is not looked up, so it must be a child of this layout that carries its
     * LayoutParams.
     */
    public void closeDrawer(View drawer) {
        settle(drawer, 0f);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            settle(drawer, 0f);
        }
    }

    /**
     * How many pixels of the drawer show.
     */
    public int getOffset(int gravity) {
        View drawer = findDrawer(gravity);
        // Example: onScreen 0.3 on a drawer 400 wide gives 120 pixels.
        return drawer == null ? 0 : Math.round(((LayoutParams) drawer.getLayoutParams()).onScreen * drawer.getWidth());
    }

    private void settle(final View drawer, final float target) {
        final LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        // Cancelling a running animation first stops two animators from writing onScreen at once;
        // its cancel flag below keeps its end handler from running.
        if (lp.animator != null) {
            lp.animator.cancel();
        }
        dispatchStateChanged(STATE_SETTLING);
        // The animation starts from the current fraction, so a settle that interrupts a drag or
        // another settle continues from where the drawer is.
        lp.animator = ValueAnimator.ofFloat(lp.onScreen, target);
        lp.animator.setDuration(SETTLE_DURATION);
        lp.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveDrawer(drawer, (Float) animation.getAnimatedValue());
            }
        });
        lp.animator.addListener(new AnimatorListenerAdapter() {
            // cancel() reports onAnimationCancel and then onAnimationEnd. The flag skips the end
            // work, so a cancelled run does not clear lp.animator, which may already hold its
            // replacement, and fires no events.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                lp.animator = null;
                // The drawer is placed exactly at the target before the state changes.
                moveDrawer(drawer, target);
                // Only targets of exactly 1 or 0 fire events; a peek fraction such as 0.3 changes
                // neither opened nor the listeners. The !opened check stops a repeated
                // onDrawerOpened, but closing always reports onDrawerClosed, even for a drawer
                // that was already closed.
                if (target == 1f && !lp.opened) {
                    lp.opened = true;
                    for (DrawerListener l : new ArrayList<DrawerListener>(mListeners)) {
                        l.onDrawerOpened(drawer);
                    }
                } else if (target == 0f) {
                    lp.opened = false;
                    for (DrawerListener l : new ArrayList<DrawerListener>(mListeners)) {
                        l.onDrawerClosed(drawer);
                    }
                }
                dispatchStateChanged(STATE_IDLE);
            }
        });
        // Started from the message queue, as a drag helper would, so a drawer opened while its
        // activity is created moves once the layout is done.
        final ValueAnimator animator = lp.animator;
        post(new Runnable() {
            @Override
            public void run() {
                // If another settle replaced lp.animator before this runnable ran, the stale
                // animator is never started.
                if (lp.animator == animator) {
                    animator.start();
                }
            }
        });
    }

    private void moveDrawer(View drawer, float onScreen) {
        LayoutParams lp = (LayoutParams) drawer.getLayoutParams();
        lp.onScreen = onScreen;
        // Shifts the view by the difference between where it is and where onScreen puts it,
        // without a new layout pass.
        drawer.offsetLeftAndRight(drawerLeft(drawer) - drawer.getLeft());
        // A fully closed drawer is made invisible so it draws nothing.
        drawer.setVisibility(onScreen > 0 ? VISIBLE : INVISIBLE);
        // Redraws the layout so the scrim follows the new fraction.
        invalidate();
        for (DrawerListener l : new ArrayList<DrawerListener>(mListeners)) {
            l.onDrawerSlide(drawer, onScreen);
        }
    }

    private void dispatchStateChanged(int state) {
        for (DrawerListener l : new ArrayList<DrawerListener>(mListeners)) {
            l.onDrawerStateChanged(state);
        }
    }

    private int drawerLeft(View drawer) {
        // Measured width is used because this also runs from onLayout. Example: a left drawer 400
        // wide at 0.25 shows 100 pixels, so its left edge is -300; a right drawer in a 1280-wide
        // layout has its left edge at 1180.
        int shown = Math.round(((LayoutParams) drawer.getLayoutParams()).onScreen * drawer.getMeasuredWidth());
        return drawerGravity(drawer) == Gravity.LEFT ? shown - drawer.getMeasuredWidth() : getWidth() - shown;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given sizes are used whatever the spec mode, so the layout expects bounded specs.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int heightSpec = MeasureSpec.makeMeasureSpec(height - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
            if (isDrawer(child)) {
                // The minimum margin is counted as padding, so a MATCH_PARENT drawer in a
                // 1280-wide layout with an 85 margin is at most 1195 wide.
                child.measure(getChildMeasureSpec(widthMeasureSpec, mMinDrawerMargin + lp.leftMargin + lp.rightMargin, lp.width), heightSpec);
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(width - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY), heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Content sits at its left margin, and drawers take the position their fraction gives
            // them.
            int left = isDrawer(child) ? drawerLeft(child) : lp.leftMargin;
            child.layout(left, lp.topMargin, left + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
            if (isDrawer(child)) {
                // Visibility is set again here, as in moveDrawer, so drawers stay hidden when
                // closed after a relayout.
                child.setVisibility(lp.onScreen > 0 ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The scrim is painted right after each content child, over everything drawn so far;
        // drawers later in child order are drawn above it.
        if (!isDrawer(child)) {
            float shown = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View drawer = getChildAt(i);
                if (isDrawer(drawer)) {
                    shown = Math.max(shown, ((LayoutParams) drawer.getLayoutParams()).onScreen);
                }
            }
            if (shown > 0) {
                // Example: alpha 0x99 = 153 with a drawer half out gives 76, and the colour bits
                // are kept.
                int alpha = (int) (((SCRIM_COLOR & 0xff000000) >>> 24) * shown);
                canvas.drawColor(alpha << 24 | (SCRIM_COLOR & 0xffffff));
            }
        }
        return result;
    }

    /**
     * A swipe from a closed drawer's edge pulls it out; a touch beside an open drawer closes it
     * (a tap) or pushes it back (a swipe).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture clears the previous state. The first drawer in child order that
                // the touch qualifies for is chosen.
                mDownX = ev.getX();
                mDragging = false;
                mDraggedDrawer = null;
                for (int i = 0; i < getChildCount(); i++) {
                    View drawer = getChildAt(i);
                    if (!isDrawer(drawer)) {
                        continue;
                    }
                    float onScreen = ((LayoutParams) drawer.getLayoutParams()).onScreen;
                    boolean left = drawerGravity(drawer) == Gravity.LEFT;
                    // For a left drawer the touch must fall within mEdgeSize of the left edge; for
                    // a right drawer, within mEdgeSize of the right edge.
                    boolean atEdge = left ? mDownX < mEdgeSize : mDownX > getWidth() - mEdgeSize;
                    boolean beside = onScreen > 0 && (mDownX < drawer.getLeft() || mDownX > drawer.getRight());
                    if ((onScreen == 0 && atEdge) || beside) {
                        mDraggedDrawer = drawer;
                        // A touch beside an open drawer is taken at once, so the content under the
                        // scrim does not get it. An edge touch on a closed drawer is taken only
                        // once it moves past the slop.
                        return beside;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Stealing the gesture needs horizontal travel past the slop, so taps on the
                // content near the edge still reach it.
                if (mDraggedDrawer != null && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    dispatchStateChanged(STATE_DRAGGING);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drawer chosen on ACTION_DOWN, the event is declined.
        if (mDraggedDrawer == null) {
            return false;
        }
        LayoutParams lp = (LayoutParams) mDraggedDrawer.getLayoutParams();
        int width = mDraggedDrawer.getWidth();
        boolean left = drawerGravity(mDraggedDrawer) == Gravity.LEFT;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A gesture taken on ACTION_DOWN arrives here directly, so the slop check is
                // repeated here.
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                    dispatchStateChanged(STATE_DRAGGING);
                }
                if (mDragging && width > 0) {
                    // The finger's distance from the drawer's own edge gives the pixels shown. A
                    // left drawer 400 wide with the finger at x = 100 gives 0.25; a right drawer
                    // in a 1280-wide layout with the finger at x = 1000 shows 280, which is 0.7.
                    float shown = left ? ev.getX() : getWidth() - ev.getX();
                    moveDrawer(mDraggedDrawer, Math.max(0f, Math.min(1f, Math.min(shown, width) / width)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap without a drag settles the drawer to closed. A drag that ends more than
                // half out, such as 0.7, opens it; anything else closes it.
                settle(mDraggedDrawer, mDragging && lp.onScreen > 0.5f ? 1f : 0f);
                mDraggedDrawer = null;
                mDragging = false;
                return true;
            default:
                // Other actions are consumed so that the rest of the gesture keeps coming here.
                return true;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child without params fills the layout and has no gravity, so it counts as content.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when the source params have them.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other params makes the framework convert them, which keeps every cast to
        // LayoutParams in this class valid.
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        public int gravity = Gravity.NO_GRAVITY;
        /**
         * Per-child drawer state: the fraction shown, whether a full open has finished, and the
         * animation of the settle in progress, if any.
         */
        float onScreen;
        boolean opened;
        ValueAnimator animator;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Only layout_gravity is read from XML; when it is absent the child keeps NO_GRAVITY
            // and is treated as content.
            TypedArray a = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
