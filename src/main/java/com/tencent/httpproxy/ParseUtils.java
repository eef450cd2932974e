/*
 * Converts strings to int, long or double, and bytes to a UTF-8 string, falling back to the
 * caller's default (or an empty string) when the input is null, empty or cannot be parsed; parse
 * failures are printed, never thrown.
 */
package com.tencent.httpproxy;

import android.text.TextUtils;

public class ParseUtils {
	
	public static int parseIntOrDefault(String intStr, int defaultValue) {
		try {
			if (!TextUtils.isEmpty(intStr)) {
				// The default parameter doubles as the result, so "12" yields 12, while "" or
				// "abc" returns the default unchanged.
				defaultValue = Integer.parseInt(intStr);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}
	
	public static long parseLongOrDefault(String longStr, long defaultValue) {
		try {
			if (!TextUtils.isEmpty(longStr)) {
				defaultValue = Long.parseLong(longStr);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static double parseDoubleOrDefault(String doubleStr, double defaultValue) {
		try {
			if (!TextUtils.isEmpty(doubleStr)) {
				defaultValue = Double.parseDouble(doubleStr);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return defaultValue;
	}
	
	public static String bytesToUtf8String(byte[] bytes) {
		String result = "";
		if (null != bytes) {
			try {
				result = new String(bytes, "UTF-8");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
