/*
 * Creates one falling sprite for an animation with random values: size, a start position above the
 * top edge, fall speed, starting angle and spin speed. Its bitmap is the source scaled to that
 * size. Scaled bitmaps are cached in a static map shared by all drops, so repeated sizes do not
 * rescale.
 */
package com.bralalix.game.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class Drop {
    public int width;
    public int height;
    public float x;
    public float y;
    public float speed;
    public float rotation;
    public float rotationSpeed;
    public Bitmap bitmap;

    /**
     * The key is the width alone. Once a width is cached, later drops of that width reuse that
     * bitmap even when a different source bitmap is passed.
     */
    static HashMap<Integer, Bitmap> bitmapMap = new HashMap<>();

    public static Drop createDrop(float displayWidth, Bitmap bitmap, Context context) {
        Drop drop = new Drop();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screens at least 1080 px wide get widths from 5 up to below 85 plus a 60 px height
        // margin; narrower screens get 5 up to below 55 plus 40. For example, width 45 on a
        // 100x200 source gives a ratio of 2 and a height of 60 + 90 = 150.
        if (metrics.widthPixels >= 1080) {
            drop.width = (int) (5 + (float) Math.random() * 80);
            float ratioWH = (float) bitmap.getHeight() / bitmap.getWidth();
            drop.height = (int) (60 + drop.width * ratioWH);
        } else {
            drop.width = (int) (5 + (float) Math.random() * 50);
            float ratioWH = (float) bitmap.getHeight() / bitmap.getWidth();
            drop.height = (int) (40 + drop.width * ratioWH);
        }
        // Subtracting the width keeps the whole drop inside the display horizontally.
        drop.x = (float) Math.random() * (displayWidth - drop.width);
        // This places the drop between one and two heights above the top edge. For example, height
        // 150 gives y in (-300, -150].
        drop.y = 0 - (drop.height + (float) Math.random() * drop.height);
        // Speed falls in 50..200, the starting rotation in -90..90 and the rotation speed in
        // -45..45.
        drop.speed = 50 + (float) Math.random() * 150;
        drop.rotation = (float) Math.random() * 180 - 90;
        drop.rotationSpeed = (float) Math.random() * 90 - 45;
        drop.bitmap = bitmapMap.get(drop.width);
        if (drop.bitmap == null) {
            drop.bitmap = Bitmap.createScaledBitmap(bitmap, drop.width, drop.height, true);
            bitmapMap.put(drop.width, drop.bitmap);
        }
        return drop;
    }
}
