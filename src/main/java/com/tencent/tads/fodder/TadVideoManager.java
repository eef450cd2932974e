/*
 * A single shared instance caches ad videos as <vid>.mp4 under tad_cache/splash_video in the app's
 * files directory. loadResource collects the orders' playVid values and drops those already fully
 * downloaded. It resolves the rest through TadVidInfo into TadFodderItems, reconciles each with
 * its stored record, and queues a video TadFodderFetcher on TadHttpService. validateFile accepts a
 * cached file only if its record is finished and the file's MD5 matches the record.
 */
package com.tencent.tads.fodder;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.ads.view.AdRequest;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.http.TadHttpService;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;
import com.tencent.tads.utility.VcSystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * TAD 视频资源管理类
 */
public class TadVideoManager extends TadFodderManager {
    private static final String TAG = "TadVideoManager";
    private static final TadVideoManager MGR = new TadVideoManager();

    private TadVideoManager() {
        suffix = ".mp4";
        // 50 × 1024 × 1024 = 52,428,800 bytes.
        maxSize = 50 * 1024 * 1024l; // 视频文件最大50MB
        expiredTime = AdConfig.getInstance().getCacheExpiredTime();
        checkPath = Environment.getExternalStorageDirectory();
        // The configured value is treated as days and turned into milliseconds, so 3 becomes
        // 259,200,000. A result of 0 or less falls back to 7 days, which is 604,800,000.
        expiredTime *= 24 * 60 * 60 * 1000;
        if (expiredTime <= 0) {
            expiredTime = 7 * 24 * 60 * 60 * 1000;
        }
        Context context = TadUtil.CONTEXT;
        // If there is no context or files directory, path is not set here. getFileName and
        // loadResource both treat a null path as having no cache.
        if (context != null) {
            File dir = context.getFilesDir();
            if (dir != null) {
                path = dir.getAbsolutePath() + PATH_DIV
                        + "tad_cache" + PATH_DIV + "splash_video" + PATH_DIV;
            }
        }
        SLog.d(TAG, "TadVideoManager: " + path);
    }

    public static TadVideoManager get() {
        return MGR;
    }

    /**
     * Sends one request for all the given ids, joined by "|", in the configured format, and
     * returns the resolved items.
     */
    private ArrayList<TadFodderItem> getvMind(String vids) {
        SLog.d(TAG, "getvMind: " + vids);
        AdRequest req = new AdRequest(vids, null, 0);
        req.setFmt(AdConfig.getInstance().getDefn());
        TadVidInfo info = new TadVidInfo(req, vids);
        ArrayList<TadFodderItem> items = info.getVideos();
        SLog.d(TAG, "items: " + items);
        return items;
    }

