package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one lit at a time, moving while the animation runs.
 */
public class CustomProgressAnimView extends View {

	private static final int DOTS = 5;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mRunning = false;
	private int mStep = 0;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) return;
			mStep = (mStep + 1) % DOTS;
			invalidate();
			postDelayed(this, 200);
		}
	};

	public CustomProgressAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAnimation() {
		if (mRunning) return;
		mRunning = true;
		postDelayed(mTick, 200);
	}

	public void stopAnimation() {
		mRunning = false;
		removeCallbacks(mTick);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getHeight(), getWidth() / (2f * DOTS)) / 2f;
		for (int i = 0; i < DOTS; i++) {
			mPaint.setColor(i == mStep ? Color.rgb(46, 125, 50) : Color.LTGRAY);
			canvas.drawCircle(getWidth() * (2 * i + 1) / (2f * DOTS), getHeight() / 2f, r, mPaint);
		}
	}
}
