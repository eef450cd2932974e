/*
 * Byte helpers for delivered data; base64Decode uses Android's Base64 DEFAULT flag, which accepts
 * line breaks and padding in the input.
 */
package com.tencent.ads.utility;

import android.util.Base64;

/**
 * 下发数据的解码。加密算法未知, 这里按明文处理: base64解码后原样返回
 */
public class EncryptUtil {

	public static byte[] base64Decode(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static byte[] decode(byte[] data) {
		return data;
	}
}
