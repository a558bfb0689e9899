/*
 * An ImageButton that writes its content description as 14 dp anti-aliased text centred over its
 * image, white while enabled and gray while disabled; the colour is chosen again on each draw, so
 * a change of the enabled state shows on the next redraw.
 */
package com.bralalix.game.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bralalix.game.R;
import com.bralalix.game.utils.PixelUtils;

/**
 * 带文字的图片按钮：在按钮中间写出它的 contentDescription，按钮不可用时文字变灰
 */
public class TextImageButton extends ImageButton {

    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(PixelUtils.dpToPx(context, 14));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the text lands on top of it.
        super.onDraw(canvas);
        mTextPaint.setColor(getResources().getColor(isEnabled() ? R.color.white : R.color.gray));
        // Ascent is negative, so this puts the middle of the glyphs at the middle of the view:
        // height 100, ascent -13 and descent 3 give a baseline of (100 + 13 - 3) / 2 = 55.
        float baseline = (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2;
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f, baseline, mTextPaint);
    }
}
