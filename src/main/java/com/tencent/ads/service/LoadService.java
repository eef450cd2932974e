/*
 * Fetches images one at a time on a single background thread through ImageCache and delivers each
 * result to the ImageLoad's listener on the main thread. stop abandons queued work and pending
 * deliveries, then installs a fresh executor so that later loads still run.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tencent.ads.utility.ImageCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台加载图片到缓存, 在主线程回调结果
 */
public class LoadService {
    private static LoadService instance;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LoadService() {
    }

    public static synchronized LoadService getInstance() {
        if (instance == null) {
            instance = new LoadService();
        }
        return instance;
    }

    public synchronized void loadImage(final ImageLoad imageLoad) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageCache.loadImage(imageLoad.getUrl(), null);
                // Posting to the main-looper handler lets listeners touch views. The listener is
                // read at delivery time, so one set after loadImage is still called.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageLoad.getLoadListener() != null) {
                            imageLoad.getLoadListener().onReceived(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * 取消尚未完成的加载
     */
    public synchronized void stop() {
        executor.shutdownNow();
        // shutdownNow leaves the old executor unusable, so a new one is needed for any further
        // loadImage calls.
        executor = Executors.newSingleThreadExecutor();
        handler.removeCallbacksAndMessages(null);
    }
}
