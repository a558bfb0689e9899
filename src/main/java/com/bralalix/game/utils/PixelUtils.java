/*
 * Converts a dp length to whole pixels by scaling with the screen density and rounding to nearest,
 * so 14 dp at density 2.625 gives 36.75 + 0.5 = 37.25, cut to 37.
 */
package com.bralalix.game.utils;

import android.content.Context;

public class PixelUtils {
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
