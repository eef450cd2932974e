/*
 * Abstract base of the plug-in's video player. It declares the listener interfaces and the
 * abstract control, query, listener-registration and Activity lifecycle methods a host calls, and
 * gives subclasses logging, clock and config helpers. It holds no fields, so all player state
 * lives in the subclasses. A host registers listeners, calls setDataSource, then starts playback
 * from the prepared callback.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.livevideo.videoplayer.utils.PlayerConfig;

import org.json.JSONObject;

/**
 * 视频播放器插件的基类: the player the host drives, its listener types and the helpers its
 * implementations share.
 */
public abstract class AbstractVideoPlayer {

    /**
     * Header and tailer skipping: onSeekToHeader(header ms) after the player seeked past the header,
     * onPlayToTailer(position ms) when playback reached the tailer.
     */
    public interface OnSkipVideoHeaderAndTailerListener {
        void onSeekToHeader(long header);

        void onPlayToTailer(long position);
    }

    public interface OnPreAdPreparedListener {
        void onPreAdPrepared(MediaPlayer mp);
    }

    public interface OnPositionChangeListener {
        /**
         * Both values are ints here, while getDuration and getCurrentPosition return long.
         */
        void onPositionChanged(int position, int duration);
    }

    /**
     * Ad countdown: seconds left, or a negative value telling the host to hide the countdown or show
     * loading.
     */
    public interface OnAdChangeCallback {
        void adTimeChanged(int time);
    }

    /**
     * Stores nothing; a subclass that needs the context must keep it itself.
     */
    public AbstractVideoPlayer(Context context) {
    }

    /**
     * Protected and non-final, like getCurrentTimeMillis, so a subclass can override it.
     */
    protected void printLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * An int tunable from the plug-in's config (PlayerConfig); the default when the key is absent or
     * not a number.
     */
    protected int getPlayerTimeoutFromUmeng(String key, int defValue) {
        String value = PlayerConfig.getStringConfig(key);
        // TextUtils.isEmpty treats null and "" alike, so both give the default.
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            // "1500" gives 1500. "15s" or " 1500" (parseInt does not trim) throw
            // NumberFormatException and give the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /**
     * Device checks are delegated to the static PlayerConfig.
     */
    protected static boolean isWeboxDevice() {
        return PlayerConfig.isWeboxDevice();
    }

    protected static boolean hasNEON() {
        return PlayerConfig.hasNEON();
    }

    public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l);

    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener l);

    public abstract void setOnPreAdPreparedListener(OnPreAdPreparedListener l);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener l);

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener l);

    public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l);

    public abstract void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l);

    public abstract void setOnAdChangeCallback(OnAdChangeCallback callback);

    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener l);

    public abstract void setOnPositionChangeListener(OnPositionChangeListener l);

    public abstract void setOnSkipVideoHeaderAndTailerListener(OnSkipVideoHeaderAndTailerListener l);

    public abstract void setOnStateChangeCallback(OnStateChangeCallback callback);

    public abstract void setOnCachingListener(MediaCachingServer.OnCachingListener l);

    public abstract boolean isInPlaybackState();

    public abstract void start();

    public abstract void pause();

    /**
     * Takes an int of milliseconds, as in seekTo(10000) for ten seconds.
     */
    public abstract void seekTo(int msec);

    public abstract void stop();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    public abstract boolean isAdPlaying();

    public abstract void setRatio(int ratio);

    public abstract void setHistoryPlayPostion(int offset);

    public abstract int getDecoderType();

    public abstract void setDecoderType(int type);

    public abstract float getFrameRate();

    public abstract void setHeaders(JSONObject headers);

    public abstract void setVisibility(int visibility);

    /**
     * The shown host passes either qq_vid, qq_cid and definitions, or isLive, sid and definitions
     * for a live channel.
     */
    public abstract void setDataSource(JSONObject source);

    /**
     * The host adds this view to its own layout with MATCH_PARENT in both directions.
     */
    public abstract View getVideoView();

    public abstract long getVideoHeader();

    public abstract long getVideoTailer();

    public abstract void setVideoHeaderAndTailer(long head, long tailer);

    public abstract void onAttachedToVideo(Activity activity);

    public abstract void onDetachedFromVideo(Activity activity);

    public abstract void onActivityResume(Activity activity);

    public abstract void onActivityStop(Activity activity);

    /**
     * The shown host calls this after start and then waits for a new prepared callback.
     */
    public abstract void switchDefinition(int definition);

    public abstract boolean canSwitchDefinition();

    public abstract AbsMediaPlayer getMediaPlayer(AbsMediaPlayer player);
}
