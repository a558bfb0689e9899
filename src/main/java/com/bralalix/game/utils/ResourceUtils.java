/*
 * Maps price comparisons to the stock_up, gray and stock_down colors, and loads the number
 * typeface from assets.
 */
package com.bralalix.game.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.bralalix.game.R;

public class ResourceUtils {
    public static int getStickColor(Double price, Double preClose, Context mContext) {
        int stickColor;
        // A price above preClose gives stock_up, an equal price gives gray, and a lower price
        // gives stock_down; Double.compareTo ranks NaN above every number.
        int compareValue = price.compareTo(preClose);
        if (compareValue > 0) {
            stickColor = mContext.getResources().getColor(R.color.stock_up);
        } else if (compareValue == 0) {
            stickColor = mContext.getResources().getColor(R.color.gray);
        } else {
            stickColor = mContext.getResources().getColor(R.color.stock_down);
        }
        return stickColor;
    }

    public static int getProfitColor(Double profit, Context mContext) {
        int profitColor;
        // Zero counts as a gain here, so only a value ordered below 0.0 gets stock_down;
        // Double.compareTo puts -0.0 below 0.0, so -0.0 comes out as stock_down.
        int compareValue = profit.compareTo(0.0);
        if (compareValue > 0) {
            profitColor = mContext.getResources().getColor(R.color.stock_up);
        } else if (compareValue == 0) {
            profitColor = mContext.getResources().getColor(R.color.stock_up);
        } else {
            profitColor = mContext.getResources().getColor(R.color.stock_down);
        }
        return profitColor;
    }

    public static Typeface getNumberTypeFace(Context mContext) {
        // Each call builds a new Typeface from the asset file.
        return Typeface.createFromAsset(mContext.getAssets(), "FounderCuyuanSimplified.ttf");
    }
}
