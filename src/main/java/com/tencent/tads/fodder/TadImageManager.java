/*
 * Singleton cache for ad images under tad_cache/splash_image, where each file is named by the MD5
 * of its url plus .img. loadResource queues a TadFodderFetcher for each order's resource url and
 * banner url that is not yet on disk. The other methods turn a url into its cached file path, a
 * decoded Bitmap or just its dimensions. Unlike in the base class, callers pass the url itself and
 * the hashing happens here.
 */
package com.tencent.tads.fodder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.ads.utility.Utils;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.http.TadHttpService;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * TAD 图片资源管理类, 文件名为url的md5
 */
public class TadImageManager extends TadFodderManager {
    private static final String TAG = "TadImageManager";
    private static TadImageManager MGR;

    private TadImageManager() {
        suffix = ".img";
        maxSize = 20 * 1024 * 1024L;
        expiredTime = AdConfig.getInstance().getCacheExpiredTime() * 24L * 60 * 60 * 1000;
        Context context = TadUtil.CONTEXT;
        if (context != null && context.getFilesDir() != null) {
            path = context.getFilesDir().getAbsolutePath() + PATH_DIV + "tad_cache" + PATH_DIV + "splash_image"
                    + PATH_DIV;
            new File(path).mkdirs();
        }
    }

    public static synchronized TadImageManager get() {
        if (MGR == null) {
            MGR = new TadImageManager();
        }
        return MGR;
    }

    @Override
    public String getFileName(String url) {
        // Overrides the base method to hash the url first, so an empty or null url gives null
        // instead of a file name.
        return TextUtils.isEmpty(url) ? null : super.getFileName(TadUtil.toMd5(url));
    }

    public String getExternalFileName(String url) {
        // Returns exactly what getFileName returns.
        return getFileName(url);
    }

    @Override
    public boolean validateFile(String url) {
        return validateFile(url, getFileName(url));
    }

    public boolean validateFile(String url, String path) {
        // An image counts as cached when its file holds at least one byte. File.length() returns 0
        // for a missing file, so no separate exists check is needed.
        return path != null && new File(path).length() > 0;
    }

    public Bitmap getCacheFile(String url) {
        // Decodes the full image only when a cached file is present. decodeFile can still return
        // null if the data cannot be decoded.
        return validateFile(url) ? BitmapFactory.decodeFile(getFileName(url)) : null;
    }

    public BitmapFactory.Options decodeBitmapBounds(String url) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the size and MIME type are filled in and no pixels are
        // allocated. When nothing is cached, the options come back with those fields at their
        // defaults.
        opt.inJustDecodeBounds = true;
        if (validateFile(url)) {
            BitmapFactory.decodeFile(getFileName(url), opt);
        }
        return opt;
    }

    /**
     * 先写临时文件, 完成后改名, 避免留下不完整的图片
     */
    public void saveInputStreamToFile(InputStream is, String path) {
        String tmp = path + ".tmp";
        Utils.inputStream2File(is, tmp);
        File tmpFile = new File(tmp);
        // Renames only a non-empty temp file. The delete afterwards removes the leftover when the
        // download was empty or the rename failed, and it has nothing to remove after a successful
        // rename.
        if (tmpFile.length() > 0 && !tmpFile.renameTo(new File(path))) {
            SLog.d(TAG, "rename failed: " + path);
        }
        tmpFile.delete();
    }

    @Override
    public void loadResource(ArrayList<TadOrder> orders) {
        if (path == null || orders == null) {
            return;
        }
        for (TadOrder order : orders) {
            // Tries both urls for every order. load skips empty urls and files already cached, so
            // repeated calls queue only missing images.
            load(order.resourceUrl0);
            load(order.bannerUrl);
        }
    }

    private void load(String url) {
        if (!TextUtils.isEmpty(url) && !validateFile(url)) {
            TadHttpService.getInstance().addRunnableTask(new TadFodderFetcher(url, getFileName(url), 0));
        }
    }
}
