/*
 * Draws a candlestick chart with three overlaid line series on a dashed grid, plus labels for the
 * highest and lowest prices. updateChart stores the data and the slot count and computes the
 * vertical range. onMeasure then derives stick x positions and line dot positions from the
 * measured size. onDraw paints the grid, candle bodies with wicks, lines and labels, in that
 * order. Prices map to rows 0.01 apart: a price's step count above rkMinPrice is subtracted from
 * points and multiplied by heightGap to give its y, so rkMaxPrice sits at y 0. Drawing needs an
 * onMeasure after updateChart, since xCoordinateList and drawDotLists are only filled there.
 */
package com.bralalix.game.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bralalix.game.R;
import com.bralalix.game.models.DayStock;
import com.bralalix.game.utils.MathUtils;
import com.bralalix.game.utils.PixelUtils;
import com.bralalix.game.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;

public class CandleStickChart extends View {

    private static final int DEFAULT_TEXT_SIZE_IN_DP = 12;

    private ArrayList<DayStock> dayStocks;

    private Paint mBackGroundLinePaint;
    private Paint mStickLinePaint;
    private Path mPath;

    private int mViewWidth;
    private int mViewHeight;

    /**
     * Right edge x of each stick, one entry per day in dayStocks, rebuilt in onMeasure.
     */
    private ArrayList<Double> xCoordinateList = new ArrayList<Double>();

    private Double stickWidth;
    private int pointGap;

    /**
     * Number of stick slots across the width; it can exceed dayStocks.size(), which leaves empty
     * space on the right.
     */
    private double stickSize;

    private Double rkMaxPrice;
    private Double rkMinPrice;

    /**
     * Holds the ma5, ma10 and ma20 values in that order; index k here matches index k in
     * drawDotLists.
     */
    private ArrayList<ArrayList<Double>> dataLists;
    private ArrayList<ArrayList<Dot>> drawDotLists = new ArrayList<ArrayList<Dot>>();
    private int[] colorArray = {R.color.white, R.color.yellow, R.color.purple};

    /**
     * Count of 0.01 steps between rkMinPrice and rkMaxPrice; heightGap is the pixel height of one
     * step.
     */
    private int points;
    private float heightGap;

    private int mTextSize;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int BACKGROUND_LINE_COLOR = Color.parseColor("#6b7c8e");
    private final int DASH_LINE_COLOR       = Color.parseColor("#8eaa80");

    public CandleStickChart(Context context) {
        super(context);
        init(context, null);
    }

    public CandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CandleStickChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * With an empty list, the earlier range and dot data stay in place, and onDraw and onMeasure
     * skip all work.
     */
    public void updateChart(ArrayList<DayStock> dayStocks, int stickSize) {
        this.dayStocks = dayStocks;
        this.stickSize = stickSize;
        if (!dayStocks.isEmpty()) {
            changeCoordinates();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dayStocks == null || dayStocks.isEmpty()) {
            return;
        }

        drawBackgroundLines(canvas);
        drawBars(canvas);
        drawLines(canvas);
        drawMaxMinPrice(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewWidth = measureWidth(widthMeasureSpec);
        mViewHeight = measureHeight(heightMeasureSpec);
        // Positions are rebuilt on every measure pass because stick width and heightGap depend on
        // the view size.
        if (dayStocks != null && !dayStocks.isEmpty()) {
            refreshXCoordinateList();
            refreshDrawDotList();
        }
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    private void init(Context context, AttributeSet attr) {
        pointGap = PixelUtils.dpToPx(getContext(), 1);

        mPath = new Path();

        mBackGroundLinePaint = new Paint();
        mBackGroundLinePaint.setStyle(Paint.Style.STROKE);
        // Dash intervals of 10 on and 5 off apply to every background line, the border included.
        mBackGroundLinePaint.setPathEffect(new DashPathEffect(new float[]{10,5,10,5},1));

        mStickLinePaint = new Paint();
        mStickLinePaint.setStyle(Paint.Style.FILL);
        mStickLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 1f));

        mTextSize = PixelUtils.dpToPx(context, DEFAULT_TEXT_SIZE_IN_DP);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setAntiAlias(true);
    }

