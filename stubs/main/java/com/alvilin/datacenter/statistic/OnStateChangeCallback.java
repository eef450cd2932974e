package com.alvilin.datacenter.statistic;

/**
 * Stand-in for the host app's play-statistics callback (com.alvilin.datacenter.statistic): the host
 * receives the plug-in's play and ad reports through it. Times are milliseconds since the epoch.
 */
public interface OnStateChangeCallback {
    /** A play state (e.g. "launch", "pause", "stuck_start", "continue", "url_error") and when it happened. */
    void onStateChanged(String state, long time);

    /** The URL the player plays, and when it was handed to the player. */
    void onPlayUrl(String url, long time);

    /**
     * An ad event ("ad_prepare", "ad_start", "ad_complete", "ad_error", "ad_stop") of an ad type (1
     * pre-roll, 2 post-roll), when it happened, the ad's duration and the position reached in it (ms).
     */
    void onAdStateChanged(String state, int adType, long time, long adDuration, long adPosition);
}
