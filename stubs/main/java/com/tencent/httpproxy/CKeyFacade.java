// Stand-in for the SDK's native cKey generator (a JNI library not in this project): a plain key
// made from its arguments, no secret. The key time leads in clear so the stand-in CGI can check it.
package com.tencent.httpproxy;

import java.security.MessageDigest;
import java.util.Arrays;

public class CKeyFacade {

	public static String getCKey(int encryptVer, long keyTime, String vid, int platform, String appVer) {
		return keyTime + "." + digest(encryptVer + "|" + keyTime + "|" + vid + "|" + platform + "|" + appVer);
	}

	public static String getCKey(int encryptVer, long keyTime, String vid, int platform, String appVer,
			String rand, String s, int[] typeNum, int typeNumLen) {
		return keyTime + "." + digest(encryptVer + "|" + keyTime + "|" + vid + "|" + platform + "|" + appVer
				+ "|" + rand + "|" + s + "|" + Arrays.toString(Arrays.copyOf(typeNum, typeNumLen)));
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.substring(0, 32);
		} catch (Exception e) {
			return "";
		}
	}
}
