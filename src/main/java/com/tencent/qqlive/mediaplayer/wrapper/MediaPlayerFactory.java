package com.tencent.qqlive.mediaplayer.wrapper;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.render.PlayerVideoView;
import com.tencent.qqlive.mediaplayer.view.IVideoViewBase;

/**
 * Makes the SDK's video views and players; one shared instance.
 */
public class MediaPlayerFactory {
    private static MediaPlayerFactory instance = null;

    /**
     * Made on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized MediaPlayerFactory getProxyFactoryInstance() {
        if (null == instance) {
            instance = new MediaPlayerFactory();
        }
        return instance;
    }

    /**
     * A FrameLayout to put in the host's layout; the player renders on its surface.
     */
    public IVideoViewBase createVideoView(Context context) {
        return new PlayerVideoView(context);
    }

    /**
     * The player takes the calling thread's looper (or the main one) for its work, so call this on
     * the thread that will drive it.
     */
    public TVK_IMediaPlayer createMediaPlayer(Context context, IVideoViewBase videoView) {
        return new TVK_PlayerWrapper(context, videoView);
    }
}
