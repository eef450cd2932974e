/*
 * Keeps ad images on disk under "ad/image", each named by the md5 of its url, downloading on a
 * miss and optionally checking the content against an md5. getCacheDir also serves AdVideoCache,
 * and updateCacheFiles deletes images older than the configured number of days.
 */
package com.tencent.ads.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 广告图片的本地缓存, 文件名为url的md5
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	static File getCacheDir(String name) {
		// Needs Utils.CONTEXT; external app storage is preferred, and internal storage is used
		// when it is unavailable.
		File root = Utils.CONTEXT.getExternalFilesDir(null);
		if (root == null) {
			root = Utils.CONTEXT.getFilesDir();
		}
		File dir = new File(root, "ad" + File.separator + name);
		dir.mkdirs();
		return dir;
	}

	public static String getImageFileName(String url) {
		return new File(getCacheDir("image"), Utils.toMd5(url)).getAbsolutePath();
	}

	public static String getFileMD5(File file) {
		InputStream is = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			is = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			// A hex digest with no separator, compared ignoring case in md5Matches; null on any
			// read error.
			return Utils.toHexString(md.digest(), "");
		} catch (Throwable t) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * 取缓存图片, 没有时下载; md5不为空时校验文件, 不符返回null
	 */
	public static Bitmap loadImage(String url, String md5) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		File file = new File(getImageFileName(url));
		// An existing file is reused only when it passes the md5 check; an empty md5 accepts any
		// cached or downloaded file.
		if (!file.exists() || !md5Matches(file, md5)) {
			InputStream in = Utils.fetchUrl(url);
			if (in == null) {
				return null;
			}
			Utils.inputStream2File(in, file.getAbsolutePath());
			// A download whose md5 does not match is deleted, so the next call fetches it again.
			if (!md5Matches(file, md5)) {
				SLog.d(TAG, "md5 not match: " + url);
				file.delete();
				return null;
			}
		}
		// Returns null if the file cannot be decoded as an image.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	private static boolean md5Matches(File file, String md5) {
		return TextUtils.isEmpty(md5) || md5.equalsIgnoreCase(getFileMD5(file));
	}

	/**
	 * 删除超过缓存期限的图片
	 */
	public static void updateCacheFiles() {
		if (Utils.CONTEXT == null) {
			return;
		}
		// The cache time is in days, so 7 days becomes 604800000 ms.
		long expired = AdConfig.getInstance().getCacheExpiredTime() * 24L * 60 * 60 * 1000;
		File[] files = getCacheDir("image").listFiles();
		if (files != null) {
			for (File f : files) {
				if (System.currentTimeMillis() - f.lastModified() > expired) {
					f.delete();
				}
			}
		}
	}
}
