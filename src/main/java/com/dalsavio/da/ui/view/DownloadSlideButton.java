package com.dalsavio.da.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.dalsavio.app.R;

/**
 * Draws an icon whose rotation follows the slide fraction reported by a DownloadSlidingMenu.
 */
public class DownloadSlideButton extends View implements DownloadSlidingMenu.SlideListener {
	
	private int iconWidth;
	private int iconHeight;
	
	private Bitmap icon;
	
	private int bitmapWidth;
	private int bitmapHeight;
	
	private float rotation = 0;
	
	/**
	 * 构造器
	 * @param context
	 */
	public DownloadSlideButton(Context context) {
		this(context, null);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 */
	public DownloadSlideButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 构造器
	 * @param context
	 * @param attrs
	 * @param style
	 */
	public DownloadSlideButton(Context context, AttributeSet attrs,
			int style) {
		super(context, attrs, style);
		// 读取属性
		TypedArray ar = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.DownloadSlideButton, style, 0);
		// Target icon size in pixels; 0 when the attribute is absent.
		iconWidth = ar.getDimensionPixelSize(R.styleable.DownloadSlideButton_iconWidth, 0);
		iconHeight = ar.getDimensionPixelSize(R.styleable.DownloadSlideButton_iconHeight, 0);
		ar.recycle();
	}

	/**
	 * 绘制图标
	 * @param canvas
	 * @param icon
	 */
	private void drawIcon(Canvas canvas, Bitmap icon) {
		// 设置图片平滑
		PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
				Paint.FILTER_BITMAP_FLAG);
		// 保存画布
		canvas.save();
		// The draw filter and the translation are both undone by restore; the translation centers
		// an iconWidth by iconHeight box in the view.
		canvas.setDrawFilter(drawFilter);
		// 设置绘制位置
		canvas.translate((getMeasuredWidth() - iconWidth) / 2,
				(getMeasuredHeight() - iconHeight) / 2);
		// 获取位图数据
		if (icon == null) {// 使用默认数据
			// The decoded bitmap goes only into the parameter, not the field; bitmapWidth and
			// bitmapHeight are set only here, and the scale below divides by them.
			icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.slide_btn_src);
			bitmapHeight = icon.getHeight();
			bitmapWidth = icon.getWidth();
		}
		// 设置Martix
		Matrix matrix = new Matrix();
		// Rotation about the bitmap's own center comes before the scale, because each post call
		// applies after the one before it.
		matrix.postRotate(rotation, bitmapWidth / 2, bitmapHeight / 2);
		matrix.postScale((float) iconWidth / bitmapWidth, (float) iconHeight / bitmapHeight);
		// Paint
		Paint paint = new Paint();
		paint.setAntiAlias(true);// 开启抗锯齿
		paint.setFilterBitmap(true);// 开启图像过滤
		canvas.drawBitmap(icon, matrix, paint);// 绘制
		canvas.restore();
	}
	/* (non-Javadoc)
	 * @see com.dalsavio.da.ui.view.DownloadSlidingMenu.SlideListener#onSlide(float)
	 */
	@Override
	public void onSlide(float fraction) {
		// A fraction of 0.5 gives -45 degrees and 1 gives -90.
		rotation = -90 * fraction;
		postInvalidate();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// 绘制图标
		drawIcon(canvas, icon);
	}
}
