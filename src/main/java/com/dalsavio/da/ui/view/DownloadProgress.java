/*
 * Draws a horizontal bar split into equal-width slots, one per DownloadPart in the stored list.
 * Each slot gets a background rectangle, then a progress rectangle that starts at the slot's left
 * edge and is sized by that part's downloaded fraction. A null or empty list draws one full-width
 * background slot with a zero-width progress. setPartProgressList stores the list and posts an
 * invalidate, so onDraw repaints from it.
 */
package com.dalsavio.da.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalsavio.app.R;
import com.dalsavio.da.data.download.DownloadPart;

import java.util.ArrayList;

public class DownloadProgress extends View {
	
	private int backgroundColor;
	private int progressColor;
	
	/**
	 * Held by reference as passed in; a part's index in this list picks its slot.
	 */
	private ArrayList<DownloadPart> partProgressList;
	
	/**
	 * 构造器
	 * @param context
	 */
	public DownloadProgress(Context context) {
		this(context, null);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 */
	public DownloadProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 * @param style
	 */
	public DownloadProgress(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		// 读取属性
		TypedArray ar = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DownloadProgress, style, 0);
		backgroundColor = ar.getColor(R.styleable.DownloadProgress_barBackgroundColor, 0xffff0000);
		progressColor = ar.getColor(R.styleable.DownloadProgress_progressColor, 0xff00ff00);
		ar.recycle();
		
	}
	
	/**
	 * 绘制进度
	 * @param canvas
	 */
	private void drawParts(Canvas canvas) {
		// A null or empty list still draws a single full-width background, so the bar shows an
		// empty track instead of nothing.
		if(partProgressList == null || partProgressList.size() == 0) {
			drawPartBackground(canvas, 1, 0);// 背景
			drawPartProgress(canvas, 1, 0, 0);// 进度
		} else {
			float percent;
			int partCount = partProgressList.size();
			for(int i = 0; i < partCount ; i++) {
				drawPartBackground(canvas, partCount, i);// 背景
				// 绘制进度
				DownloadPart part = partProgressList.get(i);
				// The cast to float comes before the division, so 512 of 1024 bytes gives 0.5
				// rather than the integer result 0.
				percent = (float)part.getDownloadedSize() / part.getTotalSize();
				drawPartProgress(canvas, partCount, i, percent);
			}
		}
	}
	
	/**
	 * 绘制指定part的背景
	 * @param canvas
	 * @param partCount
	 */
	private void drawPartBackground(Canvas canvas, int partCount, int partId) {
		// 保存画布
		int count = canvas.save();
		// 创建画笔
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);// 设置颜色
		// 计算矩形参数
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		// The slot width is integer-divided first: width 100 with 3 parts gives slots of 33, so
		// part 1 spans 33 to 66 and part 2 spans 66 to 99.
		int left = (measuredWidth / partCount) * partId;
		int top = 0;
		int right = ((measuredWidth / partCount) * (partId + 1));
		int bottom = measuredHeight;
		// 绘制
		canvas.drawRect(left, top, right, bottom, paint);
		// 恢复画布
		canvas.restoreToCount(count);
	}
	
	private void drawPartProgress(Canvas canvas, int partCount, int partId, float percent) {
		// 保存画布
		int count = canvas.save();
		// 创建画笔
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(progressColor);// 设置颜色
		// 计算矩形参数
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		int left = (measuredWidth / partCount) * partId;
		int top = 0;
		// The fill grows from the slot's left edge: width 100, 2 parts and part 1 at 0.25 give
		// left 50 and right (int)(50 * 0.25 + 50) = 62.
		int right = (int) (((measuredWidth / partCount) * percent) + left);
		int bottom = measuredHeight;
		// 绘制
		canvas.drawRect(left, top, right, bottom, paint);
		// 恢复画布
		canvas.restoreToCount(count);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 绘制进度
		drawParts(canvas);
	}
	
	/**
	 * 设置下载进度记录
	 * @param partProgressList
	 */
	public void setPartProgressList(ArrayList<DownloadPart> partProgressList) {
		// postInvalidate can be called off the UI thread; the list is read later, in onDraw.
		this.partProgressList = partProgressList;
		// 重绘
		postInvalidate();
	}
}
