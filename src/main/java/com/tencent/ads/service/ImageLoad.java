/*
 * Describes one image fetch for LoadService: the url to load and an optional listener that
 * receives the bitmap on the main thread, or null when loading fails.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;

/**
 * 一个图片加载任务, 完成后通知监听者
 */
public class ImageLoad {

    public interface LoadListener {
        void onReceived(Bitmap bitmap);
    }

    private final String url;
    private LoadListener loadListener;

    public ImageLoad(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public LoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
