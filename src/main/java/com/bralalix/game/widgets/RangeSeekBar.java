/*
 * Draws a one-thumb slider that picks a quantity between a minimum and a maximum, labels the pick
 * in shares and shows a caller-set label at the right end. The pick is held as a double clamped to
 * the range and turned back into T by the numeric type of the minimum. Touches map x to a value,
 * round it to that type, redraw and notify the listener; drawing maps the value back to x.
 */
package com.bralalix.game.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bralalix.game.R;
import com.bralalix.game.utils.PixelUtils;

/**
 * 买卖数量选择条：从最小值到最大值拖动滑块选择数量（单位为手）
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * 每手股数
     */
    public static final int DEFAULT_SCALE_UNIT = 100;

    /**
     * Both start as Integer 0 in init, so T acts as Integer until setRangeValues sets other types.
     */
    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double selectedMaxValue;
    private String maxLabel = "";
    private OnRangeSeekBarChangeListener<T> listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int thumbRadius;
    private int textSize;

    public RangeSeekBar(Context context) {
        super(context);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        absoluteMinValue = (T) Integer.valueOf(0);
        absoluteMaxValue = (T) Integer.valueOf(0);
        thumbRadius = PixelUtils.dpToPx(getContext(), 10);
        textSize = PixelUtils.dpToPx(getContext(), 12);
        paint.setTextSize(textSize);
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        // Keeps an old pick inside new bounds, e.g. 50 becomes 20 after setRangeValues(0, 20).
        selectedMaxValue = clamp(selectedMaxValue);
        invalidate();
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMaxValue);
    }

    public void setSelectedMaxValue(T value) {
        selectedMaxValue = clamp(value.doubleValue());
        invalidate();
    }

    public void setMaxLabel(String label) {
        maxLabel = label;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double clamp(double value) {
        return Math.max(absoluteMinValue.doubleValue(), Math.min(absoluteMaxValue.doubleValue(), value));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // The minimum's type picks the result: Integer and Long are rounded, anything else stays
        // Double, e.g. 2.5 gives Integer 3.
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    private float valueToScreen(double value) {
        double range = absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue();
        // A zero or negative range puts the thumb at the left end rather than dividing by zero.
        double fraction = range <= 0 ? 0 : (value - absoluteMinValue.doubleValue()) / range;
        // The track runs from thumbRadius to width minus thumbRadius so the thumb stays inside;
        // e.g. width 220, radius 10, fraction 0.5 gives x 110.
        return (float) (thumbRadius + fraction * (getWidth() - 2 * thumbRadius));
    }

    private double screenToValue(float x) {
        int lineWidth = getWidth() - 2 * thumbRadius;
        // Touches beyond either end clamp to 0 or 1, selecting the minimum or maximum.
        double fraction = lineWidth <= 0 ? 0 : Math.max(0, Math.min(1, (x - thumbRadius) / lineWidth));
        double min = absoluteMinValue.doubleValue();
        return min + fraction * (absoluteMaxValue.doubleValue() - min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            // ACTION_DOWN falls through, so a press sets the value the same way a move or release
            // does.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Rounding through toValue before storing makes an Integer bar snap to whole
                // steps; no clamp is needed since screenToValue stays within the range.
                selectedMaxValue = toValue(screenToValue(event.getX())).doubleValue();
                invalidate();
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, absoluteMinValue, getSelectedMaxValue());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for the thumb plus a label line above and below; width takes whatever the parent
        // offers.
        int height = 2 * thumbRadius + 2 * textSize;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineY = textSize * 1.5f + thumbRadius;
        float thumbX = valueToScreen(selectedMaxValue);

        paint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 3));
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, lineY, getWidth() - thumbRadius, lineY, paint);
        paint.setColor(getResources().getColor(R.color.yellow));
        canvas.drawLine(thumbRadius, lineY, thumbX, lineY, paint);
        canvas.drawCircle(thumbX, lineY, thumbRadius, paint);

        paint.setColor(getResources().getColor(R.color.white));
        // The pick counts lots of DEFAULT_SCALE_UNIT, e.g. 5 reads 500股.
        String selectedLabel = (getSelectedMaxValue().longValue() * DEFAULT_SCALE_UNIT) + "股";
        canvas.drawText(selectedLabel, thumbX - paint.measureText(selectedLabel) / 2, textSize, paint);
        canvas.drawText(maxLabel, getWidth() - paint.measureText(maxLabel), lineY + thumbRadius + textSize, paint);
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
