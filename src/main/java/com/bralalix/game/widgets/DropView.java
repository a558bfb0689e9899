/*
 * Animates a set of coin bitmaps falling and spinning down the view. A repeating ValueAnimator
 * acts only as a frame tick. Each update advances every drop by the time since the previous tick,
 * wraps drops that pass the bottom back above the top, and invalidates. onDraw then paints each
 * drop rotated about its own center. Drops are placed using the view width, so onSizeChanged
 * rebuilds 16 of them and restarts the animation once a size is known. pause and resume stop and
 * restart the ticks.
 */
package com.bralalix.game.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.bralalix.game.R;
import com.bralalix.game.models.Drop;

import java.util.ArrayList;

public class DropView extends View {

    /**
     * Count of drops to update and draw; addDrops and subtractDrops keep it equal to drops.size().
     */
    private int numDrops = 0;
    private ArrayList<Drop> drops = new ArrayList<Drop>();
    private ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
    private long prevTime;
    private long startTime;
    private Matrix m = new Matrix();
    private Bitmap dropBitmap;
    public DropView(Context context) {
        super(context);
        dropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_golden_coin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long nowTime = System.currentTimeMillis();

                // Elapsed milliseconds divided by 100, so a 16 ms frame gives 0.16 and a drop with
                // speed 50 moves 8 px.
                float secs = (float) (nowTime - prevTime) / 100;
                prevTime = nowTime;
                for (int i = 0; i < numDrops; i++) {
                    Drop drop = drops.get(i);
                    drop.y += (drop.speed * secs);
                    if (drop.y > getHeight()) {
                        // Placing the drop one full height above the top lets it slide back in
                        // rather than appear suddenly.
                        drop.y = 0 - drop.height;
                    }
                    drop.rotation += (drop.rotationSpeed * secs);
                }
                invalidate();
            }
        });
        // The animated value itself is never read; infinite repeats just keep update callbacks
        // coming.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(3000);
    }

    private void setNumDrops(int num) {
        numDrops = num;
    }

    public void addDrops(int dropNum) {

        for (int i = 0; i < dropNum; i++) {
            drops.add(Drop.createDrop(getWidth(), dropBitmap, getContext()));
        }
        setNumDrops(numDrops + dropNum);
    }

    void subtractDrops(int num) {
        for (int i = 0; i < num; ++i) {
            // Removes from the end of the list so the remaining indices stay valid; num must not
            // exceed numDrops.
            int index = numDrops - i - 1;
            drops.remove(index);
        }
        setNumDrops(numDrops - num);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drops take their positions from getWidth(), so they are rebuilt for the new size.
        // prevTime is reset so the first tick does not see a large gap.
        drops.clear();
        numDrops = 0;
        addDrops(16);
        animator.cancel();
        startTime = System.currentTimeMillis();
        prevTime = startTime;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < numDrops; ++i) {
            Drop drop = drops.get(i);
            // Translate so that rotation is around the center of the drop
            m.setTranslate(-drop.width / 2, -drop.height / 2);
            m.postRotate(drop.rotation);
            // Moves the rotated bitmap's center to the drop's own center at (x + width/2, y +
            // height/2).
            m.postTranslate(drop.width / 2 + drop.x, drop.height / 2 + drop.y);
            canvas.drawBitmap(drop.bitmap, m, null);
        }

        long nowTime = System.currentTimeMillis();
        if (nowTime - startTime > 1000) {
            startTime = nowTime;
        }
    }

    public void pause() {
        animator.cancel();
    }

    public void resume() {
        animator.start();
    }
}
