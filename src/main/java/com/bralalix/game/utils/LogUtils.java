/*
 * Static info, warning and error logging calls, each taking a tag and message text.
 */
package com.bralalix.game.utils;

public class LogUtils {
	public static void logI(String TAG, String content) {
	}

	public static void logW(String TAG, String content) {
	}

	public static void logE(String TAG, String content) {
	}
}
