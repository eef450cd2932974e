/*
 * Static helpers for the ad SDK. initParams must run first, because it fills the public static
 * Context and screen fields that the preference, toast, asset and dip2px helpers read. Before it
 * runs, getPreference returns its default, putPreference and shortToast do nothing, the asset
 * helpers return null and dip2px uses density 1. The other helpers stand alone.
 */
package com.tencent.ads.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.ads.data.AdParam;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.view.AdView;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * 广告SDK的公共工具方法和屏幕参数
 */
public class Utils {
	private static final String TAG = "Utils";
	private static final String PREFERENCE_NAME = "ads.utility.preference";

	public static Context CONTEXT;
	// 屏幕参数: sWidth为短边, sHeight为长边
	public static float sDensity = 1.0f;
	public static int sWidth;
	public static int sHeight;
	public static int sDpi;
	public static float sXDpi;
	public static float sYDpi;

	/**
	 * 记录Context并读取屏幕参数
	 */
	public static void initParams(Context context) {
		if (context == null) {
			return;
		}
		CONTEXT = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) CONTEXT.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			wm.getDefaultDisplay().getMetrics(dm);
		} else {
			dm = CONTEXT.getResources().getDisplayMetrics();
		}
		sDensity = dm.density;
		// Taking the min and max makes the values independent of the orientation at init time: a
		// landscape 1920x1080 display also gives sWidth 1080 and sHeight 1920.
		sWidth = Math.min(dm.widthPixels, dm.heightPixels);
		sHeight = Math.max(dm.widthPixels, dm.heightPixels);
		sDpi = dm.densityDpi;
		sXDpi = dm.xdpi;
		sYDpi = dm.ydpi;
	}

	public static boolean isNumeric(String str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		// The text is trimmed, then must be an optional minus and one or more digits: " -12 "
		// passes, while "1.5" and "+3" do not.
		return Pattern.matches("-?[0-9]+", str.trim());
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * 用户和设备数据, 以JSON文本上报
	 */
	public static String getUserData(String requestId) {
		HashMap<String, String> map = SystemUtil.getUserMap();
		if (!TextUtils.isEmpty(requestId)) {
			// The id is added to the map from SystemUtil.getUserMap before encoding, replacing any
			// entry already under AdParam.REQUEST_ID; an empty id adds nothing.
			map.put(AdParam.REQUEST_ID, requestId);
		}
		return new JSONObject(map).toString();
	}

	public static JSONObject getDeviceInfo() {
		return new JSONObject(SystemUtil.getDeviceMap());
	}

	public static String getAdType(int adType, boolean isOffline) {
		switch (adType) {
		case AdView.TYPE_LOADING:
			return AdParam.AD_TYPE_LOADING_VALUE;
		case AdView.TYPE_PAUSE:
			return AdParam.Ad_TYPE_PAUSE_VALUE;
		case AdView.TYPE_POSTROLL:
			return AdParam.AD_TYPE_POSTROLL_VALUE;
		case AdView.TYPE_MIDROLL:
			return AdParam.AD_TYPE_MIDROLL_VALUE;
		case AdView.TYPE_IVB:
			return AdParam.AD_TYPE_IVB_VALUE;
		case AdView.TYPE_CORNER_SIGN:
			return AdParam.AD_TYPE_CORNER_SIGN_VALUE;
		default:
			return null;
		}
	}

	public static boolean isH5Supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * 按宿主设置的拦截列表判断url: 黑名单命中或白名单未命中即拦截
	 */
	public static boolean isIntercepted(String url) {
		List<String> patterns = AppAdConfig.getInstance().getInterceptList();
		// With no url or an empty list nothing is intercepted, in either list mode.
		if (url == null || patterns == null || patterns.isEmpty()) {
			return false;
		}
		// Each pattern is searched anywhere in the url (find, not a full match), and the first hit
		// ends the scan; a pattern that fails to compile is logged and counts as no match.
		boolean matched = false;
		for (String p : patterns) {
			try {
				if (p != null && Pattern.compile(p).matcher(url).find()) {
					matched = true;
					break;
				}
			} catch (Throwable t) {
				SLog.e(TAG, "bad intercept pattern: " + p);
			}
		}
		return AppAdConfig.getInstance().isInterceptBlackList() ? matched : !matched;
	}

	public static boolean isHttpUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * 取出link中key的值(不解码), 没有时返回null
	 */
	public static String getValueFromLink(String link, String key) {
		if (TextUtils.isEmpty(link) || TextUtils.isEmpty(key)) {
			return null;
		}
		int q = link.indexOf('?');
		// Without '?' the whole link is read as the query. Example: in "p?x=1&y=&x=2", x gives "1"
		// (the first pair wins), y gives "" and z gives null; pairs without '=' or with an empty
		// name are skipped.
		String query = q >= 0 ? link.substring(q + 1) : link;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && key.equals(pair.substring(0, eq))) {
				return pair.substring(eq + 1);
			}
		}
		return null;
	}

	public static void shortToast(String msg) {
		if (CONTEXT != null) {
			Toast.makeText(CONTEXT, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static Bitmap bitmapFromAssets(String fileName) {
		InputStream is = null;
		// Any failure, including a missing asset, an undecodable image or CONTEXT not yet set,
		// yields null; the finally block closes the stream in each case.
		try {
			is = CONTEXT.getAssets().open(fileName);
			return BitmapFactory.decodeStream(is);
		} catch (Throwable t) {
			SLog.e(TAG, "bitmapFromAssets " + fileName + ": " + t);
			return null;
		} finally {
			close(is);
		}
	}

	/**
	 * 读取assets中的图片并按scale缩放
	 */
	public static Drawable drawableFromAssets(String fileName, float scale) {
		Bitmap bitmap = bitmapFromAssets(fileName);
		if (bitmap == null) {
			return null;
		}
		// A scale of 1 or a non-positive scale keeps the bitmap as is. Sides are rounded and kept
		// at least 1 px, as createScaledBitmap rejects 0: 100x40 at 0.01 becomes 1x1.
		if (scale > 0 && scale != 1.0f) {
			int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}
		return new BitmapDrawable(CONTEXT.getResources(), bitmap);
	}

	/**
	 * 以1080为基准换算value, base为当前屏幕对应1080的边长
	 */
	public static int getValueRelativeTo1080P(int base, int value) {
		// Example: base 720 and value 300 give round(720 * 300 / 1080) = 200.
		return Math.round(value * base / 1080.0f);
	}

	public static int dip2px(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
		// density 1.5 gives 5 px.
		return (int) (dp * sDensity + 0.5f);
	}

	/**
	 * 缩小再放大得到的模糊图
	 */
	public static Bitmap blurImage(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		// Shrinking each side by 16 (at least 1 px) with filtering averages pixels, and scaling
		// back spreads them, giving a blurred copy of the original size; 320x180 passes through
		// 20x11.
		Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, w / 16), Math.max(1, h / 16), true);
		return Bitmap.createScaledBitmap(small, w, h, true);
	}

	public static String toMd5(String str) {
		if (str == null) {
			return null;
		}
		// Gives the 32 lower-case hex characters of the MD5 of the UTF-8 bytes, or null for null
		// input or when the digest fails.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHexString(md.digest(str.getBytes("UTF-8")), "");
		} catch (Throwable t) {
			return null;
		}
	}

	public static String toHexString(byte[] bytes, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0 && separator != null) {
				sb.append(separator);
			}
			// Masking to 0..255 keeps negative bytes to two digits: {0x0f, -1} with ":" gives
			// "0f:ff". A null separator means none.
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	public static InputStream fetchUrl(String url) {
		try {
			HttpURLConnection conn = TadHttpUtils.connect(url, null, 10 * 1000);
			// Only statuses below 400 return the body stream, which the caller must close; other
			// statuses and any exception give null.
			if (conn.getResponseCode() < 400) {
				return conn.getInputStream();
			}
		} catch (Throwable t) {
			SLog.e(TAG, "fetchUrl " + url + ": " + t);
		}
		return null;
	}

	public static void inputStream2File(InputStream in, String path) {
		OutputStream out = null;
		// Copies in 8 KB chunks after creating missing parent folders. Errors are only logged, and
		// both streams, the caller's input included, are closed at the end.
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (Throwable t) {
			SLog.e(TAG, "inputStream2File " + path + ": " + t);
		} finally {
			close(in);
			close(out);
		}
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	public static boolean isSDCardExistAndCanWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().canWrite();
	}

	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children go first because File.delete fails on a non-empty directory; listFiles gives
		// null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 把zip文件解压到dir目录
	 */
	public static void unZipFile(String zipPath, File dir) throws Exception {
		// Entries are resolved against dir by their stored names. Unlike the other helpers this
		// one throws on failure, and the zip stream is closed on every path.
		ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Parent folders are made for each file because an archive need not list a
					// directory entry before its files.
					out.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(out);
					byte[] buf = new byte[8192];
					int n;
					// read stops at the end of the current entry, so this loop copies one file
					// only.
					while ((n = zis.read(buf)) != -1) {
						fos.write(buf, 0, n);
					}
					fos.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	public static boolean isAppInstalled(Context context, String pkgName) {
		try {
			return context.getPackageManager().getPackageInfo(pkgName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void startApp(Activity activity, String pkgName) {
		if (activity == null) {
			return;
		}
		// Null for a package that is missing or has no launcher activity, in which case nothing
		// starts.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
		if (intent != null) {
			activity.startActivity(intent);
		}
	}

	public static String getPreference(String key, String defValue) {
		if (CONTEXT == null) {
			return defValue;
		}
		return CONTEXT.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void putPreference(String key, String value) {
		if (CONTEXT != null) {
			SharedPreferences sp = CONTEXT.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			sp.edit().putString(key, value).commit();
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable t) {
			}
		}
	}
}
