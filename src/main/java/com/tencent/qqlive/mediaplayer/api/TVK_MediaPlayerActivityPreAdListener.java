package com.tencent.qqlive.mediaplayer.api;

/**
 * Of the four pre-ad callbacks, only the prepared callback acts; preparing, completion and error
 * are left empty.
 */
class TVK_MediaPlayerActivityPreAdListener implements TVK_IMediaPlayer.OnPreAdListener {
    final TVK_MediaPlayerActivity activity;

    TVK_MediaPlayerActivityPreAdListener(TVK_MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreAdPreparing(TVK_IMediaPlayer mp) {
    }

    @Override
    public void onPreAdPrepared(TVK_IMediaPlayer mp, long totalTimeMs) {
        // As soon as the pre-roll ad is prepared, playback starts on the activity's player; totalTimeMs
        // is ignored, so the ad duration does not delay the start.
        this.activity.mediaPlayer.start();
    }

    @Override
    public void onPreAdCompletion(TVK_IMediaPlayer mp) {
    }

    @Override
    public void onPreAdError(TVK_IMediaPlayer mp, int what) {
    }
}
