/*
 * Logs under a "TENCENT_AD_" tag prefix, either through android.util.Log or through a listener the
 * host installs. Output is gated by enableLog. The gate starts from a file switch read once at
 * class load, and setDebug can raise it but never lower it below that switch. Every public method
 * checks the gate, builds the full tag and forwards to the listener if one is set, otherwise to
 * Log.
 */
package com.tencent.tads.main;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * 日志输出类
 */
public class SLog {
	private static final String AD_TAG = "TENCENT_AD_";

	private static final boolean LOG_GATE = isLogOpen();
	/**
	 * Starts equal to the file switch.
	 */
	private static boolean enableLog = LOG_GATE;

	public static boolean isDebug() {
		return enableLog;
	}

	/**
	 * false表示需要走日志配置文件的那一套， true表示设置为了调试模式
	 * 
	 * @param isDebug
	 */
	public static void setDebug(boolean isDebug) {
		// ORed with the gate: setDebug(false) turns logging off only when the file switch is off,
		// and setDebug(true) always turns it on.
		enableLog = LOG_GATE | isDebug;
	}

	public static interface OnLogListener {
		void d(String tag, String msg);

		void e(String tag, String msg);

		void e(String tag, String msg, Throwable tr);

		void i(String tag, String msg);

		void v(String tag, String msg);

		void w(String tag, String msg);
	}

	private static OnLogListener onLogListener = null;

	/**
	 * A non-null listener replaces Log output for every level; setting null restores Log.
	 */
	public static void setOnLogListener(OnLogListener listener) {
		onLogListener = listener;
	}

	public static void e(String msg) {
		// An empty tag gives the bare prefix "TENCENT_AD_" as the full tag.
		e("", msg);
	}

	public static void e(String msg, Throwable tr) {
		e("", msg, tr);
	}

	public static void d(String msg) {
		d("", msg);
	}

	public static void i(String msg) {
		i("", msg);
	}

	public static void v(String msg) {
		v("", msg);
	}

	public static void w(String msg) {
		w("", msg);
	}

	public static void e(String tag, String msg) {
		if (enableLog) {
			// Tags are prefixed, so SLog.e("TENCENT_AD", m) logs under "TENCENT_AD_TENCENT_AD";
			// String.valueOf turns a null message into "null".
			String fullTag = AD_TAG + tag;
			String message = String.valueOf(msg);
			if (onLogListener != null) {
				onLogListener.e(fullTag, message);
			} else {
				Log.e(fullTag, message);
			}
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (enableLog) {
			String fullTag = AD_TAG + tag;
			String message = String.valueOf(msg);
			if (onLogListener != null) {
				onLogListener.e(fullTag, message, tr);
			} else {
				Log.e(fullTag, message, tr);
			}
		}
	}

	public static void d(String tag, String msg) {
		if (enableLog) {
			String fullTag = AD_TAG + tag;
			String message = String.valueOf(msg);
			if (onLogListener != null) {
				onLogListener.d(fullTag, message);
			} else {
				Log.d(fullTag, message);
			}
		}
	}

	public static void i(String tag, String msg) {
		if (enableLog) {
			String fullTag = AD_TAG + tag;
			String message = String.valueOf(msg);
			if (onLogListener != null) {
				onLogListener.i(fullTag, message);
			} else {
				Log.i(fullTag, message);
			}
		}
	}

	public static void v(String tag, String msg) {
		if (enableLog) {
			String fullTag = AD_TAG + tag;
			String message = String.valueOf(msg);
			if (onLogListener != null) {
				onLogListener.v(fullTag, message);
			} else {
				Log.v(fullTag, message);
			}
		}
	}

	public static void w(String tag, String msg) {
		if (enableLog) {
			String fullTag = AD_TAG + tag;
			String message = String.valueOf(msg);
			if (onLogListener != null) {
				onLogListener.w(fullTag, message);
			} else {
				Log.w(fullTag, message);
			}
		}
	}

	/*
	 * 根据外部存储中的开关文件判断是否开启日志
	 */
	private static boolean isLogOpen() {
		boolean logOpen = false;
		BufferedReader br = null;
		try {
			// Looks for tad/log.log under the external storage root; if the file is absent,
			// logging stays off.
			String logFileDir = Environment.getExternalStorageDirectory()
					.getPath() + File.separator + "tad";
			File logFile = new File(logFileDir, "log.log");
			if (logFile.exists() && logFile.isFile()) {
				br = new BufferedReader(new InputStreamReader(
						new FileInputStream(logFile)));
				String key = br.readLine();
				// An empty file makes readLine return null and this line throws; the catch below
				// then leaves logging off.
				key = key.trim().toLowerCase();
				String md5 = AdUtils.toMd5(key);
				Log.d(AD_TAG, "md5" + md5);
				// Logging opens only if the MD5 of the trimmed, lowercased first line equals this
				// fixed digest, compared ignoring case.
				logOpen = "1CF4A52D4518F6E94E307C9EAEA6EF9C".equalsIgnoreCase(md5);
			}
		} catch (Throwable e) {
			logOpen = false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Throwable e) {
				}
			}
		}
		// Calls Log directly, bypassing the gate, so this line and the digest line print whether
		// or not logging is enabled.
		Log.d(AD_TAG, "isOpen:" + logOpen);
		return logOpen;
	}

}
