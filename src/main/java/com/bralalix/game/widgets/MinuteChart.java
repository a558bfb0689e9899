/*
 * Draws a price line with a second moving-average line, a shaded area under the price line, a
 * quarter grid, and the highest and lowest prices as text. updateChart stores both series and the
 * slot count and finds the maximum and minimum prices. Its setMinimumWidth call requests a new
 * layout. onMeasure then takes the view size and converts both series into pixel dots. onDraw only
 * paints from those dot lists, so new data appears after a measure pass. Both series share one
 * price scale, taken from the price series alone.
 */
package com.bralalix.game.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bralalix.game.R;
import com.bralalix.game.utils.MathUtils;
import com.bralalix.game.utils.PixelUtils;

import java.util.ArrayList;
import java.util.Collections;

public class MinuteChart extends View {

    private static final int DEFAULT_TEXT_SIZE_IN_DP = 12;

    private final int BACKGROUND_LINE_COLOR = Color.parseColor("#6b7c8e");
    private final int DASH_LINE_COLOR = Color.parseColor("#8eaa80");

    /**
     * Pixel x for each data index, built from the view width and stickSize and shared by both
     * series.
     */
    private ArrayList<Double> xCoordinateList = new ArrayList<>();

    private ArrayList<Double> dataList;

    private ArrayList<Double> ma5List;

    /**
     * Pixel positions of the price series, rebuilt in onMeasure and read by drawLines.
     */
    private ArrayList<Dot> drawDotList = new ArrayList<>();

    /**
     * Pixel positions of the moving-average series, read by drawMaLine.
     */
    private ArrayList<Dot> maDrawDotList = new ArrayList<>();

    /**
     * Number of horizontal slots across the full width; a series shorter than this fills only the
     * left part.
     */
    private double stickSize;

    /**
     * Highest and lowest value of dataList, or null when it is empty; a null maxPrice skips the
     * price labels.
     */
    private Double maxPrice;
    private Double minPrice;

    private Paint mBackGroundLinePaint; // 背景网格
    private Paint mLinePaint; // 分时线
    private Paint mMaLinePaint; //  ma5 线
    private Paint mMultilateralPaint; //多边形
    private Path mPath; // 背景分割虚线路径
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 最高价和最低价的量得字体画笔

    private int mViewHeight;
    private int mViewWidth;

    private int mTextSize; // 最高价和最低价的量范围字体的尺寸

    public MinuteChart(Context context) {
        super(context);
        init(context, null);
    }

    public MinuteChart(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public MinuteChart(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    /**
     * dataList must not be null, and ma5List must have no more entries than dataList, because its
     * dots reuse the same x list.
     */
    public void updateChart(ArrayList<Double> dataList, ArrayList<Double> ma5List, int stickSize) {
        this.dataList = dataList;
        this.ma5List = ma5List;
        this.stickSize = stickSize;

        // Sorts a copy so the caller's list keeps its order; the first and last elements then give
        // the minimum and maximum.
        ArrayList<Double> sortTemp = new ArrayList<>(dataList);
        Collections.sort(sortTemp);
        maxPrice = sortTemp.isEmpty() ? null : sortTemp.get(sortTemp.size() - 1);
        minPrice = sortTemp.isEmpty() ? null : sortTemp.get(0);
        // setMinimumWidth requests a new layout, so onMeasure runs again and rebuilds the dot
        // lists from the new data.
        setMinimumWidth(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackgroundLines(canvas);
        // drawLines reads the last dot, so it needs at least one.
        if(drawDotList.size() > 0){
            drawLines(canvas);
        }
        if(maDrawDotList.size() > 0){
            drawMaLine(canvas);
        }
        if (maxPrice != null) {
            drawMaxMinPrice(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewWidth = measureWidth(widthMeasureSpec);
        mViewHeight = measureHeight(heightMeasureSpec);
        // Dots depend on the measured size, so they are recomputed on every measure before the
        // size is reported.
        refreshAfterDataChanged();
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    private void init(Context context, AttributeSet attributeSet) {

        mPath = new Path();
        mBackGroundLinePaint = new Paint();
        mBackGroundLinePaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 10 px on and 5 px off, starting 1 px into the pattern.
        mBackGroundLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 5, 10, 5}, 1));

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 1));
        mLinePaint.setColor(getResources().getColor(R.color.minute_line_bg));

        mMaLinePaint = new Paint();
        mMaLinePaint.setAntiAlias(true);
        mMaLinePaint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 1));
        mMaLinePaint.setColor(getResources().getColor(R.color.yellow));

