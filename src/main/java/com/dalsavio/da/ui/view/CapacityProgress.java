/*
 * Draws a horizontal storage bar with two legends below it: the used part is filled from the left
 * in the progress colour, the rest is in the background colour, and each legend is a square plus a
 * size text in M or G units. setCapacity stores the used and available bytes, derives the used
 * ratio and restarts an animation. A TimerTask on a background Timer raises a value by a fixed
 * step every 10 ms and posts it to a Handler, which stores it as animatedRatio, redraws, and stops
 * the timer once the value equals the target. onDraw paints only from animatedRatio, so the fill
 * grows over about a second instead of jumping.
 */
package com.dalsavio.da.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dalsavio.app.R;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class CapacityProgress extends View {
    /**
     * Timer period in milliseconds; RefreshTask also uses it in its step size, so it sets how long
     * the fill animation takes.
     */
    private final long refreshPeriod = 10L;
    private Timer refreshTimer;
    private Context context;

    /** Bar颜色 */
    private int backgroundColor;
    private int progressColor;

    /** 若百分比大于zero，则进度从left开始向右填充，否则进度条是完全的背景色 */
    private float usedRatio;
    private float animatedRatio;  // 动画百分比

    /** 填充柱高度 */
    private float barHeight;

    /** 填充柱和 legend border 之间的间距 */
    private float topPadding;

    /** Legends描述长方形大小 */
    private float legendSize;

    /** Legends描述长方形和文字描述之间的间距 */
    private float legendGap;

    /** Legend描述文字颜色 */
    private int textColor;

    /** Legend描述文字大小 */
    private float textSize;

    /** Legend描述基线在Y轴高度偏移 */
    private float textOffsetY;

    /** Available legend在X轴启始位置 */
    private float availableLegendX;

    /**
     * Byte counts set by setCapacity; totalCapacity chooses the unit of the available legend.
     */
    private long usedCapacity;
    private long availableCapacity;
    private long totalCapacity;

    private RefreshTask refreshTask;

    /**
     * Bound to the thread that constructs the view, so invalidate runs there even though the
     * values come from the Timer thread; the exact equality test works because RefreshTask clamps
     * its last value to usedRatio itself.
     */
    private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            animatedRatio = (Float)msg.obj;

            invalidate();

            if (animatedRatio == usedRatio){
                if (refreshTimer != null){
                    refreshTimer.cancel();
                }
            }
        }
    };

    public CapacityProgress(Context context) {
        this(context, null);
    }

    public CapacityProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Dimensions default to 0, so a layout that sets no barHeight draws no bar, and a legend
     * without legendSize shows no square.
     */
    public CapacityProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // The indices below must match the attribute order in
        // R.styleable.CapacityProgress.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CapacityProgress, defStyle, 0);

        // Bar 和 Legend background 颜色
        backgroundColor = typedArray.getColor(R.styleable.CapacityProgress_barBackgroundColor, Color.RED);

        // Progress 进度颜色
        progressColor = typedArray.getColor(R.styleable.CapacityProgress_progressColor, Color.GREEN);

        // Progress 进度百分比
        usedRatio = typedArray.getFloat(R.styleable.CapacityProgress_usedRatio, 0);

        // Bar height
        barHeight = typedArray.getDimensionPixelOffset(R.styleable.CapacityProgress_barHeight, 0);

        // Bar 和 Legend 间距
        topPadding = typedArray.getDimensionPixelOffset(R.styleable.CapacityProgress_legendTopPadding, 0);

        // Legend 描述块大小
        legendSize = typedArray.getDimensionPixelOffset(R.styleable.CapacityProgress_legendSize, 0);

        // Legend 描述块和文字间距
        legendGap = typedArray.getDimensionPixelOffset(R.styleable.CapacityProgress_legendGap, 0);

        // Legend 描述文字偏移
        textOffsetY = typedArray.getDimensionPixelOffset(R.styleable.CapacityProgress_legendTextOffsetY, 0);

        // Available legend X
        availableLegendX = typedArray.getDimensionPixelOffset(R.styleable.CapacityProgress_availableLegendX, 0);

        // Legend 描述文字颜色
        textColor = typedArray.getColor(R.styleable.CapacityProgress_legendTextColor, Color.BLUE);

        // Legend 描述文字大小
        textSize = typedArray.getDimensionPixelOffset(R.styleable.CapacityProgress_legendTextSize, 0);

        typedArray.recycle();

        // Constructing RefreshTask is what creates refreshTimer, so this must come before the
        // schedule call, which would otherwise find no timer.
        refreshTask = new RefreshTask(updateHandler);
        refreshTimer.schedule(refreshTask, 0, refreshPeriod);
    }

    /**
     * 刷新状态
     */
    private void restartRefresh(){
        // The old task is cancelled first; the new task's constructor then cancels the old timer
        // and creates a fresh one, and the new task is scheduled on it from progress 0.
        if (refreshTask != null){
            refreshTask.cancel();
        }
        refreshTask = new RefreshTask(updateHandler);

        if (refreshTimer != null){
            refreshTimer.schedule(refreshTask, 0, refreshPeriod);
        }

        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    /**
     * 绘制背景色
     * @param canvas
     */
    private void drawBackground(Canvas canvas){
        int layerId = canvas.save();
        Paint painter = new Paint();
        painter.setAntiAlias(true);
        painter.setColor(backgroundColor);
        canvas.drawRect(0, 0, getMeasuredWidth(), barHeight, painter);
        canvas.restoreToCount(layerId);
    }

    /**
     * 绘制动画进度
     * @param canvas
     */
    private void drawProgress(Canvas canvas){
        int layerId = canvas.save();

        Paint painter = new Paint();
        painter.setAntiAlias(true);
        painter.setColor(progressColor);

        // The fill width scales with the animated ratio, e.g. a 400 px wide view at 0.75 gets a
        // 300 px fill.
        canvas.drawRect(0, 0, getMeasuredWidth() * animatedRatio, barHeight, painter);
        canvas.restoreToCount(layerId);
    }

    /**
     * Background first, so the progress rectangle paints over it.
     */
    private void drawBar(Canvas canvas){
        drawBackground(canvas);
        drawProgress(canvas);
    }

    private void drawLegends(Canvas canvas){
        drawUsedLegend(canvas);
        drawAvailableLegend(canvas);
    }

    private void drawUsedLegend(Canvas canvas){
        canvas.save();
        // Moves below the bar by barHeight plus topPadding, and the legend square is drawn at that
        // origin.
        canvas.translate(0, barHeight + topPadding);
        Paint painter = new Paint();
        painter.setAntiAlias(true);

        painter.setColor(progressColor);
        canvas.drawRect(0, 0, legendSize, legendSize, painter);

        // This translate adds to the first, putting the text legendGap to the right of the square
        // and textOffsetY down, which drawText uses as the baseline.
        canvas.translate(legendSize + legendGap, textOffsetY);
        painter.setColor(textColor);
        painter.setTextSize(textSize);
        canvas.drawText(getUsedCapacityString(), 0, 0, painter);

        // Restores the single save above, undoing both translations before the available legend is
        // drawn.
        canvas.restore();
    }

    private void drawAvailableLegend(Canvas canvas){
        int layerId = canvas.save();

        // Same layout as the used legend, but shifted right by availableLegendX and drawn in the
        // background colour.
        canvas.translate(availableLegendX, barHeight + topPadding);
        Paint painter = new Paint();
        painter.setAntiAlias(true);

        painter.setColor(backgroundColor);
        canvas.drawRect(0, 0, legendSize, legendSize, painter);

        canvas.translate(legendSize + legendGap, textOffsetY);
        painter.setColor(textColor);
        painter.setTextSize(textSize);
        canvas.drawText(getAvailableCapacityString(), 0, 0, painter);

        canvas.restoreToCount(layerId);
    }

    private String getAvailableCapacityString(){
        DecimalFormat df = new DecimalFormat("0.00");
        // The unit follows total capacity, not the available amount: e.g. 2 GB total with 524288
        // bytes available shows 0.00 in the G unit, since 524288 / 1073741824 rounds down.
        if (totalCapacity < 1048576L){
            return context.getString(R.string.available_tip) +
                    df.format(availableCapacity / 1048576.0f) + context.getString(R.string.m_unit);
        } else {
            return context.getString(R.string.available_tip) +
                    df.format(availableCapacity / 1073741824.0f) + context.getString(R.string.g_unit);
        }
    }

    private String getUsedCapacityString(){
        DecimalFormat df = new DecimalFormat("0.00");
        // Here the unit follows the used amount itself: 524288 bytes shows 0.50 in the M unit, and
        // 3221225472 shows 3.00 in the G unit.
        if (usedCapacity < 1048576L){
            return context.getString(R.string.used_tip) +
                    df.format(usedCapacity / 1048576.0f) + context.getString(R.string.m_unit);
        } else {
            return context.getString(R.string.used_tip) +
                    df.format(usedCapacity / 1073741824.0f) + context.getString(R.string.g_unit);
        }
    }

    /**
     * 调用该函数，来设置进度和描述
     * @param used
     * @param available
     */
    public void setCapacity(long used, long available){
        // Each call restarts the animation from 0, even if the ratio has not changed.
        usedCapacity = used;
        availableCapacity = available;
        // Ratio of used to total, e.g. used 3 and available 1 give 0.75; no capacity gives 0.
        totalCapacity = usedCapacity + availableCapacity;
        usedRatio = totalCapacity > 0 ? (float)usedCapacity / totalCapacity : 0;
        restartRefresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bar first, then legends; both read the current animatedRatio and capacity fields.
        drawBar(canvas);
        drawLegends(canvas);
    }

    /**
     * Each construction cancels the view's current timer and installs a new Timer in refreshTimer,
     * so a new task always comes with a new timer.
     */
    class RefreshTask extends TimerTask
    {
        private float progress;
        private Handler handler;

        public RefreshTask(Handler handler){
            this.handler = handler;
            progress = 0.0f;
            if (refreshTimer != null){
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
        }

        @Override
        public void run() {
            // Clamps to the exact target so the handler's equality test can stop the timer; a
            // ratio of 0 stops on the first tick.
            if (progress >= usedRatio){
                progress = usedRatio;
            }

            Message msg = handler.obtainMessage();
            msg.obj = progress;
            msg.sendToTarget();

            // The step is usedRatio × 10 / 1000, a hundredth of the target per tick, e.g. 0.0075
            // for 0.75, so the target is reached after about 100 ticks, or about one second.
            progress += usedRatio * refreshPeriod / 1000;
        }
    }
}
