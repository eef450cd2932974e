package com.alvilin.plugincenter.livevideo.videoplayer.utils;

import android.util.Log;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;

/**
 * 播放统计: turns the player's state and ad events into reports to the host's OnStateChangeCallback.
 * State events come with their time; ad events are timed when they arrive. One ad runs from its
 * prepare or start to its first complete, error or stop; later ends of the same ad are not reported.
 * Events arrive from the main thread and from the SDK's threads.
 */
public class QQPlayStatistic {
    private static final String TAG = "QQPlayStatistic";

    private OnStateChangeCallback mCallback;

    // 当前广告: 0 none, 1 pre-roll, 2 post-roll
    private int mAdType = 0;
    private long mAdDuration = 0;
    private long mAdPosition = 0;

    public synchronized void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mCallback = callback;
    }

    public synchronized void onStateChanged(String event, long time) {
        Log.d(TAG, "state: " + event + ", time: " + time);
        if (mCallback != null) {
            mCallback.onStateChanged(event, time);
        }
    }

    public synchronized void onGetVideoUrl(String url) {
        if (mCallback != null) {
            mCallback.onPlayUrl(url, System.currentTimeMillis());
        }
    }

    public synchronized void onAdPrepare(int adType) {
        // prepare sets duration and position to 0. A later onAdStart fills in the duration.
        mAdType = adType;
        mAdDuration = 0;
        mAdPosition = 0;
        reportAd("ad_prepare");
    }

    public synchronized void onAdStart(int duration, int adType) {
        mAdType = adType;
        mAdDuration = duration;
        mAdPosition = 0;
        reportAd("ad_start");
    }

    public synchronized void onAdTimeChanged(long position) {
        // Records the position without reporting. It goes out with the next ad report.
        mAdPosition = position;
    }

    public synchronized void onAdComplete() {
        endAd("ad_complete");
    }

    public synchronized void onAdError() {
        endAd("ad_error");
    }

    public synchronized void onAdStop() {
        endAd("ad_stop");
    }

    /**
     * mAdType becomes 0 after the first end, so a second complete, error or stop for the same ad
     * is dropped. Duration and position keep their last values until the next prepare or start.
     */
    private void endAd(String event) {
        if (mAdType != 0) {
            reportAd(event);
            mAdType = 0;
        }
    }

    /**
     * Runs only from synchronized methods, so the host's callback runs under this object's lock.
     * The time is taken when the report is made.
     */
    private void reportAd(String event) {
        long time = System.currentTimeMillis();
        Log.d(TAG, "ad: " + event + ", type: " + mAdType + ", time: " + time + ", duration: " + mAdDuration
                + ", position: " + mAdPosition);
        if (mCallback != null) {
            mCallback.onAdStateChanged(event, mAdType, time, mAdDuration, mAdPosition);
        }
    }
}
