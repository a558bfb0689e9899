/*
 * Static number helpers: two display formats share one DecimalFormat whose pattern is reset on
 * every call, plus half-up rounding and an odd test.
 */
package com.bralalix.game.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class MathUtils {
	private static final String digitFormat = "#,##0.00";
	private static final String percentageFormat = "0.00%";
	private static final DecimalFormat decimalFormat = new DecimalFormat();

	/**
	 * In an English locale, 1234.5 gives "1,234.50"; the percent pattern below multiplies by 100,
	 * so 0.1234 gives "12.34%".
	 */
	public static String formatDigit(double data) {
		decimalFormat.applyPattern(digitFormat);
		return decimalFormat.format(data);
	}

	public static String formatPercentage(double data) {
		decimalFormat.applyPattern(percentageFormat);
		return decimalFormat.format(data);
	}

	/**
	 * 是否为单数
	 */
	public static boolean isOdd(int i) {
		// A negative odd number gives -1 here, which is still non-zero, so -3 counts as odd.
		return (i % 2) != 0;
	}

	/**
	 * 四舍五入保留两位小数
	 */
	public static Double formatDouble(Double data) {
		return formatDouble(data, 2);
	}
	
	/**
	 * 后两为小数
	 * 满足规范的二位数带两位小数点，例如：股票避免出现"0.09999999999999999999999999999998"
	 */
	public static String formatTwoDigit(Double data) {
		return String.format("%.2f", data);
	}

	public static Double formatDouble(Double data, int digit) {
		// BigDecimal takes the double's exact binary value, then rounds half up: 0.125 with 2
		// digits becomes 0.13. A null argument throws on unboxing.
		BigDecimal b = new BigDecimal(data);
		return b.setScale(digit, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
