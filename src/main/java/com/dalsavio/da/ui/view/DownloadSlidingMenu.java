/*
 * Lays its children out in one horizontal row shifted by offset, which the touch and timer code
 * keep between -menuWidth and 0. dispatchTouchEvent turns a horizontal drag into offset changes
 * from the pointer's velocity, then snaps to the nearer end on release. startAutoSlide starts a
 * Timer whose SlideTask steps offset toward the other end off the UI thread and messages the
 * Handler, which requests a layout and stops the timer at either end. The overridden requestLayout
 * recomputes opened from offset and, for direction 0, reports the shown fraction to
 * SlideListeners. A bound menu that can still slide takes priority over dragging this one.
 */
package com.dalsavio.da.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.dalsavio.app.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadSlidingMenu extends ViewGroup {
	
	private Context context;
	private Timer animTimer;
	private SlideTask animTask;
	private DownloadSlidingMenu bindedMenu;
	/**
	 * Sets both the travel distance and the two rest positions; offset -menuWidth and 0 mean
	 * opposite states for directions 0 and 1.
	 */
	private final int menuWidth;
	private final int edgeSize = 30;
	/**
	 * Direction 0 starts at offset -menuWidth and counts as opened at 0; direction 1 starts at 0
	 * and counts as opened at -menuWidth.
	 */
	private int direction = 0;
	/**
	 * With a 5 ms period and a 1000 ms duration, a base step is menuWidth/200 px, so a 400 px menu
	 * moves 2 px per tick before acceleration.
	 */
	private final long autoPeriod = 5;
	private final long slideDuration = 1000;
	/**
	 * Step n is scaled by 1 + 0.2n; the Handler resets this to 0 when it stops the timer at an
	 * end.
	 */
	private int accelCount = 0;
	private boolean opened = false;
	private boolean dragging = false;
	private boolean canScroll = true;
	private boolean horizontalScroll = true;
	/**
	 * While true, ACTION_DOWN for direction 0 leaves canScroll unchanged instead of applying the
	 * edge rule.
	 */
	private boolean ignoreEdge = true;
	private float maxFlingVelocity;
	
	private int offset;
	private float xVelocity;
	private VelocityTracker velocityTracker;
	private int activePointerId;
	private float downX;
	private float downY;
	
	private ArrayList<SlideListener> listeners = new ArrayList<SlideListener>();
	
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper;
	 * SlideTask posts here, so layout runs on that thread and not on the Timer thread.
	 */
	private Handler handler = new Handler() {
		
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			requestLayout();
			if ((offset == 0 || offset == -menuWidth) && animTimer != null) {// 已经完全可见或隐藏，停止自动滑动
				animTimer.cancel();
				accelCount = 0;
			}
		}
	};

	public interface SlideListener {
		public void onSlide(float fraction);
	}
	
	/**
	 * 构造器
	 * @param context
	 */
	public DownloadSlidingMenu(Context context) {
		this(context, null);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 */
	public DownloadSlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 * @param style
	 */
	public DownloadSlidingMenu(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		this.context = context;
		// 读取属性
		TypedArray ar = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DownloadSlidingMenu, style, 0);
		menuWidth = ar.getDimensionPixelSize(R.styleable.DownloadSlidingMenu_menuWidth, 0);
		direction = ar.getInteger(R.styleable.DownloadSlidingMenu_slideDirection, 0);
		if(direction == 0) {// 向左侧滑动
			offset = -menuWidth;
		} else {// 向右侧滑动
			offset = 0;
		}
		ar.recycle();
		// 其他
		maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
	}
	
	// --- 滑动检测支持
	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}
	
	/**
	 * Called on ACTION_UP and ACTION_CANCEL; the next event obtains a fresh tracker through
	 * trackVelocity.
	 */
	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.clear();
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
	// --- 滑动检测支持END
	
	// --- 自动滑动任务 ---
	class SlideTask extends TimerTask {
		
		private Handler handler;
		private boolean slidingRight;
		
		/**
		 * 构造器
		 * 
		 * @param handler
		 *            用于推送重绘请求
		 * @param startXOffset
		 *            开始时的偏移
		 */
		public SlideTask(Handler handler, int startXOffset) {
			this.handler = handler;
			// Because the Timer is replaced here, startAutoSlide schedules on a new timer and an
			// earlier animation stops moving offset.
			if (animTimer != null) {
				animTimer.cancel();
			}
			animTimer = new Timer();
			// slidingRight is set only when starting from -menuWidth; in that case run moves offset
			// toward 0.
			if(startXOffset == -menuWidth) {
				slidingRight = true;
			}
		}
		
		/* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			if(slidingRight) {
				// offset is an int, so the cast truncates each step; menuWidth 200 with accelCount 5
				// adds 2 px. Only the clamped value is stored, so a layout on the main thread never
				// places the menu past either end.
				offset = Math.min(0, (int) (offset + menuWidth * (1 + 0.2 * accelCount++) * autoPeriod / slideDuration));
			} else {
				offset = Math.max(-menuWidth, (int) (offset - menuWidth * (1 + 0.2 * accelCount++) * autoPeriod / slideDuration));
			}
			// 推送重绘请求
			Message mess = handler.obtainMessage();
			mess.sendToTarget();
		}
	}
	// --- 自动滑动任务END ---
	
	public void startAutoSlide() {
		// Starts only from rest at an end, so a call mid-animation or mid-drag does nothing.
		if(offset == 0 || offset == -menuWidth) {// 仅在完全可见或隐藏时开始自动滑动
			if(animTask != null) {
				animTask.cancel();
			}
			animTask = new SlideTask(handler, offset);
			if(animTimer != null) {
				animTimer.schedule(animTask, 0L, autoPeriod);
			}
		}
	}
	
	/**
	 * 添加回调
	 * @param listener
	 */
	public void addListener(SlideListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * 是否可滑动
	 * @return
	 */
	public boolean canSlide() {
		// Reports whether this menu has moved away from its starting end: for direction 0 true
		// while offset is above -menuWidth, for direction 1 true while offset is below 0, and
		// false for other directions. Another menu reads this through bindedMenu to decide whether
		// to defer.
		if(direction == 0) {
			return !(offset <= -menuWidth);
		} else if (direction == 1) {
			return !(offset >= 0);
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = ev.getPointerId(0);
			// Remember where the motion event started
			downX = ev.getX();
			if(direction == 0) {// 向左侧滑出
				if(!ignoreEdge) {// 是否始终忽略边缘
					if (downX > edgeSize && !opened) {// 当滑动开始位置不是边缘并且菜单没有打开时
						canScroll = false;// 此滑动无法上拉出覆盖菜单
					} else {
						canScroll = true;
					}
				}
			} else if(direction == 1) {// 向右侧滑出
				// For direction 1, a menu that is not opened can be dragged only from within
				// edgeSize of the first child's right edge: a first child 480 px wide needs downX
				// of at least 450.
				if(downX < (getChildAt(0).getMeasuredWidth() - edgeSize) && (!opened)) {// 当滑动开始位置不在边侧，并且菜单没有打开时
					canScroll = false;// 此滑动无法滑动覆盖菜单
				} else {
					canScroll = true;
				}
			}
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			releaseVelocityTracker();
			// Snaps to the nearer end: with menuWidth 200, offset -120 goes to -200 and -80 goes
			// to 0; -100 is not below -100, so it goes to 0.
			if(offset < -menuWidth / 2) {// 如果超过一半
				offset = -menuWidth;
			} else {
				offset = 0;
			}
			// A tap with no drag on an opened menu, landing past menuWidth for direction 0 or
			// before it for direction 1, starts the auto slide away from the open end.
			if (opened && !dragging) {// 打开状态拖动之后不自动动
				if(direction == 0) {// 向左侧滑出
					if (ev.getX() > menuWidth) {
						startAutoSlide();
					}
				} else if(direction == 1) {// 向右侧滑出
					if (ev.getX() < menuWidth) {
						startAutoSlide();
					}
				}
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 滑动方向
			float xDelta = ev.getX() - downX;
			float yDelta = ev.getY() - downY;
			horizontalScroll = Math.abs(xDelta) > Math.abs(yDelta);
			// 滑动生效判断
			// TODO 底层页面是否应该在这里就要被调用？
			boolean canSlide = canScroll;
			if(direction == 0) {// 向左侧滑出
				if(canScroll && !horizontalScroll) {// 水平滑动才有效
					canSlide = false;
				}
			} else if(direction == 1) {// 向右侧滑出
				canSlide = canScroll && horizontalScroll;
			}
			if(canSlide) {
				// If a bound menu can still slide, this one ignores the move and leaves dragging
				// false.
				if(bindedMenu == null || !bindedMenu.canSlide()) {// 未绑定或者被绑定菜单不可滑动
					dragging = true;
					// 计算速度
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					xVelocity = velocityTracker.getXVelocity(activePointerId);
					// 直接设置offset
					offset += 2.0f * xVelocity / 100;
					if(offset <= -menuWidth) {
						offset = -menuWidth;
					}
					if(offset >= 0) {
						offset = 0;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			releaseVelocityTracker();
			break;
		}
		// 请求重绘
		requestLayout();
		return super.dispatchTouchEvent(ev);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(direction == 0) {// 向左侧滑出
			// For direction 0 at offset 0, a finger lift past menuWidth is intercepted so the
			// children do not get it; a lift inside the menu passes through.
			if (offset == 0 && ev.getAction() == MotionEvent.ACTION_UP) {// 在菜单完全显示后抬起手指
				if(ev.getX() > menuWidth) {
					return true;
				} else {
					return false;
				}
			}
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				// While the menu is partly shown, a move is intercepted only when a bound menu
				// exists and cannot slide.
				if(offset > -menuWidth) {// 菜单部分可见时，由绑定菜单状态决定是否拦截
					if(bindedMenu != null && !bindedMenu.canSlide()) {
						return true;
					} else {
						return false;
					}
				} else if(offset <= -menuWidth && xVelocity < 0) {// 在开始滑动未释放之前继续向左滑动
					return false;
				}
			}
		} else if(direction == 1) {// 向右侧滑出
			if(offset == -menuWidth && ev.getAction() == MotionEvent.ACTION_UP) {
				if(ev.getX() < menuWidth) {
					return true;
				} else {
					return false;
				}
				
			}
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if(offset > 0) {
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children sit side by side starting at offset: a 200 px first child with offset -200 is
		// placed at -200..0 and the second child starts at 0.
		int count = getChildCount();
		int left = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			child.layout(left + 0 + offset, 0, left + width + 0 + offset, height + 0);
			left += width;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 计算尺寸
		int ownWidth = MeasureSpec.getSize(widthMeasureSpec);
		int ownHeight = MeasureSpec.getSize(heightMeasureSpec);
		// 计算子组件尺寸
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// 设置尺寸
		setMeasuredDimension(ownWidth, ownHeight);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#requestLayout()
	 */
	@Override
	public void requestLayout() {
		// opened changes only at the two ends, so during a slide it keeps the value from the last
		// end reached.
		super.requestLayout();
		// 计算菜单Opened属性
		if(direction == 0) {// 向左侧滑出
			if(offset == 0) {
				opened = true;
			} 
			if(offset == -menuWidth) {
				opened = false;
			}
			// 调回回调
			if(listeners != null && listeners.size() > 0) {
				for(SlideListener listener : listeners) {
					if(listener != null) {
						// Fraction of the menu shown: with menuWidth 200, offset -200 gives 0, -50
						// gives 0.75 and 0 gives 1.
						listener.onSlide(((float)(menuWidth + offset)/ menuWidth));
					}
				}
			}
		} else if(direction == 1) {// 向右侧滑出
			if(offset == 0) {
				opened = false;
			} 
			if(offset == -menuWidth) {
				opened = true;
			}
		}
	}

	/**
	 * 设置绑定的menu
	 * @param bindedMenu the bindedMenu to set
	 */
	public void setBindedMenu(DownloadSlidingMenu bindedMenu) {
		this.bindedMenu = bindedMenu;
	}
	
	/**
	 * 设置菜单是否可滑动
	 * @param canScroll
	 */
	public void setCanSroll(boolean canScroll) {
		// The next ACTION_DOWN overwrites this for direction 1, and for direction 0 when
		// ignoreEdge is false.
		this.canScroll = canScroll;
	}
	
	/**
	 * 设置是否忽略触摸开始位置的边缘限制
	 * @param ignoreEdge
	 */
	public void setIgnoreEdge(boolean ignoreEdge) {
		this.ignoreEdge = ignoreEdge;
	}
}
