package com.dalsavio.da.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dalsavio.app.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 列表项视图，批量模式下向左滑动以显示右侧视图
 *
 */
public class LeftSlideItemView extends ViewGroup {
	
	/* 参数 */
	private final int menuWidth;// 菜单宽度
	/**
	 * 30 ms ticks over 300 ms give a base step of menuWidth / 10; menuWidth 150 moves 15 px, then
	 * 18, then 21.
	 */
	private final long animPeriod = 30;
	private final long animDuration = 300;
	private int accelCount = 0;
	private boolean batchMode = false;// 当前是否为批量模式
	private boolean previousBatchMode = false;// 之前是否为批量模式
	
	/* 状态 */
	private Timer animTimer;
	private OffsetTask animTask;
	private int offset;
	
	/**
	 * 构造器
	 * @param context
	 */
	public LeftSlideItemView(Context context) {
		this(context, null);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 */
	public LeftSlideItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 * @param style
	 */
	public LeftSlideItemView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		// 读取属性
		TypedArray ar = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.LeftSlideItemView, style, 0);
		menuWidth = ar.getDimensionPixelSize(R.styleable.LeftSlideItemView_menuWidth, 0);
		ar.recycle();
	}
	
	/**
	 * 自动滑动
	 *
	 */
	class OffsetTask extends TimerTask {
		
		private Handler handler;
		
		/**
		 * 构造器
		 * 
		 * @param handler
		 *            用于推送重绘请求
		 * @param startXOffset
		 *            开始时的偏移
		 */
		public OffsetTask(Handler handler, int startXOffset) {
			this.handler = handler;
			// A cancelled Timer cannot schedule again, so a new one replaces it.
			if (animTimer != null) {
				animTimer.cancel();
			}
			animTimer = new Timer();
		}
		
		/* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			// Batch mode moves toward -menuWidth to reveal child 1; leaving it moves back to 0. Only the
			// clamped value is stored, so a layout on the main thread never places the row past either end.
			if(batchMode) {
				offset = Math.max(-menuWidth, (int) (offset - menuWidth * (1 + 0.2 * accelCount++) * animPeriod / animDuration));
			} else {
				offset = Math.min(0, (int) (offset + menuWidth * (1 + 0.2 * accelCount++) * animPeriod / animDuration));
			}
			// 推送重绘请求
			Message mess = handler.obtainMessage();
			mess.sendToTarget();
		}
	}
	
	private Handler handler = new Handler() {
		
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			requestLayout();
			// Stopping the timer at either end ends the animation and resets the acceleration, so
			// the next slide starts slowly again.
			if (offset == 0 || offset == -menuWidth) {// 已经完全可见或隐藏，则无须自动滑动
				if(animTimer != null) {
					animTimer.cancel();
					accelCount = 0;
				}
			}
		}
	};
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View rowView = getChildAt(0);
		int w = rowView.getMeasuredWidth();
		int h = rowView.getMeasuredHeight();
		// Child 1 starts just past child 0's right edge and is centered vertically.
		rowView.layout(offset, 0, w + offset, 0 + h);
		l = w;
		View batchView = getChildAt(1);
		w = batchView.getMeasuredWidth();
		h = batchView.getMeasuredHeight();
		t = (getMeasuredHeight() - h) / 2;
		batchView.layout(l + offset, t, l + w + offset, t + h);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int ownWidth = MeasureSpec.getSize(widthMeasureSpec);
		// 子视图尺寸计算
		measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
		// Both children are measured with this view's specs; the height comes from child 0 only.
		measureChild(getChildAt(1), widthMeasureSpec, heightMeasureSpec);
		// 宽度设置，MUST
		setMeasuredDimension(ownWidth, getChildAt(0).getMeasuredHeight());
	}
	
	/**
	 * 设置批量模式
	 * @param mode
	 */
	public void setBatchMode(boolean mode) {
		previousBatchMode = this.batchMode;
		this.batchMode = mode;
		// Repeated calls with the same mode start no animation.
		if(this.batchMode != previousBatchMode) {// 如果与之前不相同，才需要移动delete视图
			animTask = new OffsetTask(handler, offset);
			if(animTimer != null) {
				animTimer.schedule(animTask, 0L, animPeriod);
			}
		}
	}
}