    @Override
    synchronized public void loadResource(ArrayList<TadOrder> orders) {
        if (!canPlayVideo()) { // 不支持播放视频，就不需要缓存视频
            return;
        }
        if (TadUtil.isEmpty(orders)) { // 不需要下载
            return;
        }
        if (!TadUtil.isLanConnected()) { // 不是lan下不下载
            return;
        }

        if (path == null) { // 不存在缓存路径，就不需要下载
            return;
        }

        ArrayList<String> vids = new ArrayList<String>();

        // Collects each non-empty playVid once.
        for (TadOrder order : orders) {
            if (!TextUtils.isEmpty(order.playVid)) {
                if (!vids.contains(order.playVid)) {
                    vids.add(order.playVid);
                }
            }
        }
        if (TadUtil.isEmpty(vids)) { // 视频ID为空
            return;
        }

        File file = new File(path);
        if (!file.exists() && !file.mkdirs()) { // 文件创建失败则不下载
            return;
        }

        // Rebuilding from the HashSet leaves vids in the set's iteration order.
        HashSet<String> unique = new HashSet<String>();
        unique.addAll(vids);
        vids.clear();
        vids.addAll(unique);
        // The request below still uses every id in unique, and the loop then keeps only items
        // whose vid survived this filter. For example, with ids a and b where a is finished, "a|b"
        // is requested and only b's item is kept.
        filterDownloadedItem(vids);

        if (TadUtil.isEmpty(vids)) { // 没有需要下载的视频
            return;
        }

        ArrayList<TadFodderItem> items = getvMind(TextUtils.join("|", unique));
        if (!TadUtil.isEmpty(items)) {
            Iterator<TadFodderItem> iter = items.iterator();
            while (iter.hasNext()) {
                TadFodderItem item = iter.next();
                if (vids.contains(item.vid)) {
                    continue;
                }
                iter.remove(); // 删除都多余的视频
            }
        }
        if (TadUtil.isEmpty(items)) {
            return;
        }

        for (TadFodderItem item : items) {
            TadFodderItem local = TadFodderItem.getRecord(item.vid);
            String fileName = getFileName(item.vid);
            if (local != null) {
                // A record with progress whose file is gone is overwritten by the fresh item.
                if (fileName != null // 本地记录有进度但缺失文件，需要重新下载
                        && local.progress > 0 && !new File(fileName).exists()) {
                    item.update();
                } else if (!TadUtil.isSameIgnoreCase(local.md5, item.md5)) {
                    item.update();
                } else if (!TadUtil.isSameIgnoreCase(local.url, item.url)) {
                    // ADRequest中的请求后生成的URL和本地有区别，这里只更新URL即可
                    local.url = item.url;
                    local.updateUrl();
                    // Only the URL changed, so the local record and its saved progress are reused
                    // and the download resumes.
                    item = local;
                } else { // 本地文件匹配并且未修改
                    item = local;
                }
            } else {
                // An unknown vid gets a new record before its download is queued.
                item.insert();
            }
            // Type 1 makes the fetcher stop writing whenever LAN is lost.
            TadFodderFetcher fetcher = new TadFodderFetcher(item, fileName, 1);
            TadHttpService.getInstance().addRunnableTask(fetcher);
        }

    }

    /**
     * A vid is removed only when its record is finished and its file exists, so a finished record
     * with a missing file is downloaded again.
     */
    private void filterDownloadedItem(ArrayList<String> vids) {
        if (!TadUtil.isEmpty(vids)) {
            Iterator<String> iter = vids.iterator();
            while (iter.hasNext()) {
                String vid = iter.next();
                TadFodderItem local = TadFodderItem.getRecord(vid);
                if (local != null && local.isFinished(true)) {
                    String fileName = getFileName(local.vid);
                    if (fileName != null) {
                        if (new File(fileName).exists()) {
                            iter.remove(); // 已下载完成的视频无需再下载
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getFileName(String key) {
        return path == null ? null : path + key + suffix;
    }

    @Override
    public boolean validateFile(String key) {
        boolean isSuccess = false;

        TadFodderItem local = TadFodderItem.getRecord(key);
        // Each failed check breaks out and leaves the result false.
        do {
            if (local == null) {
                break;
            }
            if (!local.isFinished(true)) {
                break;
            }
            String fileName = getFileName(key);
            if (fileName == null) {
                break;
            }
            File file = new File(fileName);
            if (!file.exists()) {
                break;
            }
            String md5 = TadUtil.toMd5(file);
            if (TadUtil.isSameIgnoreCase(md5, local.md5)) {
                // On an MD5 match the file's modified time is reset to now. On a mismatch the file
                // is deleted, while the stored record is left as it is.
                file.setLastModified(System.currentTimeMillis());
                isSuccess = true;
            } else {
                file.delete();
            }
        } while (false);

        return isSuccess;
    }

    public boolean canPlayVideo() {
        int level = VcSystemInfo.getPlayerLevel();
        // Video caching and playback require the device's player level to be at least the
        // configured device level.
        return level >= AdConfig.getInstance().getDeviceLevel();
    }
}
