package com.tencent.qqlive.mediaplayer.api;

import android.content.Context;

/**
 * The SDK's player as its hosts drive it: opens a video (VOD or live) by vid and definition,
 * plays it on the video view it was created with, and reports through the listeners below.
 * Positions and durations are in milliseconds.
 */
public interface TVK_IMediaPlayer {

    public interface OnVideoPreparingListener {
        void onVideoPreparing(TVK_IMediaPlayer mpImpl);
    }

    public interface OnVideoPreparedListener {
        void onVideoPrepared(TVK_IMediaPlayer mpImpl);
    }

    public interface OnCompletionListener {
        void onCompletion(TVK_IMediaPlayer mpImpl);
    }

    /**
     * model is where the error arose (1 the play info, 2 the decoder), what its code: for the
     * play info the SDK's (10001 network, 10006 server, 30004 no request, 40000 unreadable reply)
     * with the server's or network code as detailInfo, for the decoder MediaPlayer's what and extra.
     */
    public interface OnErrorListener {
        boolean onError(TVK_IMediaPlayer mpImpl, int model, int what, int position, String detailInfo, Object info);
    }

    public interface OnInfoListener {
        boolean onInfo(TVK_IMediaPlayer mpImpl, int what, Object extra);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(TVK_IMediaPlayer mpImpl);
    }

    /**
     * Ad times are in ms like the rest: a totalTimeMs of 15000 is a 15 s pre-roll.
     */
    public interface OnPreAdListener {
        void onPreAdPreparing(TVK_IMediaPlayer mpImpl);

        void onPreAdPrepared(TVK_IMediaPlayer mpImpl, long totalTimeMs);

        void onPreAdCompletion(TVK_IMediaPlayer mpImpl);

        void onPreAdError(TVK_IMediaPlayer mpImpl, int what);
    }

    public interface OnPostrollAdListener {
        void onPostrollAdPrepared(TVK_IMediaPlayer mpImpl, long durationMs);

        void onPostrollAdPreparing(TVK_IMediaPlayer mpImpl);
    }

    /**
     * The logo burnt into the picture, in the picture's own pixels; note height before width.
     */
    public interface OnLogoPositonlistener {
        /**
         * Arguments run x, y, height, width. Swapping the last two transposes the logo box, for
         * example 60x200 read as 200x60.
         */
        void onOriginalLogoPosition(TVK_IMediaPlayer mpImpl, int x, int y, int height, int width, boolean isShow);

        /**
         * Same argument order as onOriginalLogoPosition.
         */
        void onLogoPosition(TVK_IMediaPlayer mpImpl, int x, int y, int height, int width, boolean isShow);
    }

    /**
     * Opens the video; startPosMs > 0 starts there, skipEndPosMs > 0 completes there.
     */
    void openMediaPlayer(Context context, TVK_UserInfo userInfo, TVK_PlayerVideoInfo videoInfo, String definition,
            long startPosMs, long skipEndPosMs);

    /**
     * Call this after prepared fires, as TVK_MediaPlayerActivity does in its onVideoPrepared.
     */
    void start();

    void pause();

    void stop();

    /**
     * The position is an int, so 2147483647 ms, about 24.8 days, is the furthest target, although
     * the getters return long.
     */
    void seekTo(int positionMs);

    boolean isPlaying();

    long getCurrentPostion();

    /**
     * Both values are in ms: a getDuration of 5400000 is 90 minutes.
     */
    long getDuration();

    /**
     * The position in the playing ad, or -1 while no ad plays.
     */
    long getAdCurrentPosition();

    int getBufferPercent();

    int getVideoWidth();

    int getVideoHeight();

    void setXYaxis(int XYaxis);

    /**
     * Reopens the video in the given definition at the current position; prepared fires again.
     */
    void switchDefinition(String definition);

    void setOnVideoPreparedListener(OnVideoPreparedListener listener);

    void setOnPreAdListener(OnPreAdListener listener);

    void setOnPostrollAdListener(OnPostrollAdListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnLogoPositonlistener(OnLogoPositonlistener listener);
}
