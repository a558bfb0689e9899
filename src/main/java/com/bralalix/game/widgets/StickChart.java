/*
 * Draws a bar chart with one bar per DayStock. Each bar's height is scaled against the largest
 * cjsl, and its color comes from the entry's sp and kp through ResourceUtils. A border and three
 * vertical grid lines sit behind the bars. updateChart stores the list and slot count and computes
 * the maximum amount. onMeasure derives the bar width and each bar's right edge from the view
 * width, and onDraw paints from those. Nothing is drawn while the list is null or empty.
 */
package com.bralalix.game.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bralalix.game.models.DayStock;
import com.bralalix.game.utils.MathUtils;
import com.bralalix.game.utils.PixelUtils;
import com.bralalix.game.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;

public class StickChart extends View {
    private final int BACKGROUND_LINE_COLOR = Color.parseColor("#6b7c8e");

    private ArrayList<Double> xCoordinateList = new ArrayList<>();

    private ArrayList<DayStock> dayStocks;

    /**
     * Gap between neighbouring bars in pixels: half a dp.
     */
    private int pointGap; // 两个柱子的间距
    /**
     * Number of bar slots across the width; if it exceeds the data count, the right part stays
     * empty.
     */
    private double stickSize; // 画柱状图时，柱状的个数

    private Double stickWidth; // 柱状图的宽度
    private double maxAmount; // 交易量最大值

    private Paint mBackGroundLinePaint; // 背景网格
    private Paint mStickLinePaint; // 柱状图

    private int mViewHeight;
    private int mViewWidth;

    public StickChart(Context context) {
        super(context);
        init(context, null);
    }

    public StickChart(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public StickChart(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    public void updateChart(ArrayList<DayStock> dayStocks, int stickSize) {
        this.stickSize = stickSize;
        this.dayStocks = dayStocks;
        // changeCoordinates reads the last sorted amount, so it is skipped for an empty list.
        if (!dayStocks.isEmpty()) {
            changeCoordinates();
        }
    }

    private void init(Context context, AttributeSet attributeSet) {
        pointGap = PixelUtils.dpToPx(getContext(), 0.5f);

        mBackGroundLinePaint = new Paint();
        mBackGroundLinePaint.setStyle(Paint.Style.STROKE);
        mBackGroundLinePaint.setColor(BACKGROUND_LINE_COLOR);

        mStickLinePaint = new Paint();
        mStickLinePaint.setStyle(Paint.Style.FILL);
        mStickLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 1));
    }

    // 计算交易量最大值
    private void changeCoordinates() {
        ArrayList<Double> amounts = new ArrayList<>(dayStocks.size());
        for (DayStock dayStock : dayStocks) {
            amounts.add(dayStock.cjsl);
        }
        Collections.sort(amounts);
        // Largest cjsl after an ascending sort; each bar's height is its amount divided by this.
        maxAmount = MathUtils.formatDouble(amounts.get(amounts.size() - 1));
    }

    private void refreshXCoordinateList() {
        xCoordinateList.clear();
        int stockSize = dayStocks.size();

        // stickSize is a double, so the width is fractional: a width of 400, 40 slots and a 1 px
        // gap give (400 - 39) / 40 = 9.025 px per bar.
        stickWidth = (mViewWidth - pointGap * (stickSize - 1)) / stickSize;

        // Stores each bar's right edge: slot i ends at i times (bar + gap) minus one gap, so the
        // first bar ends at 9.025 and the second at 19.05.
        for (int i = 1; i < stockSize + 1; i++) {
            xCoordinateList.add((stickWidth + pointGap) * i - pointGap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dayStocks == null || dayStocks.isEmpty()) {
            return;
        }

        drawBackgroundLines(canvas);
        drawBars(canvas);
    }

    private void drawBars(Canvas canvas) {

        int xCoordinateSize = xCoordinateList.size();
        // Loops over the coordinates built at the last measure, one per stock at that time.
        for (int i = 0; i < xCoordinateSize; i++) {
            DayStock dayMinuteStick = dayStocks.get(i);
            // The left edge is one bar width before the stored right edge.
            float left = (float) (xCoordinateList.get(i) - stickWidth );

            double currentAmount = MathUtils.formatDouble(dayMinuteStick.cjsl);
            // Height is the fraction of the largest amount. Half the maximum gives a top at
            // mid-height, and the largest bar fills the full height.
            double scale = currentAmount / maxAmount;
            float top = (float) ((1 - scale) * mViewHeight);
            float right = (float) (xCoordinateList.get(i) - 0);
            int color = ResourceUtils.getStickColor(dayMinuteStick.sp, dayMinuteStick.kp, getContext());
            mStickLinePaint.setColor(color);
            canvas.drawRect(new RectF(left, top, right, mViewHeight), mStickLinePaint);
        }
    }



    // 画背景的网格
    private void drawBackgroundLines(Canvas canvas) {
        // 画外围边框
        mBackGroundLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 1));
        canvas.drawLine(0, 0, 0, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(mViewWidth, 0, mViewWidth, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(0, 0, mViewWidth, 0, mBackGroundLinePaint);
        canvas.drawLine(0, mViewHeight, mViewWidth, mViewHeight, mBackGroundLinePaint);

        mBackGroundLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 0.5f));
        //画竖线
        float verticalLineX1 = mViewWidth / 4f;
        float verticalLineX2 = 2 * (mViewWidth / 4f);
        float verticalLineX3 = 3 * (mViewWidth / 4f);

        canvas.drawLine(verticalLineX1, 0, verticalLineX1, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(verticalLineX2, 0, verticalLineX2, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(verticalLineX3, 0, verticalLineX3, mViewHeight, mBackGroundLinePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewWidth = measureWidth(widthMeasureSpec);
        mViewHeight = measureHeight(heightMeasureSpec);
        // Coordinates depend on the measured width, so they are rebuilt on every measure when
        // there is data.
        if (dayStocks != null && !dayStocks.isEmpty()) {
            refreshXCoordinateList();
        }
        setMeasuredDimension(mViewWidth,mViewHeight);
    }



    private int measureWidth(int measureSpec) {
        int preferred = 0;
        return getMeasurement(measureSpec, preferred);
    }

    private int measureHeight(int measureSpec) {
        int preferred = 0;
        return getMeasurement(measureSpec, preferred);
    }

    /**
     * preferred is always 0, so wrap_content and UNSPECIFIED give 0; only an exact size from the
     * parent lets the bars show.
     */
    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                // 这个期望一个准确的值。这可能是因为父视图决定了一个视图的确切大小（例如，android：layout_width设置为"100dp"）。
                // views可以这样做,想要忽略自己的东西。
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                // 父viewgroup决定，这view只能得到一个最大值
                measurement = Math.min(preferred, specSize);
                break;
            default:
                measurement = preferred;
                break;
        }
        return measurement;
    }
}
