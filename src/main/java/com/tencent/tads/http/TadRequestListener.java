/*
 * Times one network request and records it through TadPing under the key given at construction,
 * marked succ or fail. Call onStart first, because the elapsed time is measured from the stored
 * start time, which is 0 until then.
 */
package com.tencent.tads.http;

import com.tencent.tads.report.TadPing;

/**
 * 素材下载的网络耗时统计, key为素材类型("im", "vi", "h5")
 */
public class TadRequestListener {
    public static final String STATE_SUCCESS = "succ";
    public static final String STATE_FAILED = "fail";

    private final String key;
    private long startTime;

    public TadRequestListener(String key) {
        this.key = key;
    }

    public void onStart() {
        startTime = System.currentTimeMillis();
    }

    public void onReceived() {
        onReceived(System.currentTimeMillis() - startTime);
    }

    public void onReceived(long timeCost) {
        TadPing.recordDp3NetItem(key, STATE_SUCCESS, timeCost);
    }

    public void onFailed() {
        TadPing.recordDp3NetItem(key, STATE_FAILED, System.currentTimeMillis() - startTime);
    }
}
