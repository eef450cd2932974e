/*
 * Manages cached ad videos in the "ad/video" directory, one file per vid and format, named
 * "<vid>_<fmt>.mp4". Lookups count only non-empty files, and updateCacheFiles prunes by age and by
 * count.
 */
package com.tencent.ads.utility;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 视频广告的本地缓存, 文件名为vid和格式
 */
public class AdVideoCache {

	private static File getDir() {
		return ImageCache.getCacheDir("video");
	}

	public static String getVideoFileName(String vid, String fmt) {
		return new File(getDir(), vid + "_" + fmt + ".mp4").getAbsolutePath();
	}

	/**
	 * 已缓存时返回文件路径, 否则返回null
	 */
	public static String getCacheFileName(String vid, String fmt) {
		String name = getVideoFileName(vid, fmt);
		File file = new File(name);
		// An empty or missing file counts as not cached.
		return file.isFile() && file.length() > 0 ? name : null;
	}

	public static int getTotalNumber() {
		File[] files = getDir().listFiles();
		return files == null ? 0 : files.length;
	}

	public static long getOldestCacheTimestamp() {
		long oldest = 0;
		File[] files = getDir().listFiles();
		if (files != null) {
			for (File f : files) {
				// 0 doubles as the none-found marker, so an empty directory returns 0.
				if (oldest == 0 || f.lastModified() < oldest) {
					oldest = f.lastModified();
				}
			}
		}
		return oldest;
	}

	/**
	 * 删除过期的视频, 并只保留最新的maxCount个
	 */
	public static void updateCacheFiles(int maxCount, int expiredDays) {
		if (Utils.CONTEXT == null) {
			return;
		}
		File[] files = getDir().listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Newest first, so the indexes from maxCount upward hold the oldest files.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		long expired = expiredDays * 24L * 60 * 60 * 1000;
		for (int i = 0; i < files.length; i++) {
			// With maxCount 5 and 8 files, the three oldest are deleted; with expiredDays 3, any
			// file older than 259200000 ms is deleted as well.
			if (i >= maxCount || System.currentTimeMillis() - files[i].lastModified() > expired) {
				files[i].delete();
			}
		}
	}
}
