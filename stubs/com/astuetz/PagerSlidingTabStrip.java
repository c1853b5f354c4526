// Stand-in for com.astuetz.PagerSlidingTabStrip, written from the app's calls: a horizontal row of
// tabs bound to a ViewPager. A tap on a tab selects its page; the selected tab takes the selected
// colour and typeface, and a bar in the indicator colour lies under it.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** An adapter that gives each page an image instead of a title. */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private final LinearLayout row;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int selected;

    private int textColor;
    private int selectedTextColor;
    private int indicatorColor;
    private int dividerColor;
    private int underlineColor;
    private Typeface typeface;
    private int typefaceStyle;
    private Typeface selectedTypeface;
    private int selectedTypefaceStyle;
    private int padding;
    private int textSize;

    /**
     * The attrs are passed only to the superclass; unlike the library, which reads its psts
     * attributes (colours, heights, padding, all-caps) from them, this stub starts with every
     * colour and size at zero until a setter is called.
     */
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The library throws IllegalStateException when the pager has no adapter; here the row is just
     * left empty.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (listener != null) {
                    listener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Makes one tab for each page of the pager's adapter. */
    public void notifyDataSetChanged() {
        row.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tab;
            if (adapter instanceof IconTabProvider) {
                tab = new ImageView(getContext());
                ((ImageView) tab).setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
            } else {
                // Titles are shown as given; the library upper-cases tab text by default.
                tab = new TextView(getContext());
                ((TextView) tab).setText(adapter.getPageTitle(i));
                ((TextView) tab).setGravity(Gravity.CENTER);
            }
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            row.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < row.getChildCount(); i++) {
            View tab = row.getChildAt(i);
            tab.setPadding(padding, 0, padding, 0);
            if (tab instanceof TextView) {
                TextView text = (TextView) tab;
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                if (i == position) {
                    text.setTextColor(selectedTextColor);
                    text.setTypeface(selectedTypeface, selectedTypefaceStyle);
                } else {
                    text.setTextColor(textColor);
                    text.setTypeface(typeface, typefaceStyle);
                }
            }
        }
        if (position < row.getChildCount()) {
            View tab = row.getChildAt(position);
            // keeps the selected tab in sight, in the middle where the row is wider than the strip
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bottom = getHeight();
        // Heights here scale with the strip: the underline is 1/24 of the height and the indicator
        // is three times that. The library uses fixed dp heights, settable by attributes.
        int line = Math.max(1, bottom / 24);
        paint.setColor(underlineColor);
        canvas.drawRect(0, bottom - line, row.getWidth(), bottom, paint);
        paint.setColor(dividerColor);
        for (int i = 1; i < row.getChildCount(); i++) {
            int x = row.getChildAt(i).getLeft();
            canvas.drawRect(x, 0, x + 1, bottom, paint);
        }
        if (selected < row.getChildCount()) {
            View tab = row.getChildAt(selected);
            paint.setColor(indicatorColor);
            canvas.drawRect(tab.getLeft(), bottom - 3 * line, tab.getRight(), bottom, paint);
        }
    }

    public void setTextColorResource(int resId) {
        textColor = getResources().getColor(resId);
        select(selected);
    }

    public void setSelectedTextColorResource(int resId) {
        selectedTextColor = getResources().getColor(resId);
        select(selected);
    }

    public void setIndicatorColorResource(int resId) {
        indicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        dividerColor = getResources().getColor(resId);
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        underlineColor = getResources().getColor(resId);
        invalidate();
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        typefaceStyle = style;
        select(selected);
    }

    public void setTabSelectedTypeface(Typeface typeface, int style) {
        selectedTypeface = typeface;
        selectedTypefaceStyle = style;
        select(selected);
    }

    public void setTabPaddingLeftRightResource(int resId) {
        padding = getResources().getDimensionPixelSize(resId);
        select(selected);
    }

    public void setTextSizeResource(int resId) {
        textSize = getResources().getDimensionPixelSize(resId);
        select(selected);
    }
}
