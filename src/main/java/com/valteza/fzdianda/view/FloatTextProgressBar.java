/*
 * Draws a thin horizontal bar with the percentage label sitting at the end of the filled part.
 * setProgress clamps the value and invalidates the view. onMeasure makes the view one text line
 * tall plus padding. onDraw splits the content width into the filled segment, the label and the
 * unfilled segment, in that order from left to right.
 */
package com.valteza.fzdianda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar (0 to 100) whose percentage text floats at the end of the filled part.
 */
public class FloatTextProgressBar extends View {
	private static final int COLOR_REACHED = 0xFF2BA245;
	private static final int COLOR_UNREACHED = 0xFFDDDDDD;
	/**
	 * The text and both bar segments share this one paint, and onDraw sets its colour before each
	 * draw, so the order of the setColor calls decides which part gets which colour.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mBarHeight;
	private int mProgress;

	public FloatTextProgressBar(Context context) {
		this(context, null);
	}

	public FloatTextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Text is 10 scaled pixels, so it follows the user's font scale, while the bar height at
		// the next step is 2 density-independent pixels.
		mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
		mBarHeight = 2 * density;
	}

	public void setProgress(int progress) {
		// Out-of-range values are clamped rather than rejected, e.g. 150 becomes 100 and -5
		// becomes 0.
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is one line of font spacing rounded up, plus vertical padding; resolveSize
		// keeps it unless the parent's spec forces a smaller or an exact size.
		int height = (int) Math.ceil(mPaint.getFontSpacing()) + getPaddingTop()
				+ getPaddingBottom();
		setMeasuredDimension(
				getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = mProgress + "%";
		float textWidth = mPaint.measureText(text);
		float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
		// The label's width is taken out of the track so the label ends flush with the right
		// padding at 100. For example, with left 0, right 200, a label 30 wide and progress 50, x
		// = 0 + 170 * 0.5 = 85, so the bar fills 0..85 and the label covers 85..115.
		float x = left + (right - left - textWidth) * mProgress / 100f;
		float cy = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
		mPaint.setColor(COLOR_REACHED);
		canvas.drawRect(left, cy - mBarHeight / 2, x, cy + mBarHeight / 2, mPaint);
		// ascent is negative and descent positive, so subtracting their half-sum from cy sets the
		// baseline so the glyphs are centred on the bar.
		canvas.drawText(text, x, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		mPaint.setColor(COLOR_UNREACHED);
		// The unfilled segment starts after the label, so the label interrupts the bar instead of
		// overlapping it.
		canvas.drawRect(x + textWidth, cy - mBarHeight / 2, right, cy + mBarHeight / 2,
				mPaint);
	}
}
