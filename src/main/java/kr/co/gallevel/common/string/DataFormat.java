package kr.co.gallevel.common.string;

import java.text.DecimalFormat;

public class DataFormat {

	/**
	 * The number in a DecimalFormat pattern, for example 1234567 with "###,###,###" as
	 * "1,234,567".
	 */
	public static String format(double value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}
}
