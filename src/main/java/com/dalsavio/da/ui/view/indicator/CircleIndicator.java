/*
 * Draws page dots from two numbers: the page count, read once in setViewPager, and the current
 * index, kept in step through onPageSelected, each change triggering a redraw.
 */
package com.dalsavio.da.ui.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per pager page, centred in the view; the dot of the current page is opaque.
 */
public class CircleIndicator extends View implements ViewPager.OnPageChangeListener {
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int count;
	private int current;
	
	public CircleIndicator(Context context) {
		super(context);
	}
	
	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setViewPager(ViewPager viewPager) {
		count = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		current = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(this);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The radius is a quarter of the height, so the dots are half as tall as the view, and the
		// centre spacing is twice their diameter.
		float radius = getHeight() / 4f;
		float gap = radius * 4;
		// The first dot's centre, chosen so the row is centred: height 20 and width 100 with 3
		// pages give radius 5, gap 20, x 30, and dots at 30, 50 and 70.
		float x = (getWidth() - (count - 1) * gap) / 2;
		for(int i = 0; i < count; i++) {
			paint.setColor(i == current ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(x + i * gap, getHeight() / 2f, radius, paint);
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		current = position;
		invalidate();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