    private void changeCoordinates() {
        // Every zgcj, ma5, ma10 and ma20 value is pooled and sorted to find the maximum, and every
        // zdcj and ma value to find the minimum; none may be null, since sorting compares them.
        ArrayList<Double> highList = new ArrayList<Double>(dayStocks.size());
        ArrayList<Double> ma5List = new ArrayList<Double>(dayStocks.size());
        ArrayList<Double> ma10List = new ArrayList<Double>(dayStocks.size());
        ArrayList<Double> ma20List = new ArrayList<Double>(dayStocks.size());
        ArrayList<Double> lowList = new ArrayList<Double>(dayStocks.size());

        for (DayStock dayStock : dayStocks) {
            highList.add(dayStock.zgcj);
            lowList.add(dayStock.zdcj);
            ma5List.add(dayStock.ma5);
            ma10List.add(dayStock.ma10);
            ma20List.add(dayStock.ma20);
        }

        highList.addAll(ma5List);
        highList.addAll(ma10List);
        highList.addAll(ma20List);
        Collections.sort(highList);
        rkMaxPrice = highList.get(highList.size() - 1);

        lowList.addAll(ma5List);
        lowList.addAll(ma10List);
        lowList.addAll(ma20List);
        Collections.sort(lowList);
        rkMinPrice = lowList.get(0);

        dataLists = new ArrayList<ArrayList<Double>>();
        dataLists.add(ma5List);
        dataLists.add(ma10List);
        dataLists.add(ma20List);

        // mViewHeight may still be 0 before the first measure, so refreshDrawDotList recomputes
        // both values. For example, a range of 2.00 gives points 200, and a 398 px tall view gives
        // heightGap 398 / 199 = 2.
        Double diff = rkMaxPrice - rkMinPrice;
        points = (int)(MathUtils.formatDouble(diff) / 0.01);
        heightGap = (float) mViewHeight / (float) (points - 1);
    }

    private void refreshXCoordinateList() {
        xCoordinateList.clear();
        int stockSize = dayStocks.size();
        // Example: width 300, pointGap 2 and stickSize 10 give stickWidth (300 - 18) / 10 = 28.2;
        // the first entry is 30.2 - 2 = 28.2 and the tenth is 302 - 2 = 300, exactly the right
        // edge.
        stickWidth =( mViewWidth - pointGap * (stickSize - 1)) / stickSize;
        for (int i = 1; i < stockSize + 1; i++) {
            xCoordinateList.add((stickWidth + pointGap) * i - pointGap);
        }
    }

    private void refreshDrawDotList() {
        Double diff = rkMaxPrice - rkMinPrice;
        points = (int)(MathUtils.formatDouble(diff) / 0.01);
        heightGap = (float) mViewHeight / (float) (points - 1);

        drawDotLists.clear();
        if (dataLists == null || dataLists.isEmpty()) {
            return;
        }

        // The list was just cleared, so this always creates one empty dot list per series.
        if (drawDotLists.size() == 0) {
            int size = dataLists.size();
            for (int k = 0; k < size; k++) {
                ArrayList<Dot> dots = new ArrayList<Dot>();
                drawDotLists.add(dots);
            }
        }

        int size = dataLists.size();
        for (int k = 0; k < size; k++) {
            ArrayList<Double> currentLine = dataLists.get(k);
            int currentLineSize = currentLine.size();
            for (int i = 0; i < currentLineSize; i++) {
                // x is the stick's center: its right edge minus half the stick width.
                float x = (float) (xCoordinateList.get(i) - stickWidth / 2);
                Double data = currentLine.get(i);
                // With points 200 and heightGap 2, a value 0.50 above rkMinPrice gives endPoints
                // 50 and y = 150 * 2 = 300, while rkMaxPrice gives y = 0. The cast truncates
                // toward zero.
                int endPoints = (int)(MathUtils.formatDouble(data - rkMinPrice) / 0.01);
                float y = (points - endPoints) * heightGap;
                drawDotLists.get(k).add(new Dot(x, y, data, k));
            }
        }
    }

