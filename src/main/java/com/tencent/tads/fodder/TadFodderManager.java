/*
 * Base class for the ad material caches. Subclasses set the folder path, file suffix, size cap and
 * expiry age, and they supply loading and validation. updateCache trims the folder by age and
 * total size.
 */
package com.tencent.tads.fodder;

import com.tencent.tads.data.TadOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 广告素材(图片、视频、H5)缓存目录的管理: 过期清理和总大小限制
 */
public abstract class TadFodderManager {
    protected static final String PATH_DIV = "/";

    protected String suffix = "";
    protected long maxSize;
    protected long expiredTime;
    protected File checkPath;
    protected String path;

    public abstract void loadResource(ArrayList<TadOrder> orders);

    public String getFileName(String key) {
        // Returns null when the subclass could not resolve a folder. The path already ends with
        // the separator, so the key and suffix are simply appended.
        return path == null ? null : path + key + suffix;
    }

    public abstract boolean validateFile(String key);

    /**
     * 删除过期文件, 超出总大小时从最旧的开始删除
     */
    public void updateCache() {
        if (path == null) {
            return;
        }
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        // Sorts newest first, so the running total keeps recent files and the older ones are the
        // first to go past the cap.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0;
        long now = System.currentTimeMillis();
        for (File f : files) {
            // The total also counts files already deleted, so once it passes maxSize every older
            // file is deleted too. Example: a 20 MB cap with files of 8, 8 and 8 MB gives totals
            // of 8, 16 and 24, so only the oldest file is deleted.
            total += f.length();
            if (now - f.lastModified() > expiredTime || (maxSize > 0 && total > maxSize)) {
                f.delete();
            }
        }
    }
}
