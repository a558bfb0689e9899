/*
 * Gives text a black outline by drawing the text layout once in stroke style before TextView's
 * normal drawing paints the glyphs on top.
 */
package com.bralalix.game.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bralalix.game.utils.PixelUtils;

/**
 * 描边文字：先画黑色描边，再画文字本身
 */
public class StrokeTextView extends TextView {

    public StrokeTextView(Context context) {
        super(context);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(PixelUtils.dpToPx(getContext(), 2));
            paint.setColor(Color.BLACK);
            canvas.save();
            // Shifts the canvas by the same left and top padding TextView uses, so the outline
            // lines up with the glyphs drawn afterwards.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            // Fill is restored because the paint is the view's own, shared with super.onDraw;
            // leaving it on stroke would draw only outlines.
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }
}