        mMultilateralPaint = new Paint();
        mMultilateralPaint.setColor(getResources().getColor(R.color.seventyfive_percent_white));
        // Alpha 30 of 255 makes the area under the price line a faint tint.
        mMultilateralPaint.setAlpha(30);
        mMultilateralPaint.setStyle(Paint.Style.FILL);
        mTextSize = PixelUtils.dpToPx(context, DEFAULT_TEXT_SIZE_IN_DP);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setAntiAlias(true);
    }

    // 画背景的网格
    private void drawBackgroundLines(Canvas canvas) {
        // 画外围边框
        mBackGroundLinePaint.setColor(BACKGROUND_LINE_COLOR);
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

        // Vertical lines at 1/4, 2/4 and 3/4 of the width; with width 400 they fall at 100, 200
        // and 300.
        canvas.drawLine(verticalLineX1, 0, verticalLineX1, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(verticalLineX2, 0, verticalLineX2, mViewHeight, mBackGroundLinePaint);
        canvas.drawLine(verticalLineX3, 0, verticalLineX3, mViewHeight, mBackGroundLinePaint);

        //画横向分割线
        float horizontalLineY1 = mViewHeight / 4.0f;
        float horizontalLineY2 = 2 * (mViewHeight / 4.0f);
        float horizontalLineY3 = 3 * (mViewHeight / 4.0f);

        // Only the two quarter lines are drawn here; the middle line follows as a path in the dash
        // color.
        canvas.drawLine(0, horizontalLineY1, mViewWidth, horizontalLineY1, mBackGroundLinePaint);
        canvas.drawLine(0, horizontalLineY3, mViewWidth, horizontalLineY3, mBackGroundLinePaint);

        //画横向中线（虚线）
        mBackGroundLinePaint.setColor(DASH_LINE_COLOR);
        mPath.reset();
        mPath.moveTo(0, horizontalLineY2);
        mPath.lineTo(mViewWidth, horizontalLineY2);
        canvas.drawPath(mPath, mBackGroundLinePaint);

    }

    private void drawLines(Canvas canvas) {
        Path path = new Path();
        // Starting at the bottom-left corner lets the closed path run along the line and back
        // down, outlining the area under the curve.
        path.moveTo(0, mViewHeight);

        int lineSize = drawDotList.size();
        // Each pass draws the segment to the next dot and adds the current dot to the fill path;
        // the last dot is added after the loop.
        for (int i = 0; i < lineSize - 1; i++) {
            canvas.drawLine(drawDotList.get(i).x, drawDotList.get(i).y, drawDotList.get(i + 1).x, drawDotList.get(i + 1).y, mLinePaint);
            path.lineTo(drawDotList.get(i).x, drawDotList.get(i).y);
        }

        path.lineTo(drawDotList.get(lineSize - 1).x, drawDotList.get(lineSize - 1).y);
        // Drops to the bottom under the last dot; close() then runs along the bottom edge back to
        // the start.
        path.lineTo(drawDotList.get(lineSize - 1).x, mViewHeight );
        path.close();
        canvas.drawPath(path, mMultilateralPaint);
    }


    private void drawMaLine(Canvas canvas) {

        int currentLineSize = maDrawDotList.size() - 1;
        for (int i = 0; i < currentLineSize; i++) {
            canvas.drawLine(maDrawDotList.get(i).x, maDrawDotList.get(i).y, maDrawDotList.get(i + 1).x, maDrawDotList.get(i + 1).y, mMaLinePaint);
        }
    }

    private void drawMaxMinPrice(Canvas canvas) {
        String maxPrice = String.valueOf(this.maxPrice);
        String minPrice = String.valueOf(this.minPrice);

        // Inset by a third of the text size, using integer division. With size 36 the max label's
        // baseline is at y 48 and the min label's is at the height minus 12.
        canvas.drawText(maxPrice, mTextSize / 3, mTextSize + mTextSize / 3, mTextPaint);
        canvas.drawText(minPrice, mTextSize / 3, mViewHeight - mTextSize / 3, mTextPaint);
    }

    private void refreshAfterDataChanged() {
        // No data has been set yet, so there is nothing to position.
        if (dataList == null) {
            return;
        }
        refreshXCoordinateList();
        refreshDrawDotList();
    }

    private void refreshXCoordinateList() {
        xCoordinateList.clear();
        double size = dataList.size();

        // stickSize is a double, so this is floating division: width 300 with 241 slots gives 1.25
        // px per index, and index 240 lands on the right edge.
        double unitDistance = mViewWidth / (stickSize - 1);
        for (int i = 0; i < size; i++) {
            xCoordinateList.add(i * unitDistance);
        }
    }

    private void refreshDrawDotList() {
        if (dataList == null || dataList.isEmpty()) {
        } else {
            // The price range measured in 0.01 steps. A formatted range of 0.50 gives 50 steps,
            // and with height 200 each step is 4 px.
            Double maxGap = Math.abs(maxPrice - minPrice);
            float points = (float) (MathUtils.formatDouble(maxGap) / 0.01);

            float unitDistance = mViewHeight / points;
            drawDotList.clear();
            for (int i = 0; i < dataList.size(); i++) {
                float x = (float) (xCoordinateList.get(i) - 0);
                Double price = dataList.get(i);
                // Steps below the maximum, truncated to an int. A price 0.25 under the maximum is
                // 25 steps down, so y is 100, and the maximum itself sits at y 0.
                int pointGap = (int) (MathUtils.formatDouble(maxPrice - price) / 0.01);
                float y= 0;
                    // When every price is equal, points is 0 and unitDistance is infinite; this
                    // branch keeps y at 0 instead of multiplying by it.
                    if (pointGap ==0 ) {
                        y = 0;
                    } else {
                        y = pointGap * unitDistance;
                    }
                drawDotList.add(new Dot(x, y, price));
            }
        }

        if (ma5List == null || ma5List.isEmpty()) {
        } else {
            // Uses the price series' range rather than the average series' own, so both lines
            // share one scale. An average above maxPrice gets a negative y and lies above the top
            // edge.
            Double maxGap = Math.abs(maxPrice - minPrice);
            float points = (float) (MathUtils.formatDouble(maxGap) / 0.01);

            float unitDistance = mViewHeight / points;
            maDrawDotList.clear();
            int currentLineSize = ma5List.size();
            for (int i = 0; i < currentLineSize; i++) {
                // Indexes the price series' x list, so ma5List may not be longer than dataList.
                float x = (float) (xCoordinateList.get(i) - 0 );
                Double price = ma5List.get(i);
                int pointGap = (int) (MathUtils.formatDouble(maxPrice - price) / 0.01);
                float y = 0 ;
                if (pointGap == 0 ) {
                    y =  0;
                } else {
                    y = pointGap * unitDistance;
                }
                maDrawDotList.add(new Dot(x, y, price));
            }
        }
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
     * preferred is always 0, so AT_MOST (wrap_content) and UNSPECIFIED both give 0; only an exact
     * size from the parent gives the view any area.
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

    /**
     * One plotted point: its pixel position plus the value it came from.
     */
    class Dot{
        Dot(float x ,float y,double data){
            this.x=x;
            this.y=y;
            this.data =data;
        }
        float x;
        float y;
        double data;
    }
}
