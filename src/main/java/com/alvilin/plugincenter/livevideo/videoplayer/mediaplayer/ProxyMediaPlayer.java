package com.alvilin.plugincenter.livevideo.videoplayer.mediaplayer;

import android.util.Log;

import com.alvilin.mediacenter.player.AbsMediaPlayer;

import org.json.JSONObject;

/**
 * The host's player wrapped for the plug-in: every call goes to the host's player, and the URL it is
 * given to play is first reported to the plug-in.
 */
public class ProxyMediaPlayer extends AbsMediaPlayer {
    private static final String TAG = "ProxyMediaPlayer";

    public interface OnGetPlayUrlListener {
        void onGetPlayUrl(String url);
    }

    /**
     * Set once in the constructor. Every call shown here delegates to this player.
     */
    private final AbsMediaPlayer mPlayer;
    private final OnGetPlayUrlListener mOnGetPlayUrlListener;
    private int mDefinition;
    private JSONObject mSource;

    public ProxyMediaPlayer(AbsMediaPlayer player, OnGetPlayUrlListener l) {
        mPlayer = player;
        mOnGetPlayUrlListener = l;
    }

    // 当前清晰度和视频源
    public void setVideoInfo(int definition, JSONObject source) {
        mDefinition = definition;
        mSource = source;
    }

    @Override
    public void setDataSource(String url) {
        Log.d(TAG, "play url: " + url + ", definition: " + mDefinition + ", source: " + mSource);
        // The listener may be null. When present, it hears the URL before the host's player gets
        // it, so the plug-in sees the URL even if the host's setDataSource then throws.
        if (mOnGetPlayUrlListener != null) {
            mOnGetPlayUrlListener.onGetPlayUrl(url);
        }
        mPlayer.setDataSource(url);
    }

    @Override
    public long getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    @Override
    public float getFrameRate() {
        return mPlayer.getFrameRate();
    }
}
