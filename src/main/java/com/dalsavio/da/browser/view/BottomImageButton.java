/*
 * A RelativeLayout that stacks three children in one square slot at the top center: a hidden
 * ProgressBar, the icon and a hidden count label. Callers change the icon and enabled state with
 * setState, show a number with setCount, and toggle the ProgressBar with showLoading and
 * hideLoading, which also keep the flag read by isLoading.
 */
package com.dalsavio.da.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A toolbar button of the browser: an icon, a number badge over it (tab count) and a loading ring
 * (refresh turning into stop). Its children take no clicks, so the button itself gets them.
 */
public class BottomImageButton extends RelativeLayout {
	private ImageView iconView;
	private TextView countView;
	private ProgressBar loadingView;
	private boolean loading = false;

	public BottomImageButton(Context context) {
		this(context, null);
	}

	public BottomImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomImageButton(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		setClickable(true);
		// 28 dp converted to pixels; at density 2.0 the slot is 56 px wide and high, with a top
		// margin of 56 / 8 = 7 px.
		int size = (int) (28 * getResources().getDisplayMetrics().density);
		LayoutParams params = new LayoutParams(size, size);
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(ALIGN_PARENT_TOP);
		params.topMargin = size / 8;
		loadingView = new ProgressBar(context);
		loadingView.setVisibility(View.GONE);
		// Each child gets its own copy of the template params. Children added later are drawn on
		// top, so the count label covers the icon, which covers the ProgressBar.
		addView(loadingView, new LayoutParams(params));
		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(iconView, new LayoutParams(params));
		countView = new TextView(context);
		countView.setGravity(Gravity.CENTER);
		countView.setTextColor(0xFFFFFFFF);
		countView.setVisibility(View.GONE);
		addView(countView, new LayoutParams(params));
	}

	public void setImageSrc(int res) {
		iconView.setImageResource(res);
	}

	public void setState(boolean enabled, int res) {
		setEnabled(enabled);
		iconView.setEnabled(enabled);
		// A disabled button shows its icon at 40% opacity.
		iconView.setAlpha(enabled ? 1.0F : 0.4F);
		setImageSrc(res);
	}

	public void setCount(int count) {
		countView.setText(String.valueOf(count));
		// Once shown, the label stays visible: no method here hides it again, and a count of 0 is
		// shown as 0.
		countView.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		loading = true;
		loadingView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loading = false;
		loadingView.setVisibility(View.GONE);
	}

	public boolean isLoading() {
		return loading;
	}
}
