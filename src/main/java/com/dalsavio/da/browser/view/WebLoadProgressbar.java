/*
 * A plain View that paints one filled rectangle whose width is the stored fraction of its own
 * width.
 */
package com.dalsavio.da.browser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The page load bar: fills the given fraction (0..1) of its width from the left.
 */
public class WebLoadProgressbar extends View {
	private float progress = 0;
	private Paint paint = new Paint();

	public WebLoadProgressbar(Context context) {
		this(context, null);
	}

	public WebLoadProgressbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WebLoadProgressbar(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		paint.setColor(0xFF2E7D32);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		// invalidate schedules onDraw, so each new value appears on the next frame.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// E.g. progress 0.25 on a 400 px wide view fills x from 0 to 100 over the full height.
		canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
	}
}
