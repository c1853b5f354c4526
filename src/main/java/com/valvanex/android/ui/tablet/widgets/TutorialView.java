/*
 * Draws a base overlay for tutorial screens: the view is filled with half-transparent black, a
 * dashed white stroke paint and a bold white text paint are prepared, and a dismiss bitmap is
 * drawn near the bottom-right corner. The constructor picks the bitmap and its margins by tablet
 * or phone mode. The helpers convert dp to pixels, draw multi-line text aligned left or right, and
 * build L-shaped paths for pointer lines.
 */
package com.valvanex.android.ui.tablet.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import com.valvanex.android.R;
import com.valvanex.android.util.ScreenSizeHandler;
import com.valvanex.android.utils.Utils;

public class TutorialView extends View {

	protected Paint mPaint = null;
	protected Paint mTextPaint = null;
	protected Resources mResources = null;

	/**
	 * Screen density from the display metrics; dp multiplies by it.
	 */
	protected float density;
	protected Bitmap dismissBtn = null;
	/**
	 * Negative offsets from the right and bottom edges that include the bitmap's own size, so the
	 * bitmap ends a fixed margin inside the corner.
	 */
	protected float dismissX;
	protected float dismissY;

	protected void init() {
	}

	/**
	 * override this method if you want to draw your custom view
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: canvas width 1280, density 2, tablet margin 46 dp is 92 px and a bitmap 60 px
		// wide gives x = 1280 - 92 - 60 = 1128.
		canvas.drawBitmap(dismissBtn, canvas.getWidth() + dismissX,
				canvas.getHeight() + dismissY, mPaint);
	}

	public TutorialView(Context context) {
		super(context);
		mResources = context.getResources();
		density = mResources.getDisplayMetrics().density;

		mPaint = new Paint();
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dp(5));
		// Dashes and gaps are 5 dp each, starting at phase 0.
		mPaint.setPathEffect(new DashPathEffect(new float[] { dp(5), dp(5) }, 0));

		// Alpha 0x7f is about half opacity, so the screen behind stays visible.
		setBackgroundColor(Color.parseColor("#7f000000"));

		mTextPaint = new Paint();
		mTextPaint.setColor(0xFFFFFFFF);
		mTextPaint.setStyle(Paint.Style.FILL);
		// A null family name selects the default font family, here in bold.
		Typeface tf = Typeface.create((String) null, Typeface.BOLD);
		mTextPaint.setTypeface(tf);
		mTextPaint.setTextSize(Utils.getResources()
		                .getDimension(R.dimen.tutorial_font_size));
		
		// Tablet and phone use different dismiss images and margins: 46 dp and 50 dp on tablets,
		// 15 dp and 45 dp on phones.
		if (ScreenSizeHandler.isTabletMode()) {
		        dismissBtn = BitmapFactory.decodeResource(mResources,
	                        R.drawable.dismiss_btn);
	        dismissX = -dp(46) - dismissBtn.getWidth();
	        dismissY = -dp(50) - dismissBtn.getHeight();
		}
		else {
		        dismissBtn = BitmapFactory.decodeResource(mResources,
                            R.drawable.ap_dismiss_btn);
                dismissX = -dp(15) - dismissBtn.getWidth();
                dismissY = -dp(45) - dismissBtn.getHeight();
		}
	}

	/**
	 * Takes a dp value and returns pixels, rounded. For example, 5 at density
	 * 1.5 gives 8.
	 */
	public int dp(int dips) {
		return Math.round(density * dips);
	}

	public void drawText(String str, Canvas canvas, float x, float y, Paint paint) {
		// Each line from the newline split is drawn at y, then y moves down by one line height:
		// descent minus ascent, since ascent is negative. For example, ascent -20 and descent 5
		// give a step of 25 px.
		String[] strs = str.split("\n");
		for (String s : strs) {
		        canvas.drawText(s, x, y, paint);
		        y += -paint.ascent() + paint.descent();
		}
	}

	public void drawBackwardText(String str, Canvas canvas, float x, float y, Paint paint) {
		String[] strs = str.split("\n");
		for (String s : strs) {
		        // Here x is the right edge: each line's measured width is subtracted so every line
		        // ends at x.
		        canvas.drawText(s, x-paint.measureText(s), y, paint);
		        y += -paint.ascent() + paint.descent();
		}
	}

	protected Path getLinePath(Path src, float x1, float y1, float x2, float y2) {
		// The source path is copied and left untouched; the result adds a segment straight down or
		// up from (x1, y1) to (x1, y2), then across to (x2, y2).
		Path path = new Path(src);
		path.moveTo(x1, y1);
		path.lineTo(x1, y2);
		path.lineTo(x2, y2);
		return path;
	}
	
}
