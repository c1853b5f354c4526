/*
 * Draws dashed separator lines over a GridLayout, marking out a 3 by 3 grid of cells 100dp wide
 * and 95dp tall, with each segment inset 8dp at both ends so the segments do not meet at
 * crossings. The paint and path are built once in the constructor, and onDraw resets and reuses
 * the path for every segment.
 */
package com.valvanex.android.ui.phone.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.GridLayout;

import com.valvanex.android.R;
import com.valvanex.android.utils.Utils;

public class HomeGridLayout extends GridLayout {

    private Path mPath;
    private Paint mPaint;
    private float mDp;
    private Context mContext;

    public HomeGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // A ViewGroup skips onDraw unless this is cleared, so without it no lines would appear.
        setWillNotDraw(false);

        mDp = Utils.getContext().getResources().getDisplayMetrics().density;

        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(Utils.getContext().getResources().getColor(R.color.home_menu_text_selected_phone));
        mPaint.setStrokeWidth(dpSize(1));
        mPaint.setStyle(Paint.Style.STROKE);


        mPaint.setPathEffect(new DashPathEffect(new float[]{dpSize(3), dpSize(3)}, 0));
    }

    private float dpSize(float size) {
        return mDp * size;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float p = dpSize(8);
        float x = dpSize(100);
        float y = dpSize(95);

        // Two horizontal lines (i = 1, 2), each drawn as three segments; at density 2 the segment
        // for i=1, j=0 runs from x=16 to x=184 at y=190 pixels.
        for (int i = 1; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPath.reset();
                mPath.moveTo(x * j + p, y * i);
                mPath.lineTo(x * (j + 1) - p, y * i);
                canvas.drawPath(mPath, mPaint);
            }
        }

        for (int i = 1; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mPath.reset();
                mPath.moveTo(x * i, y * j + p);
                mPath.lineTo(x * i, y * (j + 1) - p);
                canvas.drawPath(mPath, mPaint);
            }
        }
    }
}
