/*
 * Draws a progress value as a filled pie wedge over a white background. The value is quantized
 * into 45 steps spread over 270 degrees, starting at 136 degrees. onLayout prepares the bounds and
 * paint that onDraw needs. setProgress only stores the value; the change appears on the next
 * redraw.
 */
package com.dalverio.afm.United.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalverio.alcofindUnited.R;

public class ProgressGageView extends View {

	private final int TOTAL_ANGLE = 270;
	/**
	 * Each step covers 270 / 45 = 6 degrees, an exact integer division.
	 */
	private final int TOTAL_PROGRESS_COUNT = 45;
	
	/**
	 * The default of 100 draws the full 270-degree sweep.
	 */
	private int mProgress = 100;
	private int mGageColor;
	private RectF mRectF;
	private Paint mPaint;
	
	public ProgressGageView(Context context) {
		super(context);
		mGageColor = context.getResources().getColor(R.color.main_color_light_blue);
	}	
	
	public ProgressGageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGageColor = context.getResources().getColor(R.color.main_color_light_blue);
	}	
	
	public ProgressGageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGageColor = context.getResources().getColor(R.color.main_color_light_blue);
	}

	public void setProgress(int percent) {
		// No clamping: 150 gives 67 steps, a 402-degree sweep.
		mProgress = percent;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// onDraw uses mPaint and mRectF, so it relies on a layout pass having run first.
		mPaint = new Paint();
		// The arc is drawn in the view's own coordinates, wherever the parent places it.
		mRectF = new RectF(0, 0, right - left, bottom - top);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		mPaint.setColor(mGageColor);
		// Integer arithmetic happens before floor, e.g. 50 → 50 * 45 = 2250 → 2250 / 100 = 22
		// steps → 22 * 6 = 132 degrees.
		int count = (int)Math.floor(mProgress * TOTAL_PROGRESS_COUNT / 100);

		float angel = count * (float)(TOTAL_ANGLE / TOTAL_PROGRESS_COUNT);
		
		// Angles are measured clockwise from the 3 o'clock position; useCenter true fills the
		// wedge back to the centre.
		canvas.drawArc(mRectF, 136, angel, true, mPaint);
	}
	
}
