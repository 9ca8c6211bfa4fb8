/*
 * Builds a counter from three TextViews created in code, a reduce button, a number view and an
 * increase button, placed left to right in equal-width columns. A click moves number by one within
 * minNumber..maxNumber. refresh then sets which buttons are enabled, swaps their backgrounds,
 * rewrites the text and calls the NumChangedListener. setNumber clamps a value into range before
 * refreshing. Both buttons start disabled, so clicks do nothing until the first setNumber.
 */
package com.dalsavio.da.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsavio.app.R;

/**
 * 增加减少数字的控制条，不负责移除自身
 *
 */
public class IncreaseReduceWidget extends ViewGroup {
	
	private Context context;
	
	/* 布局参数 */
	private int textColor;
	/**
	 * Read as a plain integer rather than a dimension and applied in sp units, with a default of
	 * 13.
	 */
	private int textSize;
	/**
	 * When false, the number is formatted into the error_pause_indi string resource instead of
	 * being shown as digits.
	 */
	private boolean plainNumber;
	private int maxNumber;
	/**
	 * This initializer is replaced in the constructor, whose default is 1; number starts at 0,
	 * below that range, until setNumber.
	 */
	private int minNumber = 0;// 最小值
	
	/* 成员 */
	private TextView reduceButton;
	private TextView numberView;
	private TextView increaseButton;
	
	/* 状态 */
	private int number = 0;
	
	/* 回调 */
	private NumChangedListener numChangedListener;

	public interface NumChangedListener {
		public void onNumChanged(int num);
	}

	/**
	 * 构造器
	 * @param context
	 */
	public IncreaseReduceWidget(Context context) {
		this(context, null);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 */
	public IncreaseReduceWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 * @param style
	 */
	public IncreaseReduceWidget(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);

		this.context = context;
		// 校验子组件是否为空
		if (getChildCount() > 0) {
			throw new RuntimeException("Should not include any children!");
		}
		// 读取属性
		TypedArray ar = context.obtainStyledAttributes(attrs,
				R.styleable.IncreaseReduceWidget);
		textColor = ar.getColor(R.styleable.IncreaseReduceWidget_numberColor,
				0xFF000000);
		textSize = ar.getInteger(R.styleable.IncreaseReduceWidget_numberSize, 13);
		plainNumber = ar.getBoolean(R.styleable.IncreaseReduceWidget_plainNumber, true);
		maxNumber = ar.getInteger(R.styleable.IncreaseReduceWidget_maxNumber, 5);
		minNumber = ar.getInteger(R.styleable.IncreaseReduceWidget_minNumber, 1);
		ar.recycle();
		// 构造子组件
		buildChildren();
	}
	