    private void drawBackgroundLines(Canvas canvas) {
        mBackGroundLinePaint.setColor(BACKGROUND_LINE_COLOR);
        mBackGroundLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 1f));

        canvas.drawLine(0, 0, 0, mViewHeight, mBackGroundLinePaint);
        // The border is 1dp wide; the inner lines below at each quarter are 0.5dp.
        canvas.drawLine(mViewWidth, 0, mViewWidth, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(0, 0, mViewWidth, 0, mBackGroundLinePaint);
        canvas.drawLine(0, mViewHeight, mViewWidth, mViewHeight, mBackGroundLinePaint);

        mBackGroundLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 0.5f));
        float verticalLineX1 = mViewWidth / 4.0f;
        float verticalLineX2 = 2 * (mViewWidth / 4.0f);
        float verticalLineX3 = 3 * (mViewWidth / 4.0f);
        canvas.drawLine(verticalLineX1, 0, verticalLineX1, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(verticalLineX2, 0, verticalLineX2, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(verticalLineX3, 0, verticalLineX3, mViewHeight, mBackGroundLinePaint);
        float horizontalLineY1 = mViewHeight / 4.0f;
        float horizontalLineY2 = 2 * (mViewHeight / 4.0f);
        float horizontalLineY3 = 3 * (mViewHeight / 4.0f);
        canvas.drawLine(0, horizontalLineY1, mViewWidth, horizontalLineY1, mBackGroundLinePaint);
        canvas.drawLine(0, horizontalLineY3, mViewWidth, horizontalLineY3, mBackGroundLinePaint);

        // The middle horizontal line goes through mPath in DASH_LINE_COLOR rather than with the
        // other grid lines.
        mBackGroundLinePaint.setColor(DASH_LINE_COLOR);
        mPath.moveTo(0, horizontalLineY2);
        mPath.lineTo(mViewWidth, horizontalLineY2);
        canvas.drawPath(mPath, mBackGroundLinePaint);
    }

    private void drawBars(Canvas canvas) {
        int size = dayStocks.size();
        for (int i = 0; i < size; i++) {
            float left;
            float right;
            float top;
            float bottom;

            DayStock dayStock = dayStocks.get(i);
            // Body color compares sp with kp through getStickColor.
            mStickLinePaint.setColor(ResourceUtils.getStickColor(dayStock.sp, dayStock.kp, getContext()));

            // The body spans from the stick's right edge back one stickWidth.
            left = (float) (xCoordinateList.get(i) - stickWidth);
            right = (float) (xCoordinateList.get(i) - 0);

            // The zgcj and zdcj step counts stay floats, not truncated, because they only set the
            // wick ends.
            float maxPoints = (float)(MathUtils.formatDouble(dayStock.zgcj - rkMinPrice) / 0.01);
            float minPoints = (float)(MathUtils.formatDouble(dayStock.zdcj - rkMinPrice) / 0.01);
            Double endPrice = dayStock.sp;
            int endPoints = (int)(MathUtils.formatDouble(endPrice - rkMinPrice) / 0.01);
            Double startPrice = dayStock.kp;
            int startPoints = (int)(MathUtils.formatDouble(startPrice - rkMinPrice) / 0.01);
            int compareValue = endPrice.compareTo(startPrice);

            // Whichever of sp and kp is higher sets top; equal values draw a single horizontal
            // line at that row.
            if (compareValue > 0) {
                top = (points - endPoints) * heightGap;
                bottom = (points - startPoints) * heightGap;
                canvas.drawRect(new RectF(left, top, right, bottom), mStickLinePaint);
            } else if (compareValue == 0) {
                top = (points - startPoints) * heightGap;
                bottom = (points - endPoints) * heightGap;
                canvas.drawLine(left, top, right, top, mStickLinePaint);
            } else {
                top = (points - startPoints) * heightGap;
                bottom = (points - endPoints) * heightGap;
                canvas.drawRect(new RectF(left, top, right, bottom), mStickLinePaint);
            }

            float top2;
            float bottom2;
            top2 = (points - maxPoints) * heightGap;
            bottom2 = (points - minPoints) * heightGap;
            float mid = (left + right) / 2;
            // Wicks run through the body's center, from its top edge up to the zgcj row and from
            // its bottom edge down to the zdcj row.
            canvas.drawLine(mid, top, mid, top2, mStickLinePaint);
            canvas.drawLine(mid, bottom, mid, bottom2, mStickLinePaint);
        }
    }

    private void drawLines(Canvas canvas) {
        Paint linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 1f));
        int size = drawDotLists.size();
        for (int k = 0; k < size; k++) {
            // The series take colorArray in order: the ma5 line is white, ma10 yellow and ma20
            // purple.
            int colorIndex = k % 3;
            linePaint.setColor(getResources().getColor(colorArray[colorIndex]));
            ArrayList<Dot> currentLine = drawDotLists.get(k);
            // The loop stops one dot short because each step joins a dot to the next one; a series
            // with a single dot draws nothing.
            for (int i = 0, currentLineSize = currentLine.size()-1; i < currentLineSize; i++) {
                canvas.drawLine(
                        currentLine.get(i).x,
                        currentLine.get(i).y,
                        currentLine.get(i + 1).x,
                        currentLine.get(i + 1).y,
                        linePaint);
            }
        }
    }
    private void drawMaxMinPrice(Canvas canvas) {
        // String.valueOf prints the Double the way Java renders it, without the two-decimal
        // formats.
        String maxPrice = String.valueOf(rkMaxPrice);
        String minPrice = String.valueOf(rkMinPrice);
        // Labels are inset by a third of the text size with integer division; a 36 px text size
        // puts both at x 12 and the max label's baseline at y 48.
        canvas.drawText(maxPrice, mTextSize/3 , mTextSize + mTextSize/3, mTextPaint);
        canvas.drawText(minPrice, mTextSize/3 , mViewHeight - mTextSize/3, mTextPaint);
    }

    private int measureWidth(int measureSpec) {
        int preferred = 0;
        // Since preferred is 0, only an exact size from the layout gives a non-zero dimension;
        // wrap_content under AT_MOST yields min(0, spec) = 0.
        return getMeasurement(measureSpec, preferred);
    }

    private int measureHeight(int measureSpec) {
        int preferred = 0;
        return getMeasurement(measureSpec, preferred);
    }

    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                // This means the width of this view has been given.
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                // Take the minimum of the preferred size and what
                // we were told to be.
                measurement = Math.min(preferred, specSize);
                break;
            default:
                measurement = preferred;
                break;
        }

        return measurement;
    }

    /**
     * One line vertex in pixels, with its source value and series index.
     */
    class Dot {
        float x;
        float y;
        double data;
        int linenumber;
        Dot(float x, float y, double data, int linenumber) {
            this.x = x;
            this.y = y;
            this.data = data;
            this.linenumber = linenumber;
        }
    }
}
