/*
 * Keeps one download record per key in shared preferences as a small JSON string holding the url,
 * md5, file size, downloaded bytes and time. getRecord rebuilds an item from that string. Every
 * insert and update method rewrites the whole record through save under the vid key, so the stored
 * values are whatever the fields hold at the moment of the call.
 */
package com.tencent.tads.fodder;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.tads.utility.TadUtil;

import org.json.JSONObject;

/**
 * 一个素材的下载记录(按key保存): 地址, md5, 大小, 已下载字节数和耗时
 */
public class TadFodderItem {
    private static final String SP_NAME = "tads.fodder.TadFodderItem";

    /**
     * Used as the shared-preferences key in save. getRecord passes its own key in here, so a
     * loaded record is saved back under the key it was read from.
     */
    String vid;
    String url;
    String md5;
    int fileSize;
    int progress;
    long time;

    public TadFodderItem(String vid, String url, String md5, int fileSize) {
        this.vid = vid;
        this.url = url;
        this.md5 = md5;
        this.fileSize = fileSize;
    }

    private static SharedPreferences sp() {
        return TadUtil.CONTEXT.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TadFodderItem getRecord(String key) {
        String json = sp().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            // Missing fields fall back to null for url and md5 and to 0 for the numbers, so a
            // record with no progress field reads as not started.
            TadFodderItem item = new TadFodderItem(key, o.optString("url", null), o.optString("md5", null),
                    o.optInt("fileSize"));
            item.progress = o.optInt("progress");
            item.time = o.optLong("time");
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void save() {
        try {
            JSONObject o = new JSONObject();
            o.put("url", url);
            o.put("md5", md5);
            o.put("fileSize", fileSize);
            o.put("progress", progress);
            o.put("time", time);
            // commit writes synchronously. If building the JSON throws, the exception is swallowed
            // and the previous record stays as it was.
            sp().edit().putString(vid, o.toString()).commit();
        } catch (Exception e) {
        }
    }

    public void insert() {
        save();
    }

    /**
     * 重新记录该素材, 下载进度从本对象的进度开始
     */
    public void update() {
        save();
    }

    public void updateUrl() {
        save();
    }

    public void updateProgress() {
        save();
    }

    public void updateTime(long time) {
        this.time = time;
        save();
    }

    /**
     * 大小已知且已全部下载
     */
    public boolean isFinished(boolean checkSize) {
        // Example: fileSize 1000 with progress 1000 gives true. fileSize 0, as in a newly inserted
        // H5 record, gives false whatever the progress.
        return fileSize > 0 && progress >= fileSize;
    }

    @Override
    public String toString() {
        return vid + ":" + progress + "/" + fileSize + " " + url;
    }
}