	/**
	 * 构造子组件
	 */
	private void buildChildren() {
		// Shared by both buttons; its sizes are superseded in onMeasure, which gives every child
		// exact specs.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		// 减少按钮
		reduceButton = new TextView(context);
		reduceButton.setLayoutParams(lp);
		reduceButton.setBackgroundResource(R.drawable.reduce_btn_bg);
		reduceButton.setClickable(true);
		// Disabled views receive no clicks, so neither click listener runs before refresh enables
		// a button.
		reduceButton.setEnabled(false);
		reduceButton.setOnClickListener(new OnClickListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// At minNumber this button is already disabled; the guard still keeps number from
				// going below the bound.
				if(number > minNumber) {
					number--;
				}
				refresh();
			}
		});
		// The add order fixes the child indexes, 0 reduce, 1 number and 2 increase; onMeasure
		// treats index 1 as the number view.
		addView(reduceButton);
		// 数字视图
		numberView = new TextView(context);
		ViewGroup.LayoutParams nvlp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		numberView.setLayoutParams(nvlp);
		numberView.setBackgroundResource(R.drawable.middle_tv_bg);
		numberView.setGravity(Gravity.CENTER);
		numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		numberView.setTextColor(textColor);
		if(plainNumber) {
			numberView.setText(String.valueOf(number));
		} else {
			numberView.setText(context.getString(R.string.error_pause_indi, number));
		}
		addView(numberView);
		// 增加按钮
		increaseButton = new TextView(context);
		increaseButton.setLayoutParams(lp);
		increaseButton.setBackgroundResource(R.drawable.increase_btn_bg);
		increaseButton.setClickable(true);
		increaseButton.setEnabled(false);
		increaseButton.setOnClickListener(new OnClickListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				if(number < maxNumber) {
					number++;
				}
				refresh();
			}
		});
		addView(increaseButton);
	}
	
	/**
	 * 根据当前值设置视图效果
	 */
	public void refresh() {
		// At minNumber the reduce button is off and the increase button on, at maxNumber the
		// reverse, and between them both are on.
		if(number == minNumber) {// 到达最低值
			reduceButton.setEnabled(false);
			reduceButton.setBackgroundResource(R.drawable.reduce_disabled_bg);
			increaseButton.setEnabled(true);
			increaseButton.setBackgroundResource(R.drawable.increase_btn_bg);
		} else if(number == maxNumber) {// 达到最高值
			increaseButton.setEnabled(false);
			increaseButton.setBackgroundResource(R.drawable.increase_disabled_bg);
			reduceButton.setEnabled(true);
			reduceButton.setBackgroundResource(R.drawable.reduce_btn_bg);
		} else {// 其他情况
			reduceButton.setEnabled(true);
			reduceButton.setBackgroundResource(R.drawable.reduce_btn_bg);
			increaseButton.setEnabled(true);
			increaseButton.setBackgroundResource(R.drawable.increase_btn_bg);
		}
		// 创建数字文本
		if(plainNumber) {
			numberView.setText(String.valueOf(number));
		} else {
			numberView.setText(context.getString(R.string.error_pause_indi, number));
		}
		// 推送回调
		if(numChangedListener != null) {
			// Fires on every refresh, including a setNumber call that leaves the value unchanged.
			numChangedListener.onNumChanged(number);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cCount = getChildCount();
		int acuWidth = 0;
		for (int i = 0; i < cCount; i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			// Children go side by side from x 0: a 300 px width gives each child 100 px, placed at
			// 0, 100 and 200.
			child.layout(acuWidth + 0, 0, acuWidth + width + 0, height + 0);
			acuWidth += width;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		View child = getChildAt(1);
		// Read from the measureChildren pass above, where the number view wrapped its content,
		// before it is re-measured at full height; this natural height becomes the widget's own
		// height.
		int numberHeight = child.getMeasuredHeight();
		// Each child's width is widthSize divided by the child count, a third with the three built
		// children, and its height is the full heightSize: 300 by 60 gives three 100 by 60
		// children.
		child.measure(MeasureSpec.makeMeasureSpec(widthSize / getChildCount() ,
				MeasureSpec.EXACTLY), MeasureSpec
				.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
		
		int cCount = getChildCount();
		for(int i = 0; i < cCount; i++) {
			if(i != 1) {
				child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(widthSize / getChildCount() ,
						MeasureSpec.EXACTLY), MeasureSpec
						.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(widthMeasureSpec, numberHeight);
	}
	
	/**
	 * 设置当前值
	 * @param number 超出指定范围时取最近的边界值
	 */
	public  void setNumber(int number) {
		// Out-of-range input goes to the nearer bound: with range 1..5, 9 becomes 5 and -2 becomes
		// 1.
		if(number >= minNumber && number <= maxNumber) {
			this.number = number;
		} else {
			if(number < minNumber) {
				this.number = minNumber;
			} else {
				this.number = maxNumber;
			}
		}
		refresh();
	}
	
	/**
	 * 设置增减改变之后的回调
	 * @param listener
	 */
	public void setOnNumChangedListener(NumChangedListener listener) {
		// Replaces any earlier listener; passing null stops callbacks, since refresh checks for
		// null.
		this.numChangedListener = listener;
	}
}
