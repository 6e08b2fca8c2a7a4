package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that keeps a set width:height ratio inside the space its parent offers.
 */
public class AutoFitSurfaceView extends SurfaceView {

	private int mRatioWidth = 0;
	private int mRatioHeight = 0;

	public AutoFitSurfaceView(Context context) {
		this(context, null);
	}

	public AutoFitSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only the proportion counts, so (3, 4) and (3024, 4032) give the same shape. A zero in
	 * either value turns the ratio off and the view takes the size it is offered.
	 */
	public void setAspectRatio(int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}
		mRatioWidth = width;
		mRatioHeight = height;
		requestLayout();
	}

	/**
	 * The ratio is fitted inside the offered size. For example, 1080x1920 offered with a 3:4
	 * ratio gives 1080x1440.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mRatioWidth == 0 || mRatioHeight == 0) {
			setMeasuredDimension(width, height);
		} else if (width < (long) height * mRatioWidth / mRatioHeight) {
			setMeasuredDimension(width, (int) ((long) width * mRatioHeight / mRatioWidth));
		} else {
			setMeasuredDimension((int) ((long) height * mRatioWidth / mRatioHeight), height);
		}
	}
}
